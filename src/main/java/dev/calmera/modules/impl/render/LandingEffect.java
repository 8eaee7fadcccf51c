/*
 * Draws expanding, fading rings where players land. A landing is a change in method_24828 from
 * false to true compared with the value stored per UUID in wasOnGround. render has two modes. The
 * normal pass handles the local player, plus synced players when playerSync and PlayerVisualSync
 * allow it, and it publishes this module's settings through ModOnlineReporter. The remote-only
 * pass handles synced players alone. Both modes share wasOnGround and rings. Rings are drawn
 * between Render3D.prepare and Render3D.render and dropped once older than their lifetime.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.ModOnlineReporter;
import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.client.util.renderer.Render3D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.modules.settings.impl.ModeSetting;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_1657;
import net.minecraft.class_243;

public class LandingEffect extends dev.calmera.modules.api.Module {
    /**
     * styleIndex turns the selection into 0, 1 or 2; anything unrecognised falls back to 0.
     */
    private final ModeSetting shape = new ModeSetting("Форма", "Круг", "Круг", "Квадрат", "Шестиугольник");
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);
    private final NumberSetting radius = new NumberSetting("Радиус", 1.8f, 0.5f, 6f, 0.1f);
    /**
     * Ring lifetime in milliseconds.
     */
    private final NumberSetting lifetime = new NumberSetting("Время", 900f, 250f, 2500f, 50f);
    private final NumberSetting width = new NumberSetting("Толщина", 2f, 0.4f, 7f, 0.1f);
    /**
     * The colour and opacity settings are clamped to 0..255 by channel before use.
     */
    private final NumberSetting red = new NumberSetting("Landing R", 140f, 0f, 255f, 1f);
    private final NumberSetting green = new NumberSetting("Landing G", 92f, 0f, 255f, 1f);
    private final NumberSetting blue = new NumberSetting("Landing B", 255f, 0f, 255f, 1f);
    private final NumberSetting opacity = new NumberSetting("Прозрачность", 210f, 20f, 255f, 5f);
    /**
     * Last method_24828 value for each player UUID. A player seen for the first time defaults to
     * its current value, so no ring appears on first sight.
     */
    private final Map<UUID, Boolean> wasOnGround = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets the draw loop remove expired rings while iterating, because the loop
     * walks a snapshot.
     */
    private final CopyOnWriteArrayList<Ring> rings = new CopyOnWriteArrayList<>();

    public LandingEffect() {
        super("Эффект приземления", Category.Render, "Рисует круг при приземлении игрока");
        addSettings(shape, playerSync, radius, lifetime, width, red, green, blue, opacity);
    }

    @EventHandler
    public void onRender3D(EventRender3D.Game e) {
        if (fullNullCheck()) return;
        render(e, false);
    }

    public void renderSyncedPlayers(EventRender3D.Game e) {
        // The remote-only pass does nothing unless PlayerVisualSync allows it and
        // ModOnlineReporter reports a remote landing effect.
        if (!PlayerVisualSync.canShowLandingEffect() || fullNullCheck()) return;
        if (!ModOnlineReporter.hasRemoteLandingEffect()) return;
        render(e, true);
    }

    private void render(EventRender3D.Game e, boolean remoteOnly) {
        // The opacity setting goes in the first argb position, the alpha channel.
        int baseColor = EffectRenderUtil.argb(channel(opacity), channel(red), channel(green), channel(blue));
        int styleIndex = styleIndex();
        float baseRadius = radius.getValue().floatValue();
        long baseLifetime = lifetime.getValue().longValue();
        float baseWidth = width.getValue().floatValue();
        if (!remoteOnly) {
            // Radius and width are sent as hundredths, so 1.8 becomes 180 and 2.0 becomes 200;
            // lifetime goes as whole milliseconds. Only the normal pass publishes.
            ModOnlineReporter.updateLandingEffect(
                    true, channel(red), channel(green), channel(blue), channel(opacity),
                    styleIndex, Math.round(baseRadius * 100f), (int) baseLifetime, Math.round(baseWidth * 100f)
            );
        }

        // The normal pass also needs this module's player sync setting.
        boolean allowRemote = (remoteOnly || playerSync.getValue()) && PlayerVisualSync.canShowLandingEffect();
        float tickDelta = e.getTickDelta();
        long now = System.currentTimeMillis();
        for (class_1657 player : mc.field_1687.method_18456()) {
            boolean isLocal = player == mc.field_1724;
            boolean isRemote = allowRemote && !isLocal && ModOnlineReporter.shouldRenderLandingEffect(player);
            // The remote-only pass keeps only remote players; the normal pass keeps the local
            // player and allowed remote ones. Skipped players do not update wasOnGround.
            if (remoteOnly ? !isRemote : !(isLocal || isRemote)) continue;

            UUID id = player.method_5667();
            boolean onGround = player.method_24828();
            boolean wasGrounded = wasOnGround.getOrDefault(id, onGround);
            if (!wasGrounded && onGround) {
                // For remote players, ModOnlineReporter supplies the ring values, with this
                // module's settings passed in as fallbacks.
                int color = isRemote ? ModOnlineReporter.getLandingColor(player, baseColor) : baseColor;
                int style = isRemote ? ModOnlineReporter.getLandingStyle(player) : styleIndex;
                long activeLifetime = isRemote ? ModOnlineReporter.getLandingLifetime(player, baseLifetime) : baseLifetime;
                float activeRadius = isRemote ? ModOnlineReporter.getLandingRadius(player, baseRadius) : baseRadius;
                float activeWidth = isRemote ? ModOnlineReporter.getLandingWidth(player, baseWidth) : baseWidth;
                // Position at tickDelta, raised 0.04.
                class_243 pos = player.method_30950(tickDelta).method_1031(0, 0.04, 0);
                rings.add(new Ring(pos, now, activeLifetime, color, style, activeRadius, activeWidth));
            }
            wasOnGround.put(id, onGround);
        }

        Render3D.prepare();
        try {
            for (Ring ring : rings) {
                long elapsed = now - ring.spawnedAt;
                if (elapsed > ring.lifetimeMs) {
                    rings.remove(ring);
                    continue;
                }
                // Quadratic ease-out. At progress 0.5, ease is 0.75, so the radius is 0.2 + 0.6 =
                // 0.8 of its full size; it starts at 20%.
                float progress = (float) elapsed / ring.lifetimeMs;
                float ease = 1f - (float) Math.pow(1f - progress, 2.0);
                float currentRadius = ring.radius * (0.2f + ease * 0.8f);
                // Alpha fades linearly; for example, 210 at progress 0.5 gives 105. Rings at alpha
                // 3 or below stay in the list undrawn until they expire.
                int alpha = Math.max(0, (int) (EffectRenderUtil.alpha(ring.color) * (1f - progress)));
                int color = EffectRenderUtil.withAlpha(ring.color, alpha);
                if (alpha > 3) {
                    EffectRenderUtil.drawShape(ring.pos, currentRadius, 96, ring.style, 0f, color, ring.width);
                    // A second shape at 62% of the radius, turned by π/8, at half alpha, with 65%
                    // of the width and no less than 0.4.
                    EffectRenderUtil.drawShape(ring.pos, currentRadius * 0.62f, 96, ring.style, (float) Math.PI / 8f, EffectRenderUtil.withAlpha(color, alpha / 2), Math.max(0.4f, ring.width * 0.65f));
                }
            }
        } finally {
            // In finally, so Render3D.render still pairs with prepare if drawing throws.
            Render3D.render();
        }
    }

    private int styleIndex() {
        String selected = shape.getSelected();
        if ("Квадрат".equals(selected)) return 1;
        if ("Шестиугольник".equals(selected)) return 2;
        return 0;
    }

    /**
     * Clamps to a colour byte; for example, 300 gives 255 and -5 gives 0.
     */
    private static int channel(NumberSetting setting) {
        return Math.max(0, Math.min(255, setting.getValue().intValue()));
    }

    @Override
    public void onDisable() {
        // Publishes the current settings with the flag false before clearing local state.
        ModOnlineReporter.updateLandingEffect(
                false, channel(red), channel(green), channel(blue), channel(opacity),
                styleIndex(), Math.round(radius.getValue().floatValue() * 100f), lifetime.getValue().intValue(), Math.round(width.getValue().floatValue() * 100f)
        );
        rings.clear();
        wasOnGround.clear();
        super.onDisable();
    }

    /**
     * One landing ring with its own colour, style, size and lifetime fixed at spawn time.
     */
    private record Ring(class_243 pos, long spawnedAt, long lifetimeMs, int color, int style, float radius, float width) {
    }
}
