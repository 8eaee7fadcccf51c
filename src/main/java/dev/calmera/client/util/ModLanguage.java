/*
 * Translates keys into English or Russian text using tables loaded once from bundled JSON.
 * translate picks a mode from a settings module and resolves AUTO from the game language. It then
 * tries the mode's table, then treats the key as text from the other table and maps it across.
 * Next it accepts the key itself if its script suits the mode. Only after that does it fall back
 * to class_1074.method_4662.
 */
package dev.calmera.client.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.calmera.modules.impl.utility.ModLanguageSettings;
import dev.calmera.calmera;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1074;
import net.minecraft.class_310;

public final class ModLanguage {
    /**
     * The reverse maps below read these tables, so these fields must stay declared first; static
     * fields initialise in textual order.
     */
    private static final Map<String, String> EN = load("en_us");
    private static final Map<String, String> RU = load("ru_ru");
    private static final Map<String, String> EN_REVERSE = reverse(EN);
    private static final Map<String, String> RU_REVERSE = reverse(RU);

    private ModLanguage() {
    }

    public static String translate(String key, Object... args) {
        if (key == null) {
            return "";
        }

        String mode = selectedMode();
        if ("AUTO".equals(mode)) {
            mode = minecraftIsRussian() ? "RU" : "EN";
        }

        Map<String, String> primary = "RU".equals(mode) ? RU : EN;
        // In RU mode, if en_us maps "a.b" to "Speed", then translate("Speed") finds "a.b" through
        // EN_REVERSE and returns the ru_ru value for "a.b".
        Map<String, String> aliases = "RU".equals(mode) ? EN_REVERSE : RU_REVERSE;
        String value = primary.get(key);

        if (value == null) {
            String aliasKey = aliases.get(key);
            if (aliasKey != null) {
                value = primary.get(aliasKey);
                if (value == null && isNativeLabel(aliasKey, mode)) {
                    value = aliasKey;
                }
            }
        }

        if (value == null && isNativeLabel(key, mode)) {
            value = key;
        }

        if (value == null) {
            return class_1074.method_4662(key, args == null ? new Object[0] : args);
        }

        return format(value, args);
    }

    private static boolean isNativeLabel(String value, String mode) {
        // A string counts as Russian if any code point falls in 0x0400 to 0x052F; in EN mode a
        // single such character makes it non-native.
        boolean hasCyrillic = value.codePoints().anyMatch(codePoint -> codePoint >= 0x0400 && codePoint <= 0x052F);
        return "RU".equals(mode) ? hasCyrillic : !hasCyrillic;
    }

    public static boolean isRussian() {
        String mode = selectedMode();
        if ("RU".equals(mode)) {
            return true;
        }
        if ("EN".equals(mode)) {
            return false;
        }
        return minecraftIsRussian();
    }

    private static boolean minecraftIsRussian() {
        try {
            String code = class_310.method_1551().field_1690.field_1883;
            // Any code starting with ru_ counts, in any case; if reading the options throws, the
            // JVM default locale decides instead.
            return code != null && code.toLowerCase(Locale.ROOT).startsWith("ru_");
        } catch (Throwable ignored) {
            return Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
        }
    }

    private static String selectedMode() {
        try {
            calmera client = calmera.getInstance();
            if (client == null || client.getModuleManager() == null) {
                return "AUTO";
            }

            ModLanguageSettings module = client.getModuleManager().getModule(ModLanguageSettings.class);
            if (module == null || module.getLanguage() == null) {
                return "AUTO";
            }

            String selected = module.getLanguage().getSelected();
            // Anything but exactly RU or EN, including an unreachable module, means AUTO.
            return "RU".equals(selected) || "EN".equals(selected) ? selected : "AUTO";
        } catch (Throwable ignored) {
            return "AUTO";
        }
    }

    private static String format(String value, Object[] args) {
        if (args == null || args.length == 0) {
            return value;
        }

        try {
            // Locale.ROOT keeps formatting independent of the user's locale; a bad pattern or
            // mismatched args returns the raw text instead of throwing.
            return String.format(Locale.ROOT, value, args);
        } catch (RuntimeException ignored) {
            return value;
        }
    }

    private static Map<String, String> load(String locale) {
        Map<String, String> values = new LinkedHashMap<>();
        // A missing file, a parse error or a non-object root yields an empty map, and
        // non-primitive values are skipped.
        String path = "/assets/calmera/lang/" + locale + ".json";

        try (InputStream stream = ModLanguage.class.getResourceAsStream(path)) {
            if (stream == null) {
                return values;
            }

            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    values.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception ignored) {
        }

        return values;
    }

    private static Map<String, String> reverse(Map<String, String> values) {
        Map<String, String> reverse = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isBlank()) {
                // When two keys share a text, the first key in file order wins.
                reverse.putIfAbsent(entry.getValue(), entry.getKey());
            }
        }
        return reverse;
    }
}
