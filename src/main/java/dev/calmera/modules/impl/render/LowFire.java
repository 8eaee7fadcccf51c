/*
 * Holds a setting for how far to lower something and exposes two static lookups of this module
 * through calmera's module manager. Any exception during a lookup is treated as the module being
 * absent.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.modules.api.Category;
import dev.calmera.modules.settings.impl.NumberSetting;
import dev.calmera.calmera;

public class LowFire extends dev.calmera.modules.api.Module {
    private final NumberSetting offset = new NumberSetting("Опустить", 0.45f, 0.05f, 1.2f, 0.05f);

    public LowFire() {
        super("Низкий огонь", Category.Render, "Опускает огонь на экране");
        addSettings(offset);
    }

    /**
     * Returns true only if the lookup succeeds and the module is toggled on.
     */
    public static boolean active() {
        try {
            LowFire module = calmera.getInstance().getModuleManager().getModule(LowFire.class);
            return module != null && module.isToggled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the setting whether or not the module is on. If the lookup fails, it returns 0.55,
     * not the setting's default of 0.45.
     */
    public static float offset() {
        LowFire module = module();
        return module == null ? 0.55f : module.offset.getValue().floatValue();
    }

    private static LowFire module() {
        try {
            return calmera.getInstance().getModuleManager().getModule(LowFire.class);
        } catch (Exception e) {
            return null;
        }
    }
}
