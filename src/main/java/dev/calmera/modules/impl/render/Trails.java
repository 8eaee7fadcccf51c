/*
 * Draws a fading ribbon of lines along the recent path of the local player and of synced players,
 * and publishes the local settings through ModOnlineReporter. The per-player point queues in
 * points are the only state kept across frames. Each frame render appends a point when the player
 * has moved, drops the oldest while they stand still, trims the queue to the length limit and
 * hands it to drawTrail. The event handler and renderSyncedPlayers both call render, and only the
 * first reports settings. onDisable reports the trail as off and empties the queues.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.ModOnlineReporter;
import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.client.util.renderer.Render3D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.modules.settings.impl.ModeSetting;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * A ribbon between two heights along the path a player walked. Trails of other players are drawn
 * from the values they published, with the local settings as fallbacks.
 */
public class Trails extends Module {
    /**
     * Labels in the order of ModOnlineReporter.trailPresetColor: 0 is the custom colour.
     */
    private final ModeSetting preset = new ModeSetting("Пресет", "Свой", "Свой", "Фиолетовый", "Радуга", "Огонь", "Лёд", "Тьма", "Аметист");
    /**
     * Only the normal pass reads this; the synced-only pass shows synced players regardless of it.
     */
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);
    /**
     * Both heights are Y offsets added to each recorded position, and render raises top to at
     * least bottom + 0.05.
     */
    private final NumberSetting bottom = new NumberSetting("Низ", 0.0f, 0.0f, 2.55f, 0.05f);
    private final NumberSetting top = new NumberSetting("Верх", 1.8f, 0.0f, 2.55f, 0.05f);
    /**
     * The maximum number of points kept per player, truncated to a whole number.
     */
    private final NumberSetting length = new NumberSetting("Длина", 20.0f, 5.0f, 400.0f, 1.0f);
    /**
     * The base line width, which drawTrail tapers from 35% on old steps to 100% on the newest.
     */
    private final NumberSetting width = new NumberSetting("Ширина", 0.8f, 0.2f, 6.0f, 0.1f);
    private final NumberSetting red = new NumberSetting("Шлейф R", 140.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting green = new NumberSetting("Шлейф G", 92.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting blue = new NumberSetting("Шлейф B", 255.0f, 0.0f, 255.0f, 1.0f);
    /**
     * Applies to preset colours as well as the custom RGB.
     */
    private final NumberSetting opacity = new NumberSetting("Прозрачность", 220.0f, 0.0f, 255.0f, 5.0f);

    /**
     * Per-player point queues, oldest first, keyed by UUID. Entries are only cleared on disable.
     */
    private final Map<UUID, Deque<class_243>> points = new ConcurrentHashMap<>();

    public Trails() {
        super("Шлейфы", Category.Render, "Шлейф за игроком между двумя высотами");
        addSettings(preset, playerSync, bottom, top, length, width, red, green, blue, opacity);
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
        // Needs the sync module to allow trails and at least one remote trail to be known.
        if (!PlayerVisualSync.canShowTrails() || fullNullCheck() || !ModOnlineReporter.hasRemoteTrails()) {
            return;
        }

        render(event, true);
    }

    private void render(final EventRender3D.Game event, final boolean syncedOnly) {
        final int presetIndex = presetIndex();
        // A preset other than 0 replaces the custom RGB; the opacity always applies, as in
        // ModOnlineReporter.getTrailsColor.
        final int presetColor = ModOnlineReporter.trailPresetColor(presetIndex);
        // With preset 0 and the defaults this is argb(220, 140, 92, 255) = 0xDC8C5CFF.
        final int argb = presetColor != 0
                ? EffectRenderUtil.withAlpha(presetColor, channel(opacity))
                : EffectRenderUtil.argb(channel(opacity), channel(red), channel(green), channel(blue));
        final float bottomValue = bottom.getValue().floatValue();
        // The top is kept at least 0.05 above the bottom, as the synced getter does.
        final float topValue = Math.max(bottomValue + 0.05f, top.getValue().floatValue());
        final int lengthValue = length.getValue().intValue();
        final float widthValue = width.getValue().floatValue();
        // The reported top is the raw setting rather than topValue, so the 0.05 floor is not part
        // of what is sent.
        if (!syncedOnly) {
            // Only the normal pass reports the local settings. Heights and width are sent ×100,
            // so a top of 1.8 becomes 180 and a width of 0.8 becomes 80.
            ModOnlineReporter.updateTrails(true,
                    channel(red),
                    channel(green),
                    channel(blue),
                    channel(opacity),
                    presetIndex,
                    Math.round(bottomValue * 100.0f),
                    Math.round(top.getValue().floatValue() * 100.0f),
                    lengthValue,
                    Math.round(widthValue * 100.0f));
        }
        // The normal pass also needs this module's player sync setting.
        final boolean syncVisible = (syncedOnly || playerSync.getValue()) && PlayerVisualSync.canShowTrails();

        // tickDelta gives the interpolated positions that get recorded as trail points.
        final float tickDelta = event.getTickDelta();
        // Every drawLine below is queued until Render3D.render() in the finally block.
        Render3D.prepare();
        try {
            for (class_1657 player : mc.field_1687.method_18456()) {
                final boolean isSelf = player == mc.field_1724;
                final boolean synced = syncVisible && !isSelf && ModOnlineReporter.shouldRenderTrails(player);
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

                // A queue is created the first time a player's UUID is seen and kept across frames
                // and both passes.
                final Deque<class_243> trail = points.computeIfAbsent(player.method_5667(), ignored -> new ArrayDeque<>());
                // Compared against the newest point using 0.0025, which is 0.05 squared.
                final class_243 pos = player.method_30950(tickDelta);
                // A point is added once the player is more than 0.05 from the newest one. While
                // standing still the oldest point goes each frame, so the trail shrinks back into
                // the player.
                if (trail.isEmpty() || trail.getLast().method_1025(pos) > 0.0025D) {
                    trail.addLast(pos);
                } else if (trail.size() > 1) {
                    // At least one point always stays, so a standing player's trail shrinks to
                    // them and the next move starts from there.
                    trail.removeFirst();
                }
                // Synced players are trimmed to their own reported length.
                final int trailLength = synced ? ModOnlineReporter.getTrailsLength(player, lengthValue) : lengthValue;
                // Trims from the oldest end, so lowering the length from 400 to 20 drops 380
                // points in one frame.
                while (trail.size() > trailLength) {
                    trail.removeFirst();
                }

                // For synced players their reported values are used, with the local value passed
                // as the fallback.
                drawTrail(trail,
                        synced ? ModOnlineReporter.getTrailsBottom(player, bottomValue) : bottomValue,
                        synced ? ModOnlineReporter.getTrailsTop(player, topValue) : topValue,
                        synced ? ModOnlineReporter.getTrailsColor(player, argb) : argb,
                        synced ? ModOnlineReporter.getTrailsWidth(player, widthValue) : widthValue);
            }
        } finally {
            // Inside finally so every prepare() is matched by render().
            Render3D.render();
        }
    }

    /**
     * Each step gets a line at the bottom, one at the top and a rung between them at its newer
     * end. Progress runs from 1/(n-1) on the oldest step to 1 on the newest and scales alpha (never
     * below 4) and width from 35% to 100%, as in ElytraTrails. Rungs take half of both.
     */
    private static void drawTrail(final Deque<class_243> trail, final float low, final float high, final int color, final float lineWidth) {
        // Copied to a list for indexed access to neighbouring points.
        final List<class_243> list = new ArrayList<>(trail);
        // Fewer than two points draw nothing, and starting at 1 keeps the divisor size - 1 at
        // least 1.
        for (int i = 1; i < list.size(); i++) {
            // With 5 points the four steps get 0.25, 0.5, 0.75 and 1.
            final float progress = (float) i / (float) (list.size() - 1);
            // At alpha 220 with 5 points this gives 55, 110, 165 and 220.
            final int alpha = Math.max(4, (int) (EffectRenderUtil.alpha(color) * progress));
            // Width 0.8 on the oldest step of 5 gives 0.8 × (0.35 + 0.25 × 0.65) = 0.41.
            final float stepWidth = lineWidth * (0.35f + progress * 0.65f);
            final class_243 from = list.get(i - 1);
            final class_243 to = list.get(i);
            Render3D.drawLine(from.method_1031(0.0D, low, 0.0D), to.method_1031(0.0D, low, 0.0D), EffectRenderUtil.withAlpha(color, alpha), stepWidth);
            Render3D.drawLine(from.method_1031(0.0D, high, 0.0D), to.method_1031(0.0D, high, 0.0D), EffectRenderUtil.withAlpha(color, alpha), stepWidth);
            // The rung stands at the newer end of the step, so each point after the first gets
            // exactly one.
            Render3D.drawLine(to.method_1031(0.0D, low, 0.0D), to.method_1031(0.0D, high, 0.0D), EffectRenderUtil.withAlpha(color, alpha / 2), stepWidth * 0.5f);
        }
    }

    /**
     * The index of the selected preset label, 0 (custom) when none matches.
     */
    private int presetIndex() {
        return Math.max(0, preset.getModes().indexOf(preset.getSelected()));
    }

    private static int channel(final NumberSetting setting) {
        return Math.max(0, Math.min(255, setting.getValue().intValue()));
    }

    @Override
    public void onDisable() {
        // Reports the trail as off with the current values before the point queues are cleared.
        ModOnlineReporter.updateTrails(false,
                channel(red),
                channel(green),
                channel(blue),
                channel(opacity),
                presetIndex(),
                Math.round(bottom.getValue().floatValue() * 100.0f),
                Math.round(top.getValue().floatValue() * 100.0f),
                length.getValue().intValue(),
                Math.round(width.getValue().floatValue() * 100.0f));
        // Clearing here makes a re-enabled module start every trail empty, instead of first
        // joining the old points to where players are now.
        points.clear();
        super.onDisable();
    }
}
