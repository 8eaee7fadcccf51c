package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

/**
 * Stand-in for Minecraft 1.21.4's window (intermediary class_1041). It opens a real GLFW window
 * with a current OpenGL context, so GLFW key queries and GL calls made by the mod run for real.
 */
public class class_1041 {
    private final long handle;
    private final int width;
    private final int height;
    private final double scaleFactor;

    /**
     * The size and scale never change. The scaled size divides the window width given here, not
     * the framebuffer width the game uses.
     */
    public class_1041(int width, int height, double scaleFactor) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is DISPLAY set?)");
        this.handle = GLFW.glfwCreateWindow(width, height, "Minecraft 1.21.4 stand-in", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not open a window");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        this.width = width;
        this.height = height;
        this.scaleFactor = scaleFactor;
    }

    public long method_4490() {
        return handle;
    }

    public int method_4486() {
        return (int) Math.ceil(width / scaleFactor);
    }

    public int method_4502() {
        return (int) Math.ceil(height / scaleFactor);
    }

    public double method_4495() {
        return scaleFactor;
    }

    /** The frame end: the game polls window events here, which updates the key states. */
    public void pollEvents() {
        GLFW.glfwPollEvents();
    }
}
