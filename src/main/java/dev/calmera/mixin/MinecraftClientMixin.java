/*
 * Posts an EventTick to the bus at the start of every method_1574 call, before any of its vanilla
 * work, so subscribed modules run first on each call.
 */
package dev.calmera.mixin;

import dev.calmera.client.events.impl.EventTick;
import dev.calmera.calmera;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_310.class, remap = false)
public class MinecraftClientMixin {
    @Inject(method = "method_1574", at = @At("HEAD"))
    private void calmera$tick(CallbackInfo ci) {
        calmera.EVENT_BUS.post(new EventTick());
    }
}
