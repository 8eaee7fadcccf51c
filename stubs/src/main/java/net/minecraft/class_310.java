package net.minecraft;

/**
 * Stand-in for Minecraft 1.21.4's game client (intermediary class_310, MinecraftClient). There is
 * one client, as in the game; a run sets its state (window, world, player, screen, tab list, server
 * entry) through the public fields below and the mod reads it through the intermediary members.
 */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    /** The local player (ClientPlayerEntity). */
    public class_746 field_1724;
    /** The loaded world (ClientWorld). */
    public class_638 field_1687;
    /** The open screen, null in game. */
    public class_437 field_1755;
    public final class_312 field_1729 = new class_312();
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();

    /** Set by a run: the window, the tab list (network handler) and the server joined. */
    public class_1041 window;
    public class_634 networkHandler;
    public class_642 serverEntry;
    private final class_4599 bufferBuilders = new class_4599();

    private class_310() {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_634 method_1562() {
        return field_1724 == null ? null : networkHandler;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }
}
