/*
 * A mutable screen point kept as fractions rather than pixels, so it keeps its relative place when
 * the scaled window size changes.
 */
package dev.calmera.modules.settings.api;

/**
 * A point on the screen as fractions of the scaled window's width and height.
 */
public class Position {
    private float x;
    private float y;

    public Position(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
