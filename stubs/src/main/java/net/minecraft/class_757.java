package net.minecraft;

/** Stand-in for Minecraft 1.21.4's game renderer (intermediary class_757): holds the camera. */
public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }
}
