package net.minecraft;

/** Stand-in for Minecraft 1.21.4's vertex formats (intermediary class_290). */
public final class class_290 {
    public static final class_293 field_1576 = new class_293();
    public static final class_293 field_1575 = new class_293();

    private class_290() {
    }
}
