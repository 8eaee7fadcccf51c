/*
 * Hands out one shared theme whose only property is an accent colour fixed at RGB 140, 92, 255.
 * Nothing can change it: the manager and Theme are final, and both have private constructors.
 */
package dev.calmera.client.managers;

import java.awt.Color;

/**
 * Holds the client's one theme.
 */
public final class ThemeManager {
    private static final ThemeManager INSTANCE = new ThemeManager();
    private final Theme currentTheme = new Theme(new Color(140, 92, 255));

    private ThemeManager() {
    }

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    public Theme getCurrentTheme() {
        return currentTheme;
    }

    public static final class Theme {
        private final Color accentColor;

        private Theme(Color accentColor) {
            this.accentColor = accentColor;
        }

        public Color getAccentColor() {
            return accentColor;
        }
    }
}
