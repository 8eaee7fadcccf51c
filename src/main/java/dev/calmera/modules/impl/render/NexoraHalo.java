/*
 * Draws a ring above players' heads, optionally pulsing, spinning and carrying texture billboards,
 * and publishes the local settings through ModOnlineReporter so other clients can mirror them. The
 * event handler runs the normal pass for the local player and allowed synced players, while
 * renderSyncedPlayers runs a pass for synced players only. Both go through render, which reads the
 * settings once per frame and reports them on the normal pass. For each kept player it then picks
 * reported or local values, draws the ring with EffectRenderUtil.drawShape and places the
 * billboards with drawEffects. The list entries map to mask bits through effectMask, and those
 * bits index TEXTURES.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.ModOnlineReporter;
import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.client.util.renderer.Render3D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.modules.settings.impl.ListSetting;
import dev.calmera.modules.settings.impl.NumberSetting;
import dev.calmera.calmera;

import java.awt.Color;

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;

/**
 * A ring above the head with effect textures spaced around it. Halos of other players are drawn
 * from the values they published, with the local settings as fallbacks.
 */
public class NexoraHalo extends Module {
    /**
     * EffectTrail's first five textures, indexed 0 to 4 in the order of the bits of effectMask().
     */
    private static final class_2960[] TEXTURES = {
        calmera.id("hud/star.png"),
        calmera.id("hud/heart.png"),
        calmera.id("hud/dollar.png"),
        calmera.id("hud/circle.png"),
        calmera.id("hud/amongus.png")
    };

