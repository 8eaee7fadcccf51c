/*
 * Checks VanillaHudDrag's mouse hooks and transforms against the booted test game. A click, drag
 * and release with Ctrl held move the chat, and Ctrl with the scroll wheel scales it. Each change
 * is written to a properties file in the config folder. The same offset then shows up in the
 * matrix that transformChat applies, in untransformChatX, and in the pipe-separated key lines that
 * export and import round-trip. The second test checks that transformScoreboard adds a fill only
 * while ScoreboardStyle is on.
 */
package dev.calmera.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calmera.TestGame;
import dev.calmera.calmera;
import dev.calmera.modules.impl.render.ScoreboardStyle;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Recorder;

/**
 * Moving and scaling the vanilla HUD parts in the chat screen, as the mixins call it; the scaled
 * window is 640 by 360, so the chat box starts at 2, 170 and is 340 by 170.
 */
class VanillaHudDragTest {
    private static final class_310 mc = class_310.method_1551();
    private static Path file;

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
        file = FabricLoader.getInstance().getConfigDir().resolve("calmera-vanilla-hud.properties");
    }

    @Test
    void ctrlDragMovesAndCtrlScrollScalesTheChatAndBothAreSaved() throws Exception {
        // The open screen and the mouse position belong to the shared game, so they are saved here
        // and put back in the finally block.
        class_437 screen = mc.field_1755;
        double mouseX = mc.field_1729.x;
        double mouseY = mc.field_1729.y;
        mc.field_1755 = new class_408("");
        try {
            assertFalse(VanillaHudDrag.mouseClicked(50, 200, 0), "a click without Ctrl grabbed the chat");
            TestGame.ctrl(true);
            assertTrue(VanillaHudDrag.mouseClicked(50, 200, 0));
            // Dragging from (50, 200) to (150, 180) moves the chat by +100 in x and -20 in y, the
            // two values read back from the file below.
            VanillaHudDrag.updateDrag(150, 180);
            assertTrue(VanillaHudDrag.mouseReleased(0));
            assertEquals("100", saved().getProperty("chat.x"));
            assertEquals("-20", saved().getProperty("chat.y"));
            class_332 context = new class_332(mc);
            VanillaHudDrag.transformChat(context);
            // The chat's top-left corner (2, 170), moved by that offset, lands at (102, 150), and
            // untransformChatX maps screen x 102 back to 2.
            Vector3f corner = context.method_51448().method_23760().method_23761().transformPosition(new Vector3f(2f, 170f, 0f));
            assertEquals(new Vector3f(102f, 150f, 0f), corner);
            assertEquals(2.0, VanillaHudDrag.untransformChatX(102.0), 1e-9);

            // mouseScrolled is given only the scroll amount, so the pointer position is set on the
            // game's mouse object first.
            mc.field_1729.x = 400.0;
            mc.field_1729.y = 400.0;
            assertTrue(VanillaHudDrag.mouseScrolled(1.0));
            // One step up the wheel takes the scale from 1 to 1.05.
            assertEquals("1.05", saved().getProperty("chat.scale"));
            // A part that was never moved exports zero offsets and scale 1.0.
            assertEquals("scoreboard|0|0|1.0", VanillaHudDrag.exportKeyLine("scoreboard"));

            // A key line is name|x|y|scale. Importing zeros resets the chat, and feeding the split
            // line back in must restore it exactly; the bar is escaped because split takes a
            // regex.
            String line = VanillaHudDrag.exportKeyLine("chat");
            assertEquals("chat|100|-20|1.05", line);
            VanillaHudDrag.importKeyLine("chat", "0", "0", "1");
            assertEquals("chat|0|0|1.0", VanillaHudDrag.exportKeyLine("chat"));
            String[] parts = line.split("\\|");
            VanillaHudDrag.importKeyLine(parts[0], parts[1], parts[2], parts[3]);
            assertEquals(line, VanillaHudDrag.exportKeyLine("chat"));
        } finally {
            // Releasing first ends a drag that a failed assertion may have left open. The saved
            // file is deleted so that later tests start from the defaults.
            VanillaHudDrag.mouseReleased(0);
            TestGame.ctrl(false);
            mc.field_1755 = screen;
            mc.field_1729.x = mouseX;
            mc.field_1729.y = mouseY;
            VanillaHudDrag.importKeyLine("chat", "0", "0", "1");
            Files.deleteIfExists(file);
        }
    }

    @Test
    void scoreboardStyleColourFillsBehindTheScoreboard() {
        ScoreboardStyle style = calmera.getInstance().getModuleManager().getModule(ScoreboardStyle.class);
        // The first setting is treated as red: set to 255, it must make the fill's red byte FF,
        // and the finally block puts back 13.
        NumberSetting red = (NumberSetting) style.getSettings().get(0);
        Recorder.clear();
        VanillaHudDrag.transformScoreboard(new class_332(mc));
        // With the style off, transformScoreboard records no fill at all.
        assertTrue(Recorder.FILLS.isEmpty(), "a background with the style off");
        style.setToggled(true);
        red.setValue(255f);
        try {
            VanillaHudDrag.transformScoreboard(new class_332(mc));
            assertEquals(new Recorder.Fill(464f, 54f, 646f, 306f, 0x96FF0D12), Recorder.FILLS.get(0));
        } finally {
            style.setToggled(false);
            red.setValue(13f);
        }
    }

    /**
     * Reads the file that VanillaHudDrag writes. Files.newBufferedReader throws if the file does
     * not exist, so this is only called after a release or a scroll has saved.
     */
    private static Properties saved() throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }
}
