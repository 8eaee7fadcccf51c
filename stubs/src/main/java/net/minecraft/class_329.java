package net.minecraft;

/** Stand-in for Minecraft 1.21.4's in-game HUD (intermediary class_329), so the mixin that targets it compiles. */
public class class_329 {
}
