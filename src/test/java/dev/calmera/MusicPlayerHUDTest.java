/*
 * Exercises the music panel from input to drawing. A media tracker is steered through commands,
 * seeks and a playlist file that can be rewritten. Each frame's recorded texts, draws and scissors
 * are then checked against the panel laid out at 100, 100, size 154 by 68. Mouse input goes
 * straight to the HUD's static handlers, with the cursor set in window pixels at twice the scaled
 * coordinates. Every test starts with the first song playing from near zero, and later tests cover
 * ctrl dragging and scaling with the saved config, album art, and the music fields in the presence
 * heartbeat.
 */
package dev.calmera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.calmera.client.managers.AutoSaveManager;
import dev.calmera.client.music.MusicTracker;
import dev.calmera.client.ui.hud.impl.MusicPlayerHUD;
import dev.calmera.client.util.ModLanguage;
import dev.calmera.modules.impl.utility.HideMusicFromFriends;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.minecraft.class_310;
import net.minecraft.class_408;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.Recorder;

/**
 * The music panel over the media-session stand-in (playlist "First Song" 200 s, "Second Song"
 * 120 s), placed at 100, 100 in scaled pixels at scale 1.
 */
class MusicPlayerHUDTest {
    private static final class_310 mc = class_310.method_1551();
    private static MusicPlayerHUD hud;
    private static NumberSetting scale;
    /**
     * The position the panel had at boot, written back in restore because setBounds and the drag
     * test move it.
     */
    private static float savedX;
    private static float savedY;

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
        hud = calmera.getInstance().getModuleManager().getModule(MusicPlayerHUD.class);
        scale = (NumberSetting) hud.getSettings().stream().filter(s -> s.getName().equals("Масштаб")).findFirst().orElseThrow();
        savedX = hud.getPosition().getValue().getX();
        savedY = hud.getPosition().getValue().getY();
    }

    @AfterAll
    static void restore() throws Exception {
        firstSongPlaying();
        hud.getPosition().getValue().setX(savedX);
        hud.getPosition().getValue().setY(savedY);
        mouse(0, 0);
    }

    @BeforeEach
    void setUp() throws Exception {
        // The bounds are reset before every test, because the drag test moves the panel to 150,
        // 130 and the button coordinates below assume 100, 100.
        hud.setBounds(100, 100, 154, 68);
        firstSongPlaying();
    }

    private static void firstSongPlaying() throws Exception {
        MusicTracker.command("prev");
        // The wait accepts only the first song at under 1 s. This holds whether the previous test
        // left the second song, the first song partway through, or the tracker inactive.
        await(s -> s.title().equals("First Song") && s.position() < 1);
        // playpause toggles, so it is sent only when the snapshot says paused. Otherwise it would
        // stop a song that was already playing.
        if (!MusicTracker.snapshot().playing()) MusicTracker.command("playpause");
        await(MusicTracker.Snapshot::playing);
    }

    @Test
    void showsTrackAndProgressAndHidesWhenNothingPlaysUnlessChatIsOpen() throws Exception {
        MusicTracker.seek(100);
        await(s -> s.position() >= 100);
        // The snapshot is taken after the seek settles, so the expected bar width follows its
        // position. At 100 of 200 s the fill is 70 of 140 pixels, and a 0.5 tolerance covers
        // playback that continues before the frame.
        MusicTracker.Snapshot track = MusicTracker.snapshot();
        frame();
        assertTrue(drawn("First Song") && drawn("First Artist"));
        // The filled part of the 140-wide bar at y 141, drawn as triangles.
        assertTrue(Recorder.DRAWS.stream().filter(d -> d.mode().equals("field_27379")).map(MusicPlayerHUDTest::box)
                .anyMatch(b -> b[1] >= 140.9f && b[3] <= 143.1f && Math.abs(b[2] - b[0] - 140 * track.position() / 200) < 0.5));

        MusicTracker.command("next");
        // Seeking the second song to 120, its full length, ends the playlist, so the tracker
        // reports no active session.
        MusicTracker.seek(120);
        await(s -> !s.active());
        // "No music playing", cut to fit the panel.
        String placeholder = ModLanguage.translate("Музыка не играет").substring(0, 5);
        frame();
        // With nothing active and no screen open, the panel draws neither the last title, the
        // placeholder nor the "<<" button.
        assertFalse(drawn("Second Song") || drawn(placeholder) || drawn("<<"));
        // An open chat screen makes the panel show its placeholder and controls, so it can be
        // placed even when nothing plays.
        mc.field_1755 = new class_408("");
        try {
            frame();
            assertTrue(drawn(placeholder) && drawn("<<") && !drawn("Second Song"));
        } finally {
            mc.field_1755 = null;
        }
    }

    @Test
    void buttonsAndProgressBarControlThePlayer() throws Exception {
        // All three buttons sit on row y 156: next at 206, previous at 152, and play or pause at
        // 179. The pause check waits for both the playing flag and the status string.
        click(206, 156);
        await(s -> s.title().equals("Second Song"));
        click(152, 156);
        await(s -> s.title().equals("First Song"));
        click(179, 156);
        await(s -> !s.playing() && s.status().equals("paused"));
        click(179, 156);
        await(s -> s.playing() && s.status().equals("playing"));

        // Pressed at a quarter of the bar, released at three quarters: 150 of 200 s.
        mouse(142, 142);
        frame();
        // Each handler call is preceded by a frame, so the panel has seen the current cursor. A
        // press at x 142 is a quarter of the way along a bar from 107 to 247.
        assertTrue(MusicPlayerHUD.handleMouse(0, 1));
        mouse(212, 142);
        frame();
        assertTrue(MusicPlayerHUD.handleMouse(0, 0));
        // Release at 212, three quarters of the bar, seeks to 150 of 200 s. The upper bound of 152
        // allows for playback during the wait.
        await(s -> s.position() >= 150 && s.position() < 152);
    }

    @Test
    void theHiddenHudTakesNoClicks() {
        mouse(206, 156);
        // The first frame draws the panel with the cursor over the next button. A refusal after
        // the next frame therefore comes from the hidden HUD, not from a panel that was never
        // drawn.
        frame();
        mc.field_1690.field_1842 = true;
        try {
            frame();
            assertFalse(MusicPlayerHUD.handleMouse(0, 1));
        } finally {
            mc.field_1690.field_1842 = false;
        }
    }

    @Test
    void ctrlDragsAndScalesThePanelAndSaves() throws Exception {
        frame();
        TestGame.ctrl(true);
        try {
            mouse(110, 110);
            assertTrue(MusicPlayerHUD.handleMouse(0, 1));
            mouse(160, 140);
            frame();
            // Pressing at 110, 110 and releasing at 160, 140 moves the panel by 50 and 30, from
            // 100, 100 to 150, 130.
            assertTrue(MusicPlayerHUD.handleMouse(0, 0));
            assertEquals(150, hud.getX(), 0.01);
            assertEquals(130, hud.getY(), 0.01);
            // The saved position is a fraction of the 640 by 360 scaled window: 150 / 640 for x
            // and 130 / 360 for y.
            awaitSaved(s -> Math.abs(s.getAsJsonObject("Позиция").get("x").getAsFloat() - 150 / 640f) < 1e-4
                    && Math.abs(s.getAsJsonObject("Позиция").get("y").getAsFloat() - 130 / 360f) < 1e-4);

            // One scroll step while ctrl is held raises the scale from 1 to 1.05, a step of 0.05,
            // and the scroll is reported as consumed.
            assertTrue(MusicPlayerHUD.handleScroll(1));
            assertEquals(1.05f, hud.getHudScale(), 1e-4);
            awaitSaved(s -> Math.abs(s.get("Масштаб").getAsFloat() - 1.05f) < 1e-4);
        } finally {
            TestGame.ctrl(false);
            // The scale is reset here, because setUp only restores the bounds.
            scale.setValue(1f);
        }
    }

    @Test
    void titleAndArtistAreClippedToTheirAreaAtAnyScale() {
        scale.setValue(2f);
        try {
            frame();
            // 37, 5 from the panel's corner, 103 by 29, all twice as large on screen.
            assertEquals(List.of(new Recorder.Scissor(174, 110, 380, 168)), Recorder.SCISSORS);
        } finally {
            scale.setValue(1f);
        }
    }

    @Test
    void albumArtBecomesThePanelTexture() throws Exception {
        Path art = TestGame.dir.resolve("art.png");
        // A blank 4 by 4 ARGB image is enough, because only a texture reaching the album square is
        // checked, not its pixels.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", art.toFile());
        String playlist = Files.readString(TestGame.playlist);
        try {
            frame();
            assertFalse(artDrawn());
            // The stand-in rereads the playlist when the file changes.
            Files.writeString(TestGame.playlist, "First Song\tFirst Artist\t200\t" + art + "\nSecond Song\tSecond Artist\t120\t\n");
            await(s -> s.albumArtPath().equals(art.toString()));
            frame();
            assertTrue(artDrawn());
        } finally {
            Files.writeString(TestGame.playlist, playlist);
            // The original playlist has no art, so the wait for an empty path confirms the tracker
            // reread it before the next test.
            await(s -> s.albumArtPath().isEmpty());
        }
    }

    @Test
    void heartbeatCarriesTheTrackUnlessHidden() throws Exception {
        // The report is refreshed at once, so the first wait does not depend on when a heartbeat
        // happens to run.
        ModOnlineReporter.refreshAfterLocalToggle();
        TestGame.await(() -> music().equals("First Song|First Artist|playing"));
        HideMusicFromFriends hide = calmera.getInstance().getModuleManager().getModule(HideMusicFromFriends.class);
        // Each toggle is sent at once, not with the next heartbeat up to 16 s later.
        hide.setToggled(true);
        try {
            // Hiding the music sends empty title and artist with status stopped, and it must
            // arrive within 2 s.
            TestGame.await(() -> music().equals("||stopped"), 2000L);
        } finally {
            hide.setToggled(false);
        }
        TestGame.await(() -> music().equals("First Song|First Artist|playing"), 2000L);
    }

    @Test
    void aToggleDoesNotWaitForAHeartbeatInFlight() throws Exception {
        // A heartbeat holds the reporter for its whole request: here for 2 s, as a slow endpoint would.
        CountDownLatch sending = new CountDownLatch(1);
        // The thread holds the ModOnlineReporter class monitor for 2 s. Any toggle that
        // synchronized on that class would therefore block for nearly that long.
        Thread heartbeat = new Thread(() -> {
            synchronized (ModOnlineReporter.class) {
                sending.countDown();
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException ignored) {
                }
            }
        });
        heartbeat.start();
        // Waiting on the latch makes sure the lock is already held before the toggles start, so a
        // fast result cannot come from winning the race.
        sending.await();
        HideMusicFromFriends hide = calmera.getInstance().getModuleManager().getModule(HideMusicFromFriends.class);
        long start = System.currentTimeMillis();
        hide.setToggled(true);
        hide.setToggled(false);
        long waited = System.currentTimeMillis() - start;
        // The join lets the holder finish before the assertion, so the lock is not left held into
        // the next test.
        heartbeat.join();
        // Two toggles must return in under 500 ms, a quarter of the time the lock is held.
        assertTrue(waited < 500L, "the toggles waited " + waited + " ms");
    }

    private static void await(Predicate<MusicTracker.Snapshot> condition) throws InterruptedException {
        TestGame.await(() -> condition.test(MusicTracker.snapshot()));
    }

    private static void frame() {
        Recorder.clear();
        Launcher.frame();
    }

    /**
     * Scaled pixels; the window is at scale 2.
     */
    private static void mouse(float x, float y) {
        mc.field_1729.x = x * 2;
        mc.field_1729.y = y * 2;
    }

    private static void click(float x, float y) {
        mouse(x, y);
        frame();
        assertTrue(MusicPlayerHUD.handleMouse(0, 1));
        // The press must be taken by the panel, while the release result is not checked; a release
        // is still sent so no press is left hanging.
        MusicPlayerHUD.handleMouse(0, 0);
    }

    private static boolean drawn(String start) {
        // The match is by prefix, so a title or placeholder cut short to fit the panel still
        // counts.
        return Recorder.TEXTS.stream().anyMatch(t -> t.text().startsWith(start));
    }

    private static float[] box(Recorder.Draw draw) {
        // The bounds start inverted, so the first vertex sets them. A draw with no vertices keeps
        // MAX_VALUE and -MAX_VALUE.
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Recorder.Vertex v : draw.vertices()) {
            b[0] = Math.min(b[0], v.x());
            b[1] = Math.min(b[1], v.y());
            b[2] = Math.max(b[2], v.x());
            b[3] = Math.max(b[3], v.y());
        }
        return b;
    }

    /**
     * A textured draw (u reaching 1) over the 25-pixel album square at 107, 108.
     */
    private static boolean artDrawn() {
        // Album art must be drawn with an Integer texture rather than an id, at least one vertex
        // must reach u = 1, and its box must run 107 to 132 and 108 to 133.
        return Recorder.DRAWS.stream().anyMatch(d -> d.texture() instanceof Integer
                && d.vertices().stream().anyMatch(v -> v.u() == 1f) && Math.abs(box(d)[0] - 107) < 0.01
                && Math.abs(box(d)[1] - 108) < 0.01 && Math.abs(box(d)[2] - 132) < 0.01 && Math.abs(box(d)[3] - 133) < 0.01);
    }

    private static void awaitSaved(Predicate<JsonObject> condition) throws InterruptedException {
        TestGame.await(() -> {
            try {
                // A read or parse failure, for example while the file is half written, returns
                // false so the wait tries again.
                JsonObject root = JsonParser.parseString(Files.readString(AutoSaveManager.configFile())).getAsJsonObject();
                return condition.test(root.getAsJsonObject("MusicPlayer").getAsJsonObject("settings"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * The local player's music fields in the presence replacement, as title|artist|status.
     */
    private static String music() {
        for (JsonObject p : TestGame.players()) {
            if (p.get("name").getAsString().equals("Steve"))
                return p.get("music_title").getAsString() + "|" + p.get("music_artist").getAsString() + "|" + p.get("music_status").getAsString();
        }
        // An empty string when Steve is not listed, which never equals the expected music text, so
        // the wait keeps polling.
        return "";
    }
}
