package net.minecraft;

/** Stand-in for Minecraft 1.21.4's particle effect (intermediary class_2394), known by name. */
public record class_2394(String name) {
}
