package net.minecraft;

/** Stand-in for Minecraft 1.21.4's chat screen (intermediary class_408). */
public class class_408 extends class_437 {
    public class_408(String originalChatText) {
    }
}
