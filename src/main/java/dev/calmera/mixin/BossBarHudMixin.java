/*
 * Lets VanillaHudDrag move the boss bar. At HEAD the context's method_51448 stack gets
 * method_22903 and then the drag transform. The TAIL injection calls method_22909, so the
 * transform lasts only for this draw.
 */
package dev.calmera.mixin;

import dev.calmera.client.util.VanillaHudDrag;

import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_337.class, remap = false)
public class BossBarHudMixin {
    @Inject(method = "method_1796", at = @At("HEAD"))
    private void calmera$start(class_332 context, CallbackInfo ci) {
        context.method_51448().method_22903();
        VanillaHudDrag.transformBossbar(context);
    }

    @Inject(method = "method_1796", at = @At("TAIL"))
    private void calmera$end(class_332 context, CallbackInfo ci) {
        context.method_51448().method_22909();
    }
}
