/*
 * Persists and restores module state as one JSON document. Changes go through scheduleAutoSave,
 * which cancels any pending write and queues save on a single daemon thread, while load runs once
 * at startup on the caller's thread. save and scheduleAutoSave share this object's monitor, so a
 * write and a reschedule never interleave. load walks the same module list and passes each stored
 * element to read, which expects the shape write produced for that setting.
 */
package dev.calmera.client.managers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.calmera.client.util.LogUtil;
import dev.calmera.modules.api.Module;
import dev.calmera.modules.settings.Setting;
import dev.calmera.modules.settings.api.Position;
import dev.calmera.modules.settings.impl.BooleanSetting;
import dev.calmera.modules.settings.impl.ListSetting;
import dev.calmera.modules.settings.impl.ModeSetting;
import dev.calmera.modules.settings.impl.NumberSetting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Writes every module's toggle and setting values to calmera/config.json in the config folder,
 * keyed by module and setting name. A save runs 500 ms after the last request, so a burst of
 * changes writes the file once.
 */
public class AutoSaveManager {
    /**
     * Measured from the last request, so calls at 0, 200 and 400 ms produce one save at about 900
     * ms.
     */
    private static final long DEBOUNCE_MS = 500L;
    private final ModuleManager moduleManager;
    /**
     * One thread, so queued saves run one at a time; as a daemon it does not keep the JVM alive at
     * exit.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CalmeRa-AutoSave");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The most recently queued save; replaced on every request and guarded by the monitor.
     */
    private ScheduledFuture<?> pending;

    public AutoSaveManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    public static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("calmera").resolve("config.json");
    }

    public synchronized void scheduleAutoSave() {
        // cancel(false) drops a save that has not started yet but lets a running one finish, so a
        // write is never interrupted partway.
        if (pending != null) pending.cancel(false);
        pending = executor.schedule(this::save, DEBOUNCE_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void save() {
        // Keys are module names, so if two modules shared a name only the last would be kept in
        // the file.
        JsonObject root = new JsonObject();
        for (Module module : moduleManager.getModules()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("toggled", module.isToggled());
            JsonObject settings = new JsonObject();
            for (Setting<?> setting : module.getSettings()) settings.add(setting.getName(), write(setting));
            entry.add("settings", settings);
            root.add(module.getName(), entry);
        }
        try {
            // Creates the calmera folder on the first save; an I/O failure is only logged, and the
            // next scheduled save tries again.
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.warn("Config not saved: " + e.getMessage());
        }
    }

    /**
     * Modules and settings missing from the file, or not readable there, keep their current values.
     */
    public void load() {
        // With no file, as on first run, every module keeps its defaults.
        if (!Files.isRegularFile(configFile())) return;
        JsonObject root;
        try {
            // Any read or parse failure, including a top level that is not an object, abandons the
            // whole load after one warning.
            root = JsonParser.parseString(Files.readString(configFile(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            LogUtil.warn("Config not read: " + e.getMessage());
            return;
        }
        for (Module module : moduleManager.getModules()) {
            if (!root.has(module.getName())) continue;
            if (!root.get(module.getName()).isJsonObject()) {
                LogUtil.warn("Module " + module.getName() + " not read: not an object");
                continue;
            }
            JsonObject entry = root.getAsJsonObject(module.getName());
            JsonObject settings = entry.has("settings") ? entry.getAsJsonObject("settings") : new JsonObject();
            for (Setting<?> setting : module.getSettings()) {
                if (settings.has(setting.getName())) read(setting, settings.get(setting.getName()));
            }
            if (entry.has("toggled")) module.setToggled(entry.get("toggled").getAsBoolean());
        }
    }

    /**
     * Each returned shape has a matching branch in read. Values that are not a list, position,
     * boolean or number are stored as text via String.valueOf, which read takes back with
     * getAsString for a ModeSetting.
     */
    private static JsonElement write(Setting<?> setting) {
        JsonObject object = new JsonObject();
        if (setting instanceof ListSetting list) {
            for (BooleanSetting item : list.getValue()) object.addProperty(item.getName(), item.getValue());
            return object;
        }
        // Tests the value rather than the setting class, because a panel's position is a plain
        // Setting holding a Position.
        if (setting.getValue() instanceof Position position) {
            object.addProperty("x", position.getX());
            object.addProperty("y", position.getY());
            return object;
        }
        if (setting.getValue() instanceof Boolean value) return new com.google.gson.JsonPrimitive(value);
        if (setting.getValue() instanceof Number value) return new com.google.gson.JsonPrimitive(value);
        return new com.google.gson.JsonPrimitive(String.valueOf(setting.getValue()));
    }

    private static void read(Setting<?> setting, JsonElement value) {
        try {
            // A value of the wrong shape makes a getAs call throw; the catch is per setting, so
            // the module's other settings still load. Setting types not matched here are left
            // unchanged.
            if (setting instanceof ListSetting list) {
                for (BooleanSetting item : list.getValue()) {
                    // Only items present in the stored object change; any other list items keep
                    // their current values.
                    if (value.getAsJsonObject().has(item.getName())) item.setValue(value.getAsJsonObject().get(item.getName()).getAsBoolean());
                }
            } else if (setting.getValue() instanceof Position position) {
                // The held Position is changed in place, x before y, so if "y" is missing x has
                // already been applied when the error is caught.
                position.setX(value.getAsJsonObject().get("x").getAsFloat());
                position.setY(value.getAsJsonObject().get("y").getAsFloat());
            } else if (setting instanceof BooleanSetting bool) {
                bool.setValue(value.getAsBoolean());
            } else if (setting instanceof NumberSetting number) {
                // Clamps into the setting's range: with min 0.5 and max 2, a stored 3.0 loads as
                // 2.0 and 0.1 loads as 0.5.
                number.setValue(Math.max(number.getMin(), Math.min(number.getMax(), value.getAsFloat())));
            } else if (setting instanceof ModeSetting mode) {
                mode.setValue(value.getAsString());
            }
        } catch (RuntimeException e) {
            LogUtil.warn("Setting " + setting.getName() + " not read: " + e.getMessage());
        }
    }
}
