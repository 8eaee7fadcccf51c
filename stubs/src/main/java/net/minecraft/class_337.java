package net.minecraft;

/** Stand-in for Minecraft 1.21.4's boss bar HUD (intermediary class_337), so the mixin that targets it compiles. */
public class class_337 {
}
