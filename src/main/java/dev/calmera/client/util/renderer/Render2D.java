/*
 * Immediate-mode helpers for HUD drawing. Each call sets blend and shader state, fills a buffer,
 * draws it at once and then turns blending off. Filled boxes, outlines and textured boxes all take
 * their points from outline, fanned from the centre or joined edge to edge, so their corners round
 * the same way. Scissor calls bracket other drawing and must be paired; convert makes textures for
 * drawTexture.
 */
package dev.calmera.client.util.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.calmera.client.util.Wrapper;
import dev.calmera.client.util.renderer.fonts.Instance;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_10142;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_332;
import net.minecraft.class_4587;

import org.joml.Matrix4f;

/**
 * HUD drawing in scaled screen coordinates, under the given matrix. Rounded boxes are drawn as a
 * polygon with each corner's arc in a few steps.
 */
public final class Render2D implements Wrapper {
    /**
     * Segments per quarter circle; each corner adds CORNER_STEPS + 1 points, 28 points in all.
     */
    private static final int CORNER_STEPS = 6;

    private Render2D() {
    }

    public static void drawRoundedRect(class_4587 matrix, float x, float y, float width, float height, float radius, Color color) {
        fill(matrix, x, y, width, height, radius, color, false);
    }

    public static void drawRoundedRectOutline(class_4587 matrix, float x, float y, float width, float height, float radius, float thickness, Color color) {
        List<float[]> outline = outline(x, y, width, height, radius);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(class_10142.field_53876);
        // Reset to 1 after the draw so lines drawn later are not affected.
        RenderSystem.lineWidth(thickness);
        class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_29344, class_290.field_1576);
        Matrix4f position = matrix.method_23760().method_23761();
        // Each edge adds both of its ends, and the modulo joins the last point back to the first,
        // which closes the loop.
        for (int i = 0; i < outline.size(); i++) {
            float[] a = outline.get(i);
            float[] b = outline.get((i + 1) % outline.size());
            buffer.method_22918(position, a[0], a[1], 0f).method_1336(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
            buffer.method_22918(position, b[0], b[1], 0f).method_1336(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
        }
        class_286.method_43433(buffer.method_60800());
        RenderSystem.lineWidth(1f);
        RenderSystem.disableBlend();
    }

    /**
     * The texture stretched over the box, with the box's corners rounded and tinted by color.
     */
    public static void drawTexture(class_4587 matrix, float x, float y, float width, float height, float radius, class_1044 texture, Color color) {
        // Binds the texture to unit 0 before fill switches to the textured shader and writes UVs.
        RenderSystem.setShaderTexture(0, texture.method_4624());
        fill(matrix, x, y, width, height, radius, color, true);
    }

    /**
     * Clips what follows to the box, given in screen coordinates. The game takes a scissor box
     * through the current matrix, so the box is set under an identity one.
     */
    public static void startScissor(class_332 context, float x, float y, float width, float height) {
        context.method_51448().method_22903();
        context.method_51448().method_34426();
        // Floors the start and ceils the end so a fractional box is never clipped short: x 10.4
        // with width 20.2 clips from 10 to 31.
        context.method_44379((int) Math.floor(x), (int) Math.floor(y), (int) Math.ceil(x + width), (int) Math.ceil(y + height));
        context.method_51448().method_22909();
    }

    /**
     * Ends the clip started by startScissor.
     */
    public static void stopScissor(class_332 context) {
        context.method_44380();
    }

    public static void drawFont(class_4587 matrix, Instance font, String text, float x, float y, Color color) {
        // Passes the colour as packed ARGB from Color.getRGB, alpha included.
        font.draw(matrix, text, x, y, color.getRGB());
    }

    /**
     * Copies the image into a texture the game can draw.
     */
    public static class_1044 convert(BufferedImage image) {
        class_1011 nativeImage = new class_1011(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            // Copies pixel by pixel, so the cost grows with image area; convert an image once and
            // reuse the texture.
            for (int x = 0; x < image.getWidth(); x++) nativeImage.method_61941(x, y, image.getRGB(x, y));
        }
        class_1043 texture = new class_1043(nativeImage);
        texture.method_4524();
        return texture;
    }

    private static void fill(class_4587 matrix, float x, float y, float width, float height, float radius, Color color, boolean textured) {
        List<float[]> outline = outline(x, y, width, height, radius);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(textured ? class_10142.field_53880 : class_10142.field_53876);
        class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27379, textured ? class_290.field_1575 : class_290.field_1576);
        Matrix4f position = matrix.method_23760().method_23761();
        // Every triangle starts at the box centre; a fan from the centre covers the box because a
        // rounded box is convex.
        float[] centre = {x + width / 2f, y + height / 2f};
        for (int i = 0; i < outline.size(); i++) {
            // Three vertices per outline edge (centre, this point, next point), so 28 points give
            // 28 triangles.
            for (float[] point : new float[][]{centre, outline.get(i), outline.get((i + 1) % outline.size())}) {
                buffer.method_22918(position, point[0], point[1], 0f);
                // UVs map the box to 0..1, so the texture keeps its shape and the rounded corners
                // are cut away rather than squeezed.
                if (textured) buffer.method_22913((point[0] - x) / width, (point[1] - y) / height);
                buffer.method_1336(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
            }
        }
        class_286.method_43433(buffer.method_60800());
        RenderSystem.disableBlend();
    }

    /**
     * The box's outline, clockwise from the top-left arc. The radius is capped at half the
     * shorter side.
     */
    private static List<float[]> outline(float x, float y, float width, float height, float radius) {
        // For example, radius 10 on a box 30 by 16 becomes 8; a negative radius becomes 0, giving
        // square corners made of coincident points.
        float r = Math.max(0f, Math.min(radius, Math.min(width, height) / 2f));
        float[][] centres = {{x + r, y + r}, {x + width - r, y + r}, {x + width - r, y + height - r}, {x + r, y + height - r}};
        List<float[]> points = new ArrayList<>();
        for (int corner = 0; corner < 4; corner++) {
            for (int step = 0; step <= CORNER_STEPS; step++) {
                // Corner k sweeps from π(1 + k/2) to π(1.5 + k/2); for the top-left this is 180°
                // to 270°, which, with y pointing down, runs from the left edge up to the top
                // edge.
                double angle = Math.PI * (1.0 + corner * 0.5 + step * 0.5 / CORNER_STEPS);
                points.add(new float[]{centres[corner][0] + (float) Math.cos(angle) * r, centres[corner][1] + (float) Math.sin(angle) * r});
            }
        }
        return points;
    }
}
