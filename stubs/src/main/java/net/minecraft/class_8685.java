package net.minecraft;

/** Stand-in for Minecraft 1.21.4's skin textures (intermediary class_8685): the skin texture. */
public record class_8685(class_2960 comp_1626) {
}
