package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import standin.Recorder;

/**
 * Stand-in for Minecraft 1.21.4's text renderer (intermediary class_327). Every character advances
 * 6 units and a line is 9 high; drawn text is recorded at its screen position and scale.
 */
public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }

    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        Vector3f at = matrix.transformPosition(new Vector3f(x, y, 0.0f));
        float scale = matrix.transformDirection(new Vector3f(1.0f, 0.0f, 0.0f)).length();
        Recorder.TEXTS.add(new Recorder.Text(text, at.x, at.y, color, scale));
        return (int) x + method_1727(text);
    }

    /** How text is layered (intermediary class_327.class_6415). */
    public enum class_6415 {
        field_33993
    }
}
