package net.minecraft;

/** Stand-in for Minecraft 1.21.4's sound events (intermediary class_3417): those the mod plays. */
public final class class_3417 {
    public static final class_3414 field_14904 = new class_3414("field_14904");
    public static final class_3414 field_14703 = new class_3414("field_14703");

    private class_3417() {
    }
}
