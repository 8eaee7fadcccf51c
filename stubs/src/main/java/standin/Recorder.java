/*
 * Collects one record per drawing, sound, particle or clipping request in seven synchronized
 * static lists shared by every caller; nothing leaves them until clear empties all seven, and
 * summary counts every list except the scissors.
 */
package standin;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

/**
 * Part of the Minecraft stand-in: what the mod asked the game to draw, add or play, so that a run
 * can print it and a test can check it.
 */
public final class Recorder {
    public record Fill(float x1, float y1, float x2, float y2, int color) {}
    public record Texture(class_2960 id, float x, float y, float width, float height, float u, float v) {}
    public record Text(String text, float x, float y, int color, float scale) {}
    public record Vertex(float x, float y, float z, int color, float u, float v) {}
    public record Draw(String mode, Object texture, float lineWidth, List<Vertex> vertices) {}
    public record Particle(String type, double x, double y, double z, double vx, double vy, double vz) {}
    public record Sound(String sound, class_2338 pos, float volume, float pitch) {}
    public record Scissor(float x1, float y1, float x2, float y2) {}

    public static final List<Fill> FILLS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Texture> TEXTURES = Collections.synchronizedList(new ArrayList<>());
    public static final List<Text> TEXTS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Draw> DRAWS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Particle> PARTICLES = Collections.synchronizedList(new ArrayList<>());
    public static final List<Sound> SOUNDS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Scissor> SCISSORS = Collections.synchronizedList(new ArrayList<>());

    private Recorder() {
    }

    public static void clear() {
        FILLS.clear();
        TEXTURES.clear();
        TEXTS.clear();
        DRAWS.clear();
        PARTICLES.clear();
        SOUNDS.clear();
        SCISSORS.clear();
    }

    public static String summary() {
        int vertices = DRAWS.stream().mapToInt(d -> d.vertices().size()).sum();
        return DRAWS.size() + " draw calls (" + vertices + " vertices), " + FILLS.size() + " fills, " + TEXTURES.size()
                + " textures, " + TEXTS.size() + " texts, " + PARTICLES.size() + " particles, " + SOUNDS.size() + " sounds";
    }
}
