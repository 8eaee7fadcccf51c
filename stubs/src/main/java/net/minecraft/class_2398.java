package net.minecraft;

/** Stand-in for Minecraft 1.21.4's particle types (intermediary class_2398): those the mod adds. */
public final class class_2398 {
    public static final class_2394 field_11207 = new class_2394("field_11207");
    public static final class_2394 field_28479 = new class_2394("field_28479");
    public static final class_2394 field_29644 = new class_2394("field_29644");

    private class_2398() {
    }
}
