package dev.calmera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.client.events.impl.EventTick;
import dev.calmera.client.util.VanillaHudDrag;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.impl.render.ExtraCosmetics;
import dev.calmera.modules.impl.render.KillEffect;
import dev.calmera.modules.impl.render.ScoreboardStyle;
import dev.calmera.modules.settings.impl.BooleanSetting;

import java.util.List;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.Recorder;

/**
 * The slips of the first commit that gave a wrong result, each checked where it showed.
 */
class SlipsTest {
    private static final class_310 mc = class_310.method_1551();

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
    }

    private static <T extends Module> T module(Class<T> type) {
        return calmera.getInstance().getModuleManager().getModule(type);
    }

    @Test
    void scoreboardBackgroundIsPaddedSixPixelsAtAnyScale() {
        VanillaHudDrag.importKeyLine("scoreboard", "0", "0", "1.5");
        module(ScoreboardStyle.class).setToggled(true);
        Recorder.clear();
        try {
            VanillaHudDrag.transformScoreboard(new class_332(mc));
            Recorder.Fill background = Recorder.FILLS.get(0);
            assertEquals(267f, background.x2() - background.x1());
            assertEquals(372f, background.y2() - background.y1());
        } finally {
            module(ScoreboardStyle.class).setToggled(false);
            VanillaHudDrag.importKeyLine("scoreboard", "0", "0", "1.0");
        }
    }

    @Test
    void killCrossBarRunsAcrossTheCamerasLineOfSight() {
        // Third person: the camera 4 blocks behind Steve, the death 5 blocks to his side.
        class_243 eye = mc.field_1773.method_19418().pos;
        mc.field_1773.method_19418().pos = new class_243(0.0, 65.62, -4.0);
        class_742 victim = Launcher.addPlayer("Victim", 5.0, 0.0);
        module(KillEffect.class).setToggled(true);
        Recorder.clear();
        try {
            victim.health = 0f;
            calmera.EVENT_BUS.post(new EventTick());
            List<Recorder.Particle> bar = Recorder.PARTICLES.stream()
                    .filter(p -> p.type().equals("field_11207") && Math.abs(p.y() - 65.5) < 1e-6).toList();
            assertTrue(bar.size() > 2);
            assertEquals(0.7, bar.stream().mapToDouble(p -> Math.hypot(p.x() - 5.0, p.z())).max().orElseThrow(), 1e-6);
            // At right angles to the line from the camera (0, -4) to the death (5, 0).
            assertTrue(bar.stream().allMatch(p -> Math.abs((p.x() - 5.0) * 5.0 + p.z() * 4.0) < 1e-6));
        } finally {
            mc.field_1773.method_19418().pos = eye;
            module(KillEffect.class).setToggled(false);
            TestGame.remove(List.of(victim));
        }
    }

    @Test
    void hornsAndTailAreDrawnAsTriangles() {
        ExtraCosmetics cosmetics = module(ExtraCosmetics.class);
        BooleanSetting horns = booleanSetting(cosmetics, "Рога");
        BooleanSetting tail = booleanSetting(cosmetics, "Хвост");
        horns.setValue(true);
        tail.setValue(true);
        cosmetics.setToggled(true);
        Recorder.clear();
        try {
            calmera.EVENT_BUS.post(new EventRender3D.Game(new class_4587(), 1f));
            // Each horn: two triangles, each written in both windings, so 12 vertices. The tail:
            // ten segments of two triangles, 60.
            List<Recorder.Draw> faces = Recorder.DRAWS.stream().filter(d -> !d.mode().equals("field_29344")).toList();
            assertEquals(List.of(12, 12, 60), faces.stream().map(d -> d.vertices().size()).toList());
            assertTrue(faces.stream().allMatch(d -> d.mode().equals("field_27379")), "not drawn as triangles");
        } finally {
            cosmetics.setToggled(false);
            horns.setValue(false);
            tail.setValue(false);
        }
    }

    @Test
    void sneakingLeansTheCrownForward() {
        ExtraCosmetics cosmetics = module(ExtraCosmetics.class);
        BooleanSetting crown = booleanSetting(cosmetics, "Корона");
        crown.setValue(true);
        cosmetics.setToggled(true);
        mc.field_1724.sneaking = true;
        Recorder.clear();
        try {
            calmera.EVENT_BUS.post(new EventRender3D.Game(new class_4587(), 1f));
            double z = Recorder.DRAWS.stream().flatMap(d -> d.vertices().stream()).mapToDouble(Recorder.Vertex::z).average().orElseThrow();
            // Yaw 0 faces +Z, so a forward lean carries the crown to +Z.
            assertTrue(z > 0.1, "crown centre at z " + z);
        } finally {
            mc.field_1724.sneaking = false;
            cosmetics.setToggled(false);
            crown.setValue(false);
        }
    }

    private static BooleanSetting booleanSetting(Module module, String name) {
        return (BooleanSetting) module.getSettings().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }
}
