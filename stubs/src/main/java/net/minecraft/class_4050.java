package net.minecraft;

/** Stand-in for Minecraft 1.21.4's entity pose (intermediary class_4050): standing and swimming. */
public enum class_4050 {
    field_18076, field_18079
}
