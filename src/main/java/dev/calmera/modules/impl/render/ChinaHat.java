/*
 * Draws a hat built from lines over players during the 3D pass. onRender3D runs only while the
 * module is on: it draws you plus synced players and publishes the local settings each frame.
 * renderSyncedPlayers is public, is not an event handler and draws only synced players. Both go
 * through render, which reads the settings once, picks values for each player and wraps all
 * drawing in Render3D.prepare and render. onDisable publishes the hat as off before unsubscribing.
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

import java.awt.Color;

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * A cone of lines over the head. Hats of other players are drawn from the values they published,
 * with the local settings as fallbacks.
 */
public class ChinaHat extends Module {
    /**
     * styleIndex compares these labels as written, so renaming one here turns its index into 0
     * unless that method changes too.
     */
    private final ModeSetting style = new ModeSetting("Стиль", "Конус", "Конус", "Плоская", "Двойная");
    private final BooleanSetting rainbow = new BooleanSetting("Радуга", false);
    private final NumberSetting rainbowSpeed = new NumberSetting("Скорость радуги", 0.5f, 0.1f, 2.0f, 0.05f);
    private final BooleanSetting followSneaking = new BooleanSetting("Следовать приседу", true);
    /**
     * Only gates other players' hats in the normal pass; the synced-only pass ignores it.
     */
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);
    private final NumberSetting height = new NumberSetting("Высота", 0.3f, 0.1f, 0.6f, 0.01f);
    private final NumberSetting radius = new NumberSetting("Радиус", 0.5f, 0.1f, 1.0f, 0.01f);
    /**
     * The colour sliders hold floats; channel() turns them into ints from 0 to 255.
     */
    private final NumberSetting red = new NumberSetting("Шляпа R", 120.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting green = new NumberSetting("Шляпа G", 80.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting blue = new NumberSetting("Шляпа B", 255.0f, 0.0f, 255.0f, 1.0f);

    public ChinaHat() {
        super("Китайская шляпа", Category.Render, "Конусная шляпа над головой игрока");
        addSettings(style, rainbow, rainbowSpeed, followSneaking, playerSync, height, radius, red, green, blue);
    }

    @EventHandler
    public void onRender3D(final EventRender3D.Game event) {
        // Guarded because render reads mc.field_1687 and the local player.
        if (fullNullCheck()) {
            return;
        }

        render(event, false);
    }

    /**
     * Publishes nothing and does not check isToggled, so it can draw remote hats while this module
     * is off.
     */
    public void renderSyncedPlayers(final EventRender3D.Game event) {
        // Needs the sync module to allow hats and at least one remote hat to be known.
        if (!PlayerVisualSync.canShowChinaHat() || fullNullCheck() || !ModOnlineReporter.hasRemoteChinaHat()) {
            return;
        }

        render(event, true);
    }

    private void render(final EventRender3D.Game event, final boolean syncedOnly) {
        // The hat has no opacity setting: it is always drawn opaque, as the synced colour is.
        final int argb = EffectRenderUtil.argb(255, channel(red), channel(green), channel(blue));
        // Worked out once per frame and reused both for the report and for every unsynced player.
        final int styleIndex = styleIndex();
        final float heightValue = height.getValue().floatValue();
        final float radiusValue = radius.getValue().floatValue();
        final float speedValue = rainbowSpeed.getValue().floatValue();
        final boolean sneakValue = followSneaking.getValue();
        if (!syncedOnly) {
            // Only the normal pass reports the local settings. Floats are sent ×100 and rounded,
            // so a height of 0.3 becomes 30 and a rainbow speed of 0.5 becomes 50.
            ModOnlineReporter.updateChinaHat(true,
                    channel(red),
                    channel(green),
                    channel(blue),
                    rainbow.getValue(),
                    styleIndex,
                    Math.round(heightValue * 100.0f),
                    Math.round(radiusValue * 100.0f),
                    Math.round(speedValue * 100.0f),
                    sneakValue);
        }
        // The normal pass also needs this module's player sync setting.
        final boolean syncVisible = (syncedOnly || playerSync.getValue()) && PlayerVisualSync.canShowChinaHat();

        // Used to place each player between ticks, so the hat moves smoothly.
        final float tickDelta = event.getTickDelta();
        Render3D.prepare();
        try {
            // mc.field_1687 is not null here, because both callers run fullNullCheck first.
            for (class_1657 player : mc.field_1687.method_18456()) {
                final boolean isSelf = player == mc.field_1724;
                // A hat counts as synced only when sync is visible, the player is someone else and
                // ModOnlineReporter has a hat for them; you are never synced, so your own hat
                // always uses the local values.
                final boolean synced = syncVisible && !isSelf && ModOnlineReporter.shouldRenderChinaHat(player);
                // The synced-only pass keeps synced players; the normal pass keeps yourself and
                // synced players. Invisible and dead players are skipped, and so are you in first
                // person, where the hat would sit in front of the camera.
                if (syncedOnly ? !synced : !isSelf && !synced) {
                    // Trace: in the synced-only pass you have synced false and are skipped; in the
                    // normal pass an unsynced other player makes !isSelf && !synced true and is
                    // skipped.
                    continue;
                }
                if (player.method_5767() || !player.method_5805() || isSelf && mc.field_1690.method_31044().method_31034()) {
                    continue;
                }

                // For synced players their reported values are used, with the local value passed
                // as the fallback.
                final int color = synced ? ModOnlineReporter.getChinaHatColor(player, argb) : argb;
                // Rainbow is the only synced value read without a local fallback argument.
                final boolean rainbowOn = synced ? ModOnlineReporter.isChinaHatRainbow(player) : rainbow.getValue();
                final int hatStyle = synced ? ModOnlineReporter.getChinaHatStyle(player, styleIndex) : styleIndex;
                final float hatHeight = synced ? ModOnlineReporter.getChinaHatHeight(player, heightValue) : heightValue;
                final float hatRadius = synced ? ModOnlineReporter.getChinaHatRadius(player, radiusValue) : radiusValue;
                final float speed = synced ? ModOnlineReporter.getChinaHatRainbowSpeed(player, speedValue) : speedValue;
                final boolean follow = synced ? ModOnlineReporter.getChinaHatFollowSneaking(player, sneakValue) : sneakValue;

                // The brim sits just above the head: 1.85 standing, 1.55 while sneaking when the
                // hat follows sneaking.
                final class_243 base = player.method_30950(tickDelta).method_1031(0.0D, follow && player.method_5715() ? 1.55D : 1.85D, 0.0D);
                // "Плоская" lowers the tip to 40% of the height. "Двойная" adds a second cone at
                // 55% of the radius that starts halfway up the first.
                cone(base, hatRadius, hatStyle == 1 ? hatHeight * 0.4f : hatHeight, color, rainbowOn, speed);
                // Example with height 0.3 and radius 0.5: the second cone starts 0.15 above the
                // brim with a radius of 0.275, and its tip is 0.21 higher, at 0.36, above the
                // first tip at 0.3.
                if (hatStyle == 2) {
                    cone(base.method_1031(0.0D, hatHeight * 0.5f, 0.0D), hatRadius * 0.55f, hatHeight * 0.7f, color, rainbowOn, speed);
                }
            }
        } finally {
            // Inside finally so every prepare() is matched by render().
            Render3D.render();
        }
    }

    /**
     * A rim of 24 segments plus a spoke from each rim point up to the tip. With the rainbow each
     * segment takes its own hue, shifted by its place on the rim.
     */
    private static void cone(final class_243 base, final float radius, final float tip, final int color, final boolean rainbowOn, final float speed) {
        // The tip sits straight above the centre of the base, tip units up.
        final class_243 apex = base.method_1031(0.0D, tip, 0.0D);
        // null on the first pass, so that pass only records the first rim point.
        class_243 previous = null;
        // i runs to 24 inclusive, so the last point, at angle 2π, lands on the first one and
        // closes the rim: 25 points make 24 segments.
        for (int i = 0; i <= 24; i++) {
            final double angle = Math.PI * 2.0D * i / 24.0D;
            final class_243 rim = base.method_1031(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            // Each segment's hue is shifted by a further 1/24 of a turn along the rim.
            final int segmentColor = rainbowOn ? rainbowColor(i / 24.0f, speed) : color;
            if (previous != null) {
                Render3D.drawLine(previous, rim, segmentColor, 1.6f);
                Render3D.drawLine(rim, apex, segmentColor, 1.2f);
            }
            previous = rim;
        }
    }

    /**
     * At speed 1 the hue makes a full turn every 3000 ms; speed 0.5 takes 6000 ms.
     */
    private static int rainbowColor(final float offset, final float speed) {
        // Example: at speed 0.5, 1500 ms after a multiple of 6000, the hue is 0.25 plus offset;
        // only the fractional part is kept, so the hue wraps within 0 to 1.
        final double hue = System.currentTimeMillis() / 3000.0D * speed + offset;
        // HSBtoRGB already sets alpha to 255.
        return Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.75f, 1.0f);
    }

    /**
     * Any label other than the two checked, including the default, maps to 0.
     */
    private int styleIndex() {
        // render compares against these indices and they are published, so remote values use the
        // same numbering 0, 1, 2.
        final String value = style.getSelected();
        if ("Плоская".equals(value)) {
            return 1;
        }
        if ("Двойная".equals(value)) {
            return 2;
        }
        return 0;
    }

    /**
     * Truncates and then clamps: 254.9 gives 254, and any value outside 0 to 255 is pulled back
     * into that range.
     */
    private static int channel(final NumberSetting setting) {
        return Math.max(0, Math.min(255, setting.getValue().intValue()));
    }

    @Override
    public void onDisable() {
        // Reports the hat as off (first argument false) with the current values, before the base
        // disable runs.
        ModOnlineReporter.updateChinaHat(false,
                channel(red),
                channel(green),
                channel(blue),
                rainbow.getValue(),
                styleIndex(),
                Math.round(height.getValue().floatValue() * 100.0f),
                Math.round(radius.getValue().floatValue() * 100.0f),
                Math.round(rainbowSpeed.getValue().floatValue() * 100.0f),
                followSneaking.getValue());
        // Runs last, so the off report is sent before unsubscribing and before the refresh that
        // setToggled sends.
        super.onDisable();
    }
}
