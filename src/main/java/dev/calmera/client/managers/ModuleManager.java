/*
 * Builds each module exactly once into a fixed list that the autosave manager walks to save and
 * load, and that callers search by class. HUD panels are in the same list, so they are saved,
 * loaded and toggled like any other module.
 */
package dev.calmera.client.managers;

import dev.calmera.client.ui.hud.impl.MusicPlayerHUD;
import dev.calmera.client.ui.hud.impl.NearbyPlayersHUD;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.impl.render.ChinaHat;
import dev.calmera.modules.impl.render.Cosmetics;
import dev.calmera.modules.impl.render.EffectTrail;
import dev.calmera.modules.impl.render.ElytraTrails;
import dev.calmera.modules.impl.render.ExtraCosmetics;
import dev.calmera.modules.impl.render.KillEffect;
import dev.calmera.modules.impl.render.LandingEffect;
import dev.calmera.modules.impl.render.LowFire;
import dev.calmera.modules.impl.render.NexoraHalo;
import dev.calmera.modules.impl.render.PlayerAura;
import dev.calmera.modules.impl.render.PlayerVisualSync;
import dev.calmera.modules.impl.render.ScoreboardStyle;
import dev.calmera.modules.impl.render.Trails;
import dev.calmera.modules.impl.utility.AutoSwap;
import dev.calmera.modules.impl.utility.HideMusicFromFriends;
import dev.calmera.modules.impl.utility.ModLanguageSettings;

import java.util.List;

/**
 * Holds every module and HUD element of the client, in registration order.
 */
public class ModuleManager {
    /**
     * This order sets the order of keys written to config.json and the order in which saved state
     * is applied. List.of makes the list unmodifiable, so modules cannot be added or removed at
     * runtime.
     */
    private final List<Module> modules = List.of(
        new ModLanguageSettings(), new HideMusicFromFriends(), new AutoSwap(),
        new LowFire(), new KillEffect(), new LandingEffect(), new PlayerAura(), new PlayerVisualSync(),
        new EffectTrail(), new ElytraTrails(), new ExtraCosmetics(), new ChinaHat(), new Cosmetics(),
        new Trails(), new NexoraHalo(), new ScoreboardStyle(),
        new MusicPlayerHUD(), new NearbyPlayersHUD());

    public List<Module> getModules() {
        return modules;
    }

    /**
     * Returns the first match in list order, so asking for a supertype such as HudElement yields
     * whichever panel was registered first; returns null when nothing matches.
     */
    public <T> T getModule(Class<T> type) {
        for (Module module : modules) {
            if (type.isInstance(module)) return type.cast(module);
        }
        return null;
    }
}
