/*
 * Moves the chat by the drag transform in the same way as the boss bar, with HEAD and TAIL pairing
 * method_22903 and method_22909. It also redirects every line draw so that ChatHeadsRenderer can
 * draw a head first.
 */
package dev.calmera.mixin;

import dev.calmera.client.util.ChatHeadsRenderer;
import dev.calmera.client.util.VanillaHudDrag;

import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_338.class, remap = false)
public class ChatHudMixin {
    @Inject(method = "method_1805", at = @At("HEAD"))
    private void calmera$start(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused, CallbackInfo ci) {
        context.method_51448().method_22903();
        VanillaHudDrag.transformChat(context);
    }

    @Inject(method = "method_1805", at = @At("TAIL"))
    private void calmera$end(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused, CallbackInfo ci) {
        context.method_51448().method_22909();
    }

    /**
     * A line that gets a head is moved right past it.
     */
    @Redirect(method = "method_1805", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_35720(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;III)I"))
    private int calmera$line(class_332 context, class_327 renderer, class_5481 text, int x, int y, int color) {
        // render reports whether it drew a head. When it did, the text starts 10 units further
        // right, so a line at x 4 is drawn at 14.
        int shift = ChatHeadsRenderer.render(context, text, x, y, color) ? 10 : 0;
        // The vanilla draw's return value is handed back to the caller unchanged.
        return context.method_35720(renderer, text, x + shift, y, color);
    }
}
