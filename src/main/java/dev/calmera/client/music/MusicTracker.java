package dev.calmera.client.music;

// SKELETON: replaced by the real tracker (issue 5).
public final class MusicTracker {
    private MusicTracker() {
    }

    public static void start() {
    }

    public static Snapshot snapshot() {
        return new Snapshot(false, false, "", "", "stopped", 0, 0, "");
    }

    public static void command(String command) {
    }

    public static void seek(double seconds) {
    }

    public record Snapshot(boolean active, boolean playing, String title, String artist, String status, double position, double duration, String albumArtPath) {
    }
}
