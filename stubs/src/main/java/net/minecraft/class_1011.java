package net.minecraft;

/** Stand-in for Minecraft 1.21.4's native image (intermediary class_1011): ARGB pixels in memory. */
public class class_1011 {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    /**
     * Coordinates are not checked here: an x past the width lands in the next row, where
     * NativeImage throws.
     */
    public void method_61941(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    public int method_61940(int x, int y) {
        return pixels[y * width + x];
    }
}
