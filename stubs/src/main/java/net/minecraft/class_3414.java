package net.minecraft;

/** Stand-in for Minecraft 1.21.4's sound event (intermediary class_3414), known by name. */
public record class_3414(String name) {
}
