/*
 * Holds the world-render event; the nested Game carries the matrix stack and the frame's tick
 * delta to handlers that draw through Render3D.
 */
package dev.calmera.client.events.impl;

import net.minecraft.class_4587;

public class EventRender3D {
    /**
     * Posted after the world has drawn, with the model-view set to the camera's, so positions
     * relative to the camera land in place.
     */
    public static class Game {
        /**
         * Render3D.drawBillboardTexture pushes onto and pops this stack, so handlers must leave it
         * balanced.
         */
        private final class_4587 matrices;
        private final float tickDelta;

        public Game(class_4587 matrices, float tickDelta) {
            this.matrices = matrices;
            this.tickDelta = tickDelta;
        }

        public class_4587 getMatrices() {
            return matrices;
        }

        public float getTickDelta() {
            return tickDelta;
        }
    }
}
