/*
 * Holds the client language choice as a mode setting and hands out the setting object itself, so
 * callers read its current value and see later changes.
 */
package dev.calmera.modules.impl.utility;

import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.impl.ModeSetting;

/**
 * AUTO follows the game's language; RU and EN fix the client's labels to one language.
 */
public class ModLanguageSettings extends Module {
    /**
     * ModeSetting.setValue ignores anything but these three labels, so the value stays one of
     * them.
     */
    private final ModeSetting language = new ModeSetting("Язык", "AUTO", "AUTO", "RU", "EN");

    public ModLanguageSettings() {
        super("Язык клиента", Category.Utility, "Язык надписей клиента");
        addSettings(language);
    }

    public ModeSetting getLanguage() {
        return language;
    }
}
