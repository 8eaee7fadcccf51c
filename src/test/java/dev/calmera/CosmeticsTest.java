/*
 * Drives each cosmetic render module through one shared on, synced and off cycle against five
 * remote players, each of whom published a single cosmetic flag with colour 10, 200, 30. The
 * results are read back from the vertices and texts that the recorder captured during three
 * frames. After each phase the check looks for vertices of an expected colour within 1.5 of a set
 * height above a player's feet. It then polls the presence list until Steve's published flag and
 * red value match. PlayerVisualSync is forced on for the whole class and put back at the end, and
 * the per-test hook resets motion so one module's step cannot carry into the next test. The
 * effect-trail tests also pin the particle position at zero spread, the absence of a trail while
 * standing, and that a departed player is no longer kept reachable.
 */
package dev.calmera;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.impl.render.EffectTrail;
import dev.calmera.modules.impl.render.ElytraTrails;
import dev.calmera.modules.impl.render.ExtraCosmetics;
import dev.calmera.modules.impl.render.LandingEffect;
import dev.calmera.modules.impl.render.PlayerAura;
import dev.calmera.modules.impl.render.PlayerVisualSync;
import dev.calmera.modules.settings.Setting;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.Recorder;

/**
 * The five cosmetic modules, each drawing around Steve in his colour (red set to 33) and around a
 * player of another client in the colour that client published (10, 200, 30), publishing its
 * settings, and publishing off when turned off, after which only the synced player is drawn,
 * through PlayerVisualSync.
 */
