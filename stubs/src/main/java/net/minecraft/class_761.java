package net.minecraft;

/** Stand-in for Minecraft 1.21.4's world renderer (intermediary class_761), so the mixin that targets it compiles. */
public class class_761 {
}
