/*
 * Holds a scoreboard background colour in four settings and exposes it through a static lookup, so
 * rendering code can ask for the colour without a reference to the module. backgroundColor finds
 * the registered instance through the module manager on every call and packs its settings with
 * EffectRenderUtil.argb. A result of 0 means no background colour.
 */
package dev.calmera.modules.impl.render;

import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.impl.NumberSetting;
import dev.calmera.calmera;

public class ScoreboardStyle extends Module {
    private final NumberSetting red = new NumberSetting("Scoreboard R", 13.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting green = new NumberSetting("Scoreboard G", 13.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting blue = new NumberSetting("Scoreboard B", 18.0f, 0.0f, 255.0f, 1.0f);
    private final NumberSetting opacity = new NumberSetting("Прозрачность", 150.0f, 0.0f, 255.0f, 5.0f);

    public ScoreboardStyle() {
        super("Стиль таблицы", Category.Render, "Фон таблицы счёта");
        addSettings(red, green, blue, opacity);
    }

    /**
     * The background as ARGB while the module is on, 0 while it is off or missing.
     */
    public static int backgroundColor() {
        try {
            ScoreboardStyle module = calmera.getInstance().getModuleManager().getModule(ScoreboardStyle.class);
            if (module == null || !module.isToggled()) return 0;
            // intValue truncates and argb clamps, so the defaults 13, 13, 18 at opacity 150 pack
            // to 0x960D0D12.
            return EffectRenderUtil.argb(module.opacity.getValue().intValue(), module.red.getValue().intValue(),
                module.green.getValue().intValue(), module.blue.getValue().intValue());
        } catch (Exception e) {
            // Any exception during the lookup also yields 0, so callers never see one.
            return 0;
        }
    }
}
