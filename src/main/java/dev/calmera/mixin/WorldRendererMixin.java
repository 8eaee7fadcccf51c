/*
 * After the world is drawn, hands 3D drawing to the event bus with the view already applied on the
 * model-view stack.
 */
package dev.calmera.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.calmera;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_9779;
import net.minecraft.class_9922;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = class_761.class, remap = false)
public class WorldRendererMixin {
    /**
     * Posts the 3D event with the camera's rotation as the model-view, so handlers draw in
     * camera-relative world space.
     */
    @Inject(method = "method_22710", at = @At("TAIL"))
    private void calmera$render(class_9922 allocator, class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                                class_757 gameRenderer, Matrix4f positionMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // The position matrix is multiplied onto a freshly pushed model-view entry and the event
        // gets an empty class_4587, so handlers draw in camera-relative coordinates without
        // applying the view themselves.
        RenderSystem.getModelViewStack().pushMatrix().mul(positionMatrix);
        calmera.EVENT_BUS.post(new EventRender3D.Game(new class_4587(), tickCounter.method_60637(true)));
        // Popped after the post so the multiply does not reach later drawing.
        RenderSystem.getModelViewStack().popMatrix();
    }
}
