package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for Minecraft 1.21.4's vertex consumer (intermediary class_4588). */
public interface class_4588 {
    class_4588 method_22918(Matrix4f matrix, float x, float y, float z);

    class_4588 method_1336(int red, int green, int blue, int alpha);

    class_4588 method_22913(float u, float v);
}
