/*
 * Mirrors now-playing state from an external helper process into a volatile snapshot that callers
 * poll. start launches a daemon loop that runs the helper, turns each output line into a Snapshot
 * and restarts the helper after a pause. command and seek write to that same process's input. The
 * process, its writer and the snapshot are shared between the loop thread and callers, and all are
 * reset when the helper ends.
 */
package dev.calmera.client.music;

import com.google.gson.Gson;

import dev.calmera.client.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Follows the system's media session through a helper process. The helper prints one JSON state
 * line at a time (the Snapshot's fields by name) and reads commands, one a line: prev, next,
 * playpause and seek with a position in seconds. The helper is the command in the system property
 * calmera.music.helper, split on whitespace, else on Windows the bundled PowerShell script; with
 * neither the tracker stays inactive.
 */
public final class MusicTracker {
    /**
     * The inactive state, shown before the helper's first line and after the helper ends.
     */
    private static final Snapshot NONE = new Snapshot(false, false, "", "", "stopped", 0, 0, "");
    private static final Gson GSON = new Gson();
    private static final long RESTART_DELAY_MS = 3_000L;

    /**
     * Replaced whole by the reader thread, so the render thread always sees one complete state.
     */
    private static volatile Snapshot snapshot = NONE;
    /**
     * Set by run for each helper it starts and cleared when that helper ends, so commands sent
     * after the end are dropped.
     */
    private static volatile PrintWriter input;
    private static volatile Process process;
    /**
     * Read and written only inside the synchronized start.
     */
    private static boolean started;

    private MusicTracker() {
    }

    /**
     * Later calls return at once. The helper runs on a daemon thread and is started again
     * RESTART_DELAY_MS after it ends or fails to start; it is destroyed when the JVM exits.
     */
    public static synchronized void start() {
        if (started) return;
        // Set before the command lookup, so a system with no helper is not probed again on later
        // calls.
        started = true;
        List<String> command = helperCommand();
        if (command == null) return;
        // Reads the volatile process at exit time, so it stops whichever helper is current then.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Process current = process;
            if (current != null) current.destroy();
        }, "CalmeRa-Music-Stop"));
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                run(command);
                // An interrupt during the pause sets the flag again so the while condition ends
                // the loop.
                try { Thread.sleep(RESTART_DELAY_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }, "CalmeRa-Music");
        thread.setDaemon(true);
        thread.start();
    }

    public static Snapshot snapshot() {
        return snapshot;
    }

    /**
     * Sends one command line to the helper; ignored while no helper runs.
     */
    public static void command(String command) {
        PrintWriter writer = input;
        if (writer != null) writer.println(command);
    }

    public static void seek(double seconds) {
        // Negative positions are sent as zero: seek(-5) sends "seek 0.0", because Math.max with a
        // double argument returns a double.
        command("seek " + Math.max(0, seconds));
    }

    /**
     * Runs the helper until its output ends. Lines that are not a JSON object are skipped, and the
     * state goes back to inactive when the helper ends.
     */
    private static void run(List<String> command) {
        try {
            // Error output is discarded so an unread error pipe cannot fill up and stall the
            // helper.
            Process current = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process = current;
            // Auto-flush is on, so each println reaches the helper at once.
            input = new PrintWriter(new OutputStreamWriter(current.getOutputStream(), StandardCharsets.UTF_8), true);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Blocks until a line arrives; the loop ends when the helper closes its output or
                // exits.
                while ((line = reader.readLine()) != null) {
                    Snapshot next = parse(line);
                    if (next != null) snapshot = next;
                }
            }
            // Destroyed even after a clean end of output, in case the process is still running.
            current.destroy();
        } catch (Exception e) {
            LogUtil.warn("Music helper failed: " + e.getMessage());
        }
        // Reached after both success and failure, so callers see the inactive state until the next
        // start.
        input = null;
        snapshot = NONE;
    }

    /**
     * Missing fields count as false, 0 or blank; null for a line that is not a state.
     */
    private static Snapshot parse(String line) {
        line = line.trim();
        // A cheap check before Gson, so non-JSON output lines are dropped without throwing an
        // exception.
        if (!line.startsWith("{")) return null;
        try {
            Snapshot s = GSON.fromJson(line, Snapshot.class);
            // Rebuilt rather than returned as parsed, because Gson leaves absent string fields
            // null; a missing status becomes "stopped", the same as NONE.
            return new Snapshot(s.active(), s.playing(), text(s.title()), text(s.artist()),
                    s.status() == null ? "stopped" : s.status(), s.position(), s.duration(), text(s.albumArtPath()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * The property's command, else on Windows the bundled script copied to a temp file, else null.
     */
    private static List<String> helperCommand() {
        String property = System.getProperty("calmera.music.helper", "").trim();
        // Split on runs of whitespace with no quoting, so "helper --json" becomes the two
        // arguments helper and --json.
        if (!property.isEmpty()) return List.of(property.split("\\s+"));
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) return null;
        try (InputStream script = MusicTracker.class.getResourceAsStream("/assets/calmera/music/media-session.ps1")) {
            if (script == null) return null;
            // The script is copied out of the jar because -File needs a real path; deleteOnExit
            // removes the copy when the JVM stops.
            Path file = Files.createTempFile("calmera-media-session", ".ps1");
            file.toFile().deleteOnExit();
            Files.copy(script, file, StandardCopyOption.REPLACE_EXISTING);
            return List.of("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", file.toString());
        } catch (Exception e) {
            LogUtil.warn("Music helper not extracted: " + e.getMessage());
            return null;
        }
    }

    /**
     * Component names must match the helper's JSON keys, since Gson maps fields by name.
     */
    public record Snapshot(boolean active, boolean playing, String title, String artist, String status, double position, double duration, String albumArtPath) {
    }
}
