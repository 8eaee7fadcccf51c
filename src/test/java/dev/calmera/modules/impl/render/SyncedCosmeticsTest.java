/*
 * Checks the four synced cosmetics (ChinaHat, the wings in Cosmetics, Trails and NexoraHalo)
 * together with PlayerVisualSync. Each test publishes the remote player's settings through
 * TestGame and waits until ModOnlineReporter returns them. It then turns the modules on and posts
 * EventRender3D.Game frames. lines() groups the recorded vertices by colour and by nearness to
 * each player, so the local and remote drawings can be compared. Each test also turns off the
 * module's player-sync setting and checks the local client's reported JSON.
 */
package dev.calmera.modules.impl.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.calmera.ModOnlineReporter;
import dev.calmera.TestGame;
import dev.calmera.calmera;
import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.Setting;
import dev.calmera.modules.settings.impl.ListSetting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_4587;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Recorder;

/**
 * The four cosmetics of PlayerVisualSync, each drawing Steve with his settings and Notch with what
 * Notch's client published, and reporting itself on and off. Notch's cosmetics go off at the end.
 */
class SyncedCosmeticsTest {
    private static final String SERVER = "play.example.net";
    private static class_1657 steve;
    private static class_1657 notch;
    /**
     * Undo steps for one test, run by the AfterEach hook. JUnit creates a fresh instance for every
     * test, so the list starts empty each time.
     */
    private final List<Runnable> restore = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
        steve = class_310.method_1551().field_1724;
        // The remote player is found by profile name, and orElseThrow fails the whole class if the
        // test game did not add one.
        notch = class_310.method_1551().field_1687.method_18456().stream().filter(p -> p.method_7334().getName().equals("Notch")).findFirst().orElseThrow();
    }

    @AfterEach
    void restore() {
        // The undo steps run after the modules are off, in the order they were recorded, not in
        // reverse.
        for (Class<? extends Module> type : List.of(ChinaHat.class, Cosmetics.class, Trails.class, NexoraHalo.class, PlayerVisualSync.class)) module(type).setToggled(false);
        restore.forEach(Runnable::run);
    }

    @AfterAll
    static void notchOff() throws Exception {
        // A publish with no key-value pairs is expected to clear everything. Published values
        // reach ModOnlineReporter only after a delay, so each publish is followed by an await on a
        // reporter getter.
        TestGame.publish(notch, SERVER);
        TestGame.await(() -> !ModOnlineReporter.shouldRenderChinaHat(notch) && !ModOnlineReporter.shouldRenderButterfly(notch)
                && !ModOnlineReporter.shouldRenderTrails(notch) && !ModOnlineReporter.shouldRenderHalo(notch));
    }

    @Test
    void chinaHat() throws Exception {
        ChinaHat hat = module(ChinaHat.class);
        localColour(hat, "Шляпа");
        // Keys and values alternate. hat_radius 90 and hat_height 50 become the 0.9 and 0.5 blocks
        // checked below.
        TestGame.publish(notch, SERVER, "hat", "true", "hat_r", "200", "hat_g", "40", "hat_b", "7", "hat_radius", "90", "hat_height", "50");
        // 200, 40, 7 packs to 0xC82807, and with full alpha to 0xFFC82807. Seeing that colour
        // shows the publish has arrived.
        TestGame.await(() -> ModOnlineReporter.getChinaHatColor(notch, 0) == 0xFFC82807);
        module(PlayerVisualSync.class).setToggled(true);
        hat.setToggled(true);
        // Both players are drawn in one recording. The local player stands at (0, 0) and the
        // remote one at (25, -30), so within the 3-block radius of lines() each vertex can belong
        // to one player only.
        frame();
        // Rim radius and tip height: Steve's defaults 0.5 and 0.3, Notch's 0.9 and 0.5, over 65.85.
        double[] local = lines(0x0B1621, 0, 0);
        double[] remote = lines(0xC82807, 25, -30);
        // Index 0 is the widest horizontal distance, and index 2 is the highest y: 65.85 + 0.3 =
        // 66.15 and 65.85 + 0.5 = 66.35.
        assertEquals(0.5, local[0], 0.01);
        assertEquals(66.15, local[2], 0.01);
        assertEquals(0.9, remote[0], 0.01);
        assertEquals(66.35, remote[2], 0.01);
        withoutPlayerSync(hat);
        published(hat, "\"hat\":true", "\"hat\":false");
    }

    @Test
    void wings() throws Exception {
        Cosmetics wings = module(Cosmetics.class);
        localColour(wings, "Крылья");
        // wing_size 180 is read as 1.8.
        TestGame.publish(notch, SERVER, "wings", "butterfly", "wing_size", "180", "r", "200", "g", "40", "b", "7");
        TestGame.await(() -> ModOnlineReporter.shouldRenderButterfly(notch));
        module(PlayerVisualSync.class).setToggled(true);
        wings.setToggled(true);
        frame();
        // Same shape and type on both: Notch's size 1.8 makes his wings 1.8 times as tall.
        double[] local = lines(0x0B1621, 0, 0);
        double[] remote = lines(0xC82807, 25, -30);
        // Height is the highest y minus the lowest y, so the ratio does not depend on where each
        // player's wings start.
        assertEquals(1.8, (remote[2] - remote[1]) / (local[2] - local[1]), 0.01);
        withoutPlayerSync(wings);
        published(wings, "\"wings\":\"butterfly\"", "\"wings\":\"none\"");
    }

    @Test
    void trails() throws Exception {
        Trails trails = module(Trails.class);
        localColour(trails, "Шлейф");
        // No colour is published, so 0x5ADCFF has to come from preset 4. Bottom 20 and top 150
        // become 0.2 and 1.5, and alpha 200 is checked as is.
        TestGame.publish(notch, SERVER, "trails", "true", "trails_preset", "4", "trails_a", "200", "trails_bottom", "20", "trails_top", "150");
        TestGame.await(() -> ModOnlineReporter.shouldRenderTrails(notch));
        module(PlayerVisualSync.class).setToggled(true);
        trails.setToggled(true);
        // The loop below moves both players, so this undo step puts them back. Two calls are
        // needed because each setPos also shifts the previous position.
        restore.add(() -> {
            for (int i = 0; i < 2; i++) {
                steve.setPos(0, 64, 0);
                notch.setPos(25, 64, -30);
            }
        });
        // Each step moves both players 0.3 blocks in x and renders a frame, ending at x 1.5 and
        // 26.5, still inside the 3-block radius of lines().
        for (int step = 1; step <= 5; step++) {
            steve.setPos(step * 0.3, 64, 0);
            notch.setPos(25 + step * 0.3, 64, -30);
            frame();
        }
        // Steve's rails at 0 and 1.8 with opacity 220; Notch's "Лёд" preset at 0.2 and 1.5 with 200.
        double[] local = lines(0x0B1621, 0, 0);
        double[] remote = lines(0x5ADCFF, 25, -30);
        // The feet are at y 64, so the offsets 0, 1.8, 0.2 and 1.5 give world heights of 64.0,
        // 65.8, 64.2 and 65.5. Index 3 is the highest alpha.
        assertEquals(64.0, local[1], 0.01);
        assertEquals(65.8, local[2], 0.01);
        assertEquals(220, local[3]);
        assertEquals(64.2, remote[1], 0.01);
        assertEquals(65.5, remote[2], 0.01);
        assertEquals(200, remote[3]);
        withoutPlayerSync(trails);
        published(trails, "\"trails\":true", "\"trails\":false");
    }

    @Test
    void halo() throws Exception {
        NexoraHalo halo = module(NexoraHalo.class);
        localColour(halo, "Нимб");
        set(((ListSetting) setting(halo, "Эффекты")).getSetting("Звезда"), true);
        // halo_radius 100 and halo_y 250 become 1.0 and 2.5 blocks. With halo_pulse false the
        // radius stays fixed, so the smallest distance (index 4) and the largest (index 0) must
        // both be 1.
        TestGame.publish(notch, SERVER, "halo", "true", "halo_r", "200", "halo_g", "40", "halo_b", "7", "halo_pulse", "false",
                "halo_radius", "100", "halo_y", "250", "halo_effect", "2", "halo_effect_count", "5");
        TestGame.await(() -> ModOnlineReporter.shouldRenderHalo(notch));
        module(PlayerVisualSync.class).setToggled(true);
        halo.setToggled(true);
        frame();
        // Steve: a ring at 2.32 and eight stars. Notch: a still ring of radius 1 at 2.5, five hearts.
        double[] local = lines(0x0B1621, 0, 0);
        double[] remote = lines(0xC82807, 25, -30);
        assertEquals(66.32, local[2], 0.01);
        assertEquals(1.0, remote[4], 0.001);
        assertEquals(1.0, remote[0], 0.001);
        assertEquals(66.5, remote[2], 0.01);
        // Billboards are counted per texture and per player, so each effect must show up only on
        // its own player's halo.
        assertEquals(8, billboards("star", 0, 0));
        assertEquals(0, billboards("heart", 0, 0));
        assertEquals(5, billboards("heart", 25, -30));
        assertEquals(0, billboards("star", 25, -30));
        withoutPlayerSync(halo);
        published(halo, "\"halo\":true", "\"halo\":false");
    }

    @Test
    void playerVisualSyncDrawsAHatOnlyWhileChinaHatIsOff() throws Exception {
        // 9, 190, 70 packs to 0x09BE46, a colour no local setting produces, so only the remote hat
        // matches it.
        TestGame.publish(notch, SERVER, "hat", "true", "hat_r", "9", "hat_g", "190", "hat_b", "70");
        TestGame.await(() -> ModOnlineReporter.getChinaHatColor(notch, 0) == 0xFF09BE46);
        module(PlayerVisualSync.class).setToggled(true);
        frame();
        // Index 5 is the vertex count. An equal count after ChinaHat is turned on shows that the
        // remote hat is not drawn by both modules.
        double byPlayerVisualSync = lines(0x09BE46, 25, -30)[5];
        module(ChinaHat.class).setToggled(true);
        frame();
        assertEquals(byPlayerVisualSync, lines(0x09BE46, 25, -30)[5]);
    }

    private static <T extends Module> T module(Class<T> type) {
        return calmera.getInstance().getModuleManager().getModule(type);
    }

    private static Setting<?> setting(Module module, String name) {
        return module.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * The raw Setting type lets values of any type through. The old value is captured before the
     * change so that the undo step can restore it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void set(Setting setting, Object value) {
        Object old = setting.getValue();
        setting.setValue(value);
        restore.add(() -> setting.setValue(old));
    }

    /** Steve's colour becomes 0x0B1621 (11, 22, 33). */
    private void localColour(Module module, String prefix) {
        set(setting(module, prefix + " R"), 11f);
        set(setting(module, prefix + " G"), 22f);
        set(setting(module, prefix + " B"), 33f);
    }

    /**
     * Clears the recorder and posts one world-render event with a fresh matrix stack and a tick
     * delta of 0.5. A lerped position is therefore taken halfway between the previous and the
     * current one.
     */
    private static void frame() {
        Recorder.clear();
        calmera.EVENT_BUS.post(new EventRender3D.Game(new class_4587(), 0.5f));
    }

    /**
     * The line vertices of this RGB, all within 3 blocks of (x, z): largest and smallest distance
     * from (x, z), lowest and highest world y, highest alpha, and how many there are.
     */
    private static double[] lines(int rgb, double x, double z) {
        // Maxima start at 0 or -999 and minima at 999 or 99, so the first matching vertex replaces
        // every one of them.
        double[] r = {0, 999, -999, 0, 99, 0};
        // List.copyOf iterates a snapshot, so draws recorded while the loop runs cannot disturb
        // it.
        for (Recorder.Draw draw : List.copyOf(Recorder.DRAWS)) {
            if (!draw.mode().equals("field_29344")) continue;
            for (Recorder.Vertex v : draw.vertices()) {
                // Alpha is masked off, so one RGB matches the colour at every opacity. Alpha is
                // collected on its own in index 3.
                if ((v.color() & 0xFFFFFF) != rgb) continue;
                double d = Math.hypot(v.x() - x, v.z() - z);
                double y = v.y() + 65.62;
                assertTrue(d < 3, "drawn at the wrong player");
                // The unsigned >>> keeps alpha in 0 to 255, while a signed shift would turn alpha
                // above 127 negative.
                r = new double[] {Math.max(r[0], d), Math.min(r[1], y), Math.max(r[2], y), Math.max(r[3], v.color() >>> 24), Math.min(r[4], d), r[5] + 1};
            }
        }
        // Without this check, finding no vertex would return the start values and could pass some
        // assertions.
        assertTrue(r[5] > 0, "nothing drawn");
        return r;
    }

    /**
     * Counts draws in mode field_27379 that use calmera's hud texture of that name and whose first
     * vertex lies within 3 blocks of (x, z).
     */
    private static long billboards(String texture, double x, double z) {
        return List.copyOf(Recorder.DRAWS).stream().filter(d -> calmera.id("hud/" + texture + ".png").equals(d.texture()) && d.mode().equals("field_27379")
                && Math.hypot(d.vertices().get(0).x() - x, d.vertices().get(0).z() - z) < 3).count();
    }

    /** With the module's player sync off, its own pass draws nothing around Notch. */
    private void withoutPlayerSync(Module module) {
        set(setting(module, "Синхронизация игроков"), false);
        // Any vertex of any draw near the remote player fails, whatever its colour or mode.
        frame();
        assertTrue(List.copyOf(Recorder.DRAWS).stream().flatMap(d -> d.vertices().stream()).noneMatch(v -> Math.hypot(v.x() - 25, v.z() + 30) < 3),
                "Notch drawn without player sync");
    }

    /** What Steve's client reports while the module is on, and after it is turned off. */
    private static void published(Module module, String on, String off) throws Exception {
        // steve() re-reads the reported list on every poll. The final check makes sure the old
        // flag is gone, not just joined by the new one.
        TestGame.await(() -> steve().contains(on));
        module.setToggled(false);
        TestGame.await(() -> steve().contains(off));
        assertFalse(steve().contains(on));
    }

    private static String steve() {
        // Gives an empty string while the local player is not listed yet, so contains stays false
        // instead of throwing.
        return TestGame.players().stream().filter(p -> p.get("name").getAsString().equals("Steve"))
                .map(JsonObject::toString).findFirst().orElse("");
    }
}
