package net.minecraft;

/** Stand-in for Minecraft 1.21.4's vertex format (intermediary class_293). */
public class class_293 {
    /** Draw modes (intermediary class_293.class_5596): triangles and lines, as the mod uses them. */
    public enum class_5596 {
        field_27382, field_29344
    }
}
