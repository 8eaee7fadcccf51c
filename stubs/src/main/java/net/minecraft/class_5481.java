package net.minecraft;

/** Stand-in for Minecraft 1.21.4's ordered text (intermediary class_5481). */
@FunctionalInterface
public interface class_5481 {
    boolean accept(class_5224 visitor);
}
