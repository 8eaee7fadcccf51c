/*
 * Base for every module setting: a fixed name, a mutable value and a visibility supplier.
 * Subclasses add the value type and any limits, and setValue here stores whatever it is given.
 */
package dev.calmera.modules.settings;

import java.util.function.Supplier;

public class Setting<T> {
    private final String name;
    private T value;
    /**
     * Visible by default until setVisible replaces the supplier.
     */
    private Supplier<Boolean> visible = () -> true;

    public Setting(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public void setVisible(Supplier<Boolean> visible) {
        this.visible = visible;
    }
}
