/*
 * Draws two fading line trails from each gliding player's wing tips. render has two entry points:
 * the render event, which covers the local player and, when player sync is on, other players, and
 * renderSyncedPlayers, which covers remote players only. For each player it keeps a point deque
 * per wing keyed by UUID, trims it by age and count, appends wing-tip points while the player
 * glides, and draws segments between consecutive points. The normal pass also publishes this
 * module's settings through ModOnlineReporter, and onDisable publishes a disabled trail and drops
 * all point history.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.ModOnlineReporter;
import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.client.util.renderer.Render3D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.impl.BooleanSetting;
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
import net.minecraft.class_3532;

public class ElytraTrails extends Module {
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);
    private final NumberSetting length = new NumberSetting("Длина", 46.0f, 8.0f, 160.0f, 1.0f);
    private final NumberSetting lifetime = new NumberSetting("Время", 1200.0f, 250.0f, 4000.0f, 50.0f);
    private final NumberSetting width = new NumberSetting("Ширина", 2.2f, 0.4f, 8.0f, 0.1f);
    private final NumberSetting red = new NumberSetting("Elytra R", 140.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting green = new NumberSetting("Elytra G", 92.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting blue = new NumberSetting("Elytra B", 255.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting opacity = new NumberSetting("Прозрачность", 210.0f, 20.0f, 255.0f, 5.0f);

    /**
     * Each deque holds points oldest-first: add appends at the end and trim removes from the
     * front. Entries stay across frames until onDisable clears them.
     */
    private final Map<UUID, Deque<TrailPoint>> left = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<TrailPoint>> right = new ConcurrentHashMap<>();

    public ElytraTrails() {
        super("Элитра-шлейф", Category.Render, "Два шлейфа от крыльев элитр");
        this.addSettings(this.playerSync, this.length, this.lifetime, this.width, this.red, this.green, this.blue, this.opacity);
    }

    @EventHandler
    public void onRender3D(EventRender3D.Game e) {
        if (fullNullCheck()) {
            return;
        }
        render(e, false);
    }

    public void renderSyncedPlayers(EventRender3D.Game e) {
        if (!PlayerVisualSync.canShowElytraTrails() || fullNullCheck() || !ModOnlineReporter.hasRemoteElytraTrail()) {
            return;
        }
        render(e, true);
    }

    private void render(EventRender3D.Game e, boolean renderingRemotePlayers) {
        int localColor = EffectRenderUtil.argb(channel(this.opacity), channel(this.red), channel(this.green), channel(this.blue));
        int localLength = this.length.getValue().intValue();
        long localLifetime = this.lifetime.getValue().longValue();
        float localWidth = this.width.getValue().floatValue();
        if (!renderingRemotePlayers) {
            // Width is published scaled by 100, so 2.2 is sent as 220.
            ModOnlineReporter.updateElytraTrail(true, channel(this.red), channel(this.green), channel(this.blue), channel(this.opacity), localLength, (int) localLifetime, Math.round(localWidth * 100.0f));
        }
        // The normal pass also needs this module's player sync setting.
        boolean canShowRemote = (renderingRemotePlayers || this.playerSync.getValue()) && PlayerVisualSync.canShowElytraTrails();
        long now = System.currentTimeMillis();
        float tickDelta = e.getTickDelta();

        // All lines of the pass are drawn between prepare and render; the finally block makes sure
        // render is still called if a player's processing throws.
        Render3D.prepare();
        try {
            for (class_1657 player : mc.field_1687.method_18456()) {
                boolean local = player == mc.field_1724;
                boolean userEnabled = canShowRemote && !local && ModOnlineReporter.shouldRenderElytraTrail(player);
                if (renderingRemotePlayers) {
                    if (!userEnabled) {
                        continue;
                    }
                } else if (!local && !userEnabled) {
                    continue;
                }
                // The local player is skipped in first person.
                if (local && mc.field_1690.method_31044().method_31034()) {
                    continue;
                }

                UUID id = player.method_5667();
                Deque<TrailPoint> leftPoints = this.left.computeIfAbsent(id, ignored -> new ArrayDeque<>());
                Deque<TrailPoint> rightPoints = this.right.computeIfAbsent(id, ignored -> new ArrayDeque<>());
                int playerLength = userEnabled ? ModOnlineReporter.getElytraTrailLength(player, localLength) : localLength;
                long playerLifetime = userEnabled ? ModOnlineReporter.getElytraTrailLifetime(player, localLifetime) : localLifetime;
                // Trimming happens on every frame, gliding or not, so after a landing the points
                // age out and the trail shrinks away within the lifetime.
                trim(leftPoints, now, playerLifetime, playerLength);
                trim(rightPoints, now, playerLifetime, playerLength);

                // Points are added only while the player glides on elytra.
                if (player.method_6128()) {
                    class_243[] wings = this.wingTips(player, tickDelta);
                    add(leftPoints, wings[0], now);
                    add(rightPoints, wings[1], now);
                }

                int color = userEnabled ? ModOnlineReporter.getElytraTrailColor(player, localColor) : localColor;
                float playerWidth = userEnabled ? ModOnlineReporter.getElytraTrailWidth(player, localWidth) : localWidth;
                renderTrail(leftPoints, color, playerWidth);
                renderTrail(rightPoints, color, playerWidth);
            }
        } finally {
            Render3D.render();
        }
    }

    /**
     * Both tips hang off a root 0.95 above the interpolated position and 0.18 back against
     * forward. The first tip is the root plus 0.76 times side and the second is the root minus it;
     * side has unit length, so the tips are 1.52 apart. At yaw 0 the root is offset by (0, 0.95,
     * -0.18) and the tips by ±0.76 along the first axis.
     */
    private class_243[] wingTips(class_1657 player, float tickDelta) {
        class_243 shoulder = player.method_30950(tickDelta).method_1031(0.0, 0.95, 0.0);
        // The body yaw is interpolated between last tick's and this tick's by tickDelta. At yaw
        // 0, forward is (0,0,1) and side is (1,0,0).
        double yaw = Math.toRadians(class_3532.method_16439(tickDelta, player.field_6220, player.field_6283));
        class_243 forward = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
        class_243 side = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        class_243 root = shoulder.method_1031(-forward.field_1352 * 0.18, 0.0, -forward.field_1350 * 0.18);
        return new class_243[] {
                root.method_1031(side.field_1352 * 0.76, side.field_1351 * 0.76, side.field_1350 * 0.76),
                root.method_1031(-side.field_1352 * 0.76, -side.field_1351 * 0.76, -side.field_1350 * 0.76)
        };
    }

    /**
     * Segment i joins point i and point i+1, oldest first, so older segments are fainter and
     * thinner. With 3 points there are 2 segments with progress 0.5 and 1.0; at width 2.2 they are
     * 1.485 and 2.2 wide, and alpha never drops below 4.
     */
    private void renderTrail(Deque<TrailPoint> points, int color, float width) {
        // The deque is copied to a list so that points can be read by index.
        List<TrailPoint> list = new ArrayList<>(points);
        if (list.size() < 2) {
            return;
        }

        for (int i = 0; i < list.size() - 1; i++) {
            float progress = (float) (i + 1) / (float) (list.size() - 1);
            int segmentColor = EffectRenderUtil.withAlpha(color, Math.max(4, (int) (EffectRenderUtil.alpha(color) * progress)));
            Render3D.drawLine(list.get(i).pos(), list.get(i + 1).pos(), segmentColor, width * (0.35f + progress * 0.65f));
        }
    }

    private static void add(Deque<TrailPoint> points, class_243 pos, long now) {
        // A point within squared distance 0.0025 of the last one is skipped.
        if (points.isEmpty() || points.getLast().pos.method_1025(pos) > 0.0025) {
            points.addLast(new TrailPoint(pos, now));
        }
    }

    private static void trim(Deque<TrailPoint> points, long now, long maxAge, int maxLength) {
        // Age goes first, then count. With maxAge 1200, a point from 1000 is dropped at now 2300
        // because 1300 > 1200; after that, only the newest maxLength points are kept.
        while (!points.isEmpty() && now - points.peekFirst().timeMs > maxAge) {
            points.removeFirst();
        }
        while (points.size() > maxLength) {
            points.removeFirst();
        }
    }

    private static int channel(NumberSetting value) {
        return Math.max(0, Math.min(255, value.getValue().intValue()));
    }

    @Override
    public void onDisable() {
        // The disabled state is published before the point history is cleared.
        ModOnlineReporter.updateElytraTrail(false, channel(this.red), channel(this.green), channel(this.blue), channel(this.opacity), this.length.getValue().intValue(), this.lifetime.getValue().intValue(), Math.round(this.width.getValue().floatValue() * 100.0f));
        this.left.clear();
        this.right.clear();
        super.onDisable();
    }

    private record TrailPoint(class_243 pos, long timeMs) {
    }
}
