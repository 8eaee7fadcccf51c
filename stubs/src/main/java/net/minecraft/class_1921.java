package net.minecraft;

/** Stand-in for Minecraft 1.21.4's render layer (intermediary class_1921). */
public class class_1921 {
    private final class_2960 texture;

    private class_1921(class_2960 texture) {
        this.texture = texture;
    }

    public static class_1921 method_62277(class_2960 texture) {
        return new class_1921(texture);
    }
}
