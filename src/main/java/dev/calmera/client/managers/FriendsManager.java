/*
 * Answers whether a player name is a friend by comparing a cleaned, lower-cased name against a set
 * cached from a text file. Each lookup checks the file's modified time and reads the file again
 * only when that time differs from the one last seen, so lookups between edits cost one file-time
 * check.
 */
package dev.calmera.client.managers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Friends are the names in calmera/friends.txt in the config folder, one a line. The file is
 * read again whenever it changes, so an edit takes effect without a restart.
 */
public final class FriendsManager {
    private static Set<String> friends = Set.of();
    private static FileTime readAt;

    private FriendsManager() {
    }

    public static boolean checkFriend(String name) {
        // Both the query and each file line go through cleanName and Locale.ROOT lower-casing, so
        // "§aAlex " matches a line reading "alex".
        return name != null && friends().contains(cleanName(name).toLowerCase(Locale.ROOT));
    }

    /**
     * Drops § formatting codes (the sign and the character after it) and outer spaces.
     */
    public static String cleanName(String name) {
        // Because the character after the sign is optional in the pattern, a lone § at the end of
        // the name is removed too.
        return name == null ? "" : name.replaceAll("§.?", "").trim();
    }

    private static synchronized Set<String> friends() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("calmera").resolve("friends.txt");
        try {
            FileTime modified = Files.isRegularFile(file) ? Files.getLastModifiedTime(file) : null;
            // A missing file empties the set, so deleting it removes every friend at once.
            if (modified == null) {
                friends = Set.of();
            } else if (!modified.equals(readAt)) {
                friends = Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                    .map(line -> cleanName(line).toLowerCase(Locale.ROOT)).filter(line -> !line.isEmpty())
                    .collect(Collectors.toUnmodifiableSet());
            }
            // Stored even when null, so a file that reappears counts as changed. An IOException
            // skips this step and leaves the previous set in use.
            readAt = modified;
        } catch (IOException ignored) {
        }
        return friends;
    }
}
