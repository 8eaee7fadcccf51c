package dev.calmera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;

import dev.calmera.client.managers.ModuleManager;
import dev.calmera.client.ui.hud.HudElement;
import dev.calmera.modules.api.Module;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The entrypoint, as the launcher starts it from fabric.mod.json.
 */
class StartTest {
    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
    }

    @Test
    void registersEveryModuleClassOnceUnderItsOwnName() throws Exception {
        ModuleManager manager = calmera.getInstance().getModuleManager();
        Path classes = Path.of("target", "classes");
        List<Class<?>> types;
        try (Stream<Path> files = Files.walk(classes.resolve("dev/calmera"))) {
            types = files.map(f -> classes.relativize(f).toString()).filter(f -> f.endsWith(".class"))
                    .<Class<?>>map(f -> load(f.substring(0, f.length() - 6).replace('/', '.')))
                    .filter(c -> Module.class.isAssignableFrom(c) && c != Module.class && c != HudElement.class && !Modifier.isAbstract(c.getModifiers()))
                    .toList();
        }
        for (Class<?> type : types) assertNotNull(manager.getModule(type), type.getName() + " not registered");
        assertEquals(types.size(), manager.getModules().size());
        // The config is keyed by module name.
        assertEquals(types.size(), manager.getModules().stream().map(Module::getName).distinct().count());
    }

    @Test
    void presenceHearsTheLocalPlayerOnItsServer() throws Exception {
        String uuid = class_310.method_1551().field_1724.method_5667().toString();
        TestGame.await(() -> TestGame.players().stream().anyMatch(p -> "Steve".equals(text(p, "name")) && uuid.equals(text(p, "uuid"))
                && "play.example.net".equals(text(p, "server")) && "1.6".equals(text(p, "mod_version"))));
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, StartTest.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }


    private static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : null;
    }
}