    /**
     * Pulse and spin are driven by System.currentTimeMillis in render, not by ticks or tickDelta.
     */
    private final BooleanSetting pulse = new BooleanSetting("Пульсация", true);
    private final BooleanSetting spin = new BooleanSetting("Вращение", true);
    /**
     * Only the normal pass reads this; the synced-only pass shows synced players regardless of it.
     */
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);
    /**
     * Radius and height are world offsets from the player's interpolated position, and both are
     * reported as hundredths.
     */
    private final NumberSetting radius = new NumberSetting("Радиус", 0.42f, 0.2f, 1.2f, 0.01f);
    private final NumberSetting yOffset = new NumberSetting("Высота", 2.32f, 1.4f, 3.2f, 0.01f);
    private final NumberSetting width = new NumberSetting("Толщина", 1.25f, 0.35f, 4.0f, 0.05f);
    /**
     * channel() truncates and clamps these again before packing.
     */
    private final NumberSetting red = new NumberSetting("Нимб R", 160.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting green = new NumberSetting("Нимб G", 92.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting blue = new NumberSetting("Нимб B", 255.0f, 0.0f, 255.0f, 1.0f);
    /**
     * Becomes the alpha byte of the packed colour and of the billboard tint.
     */
    private final NumberSetting opacity = new NumberSetting("Прозрачность", 205.0f, 0.0f, 255.0f, 5.0f);

    /**
     * Entry names must match the strings in effectMask. The nth entry sets bit n. None is on by
     * default, so the plain ring is drawn.
     */
    private final ListSetting effects = new ListSetting("Эффекты", false, new BooleanSetting[]{
        new BooleanSetting("Звезда", false),
        new BooleanSetting("Сердце", false),
        new BooleanSetting("Доллар", false),
        new BooleanSetting("Круг", false),
        new BooleanSetting("Among Us", false)});

    /**
     * Passed as the billboard size to Render3D.drawBillboardTexture.
     */
    private final NumberSetting effectSize = new NumberSetting("Размер эффектов", 0.22f, 0.08f, 0.8f, 0.01f);
    /**
     * Read with intValue, so the billboard count is always a whole number.
     */
    private final NumberSetting effectCount = new NumberSetting("Количество эффектов", 8.0f, 2.0f, 24.0f, 1.0f);

    public NexoraHalo() {
        super("Нимб", Category.Render, "Светящийся нимб над головой с эффектами");
        addSettings(pulse, spin, playerSync, radius, yOffset, width, red, green, blue, opacity, effects, effectSize, effectCount);
    }

    @EventHandler
    public void onRender3D(final EventRender3D.Game event) {
        // Stops before render, which dereferences mc.field_1687 and mc.field_1724 without its own
        // null checks.
        if (fullNullCheck()) {
            return;
        }

        render(event, false);
    }

    /**
     * Nothing here reads this module's toggle state, so whether this pass runs depends only on the
     * sync checks and the caller.
     */
    public void renderSyncedPlayers(final EventRender3D.Game event) {
        // Needs the sync module to allow halos and at least one remote halo to be known.
        if (!PlayerVisualSync.canShowHalo() || fullNullCheck() || !ModOnlineReporter.hasRemoteHalo()) {
            return;
        }

        render(event, true);
    }

    private void render(final EventRender3D.Game event, final boolean syncedOnly) {
        // Colour and mask are built once per frame and serve both as the local halo and as the
        // fallback for every synced player.
        final int argb = EffectRenderUtil.argb(channel(opacity), channel(red), channel(green), channel(blue));
        final int mask = effectMask();
        final float radiusValue = radius.getValue().floatValue();
        final float yOffsetValue = yOffset.getValue().floatValue();
        final float widthValue = width.getValue().floatValue();
        final float sizeValue = effectSize.getValue().floatValue();
        // intValue truncates the count to a whole number of billboards.
        final int countValue = effectCount.getValue().intValue();
        if (!syncedOnly) {
            // Only the normal pass reports the local settings. Floats are sent ×100 and rounded,
            // so a radius of 0.42 becomes 42 and a height of 2.32 becomes 232.
            ModOnlineReporter.updateHalo(true,
                    argb,
                    pulse.getValue(),
                    spin.getValue(),
                    Math.round(radiusValue * 100.0f),
                    Math.round(yOffsetValue * 100.0f),
                    Math.round(widthValue * 100.0f),
                    mask,
                    Math.round(sizeValue * 100.0f),
                    countValue);
        }
        // The normal pass also needs this module's player sync setting.
        final boolean syncVisible = (syncedOnly || playerSync.getValue()) && PlayerVisualSync.canShowHalo();

        // tickDelta is used to interpolate each player's position between ticks.
        final float tickDelta = event.getTickDelta();
        // Every drawShape and billboard call below is queued until Render3D.render() in the
        // finally block.
        Render3D.prepare();
        try {
            // Visits every player in the current world, including the local one.
            for (class_1657 player : mc.field_1687.method_18456()) {
                final boolean isSelf = player == mc.field_1724;
                final boolean synced = syncVisible && !isSelf && ModOnlineReporter.shouldRenderHalo(player);
                // The synced-only pass keeps synced players; the normal pass keeps yourself and
                // synced players. Invisible and dead players are skipped, and so are you in first
                // person.
                if (syncedOnly ? !synced : !isSelf && !synced) {
                    continue;
                }
                // && binds tighter than ||, so the camera check applies only to yourself.
                if (player.method_5767() || !player.method_5805() || isSelf && mc.field_1690.method_31044().method_31034()) {
                    continue;
                }

                // For synced players their reported values are used, with the local value passed
                // as the fallback.
                final int color = synced ? ModOnlineReporter.getHaloColor(player, argb) : argb;
                final boolean haloPulse = synced ? ModOnlineReporter.isHaloPulse(player, pulse.getValue()) : pulse.getValue();
                final boolean haloSpin = synced ? ModOnlineReporter.isHaloSpin(player, spin.getValue()) : spin.getValue();
                final float baseRadius = synced ? ModOnlineReporter.getHaloRadius(player, radiusValue) : radiusValue;
                final float height = synced ? ModOnlineReporter.getHaloYOffset(player, yOffsetValue) : yOffsetValue;
                final float lineWidth = synced ? ModOnlineReporter.getHaloWidth(player, widthValue) : widthValue;
                // Received masks may carry bits up to 2047; only the five known textures are kept.
                final int haloMask = (synced ? ModOnlineReporter.getHaloEffectMask(player, mask) : mask) & 0x1F;
                final float size = synced ? ModOnlineReporter.getHaloEffectSize(player, sizeValue) : sizeValue;
                final int count = synced ? ModOnlineReporter.getHaloEffectCount(player, countValue) : countValue;

                // Pulse repeats every 2000 ms and scales the radius between 0.92 and 1.08. One full
                // turn of spin takes 6000 ms.
                final float pulseScale = haloPulse
                        ? 1.0F + (float) Math.sin((System.currentTimeMillis() % 2000L / 2000.0D) * Math.PI * 2.0D) * 0.08F
                        : 1.0F;
                // At 1500 ms into the 6000 ms cycle this gives a quarter turn, π/2, and the same
                // angle turns both the ring and its billboards.
                final float rotation = haloSpin ? (System.currentTimeMillis() % 6000L / 6000.0F) * ((float) Math.PI * 2.0F) : 0.0F;
                // With radius 0.42 at the pulse peak (500 ms into the cycle, sine 1) this is 0.42
                // × 1.08 ≈ 0.454, and at 1500 ms it is 0.42 × 0.92 ≈ 0.386. The billboards use the
                // same scaled radius, so they stay on the ring.
                final float ringRadius = baseRadius * pulseScale;
                // The centre is the player's position for tickDelta, lifted by height on Y.
                final class_243 centre = player.method_30950(tickDelta).method_1031(0.0D, height, 0.0D);
                // Style 0 with 64 segments, so the halo ring here is always a circle.
                EffectRenderUtil.drawShape(centre, ringRadius, 64, 0, rotation, color, lineWidth);
                drawEffects(event, centre, ringRadius, rotation, haloMask, size, count, color);
            }
        } finally {
            // Inside finally so every prepare() is matched by render().
            Render3D.render();
        }
    }

    /**
     * Spaces count billboards evenly on the ring, turning with it. The textures take the set bits
     * of the mask in turn: with mask 0x5 and count 4 they go star, dollar, star, dollar. An empty
     * mask draws none.
     */
    private static void drawEffects(final EventRender3D.Game event, final class_243 centre, final float ringRadius, final float rotation, final int mask, final float size, final int count, final int color) {
        // Counts the textures in play, so a mask of 0x5 gives 2.
        final int enabled = Integer.bitCount(mask);
        if (enabled == 0) {
            return;
        }
        // Unpacks the ARGB int into a java.awt.Color, taking alpha from the unsigned top byte.
        final Color tint = new Color(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, EffectRenderUtil.alpha(color));
        // A count of 0 or less draws nothing, so the division by count below only runs with count
        // of at least 1.
        for (int i = 0; i < count; i++) {
            // Effect i takes the (i mod enabled)-th set bit.
            int bit = -1;
            // With mask 0x5 and i = 3, pick starts at 3 % 2 = 1. The first pass stops at bit 0 and
            // the second moves past 1 to bit 2, the dollar. pick never exceeds enabled - 1, so the
            // inner loop always finds a set bit.
            for (int pick = i % enabled; pick >= 0; pick--) {
                do {
                    bit++;
                } while ((mask & (1 << bit)) == 0);
            }
            // Billboards are spaced a full turn over count and shifted by the ring's rotation, so
            // count 8 puts one every π/4 and they turn with the ring.
            final double angle = rotation + Math.PI * 2.0D * i / count;
            final class_243 pos = centre.method_1031(Math.cos(angle) * ringRadius, 0.0D, Math.sin(angle) * ringRadius);
            // The mask was cut to 0x1F in render, the only caller, so bit is at most 4 and
            // TEXTURES[bit] stays in range.
            Render3D.drawBillboardTexture(event.getMatrices(), pos, size, TEXTURES[bit], tint);
        }
    }

    /**
     * Looks entries up by name, so Star and Dollar on give 0x1 | 0x4 = 0x5. A name with no
     * matching entry leaves its bit clear.
     */
    private int effectMask() {
        int mask = 0;
        if (isEffectEnabled("Звезда")) {
            mask |= 0x1;
        }
        if (isEffectEnabled("Сердце")) {
            mask |= 0x2;
        }
        if (isEffectEnabled("Доллар")) {
            mask |= 0x4;
        }
        if (isEffectEnabled("Круг")) {
            mask |= 0x8;
        }
        if (isEffectEnabled("Among Us")) {
            mask |= 0x10;
        }
        return mask;
    }

    private boolean isEffectEnabled(final String name) {
        // getSetting returns null when no entry has this name, which reads as off.
        final BooleanSetting setting = effects.getSetting(name);
        return setting != null && setting.getValue();
    }

    /**
     * Truncates, then clamps, so 255.9 gives 255. NumberSetting inherits setValue without bounds
     * checks, so the clamp still matters for values set directly.
     */
    private static int channel(final NumberSetting setting) {
        return Math.max(0, Math.min(255, setting.getValue().intValue()));
    }

    /**
     * Rebuilds colour and mask from the settings, since render's locals are gone here, using the
     * same ×100 rounding as render.
     */
    @Override
    public void onDisable() {
        // Reports the halo as off (first argument false) with the current values, before the base
        // disable runs.
        ModOnlineReporter.updateHalo(false,
                EffectRenderUtil.argb(channel(opacity), channel(red), channel(green), channel(blue)),
                pulse.getValue(),
                spin.getValue(),
                Math.round(radius.getValue().floatValue() * 100.0f),
                Math.round(yOffset.getValue().floatValue() * 100.0f),
                Math.round(width.getValue().floatValue() * 100.0f),
                effectMask(),
                Math.round(effectSize.getValue().floatValue() * 100.0f),
                effectCount.getValue().intValue());
        super.onDisable();
    }
}
