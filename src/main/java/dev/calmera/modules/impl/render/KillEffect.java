/*
 * Scans the entities from mc.field_1687.method_18112() on each tick and treats any class_1309
 * instance other than mc.field_1724 whose method_6032 value is at or below zero as a death. For
 * each qualifying death, addDeathEffect plays two sounds and stores a DeathData under the entity's
 * method_5667 string. processedDeaths stops the same death from firing again on every tick while
 * the value stays at or below zero. Each DeathData lasts 3000 ms, and on every tick renderEffects
 * turns its age into a progress from 0 to 1. drawCross uses that progress to spawn a fresh batch
 * of particles that fades the cross and finally bursts it.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.client.events.impl.EventTick;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.settings.impl.BooleanSetting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public class KillEffect extends dev.calmera.modules.api.Module {

    /**
     * When false, only class_1657 instances get the effect; when true, any class_1309 instance
     * does.
     */
    private final BooleanSetting mobs = new BooleanSetting("mobs", false);

    /**
     * Active effects keyed by the method_5667 string. A newer death under the same key replaces
     * the older entry and restarts its 3000 ms timer.
     */
    private final Map<String, DeathData> deaths = new ConcurrentHashMap<>();

    /**
     * Maps a key to the time its death was handled, so a death is not repeated while it is
     * present. An entry is removed once the value rises above zero or after 5000 ms, so an entity
     * still at or below zero after 5 s fires again.
     */
    private final Map<String, Long> processedDeaths = new ConcurrentHashMap<>();

    public KillEffect() {
        super("KillEffect", Category.Render, "Эффект креста при смерти");
        addSettings(mobs);
    }

    @Override
    public void onEnable() {
        super.onEnable();
        System.out.println("[KillEffect] Модуль включен!");
    }

    @Override
    public void onDisable() {
        super.onDisable();
        // Clearing both maps means a later enable starts with no leftover crosses and no
        // suppressed keys.
        deaths.clear();
        processedDeaths.clear();
    }

    @EventHandler
    public void onTick(EventTick event) {
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (!(entity instanceof class_1309 living)) continue;
            if (entity == mc.field_1724) continue;

            float health = living.method_6032();
            String entityKey = entity.method_5667().toString();

            // A value at or below zero counts as a death. A value above zero drops the key, so a
            // later death of the same entity shows again.
            if (health <= 0) {
                if (!processedDeaths.containsKey(entityKey)) {
                    boolean isPlayer = entity instanceof class_1657;
                    // Players always qualify, other class_1309 instances only with mobs on. An
                    // entity that does not qualify is not recorded, so it is checked again on
                    // every tick.
                    boolean shouldAdd = mobs.getValue() || isPlayer;

                    if (shouldAdd) {
                        addDeathEffect(entity);
                        processedDeaths.put(entityKey, System.currentTimeMillis());
                    }
                }
            } else {
                processedDeaths.remove(entityKey);
            }
        }

        // Expiry runs before rendering, so renderEffects only sees records at most 3000 ms old.
        deaths.entrySet().removeIf(entry ->
                System.currentTimeMillis() - entry.getValue().getTime() > 3000
        );

        processedDeaths.entrySet().removeIf(entry ->
                System.currentTimeMillis() - entry.getValue() > 5000
        );

        renderEffects();
    }

    private void renderEffects() {
        // progress is age divided by 3000, capped at 1; for example, a record 1500 ms old gives
        // 0.5.
        if (deaths.isEmpty()) return;

        long currentTime = System.currentTimeMillis();

        for (DeathData data : deaths.values()) {
            float progress = Math.min(1f, (currentTime - data.getTime()) / 3000f);
            class_243 pos = data.getPos();
            drawCross(pos, progress);
        }
    }

    /**
     * Centres the cross 1.5 above the stored position, with vertical and horizontal arms each 2 ×
     * 0.7 = 1.4 long. Later stages thin and decorate the cross by progress until it bursts past
     * 0.85.
     */
    private void drawCross(class_243 pos, float progress) {
        double centerX = pos.field_1352;
        double centerY = pos.field_1351 + 1.5;
        double centerZ = pos.field_1350;

        // Only X and Z of the camera are used, so armAngle is a purely horizontal direction.
        double cameraX = mc.field_1773.method_19418().method_19326().field_1352;
        double cameraZ = mc.field_1773.method_19418().method_19326().field_1350;
        double dx = centerX - cameraX;
        double dz = centerZ - cameraZ;
        // At right angles to the line from the camera to the death position.
        double armAngle = Math.atan2(dz, dx) + Math.PI / 2.0;

        double armLength = 0.7;
        // Falls linearly from 1 to 0.4; for example, progress 0.5 gives brightness 0.7.
        float brightness = 1f - (progress * 0.6f);

        // Final stage: the cross bursts into a sphere of particles
        if (progress > 0.85f) {
            // Maps progress 0.85..1 onto 0..1; for example, progress 0.925 gives 0.5, which means
            // 100 particles on a sphere of radius 0.5.
            float decayProgress = (progress - 0.85f) / 0.15f;
            int particleCount = (int) (200 * decayProgress);

            for (int i = 0; i < particleCount; i++) {
                double angle = Math.random() * Math.PI * 2;
                double pitch = Math.random() * Math.PI * 2;
                double radius = 1.0 * decayProgress;

                double x = centerX + Math.cos(angle) * Math.cos(pitch) * radius;
                double y = centerY + Math.sin(pitch) * radius;
                double z = centerZ + Math.sin(angle) * Math.cos(pitch) * radius;

                // Velocity points outward from the centre at 0.2 times the offset, with an extra
                // 0.05 lift upward.
                double vx = (x - centerX) * 0.2;
                double vy = (y - centerY) * 0.2 + 0.05;
                double vz = (z - centerZ) * 0.2;

                // About 60% of the burst uses field_11207 and the rest field_28479.
                if (Math.random() < 0.6) {
                    mc.field_1687.method_8406(class_2398.field_11207, x, y, z, vx, vy, vz);
                } else {
                    mc.field_1687.method_8406(class_2398.field_28479, x, y, z, vx, vy, vz);
                }
            }
            // Returning here skips every cross part below, so the final stage shows only the
            // burst.
            return;
        }

        // The count shrinks with brightness; for example, brightness 0.7 gives 24, and the
        // inclusive loop then places 25 points. Reaching this line needs progress ≤ 0.85, so
        // brightness ≥ 0.49 and the count is at least 17, which keeps the division below from
        // being by zero.
        int particleCount = (int) (35 * brightness);

        for (int i = 0; i <= particleCount; i++) {
            double t = (double) i / particleCount;
            // t runs from 0 to 1, so offset runs from -0.7 to +0.7 along the vertical arm.
            double offset = -armLength + t * armLength * 2;
            double x = centerX;
            double y = centerY + offset;
            double z = centerZ;

            mc.field_1687.method_8406(class_2398.field_11207, x, y, z, 0, 0, 0);

            // Extra sparkles appear only while brightness is above 0.5 (progress below about
            // 0.83), with a 20% chance per point.
            if (brightness > 0.5f && Math.random() < 0.2f) {
                mc.field_1687.method_8406(class_2398.field_28479,
                        x + (Math.random() - 0.5) * 0.08,
                        y + (Math.random() - 0.5) * 0.08,
                        z + (Math.random() - 0.5) * 0.08,
                        0, 0, 0);
            }
        }

        // The horizontal arm runs across the line of sight from the camera, taken at the moment of
        // drawing, so it shows as the cross's crossbar.
        for (int i = 0; i <= particleCount; i++) {
            double t = (double) i / particleCount;
            double offset = -armLength + t * armLength * 2;
            double rightX = Math.cos(armAngle);
            double rightZ = Math.sin(armAngle);
            double len = Math.sqrt(rightX * rightX + rightZ * rightZ);
            rightX /= len;
            rightZ /= len;

            double x = centerX + rightX * offset;
            double y = centerY;
            double z = centerZ + rightZ * offset;

            mc.field_1687.method_8406(class_2398.field_11207, x, y, z, 0, 0, 0);

            if (brightness > 0.5f && Math.random() < 0.2f) {
                mc.field_1687.method_8406(class_2398.field_28479,
                        x + (Math.random() - 0.5) * 0.08,
                        y + (Math.random() - 0.5) * 0.08,
                        z + (Math.random() - 0.5) * 0.08,
                        0, 0, 0);
            }
        }

        // Twelve random particles within 0.125 of the centre on each call make a glowing core.
        for (int i = 0; i < 12; i++) {
            mc.field_1687.method_8406(class_2398.field_28479,
                    centerX + (Math.random() - 0.5) * 0.25,
                    centerY + (Math.random() - 0.5) * 0.25,
                    centerZ + (Math.random() - 0.5) * 0.25,
                    0, 0, 0);
        }

        // Only while progress is below 2/3. Ten points sit 36° apart on a 0.55 radius ring. The
        // ring turns with wall-clock time at currentTimeMillis/12 degrees, about 83° per second,
        // and bobs ±0.2 in height at twice the angle.
        if (brightness > 0.6f) {
            for (int i = 0; i < 10; i++) {
                double angle = Math.toRadians(i * 36 + System.currentTimeMillis() / 12.0);
                double radius = 0.55;
                double x = centerX + Math.cos(angle) * radius;
                double z = centerZ + Math.sin(angle) * radius;
                double y = centerY + Math.sin(angle * 2) * 0.2;

                mc.field_1687.method_8406(class_2398.field_29644, x, y, z, 0, 0.01, 0);
            }
        }

        // During the first 1050 ms, six particles spawn at each of the four arm ends with small
        // random drift. The top and bottom ones get a ±0.08 vertical push away from the centre.
        if (progress < 0.35f) {
            double endYTop = centerY + armLength;
            double endYBottom = centerY - armLength;
            double endXRight = centerX + Math.cos(armAngle) * armLength;
            double endZRight = centerZ + Math.sin(armAngle) * armLength;
            double endXLeft = centerX - Math.cos(armAngle) * armLength;
            double endZLeft = centerZ - Math.sin(armAngle) * armLength;

            for (int i = 0; i < 6; i++) {
                mc.field_1687.method_8406(class_2398.field_29644, endXLeft, centerY, endZLeft,
                        (Math.random() - 0.5) * 0.08, (Math.random() - 0.5) * 0.08, (Math.random() - 0.5) * 0.08);
                mc.field_1687.method_8406(class_2398.field_29644, endXRight, centerY, endZRight,
                        (Math.random() - 0.5) * 0.08, (Math.random() - 0.5) * 0.08, (Math.random() - 0.5) * 0.08);
                mc.field_1687.method_8406(class_2398.field_29644, centerX, endYTop, centerZ,
                        (Math.random() - 0.5) * 0.08, 0.08, (Math.random() - 0.5) * 0.08);
                mc.field_1687.method_8406(class_2398.field_29644, centerX, endYBottom, centerZ,
                        (Math.random() - 0.5) * 0.08, -0.08, (Math.random() - 0.5) * 0.08);
            }
        }
    }

    /**
     * Plays two sounds at method_24515 of the entity: field_14904 with 1.0 and 1.0, and
     * field_14703 with 0.8 and 1.2. It then stores the current time and method_19538 position
     * under the entity's method_5667 string.
     */
    private void addDeathEffect(class_1297 entity) {
        System.out.println("[KillEffect] Смерть: " + entity.method_5477().getString());

        mc.field_1687.method_8396(
                mc.field_1724,
                entity.method_24515(),
                class_3417.field_14904,
                class_3419.field_15248,
                1.0f,
                1.0f
        );

        mc.field_1687.method_8396(
                mc.field_1724,
                entity.method_24515(),
                class_3417.field_14703,
                class_3419.field_15248,
                0.8f,
                1.2f
        );

        deaths.put(
                entity.method_5667().toString(),
                new DeathData(System.currentTimeMillis(), entity.method_19538())
        );
    }

    /**
     * An immutable pair of start time and position; renderEffects and the expiry check read only
     * these two values.
     */
    private static class DeathData {
        private final long time;
        private final class_243 pos;

        public DeathData(long time, class_243 pos) {
            this.time = time;
            this.pos = pos;
        }

        public long getTime() {
            return time;
        }

        public class_243 getPos() {
            return pos;
        }
    }
}
