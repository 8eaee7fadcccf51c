package net.minecraft;

/** Stand-in for Minecraft 1.21.4's texture backed by an image in memory (intermediary class_1043). */
public class class_1043 extends class_1044 {
    private final class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1011 method_4525() {
        return image;
    }

    /**
     * This body is empty, unlike the game's upload to the GPU.
     */
    public void method_4524() {
    }
}
