/*
 * Limits a string setting to a fixed list of labels and ignores updates outside it.
 */
package dev.calmera.modules.settings.impl;

import dev.calmera.modules.settings.Setting;

import java.util.List;

public class ModeSetting extends Setting<String> {
    private final List<String> modes;

    public ModeSetting(String name, String value, String... modes) {
        // The initial value goes straight to the base constructor, so it is not checked against
        // the modes as later setValue calls are.
        super(name, value);
        this.modes = List.of(modes);
    }

    public String getSelected() {
        return getValue();
    }

    public List<String> getModes() {
        return modes;
    }

    /**
     * A value that is not one of the modes is ignored.
     */
    @Override
    public void setValue(String value) {
        if (modes.contains(value)) super.setValue(value);
    }
}