class CosmeticsTest {
    private static final class_310 mc = class_310.method_1551();
    private static final String SERVER = "play.example.net";
    /**
     * PlayerVisualSync's state before the class ran, so cleanUp can hand it back unchanged.
     */
    private static boolean syncWasOn;
    /**
     * The five synced players in test order: aura, landing, elytra, effect trail and horns. Each
     * test picks its player by index, so this order and the indexes used below must change
     * together.
     */
    private static List<class_742> remotes;

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
        // Each player stands a few blocks from Steve's origin. This keeps them apart, so the 1.5
        // radius used by near never picks up another player's vertices.
        remotes = List.of(remote("AuraUser", -5, -5, "aura", "aura_"), remote("LandingUser", 5, -6, "landing", "landing_"),
                remote("ElytraUser", -6, 4, "elytra_trail", "elytra_"), remote("TrailUser", 0, -8, "effect_trail", "effect_"),
                remote("HornsUser", 8, -2, "horns", "extra_"));
        // Frames are not worth running until the reporter counts every remote as a mod user. Until
        // then, their published flags cannot be expected to take effect.
        TestGame.await(() -> remotes.stream().allMatch(ModOnlineReporter::isModUser));
        PlayerVisualSync sync = module(PlayerVisualSync.class);
        syncWasOn = sync.isToggled();
        sync.setToggled(true);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        module(PlayerVisualSync.class).setToggled(syncWasOn);
        // Republishing with only the server and no keys replaces the flags and colours the remotes
        // published in boot.
        for (class_742 player : remotes) {
            TestGame.publish(player, SERVER);
        }
        TestGame.remove(remotes);
    }

    @AfterEach
    void restore() {
        // Steve is added to the remotes, so gliding, ground state and velocity are cleared for all
        // six players. Steve alone is also moved back to the origin.
        for (class_742 player : Stream.concat(remotes.stream(), Stream.of(mc.field_1724)).toList()) {
            player.gliding = false;
            player.onGround = true;
            player.velocity = new class_243(0, 0, 0);
        }
        mc.field_1724.setPos(0, 64, 0);
        mc.field_1724.setPos(0, 64, 0);
    }

    @Test
    void playerAura() throws Exception {
        // Aura vertices are looked for 0.06 above the feet. 0x215CFF has red 0x21 = 33 from the
        // setting, with green 0x5C and blue 0xFF, while 0x0AC81E is the published 10, 200, 30. The
        // step is empty, so nothing about either player changes between frames.
        check(PlayerAura.class, "Aura R", "aura", "aura_", 0x215CFF, remotes.get(0), 0x0AC81E, 0.06, i -> { });
    }

    @Test
    void landingEffect() throws Exception {
        class_742 remote = remotes.get(1);
        // Frame 0 runs with both players in the air, and frames 1 and 2 run with both on the
        // ground. The switch from false to true between the first and second frame is the landing
        // that gets drawn.
        check(LandingEffect.class, "Landing R", "landing", "landing_", 0x215CFF, remote, 0x0AC81E, 0.04,
                i -> mc.field_1724.onGround = remote.onGround = i > 0);
    }

    @Test
    void elytraTrails() throws Exception {
        class_742 remote = remotes.get(2);
        // Every frame sets gliding and moves both players 0.5 along z, so each player travels 1.5
        // over the three frames. The trail is looked for 0.95 above the feet.
        check(ElytraTrails.class, "Elytra R", "elytra_trail", "elytra_", 0x215CFF, remote, 0x0AC81E, 0.95, i -> {
            for (class_742 player : List.of(mc.field_1724, remote)) {
                player.gliding = true;
                player.setPos(player.x, player.y, player.z + 0.5);
            }
        });
    }

    @Test
    void effectTrail() throws Exception {
        class_742 remote = remotes.get(3);
        // 0x21FFFF keeps red 0x21 = 33 from the setting, with green and blue at 255. Both players
        // get a velocity of 0.3 along x before every frame.
        check(EffectTrail.class, "След R", "effect_trail", "effect_", 0x21FFFF, remote, 0x0AC81E, 0.75,
                i -> mc.field_1724.velocity = remote.velocity = new class_243(0.3, 0, 0));
        // The particles, textured squares, are the star, a placeholder image.
        assertTrue(Recorder.DRAWS.stream().filter(d -> d.vertices().stream().anyMatch(v -> v.u() == 1))
                .anyMatch(d -> calmera.id("hud/star.png").equals(d.texture())));
        // Besides being referenced by a draw, the star image must exist as a resource and decode.
        // ImageIO.read returns null when no reader accepts the bytes, and assertNotNull catches
        // that.
        assertNotNull(ImageIO.read(CosmeticsTest.class.getResource("/assets/calmera/hud/star.png")));
    }

    @Test
    void effectTrailWithoutSpreadHasNoJitter() {
        EffectTrail trail = module(EffectTrail.class);
        // With the spread at zero, a spawned particle sits at a fixed offset from the player, so
        // its centre can be compared exactly.
        Setting<Float> spread = setting(trail, "Разброс");
        spread.setValue(0f);
        trail.setToggled(true);
        try {
            frames(i -> mc.field_1724.velocity = new class_243(0.3, 0, 0));
            // In the frame it spawns a particle has no bob: 0.55 behind Steve's movement, 0.75 up.
            class_243 at = new class_243(-0.55, 64.75, 0).method_1020(mc.field_1773.method_19418().method_19326());
            // Each star draw's centre is the mean of its vertices. With Steve at 0, 64, 0 moving
            // +x, the expected world point is -0.55, 64.75, 0, shifted by the camera position. A
            // squared distance under 1e-6 allows only float rounding.
            assertTrue(List.copyOf(Recorder.DRAWS).stream().filter(d -> calmera.id("hud/star.png").equals(d.texture())).anyMatch(d -> at.method_1025(new class_243(
                    d.vertices().stream().mapToDouble(Recorder.Vertex::x).average().orElseThrow(),
                    d.vertices().stream().mapToDouble(Recorder.Vertex::y).average().orElseThrow(),
                    d.vertices().stream().mapToDouble(Recorder.Vertex::z).average().orElseThrow())) < 1e-6));
        } finally {
            trail.setToggled(false);
            // 0.22 is written back as the spread value, so later effect-trail tests run with the
            // module's usual jitter.
            spread.setValue(0.22f);
        }
    }

    @Test
    void effectTrailSpawnsNothingWhileStandingStill() {
        EffectTrail trail = module(EffectTrail.class);
        trail.setToggled(true);
        try {
            // On the ground the game leaves gravity's pull in the velocity: -0.0784 a tick on y.
            mc.field_1724.velocity = new class_243(0, -0.0784, 0);
            // Clearing first means only the three events posted below can leave vertices in DRAWS.
            Recorder.clear();
            // The 3D render event is posted straight on the bus with a partial tick of 0.5, so
            // only its listeners run and nothing resets the velocity set above.
            for (int i = 0; i < 3; i++) calmera.EVENT_BUS.post(new EventRender3D.Game(new class_4587(), 0.5f));
            // The check uses white vertices 0.75 above Steve's feet, the trail height the other
            // effect-trail tests use.
            assertFalse(near(mc.field_1724, 0.75, 0xFFFFFF), "a still player left a trail");
        } finally {
            trail.setToggled(false);
        }
    }

    @Test
    void effectTrailForgetsAPlayerWhoLeft() throws Exception {
        EffectTrail trail = module(EffectTrail.class);
        trail.setToggled(true);
        try {
            // The leaver is created and dropped inside another method, so no local variable in
            // this frame keeps him strongly reachable.
            WeakReference<class_742> left = trailAndLeave();
            // Up to 50 rounds of System.gc with a 20 ms pause, about a second in all. The loop
            // stops as soon as the reference clears, because a single gc request is not guaranteed
            // to collect.
            for (int i = 0; i < 50 && left.get() != null; i++) {
                System.gc();
                Thread.sleep(20L);
            }
            assertNull(left.get(), "the trail still holds a player who left");
        } finally {
            trail.setToggled(false);
        }
    }

    /**
     * A synced player with an effect trail is drawn moving, then leaves the world, and one more
     * frame runs; only the returned weak reference points at him afterwards.
     */
    private static WeakReference<class_742> trailAndLeave() throws Exception {
        // The leaver is published with the effect_trail flag and 10, 200, 30, like the boot
        // players, but stands at 4, 4.
        class_742 leaver = remote("Leaver", 4, 4, "effect_trail", "effect_");
        TestGame.await(() -> ModOnlineReporter.shouldRenderEffectTrail(leaver));
        // A velocity of 0.3 along x makes him leave trail particles, so the module must start
        // tracking him.
        frames(i -> leaver.velocity = new class_243(0.3, 0, 0));
        TestGame.remove(List.of(leaver));
        // Republishing with no keys drops his effect-trail flag, after he was removed from the
        // world.
        TestGame.publish(leaver, SERVER);
        // One more frame lets the trail module run with the leaver gone, so it can let go of him
        // before the reference is taken.
        frames(i -> { });
        return new WeakReference<>(leaver);
    }

    @Test
    void extraCosmetics() throws Exception {
        // The crown is a separate boolean setting of ExtraCosmetics. It is turned on here so Steve
        // has something drawn at 1.66, and turned off again afterwards.
        Setting<Boolean> crown = setting(module(ExtraCosmetics.class), "Корона");
        crown.setValue(true);
        try {
            // Steve's crown ring is his colour lightened by 0.38: 117, 154, 255. The synced player
            // wears horns, whose edges are the published colour itself.
            check(ExtraCosmetics.class, "Косметика R", "crown", "extra_", 0x759AFF, remotes.get(4), 0x0AC81E, 1.66, i -> { });
        } finally {
            crown.setValue(false);
        }
    }

    /**
     * On with its player sync off: only Steve drawn. On: Steve and the synced player drawn, the
     * settings published. Off: only the synced player drawn, off published. Each time three
     * frames, with step run before each.
     */
    private static void check(Class<? extends Module> type, String redName, String flag, String prefix, int localRgb, class_1657 remote,
                              int remoteRgb, double lift, IntConsumer step) throws Exception {
        // The module's red setting is named per module, such as "Aura R" or "След R", and its
        // player sync setting is always "Синхронизация игроков". setting throws if either name is
        // missing.
        Module module = module(type);
        Setting<Float> red = setting(module, redName);
        Setting<Boolean> playerSync = setting(module, "Синхронизация игроков");
        // Kept so the finally block can put back the red value the module had before it was set to
        // 33.
        Float oldRed = red.getValue();
        red.setValue(33f);
        try {
            module.setToggled(true);
            // The module is turned on before its player sync is turned off, so the first three
            // frames show only Steve's own cosmetic.
            playerSync.setValue(false);
            frames(step);
            assertTrue(near(mc.field_1724, lift, localRgb), "Steve drawn without player sync");
            // Here the remote must not be drawn even though his flag is published, which proves
            // the module's own sync setting gates remote drawing.
            assertFalse(near(remote, lift, remoteRgb), "synced player drawn without player sync");
            playerSync.setValue(true);
            frames(step);
            assertTrue(near(mc.field_1724, lift, localRgb), "Steve drawn");
            assertTrue(near(remote, lift, remoteRgb), "synced player drawn");
            // While the module is on, Steve's entry must show the flag as true and prefix + r as
            // 33.
            published(flag, prefix, true);
            // After the module is turned off, the remote is still expected to be drawn at the same
            // height, through PlayerVisualSync alone.
            module.setToggled(false);
            frames(step);
            assertFalse(near(mc.field_1724, lift, localRgb), "Steve drawn while off");
            assertTrue(near(remote, lift, remoteRgb), "synced player drawn while off");
            published(flag, prefix, false);
        } finally {
            // Publishes the old settings again, as off.
            playerSync.setValue(true);
            // oldRed may be any earlier value, because the setting is only read before it is
            // replaced with 33.
            red.setValue(oldRed);
            module.setToggled(true);
            module.setToggled(false);
        }
    }

    private static void frames(IntConsumer step) {
        // DRAWS is cleared once, not per frame, so it collects vertices from all three frames. The
        // step sees 0, 1 and 2 before the matching frame.
        Recorder.clear();
        for (int i = 0; i < 3; i++) {
            step.accept(i);
            Launcher.frame();
        }
    }

    /**
     * Whether a vertex of that colour was drawn within 1.5 of the point lift above the player's
     * feet; vertices are relative to the camera.
     */
    private static boolean near(class_1657 player, double lift, int rgb) {
        class_243 at = player.method_19538().method_1031(0, lift, 0).method_1020(mc.field_1773.method_19418().method_19326());
        // DRAWS is copied before streaming so the scan is not affected by later changes to the
        // live list. The alpha byte is masked off the colour, and the squared distance is compared
        // with 1.5 * 1.5, so no square root is taken.
        return List.copyOf(Recorder.DRAWS).stream().flatMap(d -> d.vertices().stream()).anyMatch(v -> (v.color() & 0xFFFFFF) == rgb
                && at.method_1025(new class_243(v.x(), v.y(), v.z())) < 1.5 * 1.5);
    }

    /**
     * Waits until the presence replacement lists Steve's flag and red.
     */
    private static void published(String flag, String prefix, boolean on) throws Exception {
        TestGame.await(() -> {
            for (JsonObject player : TestGame.players()) {
                if (player.get("name").getAsString().equals("Steve") && player.has("mod_version")) {
                    // Only the first Steve entry carrying mod_version is judged. For the aura
                    // module, for example, aura must equal on and aura_r must equal 33.
                    return player.get(flag).getAsBoolean() == on && player.get(prefix + "r").getAsInt() == 33;
                }
            }
            // With no such entry the condition is false, so TestGame.await keeps polling.
            return false;
        });
    }

    private static class_742 remote(String name, double x, double z, String flag, String prefix) throws Exception {
        class_742 player = Launcher.addPlayer(name, x, z);
        // The flag is set to "true", and the colour goes out as three string keys under the
        // prefix, for example aura_r = 10, aura_g = 200 and aura_b = 30.
        TestGame.publish(player, SERVER, flag, "true", prefix + "r", "10", prefix + "g", "200", prefix + "b", "30");
        return player;
    }

    private static <T extends Module> T module(Class<T> type) {
        return calmera.getInstance().getModuleManager().getModule(type);
    }

    @SuppressWarnings("unchecked")
    private static <T> Setting<T> setting(Module module, String name) {
        // The unchecked cast takes the value type from the caller. A wrong type only fails later,
        // where the value is used.
        return (Setting<T>) module.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }
}
