/*
 * A Float setting that carries min, max and step for its range. setValue is inherited unchanged,
 * so the stored value is not held to these bounds.
 */
package dev.calmera.modules.settings.impl;

import dev.calmera.modules.settings.Setting;

public class NumberSetting extends Setting<Float> {
    private final float min;
    private final float max;
    private final float step;

    public NumberSetting(String name, float value, float min, float max, float step) {
        super(name, value);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
