/*
 * Checks listing, sorting, filtering, arrows, dragging and scaling of the nearby players panel by
 * posting HUD render and mouse events on the bus. After each render it reads back the recorded
 * texts joined into one string, or the bounding box of all vertices. Every setting value is
 * captured once at boot and written back after each test, together with the position, the players
 * a test added, Steve's position, the screen and the friends file. The music panel is turned off
 * for the class so only this panel's texts and vertices are recorded.
 */
package dev.calmera;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.calmera.client.events.impl.EventMouse;
import dev.calmera.client.events.impl.EventRender2D;
import dev.calmera.client.managers.AutoSaveManager;
import dev.calmera.client.managers.ThemeManager;
import dev.calmera.client.ui.hud.impl.MusicPlayerHUD;
import dev.calmera.client.ui.hud.impl.NearbyPlayersHUD;
import dev.calmera.client.util.ModLanguage;
import dev.calmera.modules.settings.Setting;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_742;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.Recorder;

/**
 * The nearby players panel, and through it the HUD element base, with the HUD render and mouse
 * events posted on the bus. Steve stands at 0, 0 facing +Z; Alex is 7 m away, Builder_42 17 m and
 * Notch 39 m, in that order in the world. The scaled window is 640 x 360 (scale factor 2).
 */
class NearbyPlayersHUDTest {
    private static final class_310 mc = class_310.method_1551();
    /**
     * Each setting object maps to its value at boot. restore writes them all back, so maxPlayers,
     * showFriendsOnly or the scale never leak into another test.
     */
    private static final Map<Setting<?>, Object> defaults = new HashMap<>();
    private static NearbyPlayersHUD hud;
    private static MusicPlayerHUD music;
    private static boolean musicWasOn;
    private static float savedX;
    private static float savedY;
    /**
     * An instance field, so with JUnit's default of one instance per test method each test starts
     * with an empty list. restore removes whatever a test spawned.
     */
    private final List<class_742> added = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
        hud = calmera.getInstance().getModuleManager().getModule(NearbyPlayersHUD.class);
        hud.getSettings().forEach(s -> defaults.put(s, s.getValue()));
        savedX = hud.getPosition().getValue().getX();
        savedY = hud.getPosition().getValue().getY();
        hud.setToggled(true);
        // The music panel draws on the same HUD; it is left out here.
        music = calmera.getInstance().getModuleManager().getModule(MusicPlayerHUD.class);
        musicWasOn = music.isToggled();
        // The music panel draws during the same HUD event, so it is turned off to keep its texts
        // and vertices out of panel and box. off turns it back to its earlier state.
        music.setToggled(false);
    }

    @AfterAll
    static void off() {
        hud.setToggled(false);
        music.setToggled(musicWasOn);
    }

    @AfterEach
    @SuppressWarnings("unchecked")
    void restore() throws Exception {
        defaults.forEach((s, v) -> ((Setting<Object>) s).setValue(v));
        hud.getPosition().getValue().setX(savedX);
        hud.getPosition().getValue().setY(savedY);
        TestGame.remove(added);
        mc.field_1724.setPos(0, 64, 0);
        mc.field_1724.setPos(0, 64, 0);
        // A chat screen changes what the panel shows, such as preview rows and dragging, so it is
        // closed after every test.
        mc.field_1755 = null;
        // Deleting the friends file makes every test start with no friends, unless the test writes
        // the file itself.
        Files.deleteIfExists(friends());
    }

    @Test
    void listsPlayersNearestFirstWithTheirDistance() {
        // Moving Steve to 20, -20 changes the order. Notch is now nearest at 11 m, then Alex at 27
        // m and Builder_42 at 45 m.
        mc.field_1724.setPos(20, 64, -20);
        mc.field_1724.setPos(20, 64, -20);
        String panel = panel();
        // The regex requires the row count 3 before the first name, and the rows in increasing
        // distance, each followed by its rounded distance.
        assertTrue(panel.matches(".* 3 Notch 11m .* Alex 27m .* Builder_42 45m.*"), panel);
    }

    @Test
    void showsAFriendInTheAccentColour() throws Exception {
        Files.writeString(friends(), "Builder_42\n");
        panel();
        int accent = ThemeManager.getInstance().getCurrentTheme().getAccentColor().getRGB();
        // The friend's name is drawn in the theme's accent colour, while a non-friend gets some
        // other colour.
        assertEquals(accent, color("Builder_42"));
        assertNotEquals(accent, color("Alex"));
    }

    @Test
    void friendsOnlyListsOnlyFriends() throws Exception {
        Files.writeString(friends(), "Builder_42\n");
        // With friends only on, the single friend is listed with a count of 1, and Alex and Notch
        // drop out.
        hud.showFriendsOnly.setValue(true);
        String panel = panel();
        assertTrue(panel.contains(" 1 Builder_42 17m") && !panel.contains("Alex") && !panel.contains("Notch"), panel);
    }

    @Test
    void limitKeepsTheNearestPlayers() {
        added.add(Launcher.addPlayer("Zed", 2, 0));
        hud.maxPlayers.setValue(3f);
        String panel = panel();
        // Zed at 2, 0 is 2 m away. With a limit of 3, the nearest 2, 7 and 17 m are kept and Notch
        // at 39 m is dropped.
        assertTrue(panel.matches(".* 3 Zed 2m .* Alex 7m .* Builder_42 17m.*") && !panel.contains("Notch"), panel);
    }

    @Test
    void showsAPreviewRowInChatWhenNobodyIsInRange() {
        mc.field_1724.setPos(500, 64, 500);
        mc.field_1724.setPos(500, 64, 500);
        // At 500, 500 nobody is in range, and outside chat the panel draws no text at all.
        assertEquals("", panel());
        mc.field_1755 = new class_408("");
        String panel = panel();
        // With chat open, one sample row using the translated "Игрок рядом" label at 18m is shown
        // instead, so the panel can still be placed.
        assertTrue(panel.contains(" 1 " + ModLanguage.translate("Игрок рядом") + " 18m"), panel);
    }

    @Test
    void arrowPointsToThePlayer() {
        added.add(Launcher.addPlayer("Ahead", 0, 10));
        added.add(Launcher.addPlayer("Behind", 0, -11));
        added.add(Launcher.addPlayer("Right", -12, 0));
        added.add(Launcher.addPlayer("Left", 13, 0));
        String panel = panel();
        // Steve faces +Z, so a player at +Z is ahead and one at -Z is behind. Because +X lies to
        // his left, x -12 gets the right arrow and x 13 the left arrow.
        for (String row : List.of("Ahead 10m ↑", "Behind 11m ↓", "Right 12m →", "Left 13m ←")) assertTrue(panel.contains(row), panel);
    }

    @Test
    void dragInChatMovesTheElementAndSaves() throws Exception {
        Path config = AutoSaveManager.configFile();
        // The config file is backed up byte for byte, or noted as absent, so the finally block can
        // undo the save this drag triggers.
        byte[] before = Files.exists(config) ? Files.readAllBytes(config) : null;
        try {
            // The size is set to zero, so the first render sets the real size before the press is
            // tested against it.
            hud.setBounds(100, 100, 0, 0);
            mc.field_1755 = new class_408("");
            panel();
            mouse(110, 110);
            // The press is posted as a mouse event with button 0 and action 1 while chat is open.
            // The render after the move applies the drag.
            calmera.EVENT_BUS.post(new EventMouse(0, 1));
            mouse(160, 140);
            panel();
            calmera.EVENT_BUS.post(new EventMouse(0, 0));
            // After the release a further move and render must leave the element at 150, 130,
            // which shows the drag ended with the release.
            mouse(300, 300);
            panel();
            assertEquals(150, hud.getX(), 0.01);
            assertEquals(130, hud.getY(), 0.01);
            TestGame.await(() -> {
                try {
                    JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject().getAsJsonObject("NearbyPlayers")
                            .getAsJsonObject("settings").getAsJsonObject("Позиция");
                    // The saved position is stored as fractions of the 640 by 360 scaled window,
                    // so 150, 130 becomes 150 / 640 and 130 / 360.
                    return Math.abs(saved.get("x").getAsFloat() - 150 / 640f) < 1e-4 && Math.abs(saved.get("y").getAsFloat() - 130 / 360f) < 1e-4;
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            mouse(0, 0);
            if (before == null) Files.deleteIfExists(config);
            else Files.write(config, before);
        }
    }

    @Test
    void scaleSettingScalesWhatItDraws() {
        hud.setBounds(100, 100, 0, 0);
        float[] normal = box();
        Recorder.Text alex = text("Alex");
        hud.getSettings().stream().filter(s -> s.getName().equals("Масштаб")).findFirst().map(NumberSetting.class::cast).orElseThrow()
                .setValue(2f);
        float[] scaled = box();
        // At scale 1 the panel spans 100, 100 to 228, 175, which is 128 by 75. At scale 2 it stays
        // anchored at 100, 100 and doubles to 256 by 150, ending at 356, 250, and getWidth reports
        // the same 256.
        assertArrayEquals(new float[] {100, 100, 228, 175}, normal, 0.01f);
        assertArrayEquals(new float[] {100, 100, 356, 250}, scaled, 0.01f);
        assertEquals(256, hud.getWidth(), 0.01);
        assertEquals(2 * alex.scale(), text("Alex").scale(), 0.001);
        // The text scale doubles, and Alex's offset from the left edge doubles too, so text is
        // scaled around the element's corner rather than moved by a fixed amount.
        assertEquals(2 * (alex.x() - 100), text("Alex").x() - 100, 0.01);
    }

    private static Path friends() throws Exception {
        // The config directory is created when missing, so writing the friends file cannot fail on
        // a fresh setup.
        return Files.createDirectories(FabricLoader.getInstance().getConfigDir().resolve("calmera")).resolve("friends.txt");
    }

    private static void mouse(double x, double y) {
        mc.field_1729.x = x * 2;
        mc.field_1729.y = y * 2;
    }

    /**
     * One HUD render; the texts drawn, in order, joined by spaces.
     */
    private static String panel() {
        Recorder.clear();
        // A new draw context is made for each render. The recorder is cleared first, so TEXTS
        // holds only this render's texts in the order they were drawn.
        calmera.EVENT_BUS.post(new EventRender2D(new class_332(mc)));
        return Recorder.TEXTS.stream().map(Recorder.Text::text).collect(Collectors.joining(" "));
    }

    /**
     * The box around everything drawn in one HUD render: left, top, right, bottom.
     */
    private static float[] box() {
        panel();
        // The box starts inverted so the first vertex sets it. If nothing is drawn, MAX_VALUE and
        // -MAX_VALUE stay in place.
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        Recorder.DRAWS.stream().flatMap(d -> d.vertices().stream()).forEach(v -> {
            box[0] = Math.min(box[0], v.x());
            box[1] = Math.min(box[1], v.y());
            box[2] = Math.max(box[2], v.x());
            box[3] = Math.max(box[3], v.y());
        });
        return box;
    }

    private static Recorder.Text text(String text) {
        return Recorder.TEXTS.stream().filter(t -> t.text().equals(text)).findFirst().orElseThrow();
    }

    private static int color(String text) {
        return text(text).color();
    }
}
