/*
 * Draws a player face at a chat line when the chat-heads option is on. render flattens the line to
 * plain text and tries to read a sender name from its start. It looks that name up among the
 * entries from mc.method_1562(). If that fails, it takes the first entry whose profile name
 * appears anywhere in the text. It returns true only when it drew, so the caller can tell whether
 * a head was placed.
 */
package dev.calmera.client.util;

import dev.calmera.modules.impl.utility.AutoSwap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_640;

public final class ChatHeadsRenderer {

    private ChatHeadsRenderer() {
    }
    /**
     * Each pattern is anchored at the start after optional spaces and captures 3 to 16 letters,
     * digits or underscores, as in "<Steve> hi", "Steve: hi" and "[Steve] hi". They are tried in
     * this order, and the first match wins.
     */
    private static final Pattern ANGLE_NAME = Pattern.compile("^\\s*<([A-Za-z0-9_]{3,16})>");
    private static final Pattern COLON_NAME = Pattern.compile("^\\s*([A-Za-z0-9_]{3,16})\\s*:");
    private static final Pattern BRACKET_NAME = Pattern.compile("^\\s*\\[([A-Za-z0-9_]{3,16})]");

    public static boolean render(class_332 context, class_5481 text, int x, int y, int color) {
        if (!AutoSwap.isChatHeadsEnabled()) {
            return false;
        }
        // Lines whose top colour byte is 12 or less, such as 0x0CFFFFFF, get no head.
        if ((color >>> 24) <= 12) {
            return false;
        }

        String raw = toPlainString(text);
        String name = extractName(raw);
        class_640 entry = findEntry(name);
        // Reached both when no name matched and when a matched name has no entry.
        if (entry == null) {
            entry = findEntryInText(raw);
        }
        if (entry == null) {
            return false;
        }

        class_2960 texture = entry.method_52810().comp_1626();
        // Face layer, then the hat overlay layer of the 64x64 skin
        context.method_25290(class_1921::method_62277, texture, x, y, 8f, 8f, 8, 8, 64, 64);
        context.method_25290(class_1921::method_62277, texture, x, y, 40f, 8f, 8, 8, 64, 64);
        return true;
    }

    private static class_640 findEntry(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1562() == null) {
            return null;
        }
        return mc.method_1562().method_2874(name);
    }

    private static class_640 findEntryInText(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1562() == null) {
            return null;
        }
        // Returns the first match in iteration order, and the test is a plain substring check, so
        // a name like "Bob" also matches inside "Bobby".
        for (class_640 entry : mc.method_1562().method_2880()) {
            String name = profileName(entry.method_2966());
            if (name == null || name.isBlank()) {
                continue;
            }
            if (raw.contains(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Tries getName first and then name via reflection. If getName exists but returns something
     * other than a String, the result is null and name is never tried.
     */
    private static String profileName(Object profile) {
        if (profile == null) {
            return null;
        }

        try {
            Object result = profile.getClass().getMethod("getName").invoke(profile);
            return result instanceof String str ? str : null;
        } catch (ReflectiveOperationException ignored) {
        }

        try {
            Object result = profile.getClass().getMethod("name").invoke(profile);
            return result instanceof String str ? str : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static String extractName(String raw) {
        if (raw == null) {
            return null;
        }
        Matcher matcher = ANGLE_NAME.matcher(raw);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = COLON_NAME.matcher(raw);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = BRACKET_NAME.matcher(raw);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String toPlainString(class_5481 text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Appends every code point in order and drops styling, so the patterns see only the
        // characters.
        text.accept((index, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }
}
