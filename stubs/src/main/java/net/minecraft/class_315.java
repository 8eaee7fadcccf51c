package net.minecraft;

/**
 * Stand-in for Minecraft 1.21.4's game options (intermediary class_315): language code, hidden HUD
 * (F1) and camera perspective.
 */
public class class_315 {
    public String field_1883 = "en_us";
    public boolean field_1842;
    public class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }
}
