package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for Minecraft 1.21.4's texture base class (intermediary class_1044). */
public class class_1044 implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * Ids come from a counter, not from OpenGL.
     */
    private final int glId = NEXT_ID.getAndIncrement();
    public boolean closed;

    public int method_4624() {
        return glId;
    }

    @Override
    public void close() {
        closed = true;
    }
}
