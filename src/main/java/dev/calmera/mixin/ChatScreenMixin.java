/*
 * Routes the chat screen's input to VanillaHudDrag: a click may start a drag, each rendered frame
 * moves it, and scrolling goes to it. A click or scroll that the drag takes returns true and skips
 * the vanilla handling.
 */
package dev.calmera.mixin;

import dev.calmera.client.util.VanillaHudDrag;

import net.minecraft.class_332;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The drag's release is handed on by MouseMixin, since the chat screen has no release handler of
 * its own.
 */
@Mixin(value = class_408.class, remap = false)
public class ChatScreenMixin {
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void calmera$clicked(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value at HEAD ends the method there, so the method_44052 lookup below
        // never runs for a click the drag took.
        if (VanillaHudDrag.mouseClicked(mouseX, mouseY, button)) cir.setReturnValue(true);
    }

    @Inject(method = "method_25394", at = @At("HEAD"))
    private void calmera$render(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Polled once per frame with the current mouse position, so the dragged part follows the
        // cursor at the frame rate.
        VanillaHudDrag.updateDrag(mouseX, mouseY);
    }

    @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
    private void calmera$scrolled(double mouseX, double mouseY, double horizontal, double vertical, CallbackInfoReturnable<Boolean> cir) {
        if (VanillaHudDrag.mouseScrolled(vertical)) cir.setReturnValue(true);
    }

    /**
     * The chat is drawn through the drag transform, so the click point is mapped back into the
     * chat's untransformed space before method_44052 looks up what was clicked. Argument indexes 0
     * and 1 rewrite X and Y separately.
     */
    @ModifyArg(method = "method_25402", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_408;method_44052(DD)Lnet/minecraft/class_2583;"), index = 0)
    private double calmera$chatX(double mouseX) {
        return VanillaHudDrag.untransformChatX(mouseX);
    }

    @ModifyArg(method = "method_25402", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_408;method_44052(DD)Lnet/minecraft/class_2583;"), index = 1)
    private double calmera$chatY(double mouseY) {
        return VanillaHudDrag.untransformChatY(mouseY);
    }
}
