/*
 * Draws a pair of wings made of lines behind players during the 3D pass. As with the hat,
 * onRender3D runs only while the module is on, publishes the local settings and draws you plus
 * synced players; renderSyncedPlayers draws only synced players. render picks the values for each
 * player and calls drawWings. drawWings builds a frame from the body yaw, works out the sweep
 * angle and traces a SHAPES row through outline once for each side. onDisable publishes the wings
 * as off.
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

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;

/**
 * Two flapping wing outlines behind the shoulders. Wings of other players are drawn from the
 * values they published, with the local settings as fallbacks.
 */
public class Cosmetics extends Module {
    /**
     * Outline points of one wing as (outward, up) pairs from the root at (0, 0), one row per shape
     * in the order of the shape setting. The outline runs from the root through the points and
     * back to the root.
     */
    private static final float[][] SHAPES = {
        {0.2f, 0.35f, 0.55f, 0.5f, 0.75f, 0.3f, 0.6f, 0.0f, 0.3f, -0.15f},
        {0.25f, 0.45f, 0.8f, 0.65f, 0.55f, 0.2f, 0.7f, -0.1f, 0.3f, -0.1f},
        {0.15f, 0.4f, 0.45f, 0.55f, 0.7f, 0.4f, 0.7f, 0.1f, 0.45f, -0.1f, 0.15f, -0.1f},
        {0.3f, 0.3f, 0.7f, 0.6f, 0.6f, 0.3f, 0.8f, 0.1f, 0.55f, 0.05f, 0.6f, -0.2f, 0.25f, -0.05f},
        {0.1f, 0.5f, 0.5f, 0.7f, 0.9f, 0.5f, 0.75f, 0.25f, 0.6f, 0.05f, 0.35f, -0.15f}
    };

