/*
 * Drives the KillEffect and LowFire modules through the shared test game. KillEffect is fed by
 * posting EventTick on the client event bus, and its sounds and particles are read back from
 * Recorder. tick() clears Recorder before each post, so every check sees one tick's output only.
 * Modules and settings come from the shared module manager and are reset in finally blocks,
 * because other tests use the same instances.
 */
package dev.calmera.modules.impl.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calmera.TestGame;
import dev.calmera.calmera;
import dev.calmera.client.events.impl.EventTick;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.Recorder;

/**
 * KillEffect on client ticks, and LowFire as the fire overlay mixin reads it.
 */
class RenderModulesTest {
    private static final class_310 mc = class_310.method_1551();
    private static KillEffect killEffect;
    private static BooleanSetting mobs;

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
        killEffect = calmera.getInstance().getModuleManager().getModule(KillEffect.class);
        // The first setting is treated as the switch that lets non-player deaths count.
        mobs = (BooleanSetting) killEffect.getSettings().get(0);
    }

    private static void tick() {
        Recorder.clear();
        calmera.EVENT_BUS.post(new EventTick());
    }

    @Test
    void aPlayerDeathPlaysBothSoundsOnceAndDrawsTheCross() {
        // Launcher places the player at x 8, z -6, and setting its health to 0 below is what the
        // tick must notice.
        class_742 victim = Launcher.addPlayer("Fallen", 8.0, -6.0);
        killEffect.setToggled(true);
        try {
            victim.health = 0f;
            tick();
            // Both sounds are expected at the victim's block (8, 64, -6), in this order and with
            // these two number pairs.
            class_2338 spot = new class_2338(8, 64, -6);
            assertEquals(List.of(new Recorder.Sound("field_14904", spot, 1f, 1f), new Recorder.Sound("field_14703", spot, 0.8f, 1.2f)), Recorder.SOUNDS);
            List<Recorder.Particle> cross = Recorder.PARTICLES.stream().filter(p -> p.type().equals("field_11207")).toList();
            // The cross is split by geometry. The upright arm keeps x 8 and z -6 and runs from y
            // 64.8 to 66.2. The bar sits at y 65.5 and reaches at most 0.7 blocks out
            // horizontally.
            List<Recorder.Particle> upright = cross.stream().filter(p -> p.x() == 8.0 && p.z() == -6.0).toList();
            assertTrue(upright.size() >= 30);
            assertEquals(64.8, upright.stream().mapToDouble(Recorder.Particle::y).min().orElseThrow(), 1e-9);
            assertEquals(66.2, upright.stream().mapToDouble(Recorder.Particle::y).max().orElseThrow(), 1e-9);
            List<Recorder.Particle> bar = cross.stream().filter(p -> p.y() == 65.5).toList();
            assertTrue(bar.size() >= 30);
            assertEquals(0.7, bar.stream().mapToDouble(p -> Math.hypot(p.x() - 8.0, p.z() + 6.0)).max().orElseThrow(), 1e-9);

            // A second tick on the same dead player must play no sound, while particles keep
            // coming.
            tick();
            assertEquals(List.of(), Recorder.SOUNDS, "the death sounded again");
            assertFalse(Recorder.PARTICLES.isEmpty());
        } finally {
            killEffect.setToggled(false);
            TestGame.remove(List.of(victim));
        }
    }

    @Test
    void aMobCountsOnlyWithTheMobsSettingAndAnOffModuleHearsNoTicks() {
        // A bare class_1309 with health 0 is put straight into the world's entity list. It plays
        // nothing until mobs is on, and then plays the same two sounds as a player.
        class_1309 mob = new class_1309();
        mob.setPos(3.0, 64.0, 3.0);
        mob.health = 0f;
        mc.field_1687.entities.add(mob);
        killEffect.setToggled(true);
        try {
            tick();
            assertEquals(List.of(), Recorder.SOUNDS);
            mobs.setValue(true);
            tick();
            assertEquals(2, Recorder.SOUNDS.size());
            // Turning off forgets the death, so a tick still delivered would play it again.
            killEffect.setToggled(false);
            tick();
            assertEquals(List.of(), Recorder.SOUNDS);
            assertEquals(List.of(), Recorder.PARTICLES);
        } finally {
            killEffect.setToggled(false);
            mobs.setValue(false);
            mc.field_1687.entities.remove(mob);
        }
    }

    @Test
    void lowFireIsActiveWhileOnAndLowersByItsSetting() {
        LowFire lowFire = calmera.getInstance().getModuleManager().getModule(LowFire.class);
        NumberSetting offset = (NumberSetting) lowFire.getSettings().get(0);
        // LowFire is read through static methods, so these checks show what a caller without the
        // module instance sees of its toggle and first setting.
        assertFalse(LowFire.active());
        lowFire.setToggled(true);
        try {
            assertTrue(LowFire.active());
            offset.setValue(0.8f);
            assertEquals(0.8f, LowFire.offset());
        } finally {
            lowFire.setToggled(false);
            // The offset goes back to 0.45 even when an assertion fails, so the change does not
            // leak into other tests.
            offset.setValue(0.45f);
        }
        assertFalse(LowFire.active());
    }
}
