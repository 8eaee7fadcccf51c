package net.minecraft;

/**
 * Stand-in for Minecraft 1.21.4's mouse (intermediary class_312): the cursor position in window
 * pixels, set by a run.
 */
public class class_312 {
    public double x;
    public double y;

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }
}
