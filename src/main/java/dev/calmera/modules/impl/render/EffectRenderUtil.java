/*
 * Packs ARGB colour ints from clamped channels and queues flat horizontal rings as Render3D line
 * segments. The render modules build a colour with argb or withAlpha, then pass it to drawShape or
 * straight to Render3D. No state is kept, so calls can come in any order, except that drawShape
 * needs an open Render3D batch.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.client.util.renderer.Render3D;

import net.minecraft.class_243;

/**
 * Colour packing and flat rings for the render modules. Colours are ARGB ints.
 */
public final class EffectRenderUtil {
    private EffectRenderUtil() {
    }

    /**
     * Each channel is clamped to 0..255.
     */
    public static int argb(int alpha, int red, int green, int blue) {
        // Clamping first keeps each channel inside its own byte, so argb(300, 10, 20, 30) packs
        // 255 as the alpha instead of spilling bits past the top.
        return clamp(alpha) << 24 | clamp(red) << 16 | clamp(green) << 8 | clamp(blue);
    }

    public static int alpha(int color) {
        // The unsigned shift makes an alpha of 255 read back as 255 rather than -1.
        return color >>> 24;
    }

    public static int withAlpha(int color, int alpha) {
        // Keeps the low 24 RGB bits and replaces the top byte: withAlpha(0xFF8040C0, 0x80) gives
        // 0x808040C0.
        return color & 0xFFFFFF | clamp(alpha) << 24;
    }

    /**
     * Queues a flat ring of Render3D lines around centre in the horizontal plane: style 0 is a
     * circle of the given segments, 1 a square and 2 a hexagon, with corners on the radius and
     * turned by rotation radians. Call between Render3D.prepare() and render().
     */
    public static void drawShape(class_243 centre, float radius, int segments, int style, float rotation, int color, float width) {
        // Styles other than 1 and 2 fall back to the circle, and fewer than 3 segments are raised
        // to 3 so the ring never collapses to a line.
        int corners = style == 1 ? 4 : style == 2 ? 6 : Math.max(3, segments);
        class_243 previous = null;
        // Visits corners + 1 points so the last one lands back on the first and closes the ring;
        // the first point only seeds previous.
        for (int i = 0; i <= corners; i++) {
            double angle = rotation + Math.PI * 2.0 * i / corners;
            // Only X and Z are offset, which keeps every point at the centre's height.
            class_243 point = centre.method_1031(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            if (previous != null) Render3D.drawLine(previous, point, color, width);
            previous = point;
        }
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }
}
