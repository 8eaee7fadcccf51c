/*
 * After the vanilla HUD is drawn, posts EventRender2D to the bus and then draws the drag handles.
 * It also moves the scoreboard draw by the drag transform, with method_22903 at HEAD and
 * method_22909 at TAIL keeping the transform to that draw.
 */
package dev.calmera.mixin;

import dev.calmera.client.events.impl.EventRender2D;
import dev.calmera.client.util.VanillaHudDrag;
import dev.calmera.calmera;

import net.minecraft.class_266;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_329.class, remap = false)
public class InGameHudMixin {
    @Inject(method = "method_1753", at = @At("TAIL"))
    private void calmera$render(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        calmera.EVENT_BUS.post(new EventRender2D(context));
        // This comes after the post, so the handles are drawn over anything the event handlers
        // drew.
        VanillaHudDrag.renderHandles(context);
    }

    @Inject(method = "method_1757", at = @At("HEAD"))
    private void calmera$scoreboardStart(class_332 context, class_266 objective, CallbackInfo ci) {
        context.method_51448().method_22903();
        VanillaHudDrag.transformScoreboard(context);
    }

    @Inject(method = "method_1757", at = @At("TAIL"))
    private void calmera$scoreboardEnd(class_332 context, class_266 objective, CallbackInfo ci) {
        context.method_51448().method_22909();
    }
}
