package dev.calmera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calmera.client.ui.splash.SplashScreen;

import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Recorder;

/**
 * The loading splash on the 640 x 360 scaled window, one frame every 50 ms.
 */
class SplashScreenTest {
    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
    }

    @Test
    void drawsTheLogoAndABarThatGrowsOverFrames() throws Exception {
        assertNotNull(ImageIO.read(SplashScreenTest.class.getResource("/assets/calmera/hud/logo.png")));
        SplashScreen splash = new SplashScreen();
        List<Float> bar = new ArrayList<>();
        for (int frame = 0; frame < 40; frame++) {
            Recorder.clear();
            splash.renderCustomSplash(new class_332(class_310.method_1551()));
            Recorder.Texture logo = Recorder.TEXTURES.get(0);
            assertEquals(class_2960.method_60655("calmera", "hud/logo.png"), logo.id());
            assertTrue(logo.x() == 260 && logo.y() == 100 && logo.width() == 120 && logo.height() == 100);
            // The filled part of the 200-wide bar at 220, 205.
            bar.add((float) Recorder.FILLS.stream().filter(f -> f.color() == 0xFF8866FF && f.x1() == 220 && f.y1() == 205 && f.y2() == 209)
                    .mapToDouble(f -> f.x2() - f.x1()).sum());
            Thread.sleep(50L);
        }
        for (int i = 1; i < bar.size(); i++) assertTrue(bar.get(i) >= bar.get(i - 1), bar.toString());
        assertTrue(bar.get(0) < 5 && bar.get(39) > 150 && bar.get(39) <= 200, bar.toString());
    }
}
