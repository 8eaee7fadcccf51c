/*
 * A Setting for on/off toggles; the primitive argument is boxed to Boolean when stored.
 */
package dev.calmera.modules.settings.impl;

import dev.calmera.modules.settings.Setting;

public class BooleanSetting extends Setting<Boolean> {
    public BooleanSetting(String name, boolean value) {
        super(name, value);
    }
}
