/*
 * Wraps the draw context so HUD handlers draw, and push or pop their scale, through its matrix
 * stack.
 */
package dev.calmera.client.events.impl;

import net.minecraft.class_332;

/**
 * Posted after the in-game HUD has drawn.
 */
public class EventRender2D {
    private final class_332 context;

    public EventRender2D(class_332 context) {
        this.context = context;
    }

    public class_332 getContext() {
        return context;
    }
}
