/*
 * Draws a loading screen on each call to renderCustomSplash: an opaque black fill over the whole
 * area, a centred logo, and a bar whose fill eases toward a time-based target. Time is measured
 * from when the instance was built, so a new instance restarts the animation.
 */
package dev.calmera.client.ui.splash;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_332;

public class SplashScreen {
    
    private final long startTime = System.currentTimeMillis();
    /**
     * Eased value kept between calls; each call closes 10% of the remaining gap, so how fast it
     * rises depends on how often rendering runs.
     */
    private float smoothProgress = 0f;
    
    private static final class_2960 LOGO_TEXTURE = class_2960.method_60655("calmera", "hud/logo.png");
    
    public void renderCustomSplash(class_332 context) {
        int width = context.method_51421();
        int height = context.method_51443();
        
        context.method_25294(0, 0, width, height, 0xFF000000);
        
        long elapsed = System.currentTimeMillis() - startTime;
        // Target grows linearly to 1 over 1500 ms and then stays there; 750 ms elapsed gives 0.5.
        float targetProgress = Math.min(1f, elapsed / 1500f);
        // Starting from 0 with a target of 0.5, one call gives 0.05 and the next gives 0.095.
        smoothProgress += (targetProgress - smoothProgress) * 0.1f;
        
        int centerY = height / 2;
        int logoWidth = 120;
        int logoHeight = 100;
        int logoX = (width - logoWidth) / 2;
        // The logo's top is 80 above centre and it is 100 tall, so its bottom ends 20 above
        // centre, clear of the bar 25 below.
        int logoY = centerY - 80;
        
        RenderSystem.enableBlend();
        context.method_25290(class_1921::method_62277, LOGO_TEXTURE, 
                           logoX, logoY, 0, 0, 
                           logoWidth, logoHeight, 
                           logoWidth, logoHeight);
        RenderSystem.disableBlend();
        
        int barWidth = 200;
        int barHeight = 4;
        int barX = (width - barWidth) / 2;
        int barY = centerY + 25;
        
        context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0x33223366);
        // The cast truncates, so progress under 0.005 of a 200-wide bar still draws no fill.
        if (smoothProgress > 0) {
            int fillWidth = (int)(barWidth * smoothProgress);
            context.method_25294(barX, barY, barX + fillWidth, barY + barHeight, 0xFF8866FF);
        }
    }
}
