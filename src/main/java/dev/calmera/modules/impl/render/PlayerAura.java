/*
 * Draws a coloured ring (circle, square or hexagon) around players each 3D frame and publishes the
 * local aura settings to ModOnlineReporter. onRender3D runs the normal pass, which draws the local
 * player and, when syncing is allowed, other players who have a reported aura. renderSyncedPlayers
 * runs a pass that draws only those other players. PlayerVisualSync calls it while this module is
 * off. Both passes share render, which draws a player with either that player's reported
 * parameters or this module's settings. onDisable reports the aura as off before disabling.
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

public class PlayerAura extends Module {
    private final ModeSetting shape = new ModeSetting("Форма", "Круг", "Круг", "Квадрат", "Шестиугольник");
    private final BooleanSetting pulse = new BooleanSetting("Пульсация", true);
    private final BooleanSetting spin = new BooleanSetting("Вращение", true);
    private final BooleanSetting firstPerson = new BooleanSetting("От 1 лица", true);
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);
    private final NumberSetting radius = new NumberSetting("Радиус", 0.95f, 0.35f, 3.0f, 0.05f);
    private final NumberSetting yOffset = new NumberSetting("Высота", 0.06f, -0.5f, 2.5f, 0.05f);
    private final NumberSetting width = new NumberSetting("Толщина", 1.6f, 0.4f, 6.0f, 0.1f);
    /**
     * Colour channels in the range 0 to 255. Together with opacity as alpha, they are packed into
     * one ARGB value at render time.
     */
    private final NumberSetting red = new NumberSetting("Aura R", 140.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting green = new NumberSetting("Aura G", 92.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting blue = new NumberSetting("Aura B", 255.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting opacity = new NumberSetting("Прозрачность", 180.0f, 20.0f, 255.0f, 5.0f);

    public PlayerAura() {
        super("Аура игрока 2.0", Category.Render, "Пульсирующая аура с формами");
        addSettings(shape, pulse, spin, firstPerson, playerSync, radius, yOffset, width, red, green, blue, opacity);
    }

    @EventHandler
    public void onRender3D(final EventRender3D.Game event) {
        if (fullNullCheck()) {
            return;
        }

        render(event, false);
    }

    /**
     * Runs the pass that draws only other players' reported auras. It stops early unless
     * PlayerVisualSync allows auras, the null check passes and ModOnlineReporter reports at least
     * one remote aura.
     */
    public void renderSyncedPlayers(final EventRender3D.Game event) {
        if (!PlayerVisualSync.canShowAura() || fullNullCheck() || !ModOnlineReporter.hasRemoteAura()) {
            return;
        }

        render(event, true);
    }

    /**
     * Shared by both passes. syncedOnly is false for the normal pass and true for the pass that
     * draws only other players' reported auras.
     */
    private void render(final EventRender3D.Game event, final boolean syncedOnly) {
        // Alpha comes from opacity and colour from red, green and blue, all clamped through
        // channel. With the defaults the inputs are 180, 140, 92 and 255.
        final int argb = EffectRenderUtil.argb(channel(opacity), channel(red), channel(green), channel(blue));
        final int styleIndex = styleIndex();
        final float radiusValue = radius.getValue().floatValue();
        final float yOffsetValue = yOffset.getValue().floatValue();
        final float widthValue = width.getValue().floatValue();
        final boolean spinEnabled = spin.getValue();
        if (!syncedOnly) {
            // Only the normal pass reports the local settings, once per frame. Floats are sent as
            // hundredths: radius 0.95 becomes 95, height -0.5 becomes -50 and width 1.6 becomes
            // 160.
            ModOnlineReporter.updateAura(true,
                    channel(red),
                    channel(green),
                    channel(blue),
                    channel(opacity),
                    styleIndex,
                    pulse.getValue(),
                    spinEnabled,
                    Math.round(radiusValue * 100.0f),
                    Math.round(yOffsetValue * 100.0f),
                    Math.round(widthValue * 100.0f));
        }
        // Read once per frame and shared by every player in the loop. The normal pass also needs
        // this module's player sync setting.
        final boolean syncVisible = (syncedOnly || playerSync.getValue()) && PlayerVisualSync.canShowAura();

        final float tickDelta = event.getTickDelta();
        // prepare and render bracket every draw in the loop. The finally block makes sure render
        // still runs if a drawShape call or a reporter lookup throws.
        Render3D.prepare();
        try {
            for (class_1657 player : mc.field_1687.method_18456()) {
                final boolean isSelf = player == mc.field_1724;
                // Only another player can count as synced, and only when ModOnlineReporter says to
                // render that player's aura. The local player is never drawn from reported data.
                final boolean synced = syncVisible && !isSelf && ModOnlineReporter.shouldRenderAura(player);
                // Hides the player's own ring when the mc.field_1690.method_31044().method_31034()
                // check holds and firstPerson is off.
                final boolean hideFirstPersonSelf = isSelf && mc.field_1690.method_31044().method_31034() && !firstPerson.getValue();

                // In the synced pass, everyone who is not synced is skipped, including the local
                // player. In the normal pass, only the local player and synced players remain. In
                // either pass, the hidden own ring is dropped.
                if (syncedOnly && !synced || (!syncedOnly && !isSelf && !synced) || hideFirstPersonSelf) {
                    continue;
                }

                // Synced players take each value from ModOnlineReporter. Where a getter takes a
                // second argument, this module's matching value is passed in.
                final int auraColor = synced ? ModOnlineReporter.getAuraColor(player, argb) : argb;
                final int auraStyle = synced ? ModOnlineReporter.getAuraStyle(player) : styleIndex;
                final boolean auraPulse = synced ? ModOnlineReporter.isAuraPulse(player) : pulse.getValue();
                final boolean auraSpin = synced ? ModOnlineReporter.isAuraSpin(player) : spinEnabled;
                final float baseRadius = synced ? ModOnlineReporter.getAuraRadius(player, radiusValue) : radiusValue;
                final float auraYOffset = synced ? ModOnlineReporter.getAuraYOffset(player, yOffsetValue) : yOffsetValue;
                final float auraWidth = synced ? ModOnlineReporter.getAuraWidth(player, widthValue) : widthValue;

                // Uses a 2000 ms sine cycle, so the radius swings between 0.9x and 1.1x. At 500 ms
                // into the cycle, sin(π/2) = 1 gives 1.1, so a 0.95 radius draws at 1.045.
                final float pulseScale = auraPulse
                        ? 1.0F + (float) Math.sin((System.currentTimeMillis() % 2000L / 2000.0D) * Math.PI * 2.0D) * 0.1F
                        : 1.0F;
                // Makes one full turn every 5000 ms. At 1250 ms the angle is π/2. With spin off,
                // the angle stays at 0.
                final float rotation = auraSpin ? (System.currentTimeMillis() % 5000L / 5000.0F) * ((float) Math.PI * 2.0F) : 0.0F;

                // Centred on the player's tickDelta-interpolated position, raised by auraYOffset,
                // with the pulse applied to the radius.
                EffectRenderUtil.drawShape(
                        player.method_30950(tickDelta).method_1031(0.0D, auraYOffset, 0.0D),
                        baseRadius * pulseScale,
                        96,
                        auraStyle,
                        rotation,
                        auraColor,
                        auraWidth);
            }
        } finally {
            Render3D.render();
        }
    }

    /**
     * Turns the selected shape name into the index used by drawShape and the reporter. Square is 1
     * and hexagon is 2. Circle and any unmatched name are 0.
     */
    private int styleIndex() {
        final String value = shape.getSelected();
        if ("Квадрат".equals(value)) {
            return 1;
        }
        if ("Шестиугольник".equals(value)) {
            return 2;
        }
        return 0;
    }

    /**
     * Clamps to 0 to 255 after truncating to int, so 140.7 becomes 140. A value outside the range
     * is pinned to the nearest end.
     */
    private static int channel(final NumberSetting setting) {
        return Math.max(0, Math.min(255, setting.getValue().intValue()));
    }

    @Override
    public void onDisable() {
        // Sends the same payload as render, but with the flag false and current values, so the
        // reporter sees the aura as off. This happens before the base disable runs.
        ModOnlineReporter.updateAura(false,
                channel(red),
                channel(green),
                channel(blue),
                channel(opacity),
                styleIndex(),
                pulse.getValue(),
                spin.getValue(),
                Math.round(radius.getValue().floatValue() * 100.0f),
                Math.round(yOffset.getValue().floatValue() * 100.0f),
                Math.round(width.getValue().floatValue() * 100.0f));
        super.onDisable();
    }
}
