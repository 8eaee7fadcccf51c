package dev.calmera.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calmera.TestGame;
import dev.calmera.calmera;
import dev.calmera.modules.impl.utility.ModLanguageSettings;
import dev.calmera.modules.settings.impl.ModeSetting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_310;
import net.minecraft.class_315;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Labels through ModLanguage.translate under the ModLanguageSettings mode.
 */
class ModLanguageTest {
    private static final class_315 options = class_310.method_1551().field_1690;
    private static final String GAME = options.field_1883;
    private static ModeSetting mode;

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
        mode = calmera.getInstance().getModuleManager().getModule(ModLanguageSettings.class).getLanguage();
    }

    @AfterEach
    void restore() {
        mode.setValue("AUTO");
        options.field_1883 = GAME;
    }

    @Test
    void aLabelFollowsTheChosenLanguageOrTheGames() {
        mode.setValue("EN");
        options.field_1883 = "ru_ru";
        assertEquals("Nearby players", ModLanguage.translate("Игроки рядом"));
        mode.setValue("RU");
        options.field_1883 = "en_us";
        assertEquals("Игроки рядом", ModLanguage.translate("Игроки рядом"));
        mode.setValue("AUTO");
        assertEquals("Nearby players", ModLanguage.translate("Игроки рядом"));
        options.field_1883 = "ru_ru";
        assertEquals("Игроки рядом", ModLanguage.translate("Игроки рядом"));
    }

    @Test
    void everyLabelTheClientTranslatesHasAnEnglishEntry() throws Exception {
        Pattern call = Pattern.compile("ModLanguage\\.translate\\(\"([^\"]+)\"");
        List<String> labels = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src", "main", "java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher matcher = call.matcher(Files.readString(file));
                while (matcher.find()) labels.add(matcher.group(1));
            }
        }
        assertFalse(labels.isEmpty());
        mode.setValue("EN");
        for (String label : labels) {
            String text = ModLanguage.translate(label, "Song");
            assertTrue(text.codePoints().noneMatch(c -> c >= 0x400 && c <= 0x52F), label + " -> " + text);
        }
        assertEquals("Listening: Song", ModLanguage.translate("Слушает: %s", "Song"));
    }
}
