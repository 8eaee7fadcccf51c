/*
 * Wires the client together at startup: it builds the module list, hands that list to the autosave
 * manager, applies any saved config and starts the presence reporter. The finished objects are
 * then reached through the static instance.
 */
package dev.calmera;

import dev.calmera.client.managers.AutoSaveManager;
import dev.calmera.client.managers.ModuleManager;

import meteordevelopment.orbit.EventBus;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_2960;

/**
 * The client entrypoint named in fabric.mod.json. It builds the managers, registers every module
 * and HUD element, loads the saved config and starts the presence sync.
 */
public class calmera implements ClientModInitializer {
    public static final EventBus EVENT_BUS = new EventBus();
    private static calmera instance;

    private ModuleManager moduleManager;
    private AutoSaveManager autoSaveManager;

    @Override
    public void onInitializeClient() {
        // Set before anything else, so code reached from the later steps can call getInstance;
        // until onInitializeClient runs, getInstance returns null.
        instance = this;
        moduleManager = new ModuleManager();
        autoSaveManager = new AutoSaveManager(moduleManager);
        // Runs only after the ModuleManager exists, because load walks its module list and
        // overwrites the defaults the modules were built with.
        autoSaveManager.load();
        ModOnlineReporter.start();
    }

    public static calmera getInstance() {
        return instance;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public AutoSaveManager getAutoSaveManager() {
        return autoSaveManager;
    }

    /**
     * Always uses the namespace "calmera" with the caller's path, so every resource id of the
     * client shares one namespace.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655("calmera", path);
    }
}
