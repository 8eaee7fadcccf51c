package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import standin.Recorder;

/**
 * Stand-in for Minecraft 1.21.4's buffer builder (intermediary class_287). Vertices are kept with
 * their transformed position, colour and texture coordinates.
 */
public class class_287 implements class_4588 {
    private final class_293.class_5596 mode;
    private final List<Recorder.Vertex> vertices = new ArrayList<>();
    private Vector3f pos;
    private int color = -1;
    private float u;
    private float v;

    class_287(class_293.class_5596 mode) {
        this.mode = mode;
    }

    @Override
    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        // Colour and texture fall back to white and 0,0 when not set, where the game throws for
        // missing vertex elements.
        flush();
        pos = matrix.transformPosition(new Vector3f(x, y, z));
        color = -1;
        u = 0.0f;
        v = 0.0f;
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        color = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    /**
     * Returns an empty buffer when no vertex was added, where the game throws.
     */
    public class_9801 method_60800() {
        flush();
        return new class_9801(mode, List.copyOf(vertices));
    }

    private void flush() {
        if (pos != null) vertices.add(new Recorder.Vertex(pos.x, pos.y, pos.z, color, u, v));
        pos = null;
    }
}
