/*
 * Every mouse button event is first posted to the bus. A release (action 0) is then passed to the
 * drag, and MusicPlayerHUD may take the button or the scroll, which cancels the vanilla handling.
 */
package dev.calmera.mixin;

import dev.calmera.client.events.impl.EventMouse;
import dev.calmera.client.ui.hud.impl.MusicPlayerHUD;
import dev.calmera.client.util.VanillaHudDrag;
import dev.calmera.calmera;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_312.class, remap = false)
public class MouseMixin {
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void calmera$button(long window, int button, int action, int mods, CallbackInfo ci) {
        calmera.EVENT_BUS.post(new EventMouse(button, action));
        // This is called for every release on any button, even when no drag is active;
        // VanillaHudDrag decides whether it matters.
        if (action == 0) VanillaHudDrag.mouseReleased(button);
        // The post and the release above still happen when the music player takes the click.
        if (MusicPlayerHUD.handleMouse(button, action)) ci.cancel();
    }

    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void calmera$scroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        if (MusicPlayerHUD.handleScroll(vertical)) ci.cancel();
    }
}
