package net.minecraft;

/** Stand-in for Minecraft 1.21.4's character visitor (intermediary class_5224). */
@FunctionalInterface
public interface class_5224 {
    boolean accept(int index, class_2583 style, int codePoint);
}
