package net.minecraft;

/** Stand-in for Minecraft 1.21.4's vertex format (intermediary class_293). */
public class class_293 {
    /**
     * Draw modes (intermediary class_293.class_5596), as the mod uses them: field_27379 triangles
     * and field_29344 debug lines.
     */
    public enum class_5596 {
        field_27379, field_29344
    }
}
