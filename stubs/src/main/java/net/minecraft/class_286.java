package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import standin.Recorder;

/**
 * Stand-in for Minecraft 1.21.4's buffer renderer (intermediary class_286): each draw call is
 * recorded with its mode, the bound texture and line width, and its vertices.
 */
public final class class_286 {
    private class_286() {
    }

    public static void method_43433(class_9801 buffer) {
        Recorder.DRAWS.add(new Recorder.Draw(buffer.mode().name(), RenderSystem.shaderTexture(), RenderSystem.currentLineWidth(), buffer.vertices()));
    }
}
