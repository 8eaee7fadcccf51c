/*
 * A module with no settings whose toggle state is its only value. isHidden looks up the registered
 * instance through the module manager and reports whether it is switched on.
 */
package dev.calmera.modules.impl.utility;

import dev.calmera.modules.api.Category;
import dev.calmera.modules.api.Module;
import dev.calmera.calmera;

public class HideMusicFromFriends extends Module {
    public HideMusicFromFriends() {
        super("Скрыть музыку от друзей", Category.Utility, "Не делится текущим треком с другими игроками");
    }

    /**
     * False if the module can't be found.
     */
    public static boolean isHidden() {
        try {
            HideMusicFromFriends module = calmera.getInstance().getModuleManager().getModule(HideMusicFromFriends.class);
            return module != null && module.isToggled();
        } catch (Exception e) {
            // Any exception in the lookup also reads as not hidden.
            return false;
        }
    }
}
