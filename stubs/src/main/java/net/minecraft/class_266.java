package net.minecraft;

/** Stand-in for Minecraft 1.21.4's scoreboard objective (intermediary class_266), so the mixin that targets it compiles. */
public class class_266 {
}
