package net.minecraft;

/** Stand-in for Minecraft 1.21.4's text style (intermediary class_2583): only the empty style. */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583();

    private class_2583() {
    }
}
