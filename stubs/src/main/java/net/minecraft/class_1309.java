package net.minecraft;

/**
 * Stand-in for Minecraft 1.21.4's living entity (intermediary class_1309): health, body and head
 * yaw, gliding.
 */
public class class_1309 extends class_1297 {
    public float health = 20.0f;
    public float field_6220;
    public float field_6283;
    public float field_6259;
    public float field_6241;
    public boolean gliding;

    public float method_6032() {
        return health;
    }

    public boolean method_6128() {
        return gliding;
    }

    @Override
    public boolean method_5805() {
        return health > 0.0f;
    }
}
