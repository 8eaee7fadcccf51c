/*
 * Spawns textured billboard particles behind moving players and draws them each frame until they
 * fade out. Everything goes through render, which has two entry points: the module's own render
 * event, which covers the local player and, when player sync is on, other players, and
 * renderSyncedPlayers, which covers remote players only; the normal pass also publishes this
 * module's settings through ModOnlineReporter. Per-player last position and last spawn time limit
 * spawning to the configured interval. Spawned particles live in one shared list that
 * renderParticles draws and prunes. onDisable clears all of this state and publishes a disabled
 * trail.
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
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import meteordevelopment.orbit.EventHandler;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;

public class EffectTrail extends Module {
    /**
     * texture() maps a picked bit index to one of these identifiers; index 0 and any index outside
     * 1 to 10 give STAR.
     */
    private static final class_2960 STAR = calmera.id("hud/star.png");
    private static final class_2960 HEART = calmera.id("hud/heart.png");
    private static final class_2960 DOLLAR = calmera.id("hud/dollar.png");
    private static final class_2960 CIRCLE = calmera.id("hud/circle.png");
    private static final class_2960 AMONGUS = calmera.id("hud/amongus.png");
    private static final class_2960 DIAMOND = calmera.id("hud/diamond.png");
    private static final class_2960 SPARK = calmera.id("hud/spark.png");
    private static final class_2960 FLAME = calmera.id("hud/flame.png");
    private static final class_2960 SNOWFLAKE = calmera.id("hud/snowflake.png");
    private static final class_2960 BUBBLE = calmera.id("hud/bubble.png");
    private static final class_2960 NEO = calmera.id("hud/neo.png");

    /**
     * The labels must match the strings textureMask asks for, in the same order as bits 0x1 to
     * 0x400; a label that does not match never sets its bit.
     */
    private final ListSetting textures = new ListSetting("Текстуры", false, new BooleanSetting[]{
        new BooleanSetting("Звезда", true),
        new BooleanSetting("Сердце", false),
        new BooleanSetting("Доллар", false),
        new BooleanSetting("Круг", false),
        new BooleanSetting("Among Us", false),
        new BooleanSetting("Ромб", false),
        new BooleanSetting("Искра", false),
        new BooleanSetting("Пламя", false),
        new BooleanSetting("Снежинка", false),
        new BooleanSetting("Пузырь", false),
        new BooleanSetting("Комета", false)});

    private final NumberSetting size = new NumberSetting("Размер", 0.35f, 0.08f, 1.4f, 0.02f);
    /**
     * Lifetime and interval are milliseconds, since render compares them with differences of
     * System.currentTimeMillis values.
     */
    private final NumberSetting lifetime = new NumberSetting("Время следа", 900.0f, 250.0f, 2500.0f, 50.0f);
    private final NumberSetting interval = new NumberSetting("Частота", 70.0f, 20.0f, 250.0f, 5.0f);
    private final NumberSetting height = new NumberSetting("Высота", 0.75f, 0.0f, 2.2f, 0.05f);
    private final NumberSetting spread = new NumberSetting("Разброс", 0.22f, 0.0f, 0.8f, 0.02f);
    private final NumberSetting red = new NumberSetting("След R", 255.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting green = new NumberSetting("След G", 255.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting blue = new NumberSetting("След B", 255.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting alpha = new NumberSetting("Прозрачность", 230.0f, 70.0f, 255.0f, 5.0f);
    private final BooleanSetting playerSync = new BooleanSetting("Синхронизация игроков", true);

    /**
     * Particles are appended in spawn order, so index 0 is always the oldest; spawn caps the list
     * at 650.
     */
    private final List<Particle> particles = new ArrayList<>();
    /**
     * Identity maps key on the entity instance, so a player whose entity is replaced starts with
     * no position and no spawn time, and retainAll in render drops the stale entry.
     */
    private final Map<class_1657, class_243> lastPos = new IdentityHashMap<>();
    private final Map<class_1657, Long> lastSpawn = new IdentityHashMap<>();

    public EffectTrail() {
        super("След эффектов", Category.Render, "След из эффектов удара");
        this.addSettings(this.textures, this.size, this.lifetime, this.interval, this.height, this.spread, this.red, this.green, this.blue, this.alpha, this.playerSync);
    }

    @EventHandler
    public void onRender3D(EventRender3D.Game e) {
        if (!this.isToggled()) {
            return;
        }
        if (fullNullCheck()) {
            return;
        }
        render(e, false);
    }

    /**
     * This entry point has no isToggled check, so remote trails depend only on PlayerVisualSync
     * and the reporter.
     */
    public void renderSyncedPlayers(EventRender3D.Game e) {
        if (!PlayerVisualSync.canShowEffectTrail() || fullNullCheck() || !ModOnlineReporter.hasRemoteEffectTrail()) {
            return;
        }
        render(e, true);
    }

    private void render(EventRender3D.Game e, boolean renderingRemotePlayers) {
        // now is read once per pass, so every interval check and fade in this frame uses the same
        // time.
        long now = System.currentTimeMillis();
        int mask = this.textureMask();
        // With the defaults (alpha 230, colour 255,255,255) this gives 0xE6FFFFFF.
        int color = argb(channel(this.alpha), channel(this.red), channel(this.green), channel(this.blue));
        float visualSize = this.size.getValue().floatValue();
        long visualLifetime = this.lifetime.getValue().longValue();
        long visualInterval = this.interval.getValue().longValue();
        float visualHeight = this.height.getValue().floatValue();
        float visualSpread = this.spread.getValue().floatValue();
        if (!renderingRemotePlayers) {
            // The float settings are published as integers scaled by 100, for example size 0.35
            // becomes 35 and spread 0.22 becomes 22.
            ModOnlineReporter.updateEffectTrail(true, mask, channel(this.red), channel(this.green), channel(this.blue), channel(this.alpha),
                    Math.round(visualSize * 100.0F), (int) visualLifetime, (int) visualInterval,
                    Math.round(visualHeight * 100.0F), Math.round(visualSpread * 100.0F));
        }

        // The normal pass also needs this module's player sync setting.
        boolean canShowRemote = (renderingRemotePlayers || this.playerSync.getValue()) && PlayerVisualSync.canShowEffectTrail();
        float tickDelta = e.getTickDelta();
        // Players no longer in the world, such as those who left or whose entity was replaced, are
        // forgotten.
        this.lastPos.keySet().retainAll(mc.field_1687.method_18456());
        this.lastSpawn.keySet().retainAll(mc.field_1687.method_18456());
        for (class_1657 player : mc.field_1687.method_18456()) {
            boolean local = player == mc.field_1724;
            // Only non-local players that the reporter marks get their own synced values; the
            // local player always uses this module's settings.
            boolean userEnabled = canShowRemote && !local && ModOnlineReporter.shouldRenderEffectTrail(player);
            if (player.method_5767() || !player.method_5805()) {
                continue;
            }
            // The remote pass draws only synced players, while the normal pass below draws the
            // local player plus synced players.
            if (renderingRemotePlayers && !userEnabled) {
                continue;
            }
            if (!renderingRemotePlayers && !local && !userEnabled) {
                continue;
            }
            class_243 pos = player.method_30950(tickDelta);
            // put stores this frame's position and returns the previous one. A player seen for the
            // first time gets null and spawns nothing until a later frame. The position is stored
            // even when the interval check below skips the spawn, so the movement is always
            // measured against the previous frame.
            class_243 previous = this.lastPos.put(player, pos);
            // A missing spawn time counts as 0, so the first eligible frame passes. With an
            // interval of 70 and a last spawn at 1000, the next spawn is allowed from 1070.
            if (previous == null || now - this.lastSpawn.getOrDefault(player, 0L)
                    < (userEnabled ? ModOnlineReporter.getEffectTrailInterval(player, visualInterval) : visualInterval)) {
                continue;
            }

            // When the frame-to-frame offset is below the threshold, the horizontal part of
            // the velocity is tried instead; a player on the ground keeps gravity's pull on y. If
            // that is also below the second threshold the player is treated as still and nothing
            // spawns.
            class_243 movement = pos.method_1020(previous);
            if (movement.method_1027() < 0.003f) {
                movement = new class_243(player.method_18798().field_1352, 0.0, player.method_18798().field_1350);
            }
            if (movement.method_1027() < 0.002f) {
                continue;
            }
            // The spawn time is recorded only after the movement check passes, so a still player
            // can spawn again on the first frame it moves.
            this.lastSpawn.put(player, now);
            // For synced players each value comes from the reporter, with this module's value as
            // the fallback argument.
            int particleMask = userEnabled ? ModOnlineReporter.getEffectTrailTexture(player, mask) : mask;
            int particleColor = userEnabled ? ModOnlineReporter.getEffectTrailColor(player, color) : color;
            float particleSize = userEnabled ? ModOnlineReporter.getEffectTrailSize(player, visualSize) : visualSize;
            long particleLifetime = userEnabled ? ModOnlineReporter.getEffectTrailLifetime(player, visualLifetime) : visualLifetime;
            float particleHeight = userEnabled ? ModOnlineReporter.getEffectTrailHeight(player, visualHeight) : visualHeight;
            float particleSpread = userEnabled ? ModOnlineReporter.getEffectTrailSpread(player, visualSpread) : visualSpread;
            this.spawn(pos, movement, particleMask, particleColor, particleSize, particleHeight, particleSpread, particleLifetime, now);
        }

        this.renderParticles(e, now);
    }

    /**
     * The position is shifted by a vector taken from the flattened movement with factor -0.55, or
     * by zero when that movement is under 0.000001. It then gets three random terms, each
     * nextDouble(-1,1) times a scale: spread for the first and third, and spread*0.5 plus height
     * for the second. With spread 0.22 the first and third shifts lie in [-0.22, 0.22) and the
     * second varies by up to ±0.11 around height.
     */
    private void spawn(class_243 pos, class_243 movement, int mask, int color, float visualSize, float visualHeight, float visualSpread, long visualLifetime, long now) {
        class_243 flatMovement = new class_243(movement.field_1352, 0.0, movement.field_1350);
        class_243 spawnPos = pos.method_1019(flatMovement.method_1027() > 0.000001 ? flatMovement.method_1029().method_1021(-0.55) : new class_243(0.0, 0.0, 0.0))
                .method_1031(ThreadLocalRandom.current().nextDouble(-1.0, 1.0) * visualSpread, visualHeight + ThreadLocalRandom.current().nextDouble(-1.0, 1.0) * visualSpread * 0.5, ThreadLocalRandom.current().nextDouble(-1.0, 1.0) * visualSpread);
        int textureIndex = pickTexture(mask);
        this.particles.add(new Particle(spawnPos, texture(textureIndex), color, visualSize, now, visualLifetime));

        // Removing index 0 drops the oldest particles first until at most 650 remain.
        while (this.particles.size() > 650) {
            this.particles.remove(0);
        }
    }

    private void renderParticles(EventRender3D.Game e, long now) {
        Iterator<Particle> iterator = this.particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            // progress is the fraction of the particle's lifetime that has passed; at 1 or more
            // the particle is removed.
            float progress = (float) (now - particle.spawnedAt) / (float) particle.lifetime;
            if (progress >= 1.0f) {
                iterator.remove();
                continue;
            }
            // Fade rises linearly over the first 18% of the lifetime and then falls as 1 -
            // progress. With lifetime 900, age 81 gives progress 0.09 and fade 0.5, and age 450
            // gives progress 0.5 and fade 0.5.
            float fade = progress < 0.18f ? progress / 0.18f : 1.0f - progress;
            // The stored alpha is scaled by fade, so alpha 230 at fade 0.5 draws at 115.
            int particleAlpha = Math.max(0, Math.min(255, (int) ((particle.color >>> 24) * fade)));
            Color c = new Color((particle.color >> 16) & 0xFF, (particle.color >> 8) & 0xFF, particle.color & 0xFF, particleAlpha);
            // A vertical bob of amplitude 0.035 with a period of about 1005 ms (2π × 160) that
            // starts at each particle's spawn time.
            float waver = (float) Math.sin((now - particle.spawnedAt) / 160.0) * 0.035f;
            // The drawn size shrinks with fade but never below 15% of the set size.
            Render3D.drawBillboardTexture(e.getMatrices(), particle.pos.method_1031(0.0, waver, 0.0), particle.size * Math.max(0.15f, fade), particle.texture, c);
        }
    }

    /**
     * Builds the bit mask from the texture toggles; when none is on it falls back to 0x1, so at
     * least the star is always used.
     */
    private int textureMask() {
        int mask = 0;
        if (this.isTextureEnabled("Звезда")) {
            mask |= 0x1;
        }
        if (this.isTextureEnabled("Сердце")) {
            mask |= 0x2;
        }
        if (this.isTextureEnabled("Доллар")) {
            mask |= 0x4;
        }
        if (this.isTextureEnabled("Круг")) {
            mask |= 0x8;
        }
        if (this.isTextureEnabled("Among Us")) {
            mask |= 0x10;
        }
        if (this.isTextureEnabled("Ромб")) {
            mask |= 0x20;
        }
        if (this.isTextureEnabled("Искра")) {
            mask |= 0x40;
        }
        if (this.isTextureEnabled("Пламя")) {
            mask |= 0x80;
        }
        if (this.isTextureEnabled("Снежинка")) {
            mask |= 0x100;
        }
        if (this.isTextureEnabled("Пузырь")) {
            mask |= 0x200;
        }
        if (this.isTextureEnabled("Комета")) {
            mask |= 0x400;
        }
        return mask == 0 ? 0x1 : mask;
    }

    /**
     * A label the list does not know counts as disabled instead of failing.
     */
    private boolean isTextureEnabled(String name) {
        BooleanSetting setting = this.textures.getSetting(name);
        return setting != null && setting.getValue();
    }

    /**
     * Picks an enabled bit uniformly at random. For example, mask 0x6 has two bits, so pick is 0
     * or 1: pick 0 returns bit 1 and pick 1 returns bit 2. A mask of zero or less becomes 1. Bits
     * above 10 are dropped; if only those were set, filteredMask is 0, nextInt(1) gives 0, no bit
     * matches and 0 is returned.
     */
    private static int pickTexture(int mask) {
        int filteredMask = mask <= 0 ? 1 : (mask & 0x7FF);
        int enabled = Integer.bitCount(filteredMask);
        int pick = ThreadLocalRandom.current().nextInt(Math.max(1, enabled));
        for (int bit = 0; bit < 11; bit++) {
            if ((filteredMask & (1 << bit)) != 0) {
                if (pick-- == 0) {
                    return bit;
                }
            }
        }
        return 0;
    }

    private static class_2960 texture(int textureIndex) {
        return switch (textureIndex) {
            case 1 -> HEART;
            case 2 -> DOLLAR;
            case 3 -> CIRCLE;
            case 4 -> AMONGUS;
            case 5 -> DIAMOND;
            case 6 -> SPARK;
            case 7 -> FLAME;
            case 8 -> SNOWFLAKE;
            case 9 -> BUBBLE;
            case 10 -> NEO;
            default -> STAR;
        };
    }

    /**
     * Clamps a setting to 0..255, so 300 becomes 255 and -5 becomes 0.
     */
    private static int channel(NumberSetting value) {
        return Math.max(0, Math.min(255, value.getValue().intValue()));
    }

    /**
     * Each part is clamped before it is shifted, so an out-of-range value cannot spill into the
     * neighbouring byte.
     */
    private static int argb(int alpha, int red, int green, int blue) {
        return (Math.max(0, Math.min(255, alpha)) << 24)
                | (Math.max(0, Math.min(255, red)) << 16)
                | (Math.max(0, Math.min(255, green)) << 8)
                | Math.max(0, Math.min(255, blue));
    }

    /**
     * Local state is cleared first, then a disabled trail is published. If building that report
     * throws, the fallback sends fixed numbers equal to the settings' defaults in their published
     * scale.
     */
    @Override
    public void onDisable() {
        super.onDisable();
        this.particles.clear();
        this.lastPos.clear();
        this.lastSpawn.clear();
        try {
            ModOnlineReporter.updateEffectTrail(false, this.textureMask(), channel(this.red), channel(this.green), channel(this.blue), channel(this.alpha),
                    Math.round(this.size.getValue().floatValue() * 100.0F), this.lifetime.getValue().intValue(), this.interval.getValue().intValue(),
                    Math.round(this.height.getValue().floatValue() * 100.0F), Math.round(this.spread.getValue().floatValue() * 100.0F));
        } catch (Throwable ignored) {
            ModOnlineReporter.updateEffectTrail(false, 1, 255, 255, 255, 230, 35, 900, 70, 75, 22);
        }
    }

    /**
     * A particle keeps a fixed spawn position; only the waver moves it when drawn. Lifetime is in
     * milliseconds.
     */
    private record Particle(class_243 pos, class_2960 texture, int color, float size, long spawnedAt, long lifetime) {
    }
}
