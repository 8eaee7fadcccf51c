package net.minecraft;

import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import standin.Recorder;

/**
 * Stand-in for Minecraft 1.21.4's GUI draw context (intermediary class_332). Fills, textures and
 * text are recorded in screen coordinates, after its matrix stack is applied.
 */
public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();

    public class_332(class_310 client) {
        this.client = client;
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public int method_51421() {
        return client.method_22683().method_4486();
    }

    public int method_51443() {
        return client.method_22683().method_4502();
    }

    /**
     * Corners are recorded as given, where the game swaps them so the smaller comes first.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Vector3f a = point(x1, y1);
        Vector3f b = point(x2, y2);
        Recorder.FILLS.add(new Recorder.Fill(a.x, a.y, b.x, b.y, color));
    }

    /**
     * textureWidth and textureHeight are ignored and u, v are recorded raw, where the game divides
     * them by the texture size.
     */
    public void method_25290(Function<class_2960, class_1921> layer, class_2960 texture, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        layer.apply(texture);
        Vector3f a = point(x, y);
        Vector3f b = point(x + width, y + height);
        Recorder.TEXTURES.add(new Recorder.Texture(texture, a.x, a.y, b.x - a.x, b.y - a.y, u, v));
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        return renderer.method_27521(text, x, y, color, shadow, matrices.method_23760().method_23761(), null,
                class_327.class_6415.field_33993, 0, 15728880);
    }

    public int method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        StringBuilder builder = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return renderer.method_27521(builder.toString(), x, y, color, true, matrices.method_23760().method_23761(), null,
                class_327.class_6415.field_33993, 0, 15728880);
    }

    /**
     * Scissor on: as in the game, the box is taken through the current matrix; it is recorded.
     * Nothing is rendered here, so nothing is clipped.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Vector3f a = point(x1, y1);
        Vector3f b = point(x2, y2);
        Recorder.SCISSORS.add(new Recorder.Scissor(a.x, a.y, b.x, b.y));
    }

    /**
     * Does nothing, where the game pops the scissor box pushed by method_44379.
     */
    public void method_44380() {
    }

    private Vector3f point(float x, float y) {
        Matrix4f matrix = matrices.method_23760().method_23761();
        return matrix.transformPosition(new Vector3f(x, y, 0.0f));
    }
}
