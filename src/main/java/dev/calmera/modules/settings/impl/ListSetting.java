/*
 * Keeps its toggles as an unmodifiable List built from the array and finds one by its exact name.
 */
package dev.calmera.modules.settings.impl;

import dev.calmera.modules.settings.Setting;

import java.util.List;

/**
 * A named group of toggles.
 */
public class ListSetting extends Setting<List<BooleanSetting>> {
    private final boolean singleChoice;

    public ListSetting(String name, boolean singleChoice, BooleanSetting[] settings) {
        // List.of copies the array into an unmodifiable list and throws on null elements.
        super(name, List.of(settings));
        this.singleChoice = singleChoice;
    }

    public BooleanSetting getSetting(String name) {
        for (BooleanSetting setting : getValue()) {
            if (setting.getName().equals(name)) return setting;
        }
        // Null when no toggle has that name; if names repeat, the first match wins.
        return null;
    }
}
