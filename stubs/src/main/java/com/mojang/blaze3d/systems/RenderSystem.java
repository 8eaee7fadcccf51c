package com.mojang.blaze3d.systems;

import net.minecraft.class_10142;
import net.minecraft.class_2960;

import org.joml.Matrix4fStack;

/**
 * Stand-in for Minecraft 1.21.4's render state (com.mojang.blaze3d.systems.RenderSystem). It keeps
 * the state that draw calls are recorded with (bound texture, line width, model-view stack) and
 * renders nothing.
 */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Object shaderTexture;
    private static float lineWidth = 1.0f;

    private RenderSystem() {
    }

    /**
     * These bodies are empty, unlike RenderSystem, which sets blend, cull, depth and shader state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void depthMask(boolean mask) {
    }

    public static void blendFunc(int source, int destination) {
    }

    public static void defaultBlendFunc() {
    }

    public static void setShader(class_10142 shader) {
    }

    public static void lineWidth(float width) {
        lineWidth = width;
    }

    /**
     * The unit is ignored and one slot serves all units, unlike RenderSystem, which keeps a
     * texture per unit.
     */
    public static void setShaderTexture(int unit, class_2960 texture) {
        shaderTexture = texture;
    }

    public static void setShaderTexture(int unit, int glId) {
        shaderTexture = glId;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    /** The texture bound by the last setShaderTexture, as the recorder stores it. */
    public static Object shaderTexture() {
        return shaderTexture;
    }

    public static float currentLineWidth() {
        return lineWidth;
    }
}
