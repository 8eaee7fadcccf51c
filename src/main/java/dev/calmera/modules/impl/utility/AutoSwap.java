/*
 * Holds a single chat-heads toggle and exposes it through a static lookup on the module manager's
 * instance, so other code can read it without a reference to the module.
 */
package dev.calmera.modules.impl.utility;

import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.calmera;

public class AutoSwap extends Module {
    private final BooleanSetting chatHeads = new BooleanSetting("Головы в чате", true);

    public AutoSwap() {
        super("AutoSwap", Category.Utility, "Головы игроков в чате");
        addSettings(chatHeads);
    }

    /**
     * Reads the setting whether or not the module is toggled. False if the module can't be found.
     */
    public static boolean isChatHeadsEnabled() {
        try {
            AutoSwap module = calmera.getInstance().getModuleManager().getModule(AutoSwap.class);
            return module != null && module.chatHeads.getValue();
        } catch (Exception e) {
            // Any exception in the lookup reads as off.
            return false;
        }
    }
}
