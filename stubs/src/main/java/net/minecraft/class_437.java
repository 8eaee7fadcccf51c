package net.minecraft;

/** Stand-in for Minecraft 1.21.4's screen base class (intermediary class_437). */
public class class_437 {
}
