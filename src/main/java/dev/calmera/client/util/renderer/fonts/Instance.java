/*
 * Measures and draws text at any size by scaling the game's renderer by size / field_2000.
 * getWidth and draw use the same ratio. For bold text the width adds one unit per code point
 * before scaling, which matches the second pass that draw places one unit further right.
 */
package dev.calmera.client.util.renderer.fonts;

import dev.calmera.client.util.Wrapper;

import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

/**
 * One of the Fonts at one size: the game's text renderer scaled from its 9-unit line to size.
 * Bold text is drawn twice, one unit apart, and each character is one unit wider.
 */
public class Instance implements Wrapper {
    private final float size;
    private final boolean bold;

    public Instance(float size, boolean bold) {
        this.size = size;
        this.bold = bold;
    }

    public float getWidth(String text) {
        if (text == null) return 0f;
        int extra = bold ? text.codePointCount(0, text.length()) : 0;
        // Example: 40 units of bold text with 5 code points, at size 18 and field_2000 of 9, gives
        // (40 + 5) * 18 / 9 = 90.
        return (mc.field_1772.method_1727(text) + extra) * size / mc.field_1772.field_2000;
    }

    public void draw(class_4587 matrix, String text, float x, float y, int color) {
        float scale = size / mc.field_1772.field_2000;
        class_4597.class_4598 consumers = mc.method_22940().method_23000();
        matrix.method_22903();
        matrix.method_46416(x, y, 0f);
        matrix.method_22905(scale, scale, 1f);
        // The loop counter is also the x argument, so the second bold pass lands one unit to the
        // right of the first.
        for (int pass = 0; pass < (bold ? 2 : 1); pass++) {
            mc.field_1772.method_27521(text, pass, 0f, color, false, matrix.method_23760().method_23761(), consumers,
                class_327.class_6415.field_33993, 0, 15728880);
        }
        consumers.method_22993();
        matrix.method_22909();
    }
}
