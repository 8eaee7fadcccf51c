package net.minecraft;

/** Stand-in for Minecraft 1.21.4's in-game overlay renderer (intermediary class_4603), so the mixin that targets it compiles. */
public class class_4603 {
}