    /**
     * Only the label "Бабочка" is checked; any other label, including "Классические", draws
     * classic wings.
     */
    private final ModeSetting mode = new ModeSetting("Тип крыльев", "Бабочка", "Бабочка", "Классические");
    /**
     * The order of these labels must match the rows of SHAPES, because shapeIndex uses each
     * label's position in this list.
     */
    private final ModeSetting shape = new ModeSetting("Форма", "Обычные", "Обычные", "Острые", "Круглые", "Демон", "Ангел");
    private final BooleanSetting animated = new BooleanSetting("Анимация", true);
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);
    /**
     * Scales every outline point; at 1.8 the widest shape reaches 0.9 × 1.8 = 1.62 outward.
     */
    private final NumberSetting size = new NumberSetting("Размер", 1.0f, 0.65f, 1.8f, 0.05f);
    private final NumberSetting red = new NumberSetting("Крылья R", 150.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting green = new NumberSetting("Крылья G", 110.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting blue = new NumberSetting("Крылья B", 255.0f, 0.0f, 255.0f, 1.0f);

    public Cosmetics() {
        super("Крылья", Category.Render, "Крылья бабочки или классические крылья за спиной");
        addSettings(mode, shape, animated, playerSync, size, red, green, blue);
    }

    @EventHandler
    public void onRender3D(final EventRender3D.Game event) {
        // render reads mc.field_1687 and the local player, so both must exist.
        if (fullNullCheck()) {
            return;
        }

        render(event, false);
    }

    /**
     * Publishes nothing and does not check isToggled, so it can draw remote wings while this
     * module is off.
     */
    public void renderSyncedPlayers(final EventRender3D.Game event) {
        // Needs the sync module to allow wings and at least one remote pair to be known.
        if (!PlayerVisualSync.canShowCosmetics() || fullNullCheck() || !ModOnlineReporter.hasRemoteCosmetics()) {
            return;
        }

        render(event, true);
    }

    private void render(final EventRender3D.Game event, final boolean syncedOnly) {
        // Wings have no opacity setting and are drawn opaque, as the synced colour is.
        final int argb = EffectRenderUtil.argb(255, channel(red), channel(green), channel(blue));
        // This is the local flag only; for remote players, shouldRenderButterfly decides the type.
        final boolean butterfly = "Бабочка".equals(mode.getSelected());
        final int shapeIndex = shapeIndex();
        final float sizeValue = size.getValue().floatValue();
        final boolean animatedValue = animated.getValue();
        if (!syncedOnly) {
            // Only the normal pass reports the local settings. The size is sent ×100, so 1.0
            // becomes 100.
            ModOnlineReporter.updateCosmetics(butterfly, !butterfly, animatedValue, shapeIndex, Math.round(sizeValue * 100.0f),
                    channel(red), channel(green), channel(blue));
        }
        // The normal pass also needs this module's player sync setting.
        final boolean syncVisible = (syncedOnly || playerSync.getValue()) && PlayerVisualSync.canShowCosmetics();

        final float tickDelta = event.getTickDelta();
        Render3D.prepare();
        try {
            for (class_1657 player : mc.field_1687.method_18456()) {
                final boolean isSelf = player == mc.field_1724;
                // A remote player counts as synced when either wing type is published for them;
                // remoteButterfly then decides which type is drawn.
                final boolean remoteButterfly = syncVisible && !isSelf && ModOnlineReporter.shouldRenderButterfly(player);
                // Butterfly is checked first, so a player reported with both types gets butterfly
                // wings.
                final boolean synced = remoteButterfly || syncVisible && !isSelf && ModOnlineReporter.shouldRenderClassic(player);
                // The synced-only pass keeps synced players; the normal pass keeps yourself and
                // synced players. Invisible and dead players are skipped, and so are you in first
                // person.
                if (syncedOnly ? !synced : !isSelf && !synced) {
                    // Trace: with playerSync off, syncVisible is false in the normal pass, so
                    // every other player is skipped and only you are drawn.
                    continue;
                }
                if (player.method_5767() || !player.method_5805() || isSelf && mc.field_1690.method_31044().method_31034()) {
                    continue;
                }

                // For synced players their reported values are used, with the local value passed
                // as the fallback.
                drawWings(player, tickDelta,
                        synced ? remoteButterfly : butterfly,
                        synced ? ModOnlineReporter.getWingShape(player, shapeIndex) : shapeIndex,
                        synced ? ModOnlineReporter.getWingSize(player, sizeValue) : sizeValue,
                        synced ? ModOnlineReporter.isWingAnimated(player, animatedValue) : animatedValue,
                        synced ? ModOnlineReporter.getWingColor(player, argb) : argb);
            }
        } finally {
            // Inside finally so every prepare() is matched by render().
            Render3D.render();
        }
    }

    private void drawWings(final class_1657 player, final float tickDelta, final boolean butterfly, final int shapeIndex, final float scale, final boolean flapping, final int color) {
        // Body yaw is interpolated as in ElytraTrails. At yaw 0 forward is (0,0,1) and side is
        // (1,0,0).
        final double yaw = Math.toRadians(class_3532.method_16439(tickDelta, player.field_6220, player.field_6283));
        final class_243 forward = new class_243(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        // side is forward turned a quarter turn: at yaw 90° forward is (-1,0,0) and side is
        // (0,0,1).
        final class_243 side = new class_243(forward.field_1350, 0.0D, -forward.field_1352);
        // The root sits 0.2 behind the body, 1.25 above the feet (1.0 while sneaking).
        final class_243 root = player.method_30950(tickDelta).method_1031(-forward.field_1352 * 0.2D, player.method_5715() ? 1.0D : 1.25D, -forward.field_1350 * 0.2D);
        // Wings sweep back by 0.35 rad; animated wings flap ±0.3 rad around that once every
        // 1200 ms.
        final double sweep = 0.35D + (flapping ? Math.sin(System.currentTimeMillis() % 1200L / 1200.0D * Math.PI * 2.0D) * 0.3D : 0.0D);
        // Indexes out of range are clamped to the first or last row, so an index of 7 draws the
        // fifth row (Ангел).
        final float[] points = SHAPES[Math.max(0, Math.min(4, shapeIndex))];
        // sign -1 and then +1 draws the two wings, mirrored across the body.
        for (int sign = -1; sign <= 1; sign += 2) {
            // The outward direction of this wing: sideways by cos(sweep), backwards by sin(sweep).
            final double outX = side.field_1352 * sign * Math.cos(sweep) - forward.field_1352 * Math.sin(sweep);
            final double outZ = side.field_1350 * sign * Math.cos(sweep) - forward.field_1350 * Math.sin(sweep);
            // A butterfly adds a lower lobe: the outline flipped downwards at 70% size. Classic
            // wings add ribs from the root to every outline point instead.
            outline(root, outX, outZ, points, scale, 1.0f, color, !butterfly);
            // The lower lobe gets no ribs, and its up value of -1 mirrors the points below the
            // root.
            if (butterfly) {
                outline(root, outX, outZ, points, scale * 0.7f, -1.0f, color, false);
            }
        }
    }

    private static void outline(final class_243 root, final double outX, final double outZ, final float[] points, final float scale, final float up, final int color, final boolean ribs) {
        // Starting at root makes the first line run from the root to the first point.
        class_243 previous = root;
        // Points are read in pairs and index i+1 is read for every i, so each row must have an
        // even length.
        for (int i = 0; i < points.length; i += 2) {
            // Example: the point (0.75, 0.3) at scale 1 with out (0.94, -0.34) and up 1 lands at
            // an offset of (0.705, 0.3, -0.255) from the root.
            final class_243 point = root.method_1031(outX * points[i] * scale, points[i + 1] * scale * up, outZ * points[i] * scale);
            Render3D.drawLine(previous, point, color, 1.8f);
            if (ribs) {
                // Ribs at about half the wing's alpha.
                Render3D.drawLine(root, point, EffectRenderUtil.withAlpha(color, EffectRenderUtil.alpha(color) / 2), 1.0f);
            }
            previous = point;
        }
        // The closing line back to the root completes the outline.
        Render3D.drawLine(previous, root, color, 1.8f);
    }

    /**
     * The index of the selected shape label, 0 when none matches.
     */
    private int shapeIndex() {
        // indexOf returns -1 for an unknown label, and the max turns that into 0.
        return Math.max(0, shape.getModes().indexOf(shape.getSelected()));
    }

    private static int channel(final NumberSetting setting) {
        return Math.max(0, Math.min(255, setting.getValue().intValue()));
    }

    @Override
    public void onDisable() {
        // Reports the wings as off (neither butterfly nor classic) with the current values, before
        // the base disable runs.
        ModOnlineReporter.updateCosmetics(false, false, animated.getValue(), shapeIndex(), Math.round(size.getValue().floatValue() * 100.0f),
                channel(red), channel(green), channel(blue));
        // Runs after the off report, so that report goes out before unsubscribing and before the
        // refresh that setToggled sends.
        super.onDisable();
    }
}
