package net.minecraft;

/** Stand-in for Minecraft 1.21.4's chat HUD (intermediary class_338), so the mixin that targets it compiles. */
public class class_338 {
}
