package net.minecraft;

/** Stand-in for Minecraft 1.21.4's text component (intermediary class_2561): literal text only. */
public interface class_2561 {
    String getString();

    static class_2561 method_43470(String text) {
        return () -> text;
    }
}
