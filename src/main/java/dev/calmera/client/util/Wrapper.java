/*
 * Gives implementers class_310.method_1551() as mc, read once at interface initialization.
 */
package dev.calmera.client.util;

import net.minecraft.class_310;

public interface Wrapper {
    class_310 mc = class_310.method_1551();
}
