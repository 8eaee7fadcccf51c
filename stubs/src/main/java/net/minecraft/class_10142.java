package net.minecraft;

/** Stand-in for Minecraft 1.21.4's shader program keys (intermediary class_10142). */
public final class class_10142 {
    public static final class_10142 field_53876 = new class_10142();
    public static final class_10142 field_53880 = new class_10142();

    private class_10142() {
    }
}
