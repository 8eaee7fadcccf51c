package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader's FabricLoader: only the config folder, which is ./config unless the
 * system property fabric.configDir names another.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        // The path may be relative, unlike Fabric, which gives an absolute config folder.
        return Path.of(System.getProperty("fabric.configDir", "config"));
    }
}
