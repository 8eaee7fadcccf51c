package dev.calmera;

import static dev.calmera.ModOnlineReporter.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.calmera.client.util.ModLanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class PresenceSyncTest {
    static final String HERE = "play.example.net", OTHER = "other.example.org";
    static final int RED = 0xFFC80000;
    static final class_310 mc = class_310.method_1551();
    static final List<class_742> mine = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        TestGame.boot();
    }

    @AfterAll
    static void cleanUp() throws IOException {
        mine.forEach(PresenceSyncTest::offline);
        offline(mc.field_1724);
        updateSharedGps(false, 0, 0, 0, 0);
        TestGame.remove(mine);
        Files.deleteIfExists(friends());
    }

    static class_742 player(String name) {
        class_742 player = Launcher.addPlayer(name, 40 + 3 * mine.size(), 40);
        mine.add(player);
        return player;
    }

    static Path friends() {
        return Path.of(System.getProperty("fabric.configDir"), "calmera", "friends.txt");
    }

    static String get(String query) {
        try (InputStream in = URI.create(System.getProperty("calmera.endpoint") + "?" + query).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void offline(class_1657 player) {
        get("action=offline&id=test-" + player.method_5667());
    }

    static String[] gps(int stamp, int x) {
        return new String[] {"gps_active", "true", "gps_x", "" + x, "gps_y", "70", "gps_z", "-5", "gps_stamp", "" + stamp};
    }

    @Test
    void remoteSettingsAreSyncedButNeverDrawnOnTheLocalPlayer() throws Exception {
        class_742 remote = player("Sync_Remote");
        TestGame.publish(remote, HERE, "wings", "butterfly", "r", "12", "g", "34", "b", "56", "aura", "true", "aura_radius", "150",
                "halo", "true", "halo_effect", "5", "landing", "true", "landing_life", "1234",
                "music_title", "1999", "music_artist", "Prince", "music_status", "playing");
        TestGame.await(() -> isModUser("Sync_Remote"));
        assertEquals(HERE, getServer("Sync_Remote"));
        assertEquals(ModLanguage.translate("Слушает: %s", "1999 — Prince"), getListening("Sync_Remote"));
        assertTrue(shouldRenderButterfly(remote) && shouldRenderAura(remote) && shouldRenderHalo(remote) && shouldRenderLandingEffect(remote));
        assertEquals(0xFF0C2238, getWingColor(remote, 0));
        assertEquals(1.5f, getAuraRadius(remote, 0f));
        assertEquals(5, getHaloEffectMask(remote, 0));
        assertEquals(1234L, getLandingLifetime(remote, 0L));

        // The mod's own heartbeat lists Steve too: it is sent offline until a poll has taken this entry.
        class_1657 self = mc.field_1724;
        String own = Files.readString(Path.of(System.getProperty("user.home"), ".calmera", "client-id.txt")).trim();
        long end = System.currentTimeMillis() + 15_000L;
        while (getWingColor(self, 0) != RED) {
            assertTrue(System.currentTimeMillis() < end, "Steve's remote entry never taken");
            get("action=offline&id=" + own);
            TestGame.publish(self, HERE, "wings", "classic", "r", "200", "g", "0", "b", "0", "hat", "true", "trails", "true", "cape", "true",
                    "aura", "true", "halo", "true", "landing", "true", "elytra_trail", "true", "effect_trail", "true", "horns", "true", "crown", "true");
            Thread.sleep(500L);
        }
        assertFalse(shouldRenderClassic(self) || shouldRenderChinaHat(self) || shouldRenderTrails(self) || shouldRenderCape(self)
                || shouldRenderAura(self) || shouldRenderHalo(self) || shouldRenderLandingEffect(self) || shouldRenderElytraTrail(self)
                || shouldRenderEffectTrail(self) || shouldRenderHorns(self) || shouldRenderCrown(self));
        offline(self);
        refreshAfterLocalToggle();
        TestGame.await(() -> getWingColor(self, 0) != RED);
    }

    @Test
    void offlineClientsAndOtherServersAreLeftOut() throws Exception {
        class_742 away = player("Away_Player"), leaving = player("Leaving_Player");
        TestGame.publish(away, OTHER, "wings", "butterfly");
        TestGame.publish(leaving, HERE, "wings", "butterfly");
        assertTrue(get("action=players").contains(away.method_5667().toString()));
        TestGame.await(() -> isModUser("Leaving_Player"));
        assertFalse(isModUser("Away_Player") || shouldRenderButterfly(away));

        String uuid = leaving.method_5667().toString();
        assertTrue(get("action=players&server=" + HERE).contains(uuid));
        offline(leaving);
        assertFalse(get("action=players&server=" + HERE).contains(uuid));
    }

    @Test
    void gpsIsSharedAndFoundOnlyForFriendsOnTheSameServer() throws Exception {
        Files.createDirectories(friends().getParent());
        Files.writeString(friends(), "Gps_Old\nGps_New\nGps_Away\n");
        TestGame.publish(player("Gps_Old"), HERE, gps(10, 100));
        TestGame.publish(player("Gps_New"), HERE, gps(20, 200));
        TestGame.publish(player("Gps_Stranger"), HERE, gps(50, 500));
        TestGame.publish(player("Gps_Away"), OTHER, gps(90, 900));
        updateSharedGps(true, 1234, 64, -77, 0);
        TestGame.await(() -> get("action=players").contains("\"gps_active\":true,\"gps_x\":1234,\"gps_y\":64,\"gps_z\":-77"));

        // A visit to the other server leaves Gps_Away known for a while after coming back.
        mc.serverEntry.field_3761 = OTHER;
        try {
            TestGame.await(() -> isModUser("Gps_Away"));
        } finally {
            mc.serverEntry.field_3761 = HERE;
        }
        TestGame.await(() -> HERE.equals(getServer("Steve")) && isModUser("Gps_New") && isModUser("Gps_Old"));
        SharedGps newest = newestFriendGps(0);
        assertEquals(List.of("Gps_New", 200, 70, -5, 20), List.of(newest.playerName(), newest.x(), newest.y(), newest.z(), newest.stamp()));
        assertNull(newestFriendGps(20));
        assertEquals(Set.of("Gps_Old", "Gps_New"), friendGps().stream().map(SharedGps::playerName).collect(Collectors.toSet()));
    }
}
