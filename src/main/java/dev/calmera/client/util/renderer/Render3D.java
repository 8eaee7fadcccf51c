/*
 * Batches world-space lines between prepare and render, and draws billboard sprites at once. Lines
 * are grouped by width in the order widths first appear, because line width is global state and
 * each group needs its own draw. render turns each point into an offset from the camera and then
 * empties the queue. The queue is a static map without synchronisation, so queuing and drawing
 * must happen on one thread.
 */
package dev.calmera.client.util.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.calmera.client.util.Wrapper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10142;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/**
 * World-space drawing during EventRender3D. Positions are world coordinates; they are drawn
 * relative to the camera, under the model-view that the world render set.
 */
public final class Render3D implements Wrapper {
    /**
     * Keyed by the float width, so calls with 1.0f and 1.5f form two groups and two draws.
     */
    private static final Map<Float, List<Line>> LINES = new LinkedHashMap<>();

    private Render3D() {
    }

    public static void prepare() {
        // Discards lines that were queued but never rendered.
        LINES.clear();
    }

    public static void drawLine(class_243 from, class_243 to, int argb, float width) {
        LINES.computeIfAbsent(width, ignored -> new ArrayList<>()).add(new Line(from, to, argb));
    }

    /**
     * Draws the lines queued since prepare(), one draw call per line width.
     */
    public static void render() {
        // With nothing queued, render state is left untouched.
        if (LINES.isEmpty()) return;
        class_243 camera = mc.field_1773.method_19418().method_19326();
        // An identity matrix, because each vertex is already shifted by the camera position and
        // the model-view from the world render places it.
        Matrix4f matrix = new Matrix4f();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off while the lines draw and back on afterwards.
        RenderSystem.disableCull();
        RenderSystem.setShader(class_10142.field_53876);
        for (Map.Entry<Float, List<Line>> group : LINES.entrySet()) {
            RenderSystem.lineWidth(group.getKey());
            class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_29344, class_290.field_1576);
            for (Line line : group.getValue()) {
                // Subtracting in double before the float cast keeps precision far from the origin:
                // a world x of 30000000.25 with the camera at 30000000 gives exactly 0.25.
                vertex(buffer, matrix, line.from.method_1020(camera), line.argb);
                vertex(buffer, matrix, line.to.method_1020(camera), line.argb);
            }
            class_286.method_43433(buffer.method_60800());
        }
        RenderSystem.lineWidth(1f);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // Cleared after drawing, so lines must be queued again every frame.
        LINES.clear();
    }

    /**
     * A square of the given size centred on pos that always faces the camera.
     */
    public static void drawBillboardTexture(class_4587 matrices, class_243 pos, float size, class_2960 texture, Color color) {
        class_243 relative = pos.method_1020(mc.field_1773.method_19418().method_19326());
        matrices.method_22903();
        matrices.method_22904(relative.field_1352, relative.field_1351, relative.field_1350);
        // Applies the camera's rotation after moving to the point, so the quad's plane faces the
        // viewer.
        matrices.method_22907(mc.field_1773.method_19418().method_23767());
        Matrix4f matrix = matrices.method_23760().method_23761();
        float half = size / 2f;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(class_10142.field_53880);
        RenderSystem.setShaderTexture(0, texture);
        class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27379, class_290.field_1575);
        // Each corner holds x, y, u and v; v is 1 on the lower edge and 0 on the upper one.
        float[][] corners = {{-half, -half, 0, 1}, {half, -half, 1, 1}, {half, half, 1, 0}, {-half, half, 0, 0}};
        // Two triangles, 0-1-2 and 2-3-0, which share the diagonal between corners 0 and 2.
        for (int index : new int[]{0, 1, 2, 2, 3, 0}) {
            float[] c = corners[index];
            buffer.method_22918(matrix, c[0], c[1], 0f).method_22913(c[2], c[3])
                .method_1336(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
        }
        class_286.method_43433(buffer.method_60800());
        RenderSystem.disableBlend();
        // Pops the entry pushed above, leaving the caller's stack as it was.
        matrices.method_22909();
    }

    private static void vertex(class_287 buffer, Matrix4f matrix, class_243 pos, int argb) {
        buffer.method_22918(matrix, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350)
            .method_1336(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    private record Line(class_243 from, class_243 to, int argb) {
    }
}
