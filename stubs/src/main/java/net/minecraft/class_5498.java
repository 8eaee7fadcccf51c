package net.minecraft;

/** Stand-in for Minecraft 1.21.4's camera perspective (intermediary class_5498). */
public enum class_5498 {
    field_26664, field_26665, field_26666;

    public boolean method_31034() {
        return this == field_26664;
    }
}
