package net.minecraft;

/** Stand-in for Minecraft 1.21.4's render tick counter (intermediary class_9779). */
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
