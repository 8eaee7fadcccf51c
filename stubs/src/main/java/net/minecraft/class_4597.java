package net.minecraft;

/** Stand-in for Minecraft 1.21.4's vertex consumer provider (intermediary class_4597). */
public interface class_4597 {
    /** The immediate provider (intermediary class_4597.class_4598); draw() flushes it. */
    class class_4598 implements class_4597 {
        public void method_22993() {
        }
    }
}
