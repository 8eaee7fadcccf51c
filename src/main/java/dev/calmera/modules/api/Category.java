/*
 * The two categories a module can be filed under, Render and Utility.
 */
package dev.calmera.modules.api;

public enum Category {
    Render,
    Utility
}
