/*
 * Moves the fire overlay drawn by method_23070 by LowFire.offset() while LowFire is active, on the
 * stack passed in, and restores that stack at the end of the call.
 */
package dev.calmera.mixin;

import dev.calmera.modules.impl.render.LowFire;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_4603.class, remap = false)
public class InGameOverlayRendererMixin {
    @Inject(method = "method_23070", at = @At("HEAD"))
    private static void calmera$fireStart(class_4587 matrices, class_4597 vertexConsumers, CallbackInfo ci) {
        // method_22903 runs even when LowFire is off, so the method_22909 at TAIL always has a
        // match.
        matrices.method_22903();
        if (LowFire.active()) matrices.method_46416(0f, -LowFire.offset(), 0f);
    }

    @Inject(method = "method_23070", at = @At("TAIL"))
    private static void calmera$fireEnd(class_4587 matrices, class_4597 vertexConsumers, CallbackInfo ci) {
        matrices.method_22909();
    }
}
