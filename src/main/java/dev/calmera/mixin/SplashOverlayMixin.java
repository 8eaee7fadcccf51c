/*
 * Draws the client's own splash after each vanilla render of the overlay. The SplashScreen is
 * created together with the overlay and kept in a @Unique field, so its state carries over between
 * frames.
 */
package dev.calmera.mixin;

import dev.calmera.client.ui.splash.SplashScreen;

import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_425.class, remap = false)
public class SplashOverlayMixin {
    @Unique
    private final SplashScreen calmera$splash = new SplashScreen();

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void calmera$render(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        calmera$splash.renderCustomSplash(context);
    }
}
