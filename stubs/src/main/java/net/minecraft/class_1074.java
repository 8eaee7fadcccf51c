package net.minecraft;

/**
 * Stand-in for Minecraft 1.21.4's translation lookup (intermediary class_1074). It holds no
 * language data, so, as the game does for an unknown key, it returns the key.
 */
public final class class_1074 {
    private class_1074() {
    }

    public static String method_4662(String key, Object... args) {
        return key;
    }
}
