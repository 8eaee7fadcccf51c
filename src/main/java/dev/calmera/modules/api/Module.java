/*
 * Base for every feature. It holds the name, category, description and settings, and switches on
 * and off through setToggled. setToggled runs onEnable or onDisable and then refreshes
 * ModOnlineReporter. Subclasses that override these must call super, or the bus subscription will
 * fall out of step.
 */
package dev.calmera.modules.api;

import dev.calmera.ModOnlineReporter;
import dev.calmera.client.util.Wrapper;
import dev.calmera.modules.settings.Setting;
import dev.calmera.calmera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A module is subscribed to the event bus while it is on, so its handlers run only then.
 */
public class Module implements Wrapper {
    private final String name;
    private final Category category;
    private final String description;
    private final List<Setting<?>> settings = new ArrayList<>();
    private boolean toggled;

    public Module(String name, Category category, String description) {
        this.name = name;
        this.category = category;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void addSettings(Setting<?>... settings) {
        // Appends to the list, so calling it twice adds both groups and keeps any duplicates.
        this.settings.addAll(Arrays.asList(settings));
    }

    public List<Setting<?>> getSettings() {
        // Returns the live list, so changes a caller makes affect the module.
        return settings;
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        // Setting the current state again does nothing, so onEnable never subscribes twice and no
        // extra refresh is sent.
        if (this.toggled == toggled) return;
        this.toggled = toggled;
        if (toggled) onEnable();
        else onDisable();
        // Before the presence sync has started this sends nothing.
        ModOnlineReporter.refreshAfterLocalToggle();
    }

    public void onEnable() {
        calmera.EVENT_BUS.subscribe(this);
    }

    public void onDisable() {
        calmera.EVENT_BUS.unsubscribe(this);
    }

    /**
     * True while there is no world or no local player.
     */
    public boolean fullNullCheck() {
        return mc.field_1687 == null || mc.field_1724 == null;
    }
}
