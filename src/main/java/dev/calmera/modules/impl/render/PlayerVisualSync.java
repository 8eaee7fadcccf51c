/*
 * Acts as the switchboard for showing other players' synced cosmetics. Each category has a boolean
 * setting. The static canShow methods return true only when this module can be found, is toggled
 * on, and that category's setting is on. Lookup errors count as "not shown". Each 3D frame, while
 * this module is on, every cosmetic module that is itself switched off gets its
 * renderSyncedPlayers pass, so remote cosmetics still appear. A module that is on renders synced
 * players in its own pass, as PlayerAura's normal pass does, so it is skipped here to avoid
 * drawing twice.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.calmera;

import meteordevelopment.orbit.EventHandler;

public class PlayerVisualSync extends Module {
    private final BooleanSetting showCosmetics = new BooleanSetting("Показывать крылья", true);
    private final BooleanSetting showChinaHat = new BooleanSetting("Показывать шляпы", true);
    private final BooleanSetting showTrails = new BooleanSetting("Показывать шлейфы", true);
    private final BooleanSetting showCape = new BooleanSetting("Показывать плащи", true);
    private final BooleanSetting showAura = new BooleanSetting("Показывать ауры", true);
    private final BooleanSetting showHalo = new BooleanSetting("Показывать нимбы", true);
    private final BooleanSetting showExtraCosmetics = new BooleanSetting("Показывать доп. косметику", true);
    private final BooleanSetting showLandingEffect = new BooleanSetting("Показывать приземление", true);
    private final BooleanSetting showElytraTrails = new BooleanSetting("Показывать элитра-шлейф", true);
    private final BooleanSetting showEffectTrail = new BooleanSetting("Показывать след эффектов", true);

    public PlayerVisualSync() {
        super("Синхронизация игроков", Category.Render, "Показывает косметику других игроков независимо от ваших локальных эффектов");
        getSettings().add(showCosmetics);
        getSettings().add(showChinaHat);
        getSettings().add(showTrails);
        getSettings().add(showCape);
        getSettings().add(showAura);
        getSettings().add(showHalo);
        getSettings().add(showExtraCosmetics);
        getSettings().add(showLandingEffect);
        getSettings().add(showElytraTrails);
        getSettings().add(showEffectTrail);
    }

    /**
     * Resolves the module through the module manager. Any exception during lookup, for example
     * before the manager exists, is treated as disabled rather than propagated.
     */
    public static boolean isEnabled() {
        try {
            final PlayerVisualSync module = calmera.getInstance().getModuleManager().getModule(PlayerVisualSync.class);
            return module != null && module.isToggled();
        } catch (final Exception e) {
            return false;
        }
    }

    public static boolean canShowCosmetics() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showCosmetics.getValue();
    }

    public static boolean canShowChinaHat() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showChinaHat.getValue();
    }

    public static boolean canShowTrails() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showTrails.getValue();
    }

    public static boolean canShowCape() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showCape.getValue();
    }

    /**
     * Checked by PlayerAura both here and inside its own passes. Turning this module off therefore
     * hides other players' auras even while PlayerAura is on.
     */
    public static boolean canShowAura() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showAura.getValue();
    }

    public static boolean canShowHalo() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showHalo.getValue();
    }

    public static boolean canShowExtraCosmetics() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showExtraCosmetics.getValue();
    }

    public static boolean canShowLandingEffect() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showLandingEffect.getValue();
    }

    public static boolean canShowElytraTrails() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showElytraTrails.getValue();
    }

    public static boolean canShowEffectTrail() {
        final PlayerVisualSync module = instance();
        return module != null && module.isToggled() && module.showEffectTrail.getValue();
    }

    /**
     * Shared by every canShow method. It returns null instead of throwing when the lookup fails,
     * and each caller's null check turns that into false.
     */
    private static PlayerVisualSync instance() {
        try {
            return calmera.getInstance().getModuleManager().getModule(PlayerVisualSync.class);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Each block checks three things: the target module exists, the target is switched off, and
     * its canShow check allows the category. The blocks run in a fixed order, each inside
     * renderSafely.
     */
    @EventHandler
    public void onRender3D(final EventRender3D.Game event) {
        if (!isToggled()) {
            return;
        }

        renderSafely(() -> {
            final ChinaHat module = calmera.getInstance().getModuleManager().getModule(ChinaHat.class);
            // Requiring the target to be off avoids drawing twice. A module that is on draws
            // synced players itself, as PlayerAura does when its player sync setting is on.
            if (module != null && !module.isToggled() && canShowChinaHat()) {
                module.renderSyncedPlayers(event);
            }
        });
        renderSafely(() -> {
            final Cosmetics module = calmera.getInstance().getModuleManager().getModule(Cosmetics.class);
            if (module != null && !module.isToggled() && canShowCosmetics()) {
                module.renderSyncedPlayers(event);
            }
        });
        renderSafely(() -> {
            final Trails module = calmera.getInstance().getModuleManager().getModule(Trails.class);
            if (module != null && !module.isToggled() && canShowTrails()) {
                module.renderSyncedPlayers(event);
            }
        });
        renderSafely(() -> {
            final PlayerAura module = calmera.getInstance().getModuleManager().getModule(PlayerAura.class);
            if (module != null && !module.isToggled() && canShowAura()) {
                module.renderSyncedPlayers(event);
            }
        });
        renderSafely(() -> {
            final NexoraHalo module = calmera.getInstance().getModuleManager().getModule(NexoraHalo.class);
            if (module != null && !module.isToggled() && canShowHalo()) {
                module.renderSyncedPlayers(event);
            }
        });
        renderSafely(() -> {
            final ExtraCosmetics module = calmera.getInstance().getModuleManager().getModule(ExtraCosmetics.class);
            if (module != null && !module.isToggled() && canShowExtraCosmetics()) {
                module.renderSyncedPlayers(event);
            }
        });
        renderSafely(() -> {
            final LandingEffect module = calmera.getInstance().getModuleManager().getModule(LandingEffect.class);
            if (module != null && !module.isToggled() && canShowLandingEffect()) {
                module.renderSyncedPlayers(event);
            }
        });
        renderSafely(() -> {
            final ElytraTrails module = calmera.getInstance().getModuleManager().getModule(ElytraTrails.class);
            if (module != null && !module.isToggled() && canShowElytraTrails()) {
                module.renderSyncedPlayers(event);
            }
        });
        renderSafely(() -> {
            final EffectTrail module = calmera.getInstance().getModuleManager().getModule(EffectTrail.class);
            if (module != null && !module.isToggled() && canShowEffectTrail()) {
                module.renderSyncedPlayers(event);
            }
        });
    }

    /**
     * Swallows any Throwable, errors included, so a failure in one module's synced render does not
     * skip the modules after it in the same frame.
     */
    private static void renderSafely(final Runnable runnable) {
        try {
            runnable.run();
        } catch (final Throwable ignored) {
        }
    }
}
