package net.minecraft;

/** Stand-in for Minecraft 1.21.4's splash overlay (intermediary class_425), so the mixin that targets it compiles. */
public class class_425 {
}
