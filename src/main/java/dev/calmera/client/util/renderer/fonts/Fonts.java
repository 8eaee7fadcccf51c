/*
 * Maps each weight to a bold flag and builds a new Instance on every call, so getWidth creates one
 * just to measure and nothing is cached.
 */
package dev.calmera.client.util.renderer.fonts;

/**
 * The client's three font weights. MEDIUM and REGULAR share the plain face.
 */
public enum Fonts {
    BOLD(true),
    MEDIUM(false),
    REGULAR(false);

    private final boolean bold;

    Fonts(boolean bold) {
        this.bold = bold;
    }

    public Instance getFont(float size) {
        return new Instance(size, bold);
    }

    public float getWidth(String text, float size) {
        return getFont(size).getWidth(text);
    }
}
