package net.minecraft;

import org.joml.Quaternionf;

/**
 * Stand-in for Minecraft 1.21.4's camera (intermediary class_4184): position and facing, set by a
 * run.
 */
public class class_4184 {
    public class_243 pos = new class_243(0.0, 0.0, 0.0);
    public float yaw;
    public float pitch;

    public class_243 method_19326() {
        return pos;
    }

    public Quaternionf method_23767() {
        return new Quaternionf().rotationYXZ((float) Math.PI - yaw * (float) (Math.PI / 180.0), -pitch * (float) (Math.PI / 180.0), 0.0f);
    }
}
