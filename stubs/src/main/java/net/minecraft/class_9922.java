package net.minecraft;

/** Stand-in for Minecraft 1.21.4's object allocator (intermediary class_9922), a world render argument. */
public interface class_9922 {
}
