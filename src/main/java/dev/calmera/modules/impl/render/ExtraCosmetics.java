/*
 * Draws optional horns, a tail, a crown and orbiting sparks as coloured geometry around players
 * during the 3D render pass, and shares the local player's cosmetic settings through
 * ModOnlineReporter. onRender3D runs the normal pass, which publishes the local settings every
 * frame and draws the local player plus mod users when sync is allowed; renderSyncedPlayers runs a
 * pass limited to remote mod users. Both lead into render, which sets the blend and depth state
 * once, picks each player's options (local settings for the local player, ModOnlineReporter values
 * for others) and calls renderForPlayer. renderForPlayer builds the body and pose transform, then
 * each draw method fills and submits one vertex buffer whose dimensions are scaled by the size
 * option. Colours travel as packed ARGB ints with alpha in the top byte.
 */
package dev.calmera.modules.impl.render;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.calmera.ModOnlineReporter;
import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.awt.Color;

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_10142;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Settings are read fresh on every call to render, so a change is both drawn and published on the
 * next frame without any extra hook.
 */
public class ExtraCosmetics extends dev.calmera.modules.api.Module {
    /**
     * The four shape toggles (horns, tail, crown, particles) decide what the local player shows;
     * for other players the matching flags come from ModOnlineReporter instead.
     */
    private final BooleanSetting horns = new BooleanSetting("Рога", false);
    private final BooleanSetting hornsRgb = new BooleanSetting("RGB рога", false);
    private final BooleanSetting tail = new BooleanSetting("Хвост", false);
    private final BooleanSetting tailAnimation = new BooleanSetting("Анимация хвоста", true);
    /**
     * Multiplies the tail wave phase; it is published as a whole number after scaling by 100, so
     * the 0.05 step (5 units) survives the rounding.
     */
    private final NumberSetting tailSpeed = new NumberSetting("Скорость хвоста", 1.0F, 0.2F, 2.2F, 0.05F);
    private final BooleanSetting crown = new BooleanSetting("Корона", false);
    private final BooleanSetting particles = new BooleanSetting("Частицы вокруг", false);
    /**
     * Only the normal pass reads this; renderSyncedPlayers shows remote users whatever its value.
     */
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);
    /**
     * localColor packs these three channels and the alpha below into one ARGB int; with the
     * defaults that is 0xD2A05CFF.
     */
    private final NumberSetting red = new NumberSetting("Косметика R", 160.0F, 0.0F, 255.0F, 1.0F);
    private final NumberSetting green = new NumberSetting("Косметика G", 92.0F, 0.0F, 255.0F, 1.0F);
    private final NumberSetting blue = new NumberSetting("Косметика B", 255.0F, 0.0F, 255.0F, 1.0F);
    /**
     * Alpha cannot go below 40 here, the same floor rainbowColor applies to RGB horns.
     */
    private final NumberSetting alpha = new NumberSetting("Прозрачность", 210.0F, 40.0F, 255.0F, 5.0F);
    /**
     * Scales every offset and dimension of the shapes except the horn and crown heights, which are
     * added unscaled.
     */
    private final NumberSetting size = new NumberSetting("Размер", 1.0F, 0.5F, 1.8F, 0.05F);
    private final NumberSetting hornHeight = new NumberSetting("Высота рогов", 1.62F, 1.2F, 2.1F, 0.02F);
    private final NumberSetting crownHeight = new NumberSetting("Высота короны", 1.66F, 1.2F, 2.2F, 0.02F);

    public ExtraCosmetics() {
        super("Доп. косметика", Category.Render, "Рога, хвост, корона и маленькие частицы вокруг игрока");
        // Dependent settings only show while the setting they refine is on; tailSpeed needs both
        // tail and tailAnimation to be on.
        this.hornsRgb.setVisible(() -> this.horns.getValue());
        this.hornHeight.setVisible(() -> this.horns.getValue());
        this.tailAnimation.setVisible(() -> this.tail.getValue());
        this.tailSpeed.setVisible(() -> this.tail.getValue() && this.tailAnimation.getValue());
        this.crownHeight.setVisible(() -> this.crown.getValue());
        this.addSettings(this.horns, this.hornsRgb, this.hornHeight, this.tail, this.tailAnimation, this.tailSpeed, this.crown, this.crownHeight, this.particles, this.playerSync, this.red, this.green, this.blue, this.alpha, this.size);
    }

    @EventHandler
    public void onRender3D(EventRender3D.Game event) {
        // Nothing is drawn or published while fullNullCheck reports true.
        if (!this.fullNullCheck()) {
            this.render(event, false);
        }
    }

    /**
     * Entry point for a pass that draws only remote mod users; it returns early unless
     * PlayerVisualSync allows extra cosmetics and ModOnlineReporter.hasRemoteExtraCosmetics is
     * true.
     */
    public void renderSyncedPlayers(EventRender3D.Game event) {
        if (!PlayerVisualSync.canShowExtraCosmetics()) {
            return;
        }
        if (!this.fullNullCheck() && ModOnlineReporter.hasRemoteExtraCosmetics()) {
            this.render(event, true);
        }
    }

    private void render(EventRender3D.Game event, boolean syncedPlayersOnly) {
        // Every setting is read once per call, so all players in the loop see the same local
        // values even if a setting changes mid-frame.
        boolean localHorns = this.horns.getValue();
        boolean localHornsRgb = this.hornsRgb.getValue();
        boolean localTail = this.tail.getValue();
        boolean localTailAnimation = this.tailAnimation.getValue();
        float localTailSpeed = this.tailSpeed.getValue().floatValue();
        boolean localCrown = this.crown.getValue();
        boolean localParticles = this.particles.getValue();
        int localColor = this.localColor();
        float localSize = this.size.getValue().floatValue();
        float localHornHeight = this.hornHeight.getValue().floatValue();
        float localCrownHeight = this.crownHeight.getValue().floatValue();
        if (!syncedPlayersOnly) {
            // Values go out as integers scaled by 100: tail speed 1.0 becomes 100, size 1.05
            // becomes 105 and horn height 1.62 becomes 162. Only the normal pass publishes; the
            // synced pass never does.
            ModOnlineReporter.updateExtraCosmetics(localHorns, localHornsRgb, localTail, localTailAnimation, Math.round(localTailSpeed * 100.0F), localCrown, localParticles, localColor, Math.round(localSize * 100.0F), Math.round(localHornHeight * 100.0F), Math.round(localCrownHeight * 100.0F));
        }
        // The normal pass also needs this module's player sync setting.
        boolean allowRemoteCosmetics = (syncedPlayersOnly || this.playerSync.getValue()) && PlayerVisualSync.canShowExtraCosmetics();
        class_4587 matrices = event.getMatrices();
        // cameraPos is subtracted from each player position in renderForPlayer, so geometry is
        // placed relative to the camera.
        class_243 cameraPos = this.mc.field_1773.method_19418().method_19326();
        // Blending, no culling and depth testing are set once for all players rather than per
        // shape.
        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // keep depth writes off — translucent geometry, but keep depth testing
        RenderSystem.depthMask(false);
        RenderSystem.blendFunc(770, 771);
        RenderSystem.setShader(class_10142.field_53876);
        // Line smoothing only matters for the line batches drawn by drawCrown and
        // drawOrbitParticles.
        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        try {
            for (class_1657 player : this.mc.field_1687.method_18456()) {
                boolean self = player == this.mc.field_1724;
                boolean modUser = allowRemoteCosmetics && !self && ModOnlineReporter.isModUser(player);
                // In synced mode only remote mod users pass. Otherwise the local player and mod
                // users pass. Dead and invisible players are always skipped, and so is the local
                // player in first person.
                if (syncedPlayersOnly && !modUser || !syncedPlayersOnly && !self && !modUser || !player.method_5805() || player.method_5767() || self && this.mc.field_1690.method_31044().method_31034()) continue;
                // For anyone but the local player, each option is queried from ModOnlineReporter;
                // calls that take a second argument receive the matching local value.
                boolean renderHorns = self ? localHorns : ModOnlineReporter.shouldRenderHorns(player);
                boolean renderTail = self ? localTail : ModOnlineReporter.shouldRenderTail(player);
                boolean renderCrown = self ? localCrown : ModOnlineReporter.shouldRenderCrown(player);
                boolean renderParticles = self ? localParticles : ModOnlineReporter.shouldRenderOrbitParticles(player);
                // Players with nothing to draw are skipped before any colour, size or height
                // lookups.
                if (!renderHorns && !renderTail && !renderCrown && !renderParticles) continue;
                int color = self ? localColor : ModOnlineReporter.getExtraCosmeticColor(player, localColor);
                float playerSize = self ? localSize : ModOnlineReporter.getExtraCosmeticSize(player, localSize);
                boolean playerHornsRgb = self ? localHornsRgb : ModOnlineReporter.isHornsRgb(player);
                boolean playerTailAnimation = self ? localTailAnimation : ModOnlineReporter.isTailAnimated(player, localTailAnimation);
                float playerTailSpeed = self ? localTailSpeed : ModOnlineReporter.getTailSpeed(player, localTailSpeed);
                float playerHornHeight = self ? localHornHeight : ModOnlineReporter.getHornYOffset(player, localHornHeight);
                float playerCrownHeight = self ? localCrownHeight : ModOnlineReporter.getCrownYOffset(player, localCrownHeight);
                this.renderForPlayer(player, event.getTickDelta(), matrices, cameraPos, color, playerSize, playerHornsRgb, playerTailAnimation, playerTailSpeed, playerHornHeight, playerCrownHeight, renderHorns, renderTail, renderCrown, renderParticles);
            }
        } finally {
            // The finally block runs even when a draw throws, so culling, the blend function and
            // blending go back to their defaults for the rest of the frame.
            GL11.glDisable(GL11.GL_LINE_SMOOTH);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            // restore depth writes so the rest of the frame renders correctly
            RenderSystem.depthMask(true);
        }
    }

    /**
     * Builds one transform per player and draws the enabled shapes in a fixed order: horns, crown,
     * tail, particles.
     */
    private void renderForPlayer(class_1657 player, float tickDelta, class_4587 matrices, class_243 cameraPos, int color, float size, boolean hornsRgb, boolean tailAnimation, float tailSpeed, float hornHeight, float crownHeight, boolean horns, boolean tail, boolean crown, boolean particles) {
        // Each coordinate is made relative to cameraPos by subtracting its matching component.
        double x = class_3532.method_16436(tickDelta, player.field_6014, player.method_23317()) - cameraPos.field_1352;
        double y = class_3532.method_16436(tickDelta, player.field_6036, player.method_23318()) - cameraPos.field_1351;
        double z = class_3532.method_16436(tickDelta, player.field_5969, player.method_23321()) - cameraPos.field_1350;
        float bodyYaw = class_3532.method_16439(tickDelta, player.field_6220, player.field_6283);
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        // The turn is 180 minus body yaw: at bodyYaw 0 it is 180 degrees, at bodyYaw 90 it is 90.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
        // The pose transform is applied before any shape, so every shape follows the lying or
        // sneaking lean.
        this.applyPose(matrices, player, tickDelta);
        if (horns) {
            // The rainbow hue follows age plus tickDelta and keeps the colour's alpha, so RGB
            // horns still honour the chosen transparency.
            int hornColor = hornsRgb ? this.rainbowColor(player.field_6012 + tickDelta, color >>> 24) : color;
            matrices.method_22903();
            // applyHeadPose runs only inside the horns block, so the crown, tail and particles use
            // the body and pose transform alone.
            this.applyHeadPose(matrices, player, tickDelta, bodyYaw);
            this.drawHorns(matrices, hornColor, size, hornHeight);
            matrices.method_22909();
        }
        if (crown) {
            this.drawCrown(matrices, color, size, crownHeight);
        }
        if (tail) {
            // The tail receives the length of the player's velocity vector, which drawTail turns
            // into a wider swing and a longer reach.
            this.drawTail(matrices, color, size, player.field_6012 + tickDelta, tailAnimation, tailSpeed, player.method_18798().method_1033());
        }
        if (particles) {
            this.drawOrbitParticles(matrices, color, size, player.field_6012 + tickDelta);
        }
        matrices.method_22909();
    }

    private void applyHeadPose(class_4587 matrices, class_1657 player, float tickDelta, float bodyYaw) {
        // headYawDiff is the body yaw minus the interpolated head value, passed through
        // class_3532.method_15393 before use.
        float headYawDiff = class_3532.method_15393(bodyYaw - class_3532.method_16439(tickDelta, player.field_6259, player.field_6241));
        float pitch = class_3532.method_15363(player.method_5695(tickDelta), -85.0F, 85.0F);
        float pivot = 1.5F;
        // Pitch is limited to ±85 and mapped to a vertical shift of up to 0.14: pitch 85 gives
        // -0.14, pitch -42.5 gives +0.07.
        matrices.method_46416(0.0F, -pitch / 85.0F * 0.14F, 0.0F);
        // Yaw and pitch turn about a pivot 1.5 above the feet, so the horns swing with the head
        // instead of around the origin.
        matrices.method_46416(0.0F, pivot, 0.0F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(headYawDiff));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-pitch));
        matrices.method_46416(0.0F, -pivot, 0.0F);
    }

    private void applyPose(class_4587 matrices, class_1657 player, float tickDelta) {
        class_4050 pose = player.method_18376();
        if (player.method_6128() || pose == class_4050.field_18079) {
            // Pitch is limited to ±65, so the lean runs from -25 to -155 degrees: pitch 0 gives
            // -90, pitch 30 gives -120.
            float pitch = class_3532.method_15363(player.method_5695(tickDelta), -65.0F, 65.0F);
            matrices.method_46416(0.0F, 0.35F, 0.0F);
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-(90.0F + pitch)));
            matrices.method_46416(0.0F, -0.2F, 0.0F);
        } else if (player.method_5715()) {
            // Sneaking leans the top forward (toward -Z) by 23° about a pivot 1.2 above the feet.
            matrices.method_46416(0.0F, 1.2F, 0.0F);
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-23.0F));
            matrices.method_46416(0.0F, -1.2F, 0.0F);
        }
    }

    /**
     * Draws two mirrored horns, each as its own batch, around the head transform set up by the
     * caller.
     */
    private void drawHorns(class_4587 matrices, int color, float size, float yOffset) {
        // Outer edges get 25 more alpha, capped at 255: 210 becomes 235, 240 becomes 255.
        int outerColor = this.setAlpha(color, Math.min(255, (color >>> 24) + 25));
        // The lighter tip keeps the original alpha; with the default colour its channels become
        // 203, 165, 255.
        int innerColor = this.setAlpha(this.lighten(color, 0.45F), color >>> 24);
        for (float side : new float[]{-1.0F, 1.0F}) {
            matrices.method_22903();
            // The side sign mirrors each horn's x offset and tilt; the height offset is not
            // multiplied by size.
            matrices.method_46416(side * 0.16F * size, yOffset, -0.05F * size);
            matrices.method_22907(class_7833.field_40718.rotationDegrees(side * 24.0F));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-8.0F));
            class_289 tessellator = class_289.method_1348();
            class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27379, class_290.field_1576);
            Matrix4f matrix = matrices.method_23760().method_23761();
            // Both triangles share the tip at (side*0.05, 0.24, -0.035) times size; their bases
            // sit at z -0.055 and +0.035, giving two blades that meet at the point.
            this.tri(buffer, matrix, side * 0.05F * size, 0.24F * size, -0.035F * size, -0.075F * size, 0.0F, -0.055F * size, 0.075F * size, 0.0F, -0.055F * size, innerColor, outerColor);
            this.tri(buffer, matrix, side * 0.05F * size, 0.24F * size, -0.035F * size, 0.075F * size, 0.0F, 0.035F * size, -0.075F * size, 0.0F, 0.035F * size, innerColor, outerColor);
            // Each horn's buffer is submitted before the loop moves to the other side.
            class_286.method_43433(buffer.method_60800());
            matrices.method_22909();
        }
    }

    private void drawCrown(class_4587 matrices, int color, float size, float yOffset) {
        // The crown colours use fixed alphas (230, 190, 250) rather than the colour's own alpha.
        int ringColor = this.setAlpha(this.lighten(color, 0.38F), 230);
        int shadowColor = this.setAlpha(this.darken(color, 0.58F), 190);
        int highlightColor = this.setAlpha(this.lighten(color, 0.7F), 250);
        matrices.method_22903();
        matrices.method_46416(0.0F, yOffset, 0.0F);
        // thicken lines for crown ring and spikes
        RenderSystem.lineWidth(2.4F);
        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_29344, class_290.field_1576);
        Matrix4f matrix = matrices.method_23760().method_23761();
        // 56 segments make each ring step 360/56, about 6.4 degrees.
        int segments = 56;
        float radius = 0.28F * size;
        float innerRadius = 0.2F * size;
        for (int i = 0; i < segments; ++i) {
            float a1 = (float)((Math.PI * 2) * i / segments);
            float a2 = (float)((Math.PI * 2) * (i + 1) / segments);
            float x1 = (float)Math.cos(a1) * radius;
            float z1 = (float)Math.sin(a1) * radius;
            float x2 = (float)Math.cos(a2) * radius;
            float z2 = (float)Math.sin(a2) * radius;
            this.line(buffer, matrix, x1, 0.0F, z1, x2, 0.0F, z2, ringColor);
            // A second, smaller ring of radius 0.2 sits 0.055 higher in the darker shadow colour.
            this.line(buffer, matrix, (float)Math.cos(a1) * innerRadius, 0.055F * size, (float)Math.sin(a1) * innerRadius, (float)Math.cos(a2) * innerRadius, 0.055F * size, (float)Math.sin(a2) * innerRadius, shadowColor);
        }
        // Eight spikes 45 degrees apart; even ones reach 0.2 and odd ones 0.14, both times size.
        for (int i = 0; i < 8; ++i) {
            float angle = (float)((Math.PI * 2) * i / 8.0);
            float bx = (float)Math.cos(angle) * radius;
            float bz = (float)Math.sin(angle) * radius;
            float height = (i % 2 == 0 ? 0.2F : 0.14F) * size;
            // Each spike leans inward from the ring to 72% of its radius, that is 0.2016 times
            // size.
            this.line(buffer, matrix, bx, 0.0F, bz, bx * 0.72F, height, bz * 0.72F, ringColor);
            // Two short crossing lines, each arm 0.02 times size, mark the tip of each spike.
            this.line(buffer, matrix, bx * 0.72F - 0.02F * size, height, bz * 0.72F, bx * 0.72F + 0.02F * size, height, bz * 0.72F, highlightColor);
            this.line(buffer, matrix, bx * 0.72F, height - 0.02F * size, bz * 0.72F, bx * 0.72F, height + 0.02F * size, bz * 0.72F, highlightColor);
        }
        class_286.method_43433(buffer.method_60800());
        matrices.method_22909();
    }

    /**
     * Builds the tail as ten joined ribbon segments, each running from the previous point to the
     * next.
     */
    private void drawTail(class_4587 matrices, int color, float size, float age, boolean animated, float tailSpeed, double velocity) {
        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_27379, class_290.field_1576);
        Matrix4f matrix = matrices.method_23760().method_23761();
        // Alpha floors keep the tail visible: default alpha 210 gives outer 210 and inner 175,
        // while alpha 40 gives 145 and 85.
        int outerColor = this.setAlpha(color, Math.max(145, color >>> 24));
        int innerColor = this.setAlpha(this.darken(color, 0.55F), Math.max(85, (color >>> 24) - 35));
        // At tail speed 1 the phase grows 0.18 per age unit, about 34.9 units per full wave.
        float phase = animated ? age * 0.18F * tailSpeed : 0.0F;
        // speedFactor reaches its cap of 1 once velocity is 0.2 or more.
        float speedFactor = animated ? class_3532.method_15363((float)velocity * 5.0F, 0.0F, 1.0F) : 0.0F;
        float prevX = 0.0F;
        float prevY = 0.86F * size;
        float prevZ = 0.22F * size;
        float prevWidth = 0.075F * size;
        for (int segment = 1; segment <= 10; ++segment) {
            float t = segment / 10.0F;
            // Without animation the phase is 0, so the tail still curves to one side: at t = 1, x
            // is about -0.16 times size.
            float wave1 = (float)Math.sin(t * Math.PI * 1.35f + phase);
            float wave2 = (float)Math.sin(t * Math.PI * 2.1f + phase * 0.72F);
            // Wave amplitude runs from 0.11 at rest to 0.20 at full speedFactor.
            float waveAmp = animated ? 0.11F + speedFactor * 0.09F : 0.0F;
            float sway = animated ? (float)Math.sin(phase + t * Math.PI) * 0.035F : 0.0F;
            float nextX = (wave1 * 0.18F + wave2 * waveAmp * t) * size;
            float nextY = (0.86F - t * 0.58F + (float)Math.sin(t * Math.PI) * 0.1F + sway * t) * size;
            // The tail's reach at t = 1 grows from 0.86 to 1.0 times size as speedFactor rises.
            float nextZ = (0.22F + t * (0.64F + speedFactor * 0.14F)) * size;
            // Half-width tapers to 0.022 times size at the tip; at t = 0.5 it is 0.0595, while the
            // first segment widens from 0.075 to 0.0895.
            float nextWidth = (0.075F * (1.0F - t) + 0.022F) * size;
            // Current end becomes the next start, so the segments join without gaps.
            this.ribbon(buffer, matrix, prevX, prevY, prevZ, prevWidth, nextX, nextY, nextZ, nextWidth, outerColor, innerColor);
            prevX = nextX;
            prevY = nextY;
            prevZ = nextZ;
            prevWidth = nextWidth;
        }
        class_286.method_43433(buffer.method_60800());
    }

    private void drawOrbitParticles(class_4587 matrices, int color, float size, float age) {
        // slightly thicker lines for orbit particle "sparks"
        RenderSystem.lineWidth(1.7F);
        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_60827(class_293.class_5596.field_29344, class_290.field_1576);
        Matrix4f matrix = matrices.method_23760().method_23761();
        int particleColor = this.setAlpha(this.lighten(color, 0.35F), Math.max(95, color >>> 24));
        for (int particle = 0; particle < 10; ++particle) {
            // Consecutive sparks are 0.62831855 radians apart, so the ten of them cover one full
            // turn, and the ring turns 0.07 radians per age unit.
            float angle = age * 0.07F + particle * 0.62831855F;
            // Radii repeat in the pattern 0.52, 0.60, 0.68 times size.
            float radius = (0.52F + (particle % 3) * 0.08F) * size;
            float x = (float)Math.cos(angle) * radius;
            float z = (float)Math.sin(angle) * radius;
            // Height bobs by ±0.32 and odd sparks sit 0.35 higher, giving a range from 0.13 to
            // 1.12 times size.
            float y = (0.45F + (float)Math.sin(age * 0.04F + particle) * 0.32F + (particle % 2) * 0.35F) * size;
            // Spark sizes follow the same pattern of three: 0.035, 0.045, 0.055 times size.
            float particleSize = (0.035F + (particle % 3) * 0.01F) * size;
            this.line(buffer, matrix, x - particleSize, y, z, x + particleSize, y, z, particleColor);
            this.line(buffer, matrix, x, y - particleSize, z, x, y + particleSize, z, particleColor);
        }
        class_286.method_43433(buffer.method_60800());
    }

    /**
     * Each channel is clamped to 0..255 before packing, so out-of-range settings cannot spill into
     * neighbouring bytes.
     */
    private int localColor() {
        return (this.channel(this.alpha) << 24) | (this.channel(this.red) << 16) | (this.channel(this.green) << 8) | this.channel(this.blue);
    }

    /**
     * The hue repeats every 90 units of time: time 45 gives hue 0.5, time 135 gives it again.
     */
    private int rainbowColor(float time, int alpha) {
        float hue = time % 90.0F / 90.0F;
        int rgb = Color.HSBtoRGB(hue, 0.85F, 1.0F) & 0xFFFFFF;
        int a = Math.max(40, Math.min(255, alpha));
        return a << 24 | rgb;
    }

    private static int channel(NumberSetting setting) {
        return Math.max(0, Math.min(255, setting.getValue().intValue()));
    }

    /**
     * Alpha is clamped before shifting: 300 becomes 255 and -5 becomes 0, and RGB is kept.
     */
    private static int setAlpha(int color, int alpha) {
        return color & 0xFFFFFF | Math.max(0, Math.min(255, alpha)) << 24;
    }

    /**
     * Moves each RGB channel toward 255 by the given fraction and keeps alpha: r 160 with 0.45
     * gives 160 + 95*0.45 = 202.75, rounded to 203.
     */
    private static int lighten(int color, float amount) {
        int a = color >>> 24;
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        return a << 24 | Math.min(255, Math.round(r + (255 - r) * amount)) << 16 | Math.min(255, Math.round(g + (255 - g) * amount)) << 8 | Math.min(255, Math.round(b + (255 - b) * amount));
    }

    /**
     * Multiplies each RGB channel by the factor and keeps alpha: with 0.55, 160 gives 88 and 92
     * gives 51.
     */
    private static int darken(int color, float factor) {
        return color >>> 24 << 24 | Math.max(0, Math.round((color >> 16 & 0xFF) * factor)) << 16 | Math.max(0, Math.round((color >> 8 & 0xFF) * factor)) << 8 | Math.max(0, Math.round((color & 0xFF) * factor));
    }

    /**
     * Emits the same triangle in both vertex orders, with the first vertex in color and the other
     * two in edgeColor.
     */
    private void tri(class_287 buffer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, int color, int edgeColor) {
        this.vertex(buffer, matrix, x1, y1, z1, color);
        this.vertex(buffer, matrix, x2, y2, z2, edgeColor);
        this.vertex(buffer, matrix, x3, y3, z3, edgeColor);
        this.vertex(buffer, matrix, x3, y3, z3, edgeColor);
        this.vertex(buffer, matrix, x2, y2, z2, edgeColor);
        this.vertex(buffer, matrix, x1, y1, z1, color);
    }

    private void line(class_287 buffer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, int color) {
        this.vertex(buffer, matrix, x1, y1, z1, color);
        this.vertex(buffer, matrix, x2, y2, z2, color);
    }

    /**
     * Emits six vertices, left start, right start, right end, then right end, left end, left
     * start, so each triple covers half of the trapezoid between the two widths.
     */
    private void ribbon(class_287 buffer, Matrix4f matrix, float x, float y, float z, float middleWidth, float nextX, float nextY, float nextZ, float nextWidth, int color, int edgeColor) {
        this.vertex(buffer, matrix, x - middleWidth, y, z, color);
        this.vertex(buffer, matrix, x + middleWidth, y, z, edgeColor);
        this.vertex(buffer, matrix, nextX + nextWidth, nextY, nextZ, edgeColor);
        this.vertex(buffer, matrix, nextX + nextWidth, nextY, nextZ, edgeColor);
        this.vertex(buffer, matrix, nextX - nextWidth, nextY, nextZ, color);
        this.vertex(buffer, matrix, x - middleWidth, y, z, color);
    }

    /**
     * Unpacks the ARGB int into the red, green, blue and alpha order the buffer call takes.
     */
    private void vertex(class_287 buffer, Matrix4f matrix, float x, float y, float z, int color) {
        buffer.method_22918(matrix, x, y, z).method_1336(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24);
    }

    @Override
    public void onDisable() {
        // Publishes every shape flag as false while keeping the colour, size, height and tail
        // options, before the parent onDisable runs.
        ModOnlineReporter.updateExtraCosmetics(false, this.hornsRgb.getValue(), false, this.tailAnimation.getValue(), Math.round(this.tailSpeed.getValue().floatValue() * 100.0F), false, false, this.localColor(), Math.round(this.size.getValue().floatValue() * 100.0F), Math.round(this.hornHeight.getValue().floatValue() * 100.0F), Math.round(this.crownHeight.getValue().floatValue() * 100.0F));
        super.onDisable();
    }
}
