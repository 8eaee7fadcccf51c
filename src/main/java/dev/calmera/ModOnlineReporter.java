/*
 * Keeps this client's cosmetic, music and shared-waypoint settings in volatile static fields. It
 * reports them, with the player's name, id and normalized server address, as GET query parameters
 * to a configurable HTTP endpoint, and polls the same endpoint for the state of the players it
 * lists. start() must run first: it fixes a persistent client id, registers an offline request for
 * JVM shutdown, and launches a daemon loop that sends heartbeats and polls players. The update*
 * setters clamp and store values, then schedule a debounced extra heartbeat when anything changed.
 * Poll replies are parsed with regular expressions into immutable Presence records, which the
 * render-side getters look up per player, falling back to caller defaults.
 */
package dev.calmera;

import dev.calmera.client.managers.FriendsManager;
import dev.calmera.client.music.MusicTracker;
import dev.calmera.client.ui.hud.impl.MusicPlayerHUD;
import dev.calmera.client.util.ModLanguage;

import java.awt.Color;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1657;
import net.minecraft.class_310;

/**
 * Has only static members and a private constructor, so all reporting state is shared process-wide
 * through the class itself.
 */
public final class ModOnlineReporter {
    /**
     * Read once when the class initializes, from the calmera.endpoint system property. Setting the
     * property later has no effect. request() appends "?action=" directly to this value.
     */
    private static final String ENDPOINT = System.getProperty("calmera.endpoint", "https://presence-sync.example/mod/api.php");
    /**
     * Matches a brace-delimited run that contains no other braces, so only innermost objects match
     * and never the outer reply object. For {"success":true,"players":[{"name":"a"},{"name":"b"}]}
     * the matches are {"name":"a"} and {"name":"b"}, and pollPlayers treats each as one player.
     */
    private static final Pattern PLAYER_OBJECT_PATTERN = Pattern.compile("\\{[^{}]*}");
    /**
     * The loop in start() checks this once per second. The actual gap between heartbeats is
     * therefore 15 to about 16 seconds unless a server change forces one earlier.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 15_000L;
    private static final long PLAYERS_POLL_INTERVAL_MS = 5_000L;
    /**
     * A Presence older than this counts as absent in lookups. 150 000 ms covers ten heartbeat
     * intervals or thirty poll intervals, so one or two missed polls do not make a remote player's
     * cosmetics flicker off.
     */
    private static final long REMOTE_PRESENCE_TTL_MS = 150_000L;

    /**
     * Immutable snapshot keyed by lowercased player name. pollPlayers replaces it as a whole with
     * one volatile write, so render-thread readers see either the old map or the new one and never
     * take a lock.
     */
    private static volatile Map<String, Presence> PRESENCE_BY_NAME = Map.of();
    /**
     * Same snapshot keyed by the lowercased uuid string. Lookups by player entity try this map
     * before the name map.
     */
    private static volatile Map<String, Presence> PRESENCE_BY_UUID = Map.of();

    /**
     * Set by the first start() call so that later calls return at once instead of starting a
     * second loop and shutdown hook.
     */
    private static volatile boolean started;
    /**
     * Stays empty until start() stores the client id. publishNowAsync sends nothing while it is
     * empty, so setters called before start() only store values.
     */
    private static volatile String activeClientId = "";
    /**
     * Normalized server address written by each heartbeat, empty when no server is known. It
     * scopes the players poll and filters friend GPS to the same server, and the loop compares it
     * with observedServer() to detect a server switch.
     */
    private static volatile String currentServer = "";
    /**
     * Incremented on every publishNowAsync call. A delayed publish thread compares its captured
     * value with this field to learn whether a newer request superseded it.
     */
    private static volatile long publishGeneration;


    /**
     * From here down, the local settings are stored already clamped by the update* setters and
     * sent verbatim in every heartbeat. These initializers are what is reported before any setter
     * runs. wingMode is only ever "none", "butterfly" or "classic".
     */
    private static volatile String wingMode = "none";
    private static volatile boolean wingAnimated = true;
    /**
     * The setters clamp wingShape to 0..4 and wingSize to 65..180. Receivers treat the size as a
     * percentage and divide it by 100 in getWingSize.
     */
    private static volatile int wingShape;
    private static volatile int wingSize = 100;
    private static volatile int wingRed = 150;
    private static volatile int wingGreen = 110;
    private static volatile int wingBlue = 255;
    /**
     * Hat settings. updateChinaHat clamps the style to 0..2, height to 10..60, radius to 10..100
     * and rainbow speed to 10..200, and receivers divide the last three by 100.
     */
    private static volatile boolean chinaHat;
    private static volatile int hatRed = 120;
    private static volatile int hatGreen = 80;
    private static volatile int hatBlue = 255;
    private static volatile boolean chinaHatRainbow;
    private static volatile int hatStyle;
    private static volatile int hatHeight = 30;
    private static volatile int hatRadius = 50;
    private static volatile int hatRainbowSpeed = 50;
    private static volatile boolean hatFollowSneaking = true;
    /**
     * Trail settings. updateTrails clamps colours, alpha, bottom and top to 0..255, the preset to
     * 0..6, the length to 5..400 and the width to 20..600.
     */
    private static volatile boolean trails;
    private static volatile int trailsRed = 140;
    private static volatile int trailsGreen = 92;
    private static volatile int trailsBlue = 255;
    private static volatile int trailsAlpha = 220;
    private static volatile int trailsPreset = 0;
    private static volatile int trailsBottom = 0;
    private static volatile int trailsTop = 180;
    private static volatile int trailsLength = 20;
    private static volatile int trailsWidth = 80;
    private static volatile boolean cape;
    /**
     * Clamped to 0..11 by updateCape.
     */
    private static volatile int capeVariant;
    /**
     * Aura settings. The style is clamped only to 0..255, while radius, vertical offset and width
     * use their own ranges in updateAura.
     */
    private static volatile boolean aura;
    private static volatile int auraRed = 140;
    private static volatile int auraGreen = 92;
    private static volatile int auraBlue = 255;
    private static volatile int auraAlpha = 180;

    private static volatile int auraStyle;
    private static volatile boolean auraPulse = true;
    private static volatile boolean auraSpin = true;
    private static volatile int auraRadius = 95;
    private static volatile int auraYOffset = 6;
    private static volatile int auraWidth = 160;
    /**
     * Halo settings. updateHalo unpacks them from one ARGB int and clamps the effect mask to
     * 0..31, the effect size to 8..80 and the count to 2..24.
     */
    private static volatile boolean halo;
    private static volatile int haloRed = 160;
    private static volatile int haloGreen = 92;
    private static volatile int haloBlue = 255;
    private static volatile int haloAlpha = 205;
    private static volatile boolean haloPulse = true;
    private static volatile boolean haloSpin = true;
    private static volatile int haloRadius = 42;
    private static volatile int haloYOffset = 232;
    private static volatile int haloWidth = 125;
    private static volatile int haloEffectMask;

    private static volatile int haloEffectSize = 22;
    private static volatile int haloEffectCount = 8;
    /**
     * Landing-effect settings, clamped by updateLandingEffect. The lifetime is stored in 250..2500
     * and returned unscaled by getLandingLifetime.
     */
    private static volatile boolean landing;
    private static volatile int landingRed = 140;
    private static volatile int landingGreen = 92;
    private static volatile int landingBlue = 255;
    private static volatile int landingAlpha = 210;
    private static volatile int landingStyle = 0;
    private static volatile int landingRadius = 180;
    private static volatile int landingLifetime = 900;
    private static volatile int landingWidth = 200;
    /**
     * Elytra-trail settings. updateElytraTrail clamps the length to 8..160, the lifetime to
     * 250..4000 and the width to 40..800.
     */
    private static volatile boolean elytraTrail;
    private static volatile int elytraRed = 140;
    private static volatile int elytraGreen = 92;
    private static volatile int elytraBlue = 255;
    private static volatile int elytraAlpha = 210;
    private static volatile int elytraLength = 46;
    private static volatile int elytraLifetime = 1200;
    private static volatile int elytraWidth = 220;
    private static volatile boolean effectTrail;
    /**
     * Texture index clamped to 0..2047 by updateEffectTrail. The size is clamped only to 0..255
     * there.
     */
    private static volatile int effectTrailTexture;
    private static volatile int effectTrailRed = 255;
    private static volatile int effectTrailGreen = 255;
    private static volatile int effectTrailBlue = 255;
    private static volatile int effectTrailAlpha = 230;
    private static volatile int effectTrailSize = 35;
    private static volatile int effectTrailLifetime = 900;
    private static volatile int effectTrailInterval = 70;
    private static volatile int effectTrailHeight = 75;
    private static volatile int effectTrailSpread = 22;

    /**
     * Extra cosmetics share one colour and size. The horn and crown offsets are percentages that
     * receivers divide by 100.
     */
    private static volatile boolean horns;
    private static volatile boolean hornsRgb;
    private static volatile boolean tail;
    private static volatile boolean tailAnimated = true;
    private static volatile int tailSpeed = 100;
    private static volatile boolean crown;
    private static volatile boolean orbitParticles;
    private static volatile int extraRed = 160;
    private static volatile int extraGreen = 92;
    private static volatile int extraBlue = 255;
    private static volatile int extraAlpha = 210;
    private static volatile int extraSize = 100;
    private static volatile int hornYOffset = 162;
    private static volatile int crownYOffset = 166;

    /**
     * Shared waypoint. gpsStamp only ever grows through updateSharedGps, so receivers can tell a
     * newer waypoint from one they have already seen.
     */
    private static volatile boolean gpsActive;
    private static volatile int gpsX;
    private static volatile int gpsY;
    private static volatile int gpsZ;
    private static volatile int gpsStamp;
    private static volatile int gpsRed = 255;
    private static volatile int gpsGreen = 255;
    private static volatile int gpsBlue = 255;

    /**
     * No instances are created; everything goes through the static API.
     */
    private ModOnlineReporter() {}

    public static void start() {
        if (started) return;
        started = true;
        // The id is resolved once, before either thread exists, so the shutdown hook and the loop
        // report under the same id. activeClientId then enables publishNowAsync.
        String id = clientId();
        activeClientId = id;
        // On JVM exit, sends an offline request with 1200 ms connect and read timeouts, so
        // shutdown waits only briefly if the endpoint is unreachable.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> offline(id), "CalmeRa-Mod-Offline"));
        Thread t = new Thread(() -> {
            // Both timestamps start at zero, so the first iteration always sends a heartbeat and
            // polls. For example, now minus 0 is far beyond 15 000.
            long lastHeartbeat = 0L;
            long lastPlayersPoll = 0L;
            while (!Thread.currentThread().isInterrupted()) {
                long now = System.currentTimeMillis();
                // currentServer is only written by heartbeat. Switching servers therefore forces a
                // heartbeat in this same iteration, and the poll that may follow already uses the
                // new server.
                boolean serverChanged = !observedServer().equals(currentServer);
                // The heartbeat runs before the poll on purpose, because pollPlayers reads the
                // currentServer that heartbeat has just refreshed.
                if (serverChanged || now - lastHeartbeat >= HEARTBEAT_INTERVAL_MS) {
                    heartbeat(id);
                    lastHeartbeat = now;
                }
                if (now - lastPlayersPoll >= PLAYERS_POLL_INTERVAL_MS) {
                    pollPlayers();
                    lastPlayersPoll = now;
                }
                // Restoring the interrupt flag makes the while condition see it and end the loop.
                try { Thread.sleep(1000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }, "CalmeRa-Mod-Online");
        // Daemon, so this endless loop never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Computes the server the same way heartbeat does, but returns "" on any Throwable. When
     * nothing is connected it yields "", which matches a blank currentServer and so triggers no
     * extra heartbeat.
     */
    private static String observedServer() {
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.method_1558() == null || client.method_1558().field_3761 == null) return "";
            return normalizeServer(client.method_1558().field_3761);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reuses the id stored in .calmera/client-id.txt under the user's home so that it survives
     * restarts. The check accepts any 36 characters drawn from hex digits and dashes, which covers
     * UUID.toString() output. Otherwise it creates the directory, writes a fresh random UUID and
     * returns it. On any IOException it returns a new random UUID that is not saved, so that run
     * reports under a one-off id.
     */
    private static String clientId() {
        Path dir = Path.of(System.getProperty("user.home"), ".calmera");
        Path file = dir.resolve("client-id.txt");
        try {
            if (Files.isRegularFile(file)) {
                String old = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (old.matches("[0-9a-fA-F-]{36}")) return old;
            }
            Files.createDirectories(dir);
            String id = UUID.randomUUID().toString();
            Files.writeString(file, id, StandardCharsets.UTF_8);
            return id;
        } catch (IOException e) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Synchronized, so the loop thread and publish threads never send two heartbeats at once. A
     * debounced publish waits for an in-flight heartbeat and then sends the newer state.
     */
    private static synchronized void heartbeat(String id) {
        class_310 mc = class_310.method_1551();
        String nick = "";
        String uuid = "";
        String server = "";
        try {
            // nick and uuid stay empty when field_1724 is null, and the heartbeat is still sent
            // with those empty values.
            if (mc != null && mc.field_1724 != null) {
                nick = profileName(mc.field_1724.method_7334());
                uuid = mc.field_1724.method_5667().toString();
            }
            // A blank address is left as "", the same result observedServer gives, so the loop's
            // change check stays stable.
            if (mc != null && mc.method_1558() != null && mc.method_1558().field_3761 != null && !mc.method_1558().field_3761.isBlank()) {
                server = normalizeServer(mc.method_1558().field_3761);
            }
        } catch (Exception ignored) {}
        // Written whether or not the request below succeeds, so a failed send still stops
        // serverChanged from firing every second.
        currentServer = server;
        // LinkedHashMap keeps insertion order, so the query parameters appear exactly in the order
        // they are put here.
        Map<String, String> params = new LinkedHashMap<>();
        // Each key must match the key pollPlayers reads on other clients. Renaming one here
        // without renaming it there makes receivers use that field's default.
        params.put("name", nick); params.put("uuid", uuid); params.put("server", server); params.put("mod_version", "1.6");
        params.put("wings", wingMode); params.put("wing_anim", Boolean.toString(wingAnimated)); params.put("wing_shape", Integer.toString(wingShape)); params.put("wing_size", Integer.toString(wingSize)); params.put("r", Integer.toString(wingRed)); params.put("g", Integer.toString(wingGreen)); params.put("b", Integer.toString(wingBlue));
        params.put("hat", Boolean.toString(chinaHat)); params.put("hat_r", Integer.toString(hatRed)); params.put("hat_g", Integer.toString(hatGreen)); params.put("hat_b", Integer.toString(hatBlue));
        params.put("hat_rainbow", Boolean.toString(chinaHatRainbow)); params.put("hat_style", Integer.toString(hatStyle)); params.put("hat_height", Integer.toString(hatHeight)); params.put("hat_radius", Integer.toString(hatRadius)); params.put("hat_rainbow_speed", Integer.toString(hatRainbowSpeed)); params.put("hat_follow_sneaking", Boolean.toString(hatFollowSneaking));
        params.put("trails", Boolean.toString(trails)); params.put("trails_r", Integer.toString(trailsRed)); params.put("trails_g", Integer.toString(trailsGreen)); params.put("trails_b", Integer.toString(trailsBlue)); params.put("trails_a", Integer.toString(trailsAlpha)); params.put("trails_preset", Integer.toString(trailsPreset)); params.put("trails_bottom", Integer.toString(trailsBottom)); params.put("trails_top", Integer.toString(trailsTop)); params.put("trails_length", Integer.toString(trailsLength)); params.put("trails_width", Integer.toString(trailsWidth));
        params.put("cape", Boolean.toString(cape)); params.put("cape_variant", Integer.toString(capeVariant));
        params.put("aura", Boolean.toString(aura)); params.put("aura_r", Integer.toString(auraRed)); params.put("aura_g", Integer.toString(auraGreen)); params.put("aura_b", Integer.toString(auraBlue)); params.put("aura_a", Integer.toString(auraAlpha)); params.put("aura_style", Integer.toString(auraStyle)); params.put("aura_pulse", Boolean.toString(auraPulse)); params.put("aura_spin", Boolean.toString(auraSpin)); params.put("aura_radius", Integer.toString(auraRadius)); params.put("aura_y", Integer.toString(auraYOffset)); params.put("aura_width", Integer.toString(auraWidth));
        params.put("halo", Boolean.toString(halo)); params.put("halo_r", Integer.toString(haloRed)); params.put("halo_g", Integer.toString(haloGreen)); params.put("halo_b", Integer.toString(haloBlue)); params.put("halo_a", Integer.toString(haloAlpha)); params.put("halo_pulse", Boolean.toString(haloPulse)); params.put("halo_spin", Boolean.toString(haloSpin)); params.put("halo_radius", Integer.toString(haloRadius)); params.put("halo_y", Integer.toString(haloYOffset)); params.put("halo_width", Integer.toString(haloWidth)); params.put("halo_effect", Integer.toString(haloEffectMask)); params.put("halo_effect_size", Integer.toString(haloEffectSize)); params.put("halo_effect_count", Integer.toString(haloEffectCount));
        params.put("landing", Boolean.toString(landing)); params.put("landing_r", Integer.toString(landingRed)); params.put("landing_g", Integer.toString(landingGreen)); params.put("landing_b", Integer.toString(landingBlue)); params.put("landing_a", Integer.toString(landingAlpha)); params.put("landing_style", Integer.toString(landingStyle)); params.put("landing_radius", Integer.toString(landingRadius)); params.put("landing_life", Integer.toString(landingLifetime)); params.put("landing_width", Integer.toString(landingWidth));
        params.put("elytra_trail", Boolean.toString(elytraTrail)); params.put("elytra_r", Integer.toString(elytraRed)); params.put("elytra_g", Integer.toString(elytraGreen)); params.put("elytra_b", Integer.toString(elytraBlue)); params.put("elytra_a", Integer.toString(elytraAlpha)); params.put("elytra_length", Integer.toString(elytraLength)); params.put("elytra_life", Integer.toString(elytraLifetime)); params.put("elytra_width", Integer.toString(elytraWidth));
        params.put("effect_trail", Boolean.toString(effectTrail)); params.put("effect_tex", Integer.toString(effectTrailTexture)); params.put("effect_r", Integer.toString(effectTrailRed)); params.put("effect_g", Integer.toString(effectTrailGreen)); params.put("effect_b", Integer.toString(effectTrailBlue)); params.put("effect_a", Integer.toString(effectTrailAlpha)); params.put("effect_size", Integer.toString(effectTrailSize)); params.put("effect_life", Integer.toString(effectTrailLifetime)); params.put("effect_interval", Integer.toString(effectTrailInterval)); params.put("effect_height", Integer.toString(effectTrailHeight)); params.put("effect_spread", Integer.toString(effectTrailSpread));
        params.put("horns", Boolean.toString(horns)); params.put("horns_rgb", Boolean.toString(hornsRgb)); params.put("tail", Boolean.toString(tail)); params.put("tail_anim", Boolean.toString(tailAnimated)); params.put("tail_speed", Integer.toString(tailSpeed)); params.put("crown", Boolean.toString(crown)); params.put("orbit_particles", Boolean.toString(orbitParticles)); params.put("extra_r", Integer.toString(extraRed)); params.put("extra_g", Integer.toString(extraGreen)); params.put("extra_b", Integer.toString(extraBlue)); params.put("extra_a", Integer.toString(extraAlpha)); params.put("extra_size", Integer.toString(extraSize)); params.put("horn_y", Integer.toString(hornYOffset)); params.put("crown_y", Integer.toString(crownYOffset));
        MusicTracker.Snapshot music = MusicTracker.snapshot();
        // Track details go out only when the HUD allows sharing and the tracker reports an active
        // track. Otherwise the title and artist are empty and the status is "stopped", which
        // getListening on receivers shows as nothing playing.
        boolean shareMusic = MusicPlayerHUD.shouldShareTrack() && music.active();
        params.put("music_title", shareMusic ? music.title() : "");
        params.put("music_artist", shareMusic ? music.artist() : "");
        params.put("music_status", shareMusic ? music.status() : "stopped");
        params.put("gps_active", Boolean.toString(gpsActive)); params.put("gps_x", Integer.toString(gpsX)); params.put("gps_y", Integer.toString(gpsY)); params.put("gps_z", Integer.toString(gpsZ)); params.put("gps_stamp", Integer.toString(gpsStamp)); params.put("gps_r", Integer.toString(gpsRed)); params.put("gps_g", Integer.toString(gpsGreen)); params.put("gps_b", Integer.toString(gpsBlue));
        // The reply body is ignored. A failed heartbeat is simply repeated on the next interval.
        request("heartbeat", id, 2500, params);
    }

    /**
     * Sends no parameters besides the action and the id. Its short timeout keeps the shutdown hook
     * quick.
     */
    private static void offline(String id) {
        request("offline", id, 1200, Map.of());
    }

    /**
     * Builds action, optional id and every parameter as a URL-encoded UTF-8 GET query, with nulls
     * encoded as empty. It returns the body only for a 2xx status and "" for any other status or
     * any exception. Callers therefore cannot tell a failure from an empty reply, and both count
     * as nothing received.
     */
    private static String request(String action, String id, int timeout, Map<String, String> params) {
        try {
            StringBuilder query = new StringBuilder(ENDPOINT).append("?action=").append(encode(action));
            // pollPlayers passes "", so the players request carries no id parameter.
            if (id != null && !id.isBlank()) query.append("&id=").append(encode(id));
            for (Map.Entry<String, String> e : params.entrySet()) query.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            URL url = URI.create(query.toString()).toURL();
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            // Local caching is turned off and no-cache headers are sent, so each poll asks for
            // current data instead of a stored reply.
            c.setUseCaches(false);
            c.setRequestProperty("Cache-Control", "no-cache, no-store");
            c.setRequestProperty("Pragma", "no-cache");
            c.setRequestProperty("User-Agent", "CalmeRa/1.6");
            int code = c.getResponseCode();
            // The whole body is read into memory and decoded as UTF-8.
            if (code >= 200 && code < 300 && c.getInputStream() != null) {
                String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                c.disconnect();
                return body;
            }
            c.disconnect();
        } catch (Exception ignored) {}
        return "";
    }

    private static void pollPlayers() {
        // When a server is known, the poll asks only for players on it. Before the first heartbeat
        // sets currentServer, no server filter is sent.
        String body = request("players", "", 2500, currentServer.isBlank() ? Map.of() : Map.of("server", currentServer));
        if (body.isBlank()) return;
        // These are plain substring checks, so the reply must contain "success":true and
        // "players":[ written exactly like this, without spaces. A reply that fails them leaves
        // both maps unchanged, and their entries then age out only by TTL.
        if (!body.contains("\"success\":true") || !body.contains("\"players\":[")) return;
        // One timestamp is used for every player in this reply, so they all expire together unless
        // a later poll renews them.
        long now = System.currentTimeMillis();
        Map<String, Presence> names = new LinkedHashMap<>();
        Map<String, Presence> uuids = new LinkedHashMap<>();
        Matcher matcher = PLAYER_OBJECT_PATTERN.matcher(body);
        while (matcher.find()) {
            String item = matcher.group();
            // Each field is looked up independently in the object's text. A missing or malformed
            // field takes the default given here, and most defaults mirror this class's own field
            // initializers. intField clamps to 0..255 and intFieldRaw to the stated range, so
            // "wing_size":300 becomes 180 and "wing_size":40 becomes 65.
            Presence presence = new Presence(
                stringField(item, "name", ""),
                stringField(item, "uuid", ""),
                stringField(item, "server", ""),
                stringField(item, "wings", "none"),
                boolField(item, "wing_anim", true),
                intFieldRaw(item, "wing_shape", 0, 0, 4),
                intFieldRaw(item, "wing_size", 100, 65, 180),
                intField(item, "r", 150), intField(item, "g", 110), intField(item, "b", 255),
                boolField(item, "hat", false), intField(item, "hat_r", 120), intField(item, "hat_g", 80), intField(item, "hat_b", 255),
                boolField(item, "hat_rainbow", false), intFieldRaw(item, "hat_style", 0, 0, 2), intFieldRaw(item, "hat_height", 30, 10, 60), intFieldRaw(item, "hat_radius", 50, 10, 100), intFieldRaw(item, "hat_rainbow_speed", 50, 10, 200), boolField(item, "hat_follow_sneaking", true),
                boolField(item, "trails", false), intField(item, "trails_r", 140), intField(item, "trails_g", 92), intField(item, "trails_b", 255), intField(item, "trails_a", 220), intFieldRaw(item, "trails_preset", 0, 0, 6), intField(item, "trails_bottom", 0), intField(item, "trails_top", 180), intFieldRaw(item, "trails_length", 20, 5, 400), intFieldRaw(item, "trails_width", 80, 20, 600),
                boolField(item, "cape", false), intFieldRaw(item, "cape_variant", 0, 0, 11),
                boolField(item, "aura", false), intField(item, "aura_r", 140), intField(item, "aura_g", 92), intField(item, "aura_b", 255), intField(item, "aura_a", 180), intField(item, "aura_style", 0), boolField(item, "aura_pulse", true), boolField(item, "aura_spin", true), intFieldRaw(item, "aura_radius", 95, 35, 300), intFieldRaw(item, "aura_y", 6, -50, 250), intFieldRaw(item, "aura_width", 160, 40, 600),
                boolField(item, "halo", false), intField(item, "halo_r", 160), intField(item, "halo_g", 92), intField(item, "halo_b", 255), intField(item, "halo_a", 205), boolField(item, "halo_pulse", true), boolField(item, "halo_spin", true), intFieldRaw(item, "halo_radius", 42, 20, 120), intFieldRaw(item, "halo_y", 232, 140, 320), intFieldRaw(item, "halo_width", 125, 35, 400), intFieldRaw(item, "halo_effect", 0, 0, 2047), intFieldRaw(item, "halo_effect_size", 22, 8, 80), intFieldRaw(item, "halo_effect_count", 8, 2, 24),
                boolField(item, "landing", false), intField(item, "landing_r", 140), intField(item, "landing_g", 92), intField(item, "landing_b", 255), intField(item, "landing_a", 210), intField(item, "landing_style", 0), intFieldRaw(item, "landing_radius", 180, 50, 600), intFieldRaw(item, "landing_life", 900, 250, 2500), intFieldRaw(item, "landing_width", 200, 40, 700),
                boolField(item, "elytra_trail", false), intField(item, "elytra_r", 140), intField(item, "elytra_g", 92), intField(item, "elytra_b", 255), intField(item, "elytra_a", 210), intFieldRaw(item, "elytra_length", 46, 8, 160), intFieldRaw(item, "elytra_life", 1200, 250, 4000), intFieldRaw(item, "elytra_width", 220, 40, 800),
                boolField(item, "effect_trail", false), intFieldRaw(item, "effect_tex", 0, 0, 2047), intField(item, "effect_r", 255), intField(item, "effect_g", 255), intField(item, "effect_b", 255), intField(item, "effect_a", 230), intField(item, "effect_size", 35), intFieldRaw(item, "effect_life", 900, 250, 2500), intFieldRaw(item, "effect_interval", 70, 20, 250), intFieldRaw(item, "effect_height", 75, 0, 220), intFieldRaw(item, "effect_spread", 22, 0, 80),
                boolField(item, "horns", false), boolField(item, "horns_rgb", false), boolField(item, "tail", false), boolField(item, "tail_anim", true), intFieldRaw(item, "tail_speed", 100, 20, 220), boolField(item, "crown", false), boolField(item, "orbit_particles", false), intField(item, "extra_r", 160), intField(item, "extra_g", 92), intField(item, "extra_b", 255), intField(item, "extra_a", 210), intFieldRaw(item, "extra_size", 100, 50, 180), intFieldRaw(item, "horn_y", 162, 120, 210), intFieldRaw(item, "crown_y", 166, 120, 220),
                stringField(item, "music_title", ""), stringField(item, "music_artist", ""), stringField(item, "music_status", "stopped"),
                boolField(item, "gps_active", false), intFieldRaw(item, "gps_x", 0, -30000000, 30000000), intFieldRaw(item, "gps_y", 0, -2048, 4096), intFieldRaw(item, "gps_z", 0, -30000000, 30000000), intFieldRaw(item, "gps_stamp", 0, 0, Integer.MAX_VALUE), intField(item, "gps_r", 255), intField(item, "gps_g", 255), intField(item, "gps_b", 255), now
            );
            // Keys are lowercased, so lookups ignore case. If two objects share a name, the later
            // one wins. An entry with a blank name can only be found by uuid.
            if (!presence.name.isBlank()) names.put(presence.name.toLowerCase(), presence);
            if (!presence.uuid.isBlank()) uuids.put(presence.uuid.toLowerCase(), presence);
        }
        // Players missing from this response stay known until their last entry expires.
        for (Map.Entry<String, Presence> old : PRESENCE_BY_NAME.entrySet()) if (!names.containsKey(old.getKey()) && !old.getValue().isExpired()) names.put(old.getKey(), old.getValue());
        // The uuid map gets the same carry-over, so each map keeps or drops old entries
        // independently by their own expiry.
        for (Map.Entry<String, Presence> old : PRESENCE_BY_UUID.entrySet()) if (!uuids.containsKey(old.getKey()) && !old.getValue().isExpired()) uuids.put(old.getKey(), old.getValue());
        // Map.copyOf gives immutable maps. The two volatile writes are separate, so a reader may
        // briefly see the new name map with the old uuid map.
        PRESENCE_BY_NAME = Map.copyOf(names);
        PRESENCE_BY_UUID = Map.copyOf(uuids);
    }



    /**
     * Keeps the current wing shape and size and changes only mode, animation and colour.
     */
    public static void updateCosmetics(boolean butterfly, boolean classic, boolean animated, int r, int g, int b) {
        updateCosmetics(butterfly, classic, animated, wingShape, r, g, b);
    }

    /**
     * Keeps the current wing size.
     */
    public static void updateCosmetics(boolean butterfly, boolean classic, boolean animated, int shape, int r, int g, int b) {
        updateCosmetics(butterfly, classic, animated, shape, wingSize, r, g, b);
    }

    public static void updateCosmetics(boolean butterfly, boolean classic, boolean animated, int shape, int size, int r, int g, int b) {
        // butterfly takes priority. butterfly=true with classic=true gives "butterfly", and both
        // false gives "none".
        String nextMode = butterfly ? "butterfly" : classic ? "classic" : "none";
        int nextShape = clamp(shape, 0, 4);
        int nextSize = clamp(size, 65, 180);
        int nextRed = clampByte(r);
        int nextGreen = clampByte(g);
        int nextBlue = clampByte(b);
        // The change test runs against the old values before any field is overwritten. Repeating a
        // call with the same arguments therefore schedules no extra heartbeat.
        boolean changed = !wingMode.equals(nextMode) || wingAnimated != animated || wingShape != nextShape || wingSize != nextSize ||
            wingRed != nextRed || wingGreen != nextGreen || wingBlue != nextBlue;
        wingMode = nextMode;
        wingAnimated = animated;
        wingShape = nextShape;
        wingSize = nextSize;
        wingRed = nextRed;
        wingGreen = nextGreen;
        wingBlue = nextBlue;
        if (changed) publishSoon();
    }

    /**
     * This shortest form always turns rainbow off and keeps the stored style, size, speed and
     * sneaking setting.
     */
    public static void updateChinaHat(boolean enabled, int r, int g, int b) { updateChinaHat(enabled, r, g, b, false); }

    public static void updateChinaHat(boolean enabled, int r, int g, int b, boolean rainbow) {
        // Keeps the stored style and all later hat settings.
        updateChinaHat(enabled, r, g, b, rainbow, hatStyle);
    }

    public static void updateChinaHat(boolean enabled, int r, int g, int b, boolean rainbow, int style) {
        // Passes the stored height, radius, rainbow speed and sneaking setting through unchanged.
        updateChinaHat(enabled, r, g, b, rainbow, style, hatHeight, hatRadius, hatRainbowSpeed, hatFollowSneaking);
    }

    public static void updateChinaHat(boolean enabled, int r, int g, int b, boolean rainbow, int style, int height, int radius) {
        // Keeps the stored rainbow speed and sneaking setting.
        updateChinaHat(enabled, r, g, b, rainbow, style, height, radius, hatRainbowSpeed, hatFollowSneaking);
    }

    /**
     * Clamps every value first, then compares against the stored fields, then writes them. A
     * publish is scheduled only if at least one differs.
     */
    public static void updateChinaHat(boolean enabled, int r, int g, int b, boolean rainbow, int style, int height, int radius, int rainbowSpeed, boolean followSneaking) {
        int nr = clampByte(r), ng = clampByte(g), nb = clampByte(b);
        int ns = clamp(style, 0, 2), nh = clamp(height, 10, 60), nradius = clamp(radius, 10, 100),
            nspeed = clamp(rainbowSpeed, 10, 200);
        boolean changed = chinaHat != enabled || hatRed != nr || hatGreen != ng || hatBlue != nb || chinaHatRainbow != rainbow ||
            hatStyle != ns || hatHeight != nh || hatRadius != nradius || hatRainbowSpeed != nspeed || hatFollowSneaking != followSneaking;
        chinaHat = enabled; hatRed = nr; hatGreen = ng; hatBlue = nb; chinaHatRainbow = rainbow;
        hatStyle = ns; hatHeight = nh; hatRadius = nradius; hatRainbowSpeed = nspeed; hatFollowSneaking = followSneaking;
        if (changed) publishSoon();
    }

    public static void updateTrails(boolean enabled, int r, int g, int b, int a, int preset, int bottom, int top, int length, int width) {
        // The preset is clamped to 0..6, and bottom and top are clamped like colour bytes to
        // 0..255. Receivers later divide them by 100, so 180 becomes 1.8.
        int nr = clampByte(r), ng = clampByte(g), nb = clampByte(b), na = clampByte(a),
            np = Math.max(0, Math.min(6, preset)), nbottom = clampByte(bottom), ntop = clampByte(top),
            nlength = clamp(length, 5, 400), nwidth = clamp(width, 20, 600);
        boolean changed = trails != enabled || trailsRed != nr || trailsGreen != ng || trailsBlue != nb || trailsAlpha != na || trailsPreset != np ||
            trailsBottom != nbottom || trailsTop != ntop || trailsLength != nlength || trailsWidth != nwidth;
        trails = enabled; trailsRed = nr; trailsGreen = ng; trailsBlue = nb; trailsAlpha = na; trailsPreset = np;
        trailsBottom = nbottom; trailsTop = ntop; trailsLength = nlength; trailsWidth = nwidth;
        if (changed) publishSoon();
    }

    /**
     * Keeps the stored cape variant.
     */
    public static void updateCape(boolean enabled) { updateCape(enabled, capeVariant); }

    public static void updateCape(boolean enabled, int variant) {
        int nv = clamp(variant, 0, 11);
        boolean changed = cape != enabled || capeVariant != nv;
        cape = enabled; capeVariant = nv;
        if (changed) publishSoon();
    }

    public static void updateAura(boolean enabled, int r, int g, int b, int a, int style, boolean pulse, boolean spin, int radius, int yOffset, int width) {
        // The style is clamped only as a byte, 0..255. The offset can be negative, down to -50, so
        // receivers get -0.5 at the lowest.
        int nr = clampByte(r), ng = clampByte(g), nb = clampByte(b), na = clampByte(a), ns = clampByte(style),
            nradius = clamp(radius, 35, 300), ny = clamp(yOffset, -50, 250), nwidth = clamp(width, 40, 600);
        boolean changed = aura != enabled || auraRed != nr || auraGreen != ng || auraBlue != nb || auraAlpha != na || auraStyle != ns ||
            auraPulse != pulse || auraSpin != spin || auraRadius != nradius || auraYOffset != ny || auraWidth != nwidth;
        aura = enabled; auraRed = nr; auraGreen = ng; auraBlue = nb; auraAlpha = na; auraStyle = ns; auraPulse = pulse; auraSpin = spin;
        auraRadius = nradius; auraYOffset = ny; auraWidth = nwidth;
        if (changed) publishSoon();
    }

    public static void updateLandingEffect(boolean enabled, int r, int g, int b, int a, int style, int radius, int lifetime, int width) {
        // Same pattern as the other setters: clamp, compare, store, then publish only on change.
        // The style is clamped as a byte.
        int nr = clampByte(r), ng = clampByte(g), nb = clampByte(b), na = clampByte(a), ns = clampByte(style),
            nradius = clamp(radius, 50, 600), nlifetime = clamp(lifetime, 250, 2500), nwidth = clamp(width, 40, 700);
        boolean changed = landing != enabled || landingRed != nr || landingGreen != ng || landingBlue != nb || landingAlpha != na ||
            landingStyle != ns || landingRadius != nradius || landingLifetime != nlifetime || landingWidth != nwidth;
        landing = enabled; landingRed = nr; landingGreen = ng; landingBlue = nb; landingAlpha = na;
        landingStyle = ns; landingRadius = nradius; landingLifetime = nlifetime; landingWidth = nwidth;
        if (changed) publishSoon();
    }

    public static void updateElytraTrail(boolean enabled, int r, int g, int b, int a, int length, int lifetime, int width) {
        // Clamp, compare, store, then publish only on change. The lifetime range 250..4000 is
        // wider than the landing lifetime's range.
        int nr = clampByte(r), ng = clampByte(g), nb = clampByte(b), na = clampByte(a),
            nlength = clamp(length, 8, 160), nlifetime = clamp(lifetime, 250, 4000), nwidth = clamp(width, 40, 800);
        boolean changed = elytraTrail != enabled || elytraRed != nr || elytraGreen != ng || elytraBlue != nb ||
            elytraAlpha != na || elytraLength != nlength || elytraLifetime != nlifetime || elytraWidth != nwidth;
        elytraTrail = enabled; elytraRed = nr; elytraGreen = ng; elytraBlue = nb; elytraAlpha = na;
        elytraLength = nlength; elytraLifetime = nlifetime; elytraWidth = nwidth;
        if (changed) publishSoon();
    }

    public static void updateEffectTrail(boolean enabled, int texture, int r, int g, int b, int a, int size, int lifetime, int interval, int height, int spread) {
        // The texture index uses its own 0..2047 range. The size below is clamped only as a byte,
        // and receivers divide it by 100 with a floor of 0.08.
        int ntex = Math.max(0, Math.min(2047, texture));
        int nr = clampByte(r), ng = clampByte(g), nb = clampByte(b), na = clampByte(a),
            ns = clampByte(size), nlife = clamp(lifetime, 250, 2500), ni = clamp(interval, 20, 250),
            nh = clamp(height, 0, 220), nspread = clamp(spread, 0, 80);
        boolean changed = effectTrail != enabled || effectTrailTexture != ntex || effectTrailRed != nr || effectTrailGreen != ng ||
            effectTrailBlue != nb || effectTrailAlpha != na || effectTrailSize != ns || effectTrailLifetime != nlife ||
            effectTrailInterval != ni || effectTrailHeight != nh || effectTrailSpread != nspread;
        effectTrail = enabled; effectTrailTexture = ntex; effectTrailRed = nr; effectTrailGreen = ng; effectTrailBlue = nb;
        effectTrailAlpha = na; effectTrailSize = ns; effectTrailLifetime = nlife; effectTrailInterval = ni;
        effectTrailHeight = nh; effectTrailSpread = nspread;
        if (changed) publishSoon();
    }

    /**
     * Turns every cosmetic off and resets a few styles, but keeps colours and sizes. It does not
     * publish, so other clients see the reset with the next heartbeat that gets sent.
     */
    public static void clearSyncedVisuals() {
        wingMode = "none"; wingAnimated = true;
        chinaHat = false; chinaHatRainbow = false; hatStyle = 0;
        trails = false; cape = false; aura = false; landing = false; halo = false; elytraTrail = false; effectTrail = false;
        horns = false; hornsRgb = false; tail = false; tailAnimated = true; tailSpeed = 100; crown = false; orbitParticles = false;
    }

    /**
     * Publishes without the 150 ms delay. Because it still bumps the generation, any debounced
     * publish still waiting will exit without sending.
     */
    public static void refreshAfterLocalToggle() { publishNowAsync(true); }

    /**
     * Keeps the stored waypoint colour.
     */
    public static void updateSharedGps(boolean active, int x, int y, int z, int stamp) {
        updateSharedGps(active, x, y, z, stamp, gpsRed, gpsGreen, gpsBlue);
    }

    public static void updateSharedGps(boolean active, int x, int y, int z, int stamp, int r, int g, int b) {
        gpsActive = active;
        // Coordinates are clamped to ±30 000 000 horizontally and to -2048..4096 vertically, the
        // same ranges receivers apply.
        gpsX = clamp(x, -30000000, 30000000);
        gpsY = clamp(y, -2048, 4096);
        gpsZ = clamp(z, -30000000, 30000000);
        // The stamp always grows by at least one. With a stored 5, passing 3 gives 6 and passing
        // 10 gives 10. A negative argument counts as 0.
        gpsStamp = Math.max(gpsStamp + 1, Math.max(0, stamp));
        gpsRed = clampByte(r); gpsGreen = clampByte(g); gpsBlue = clampByte(b);
        // Every waypoint call publishes immediately, even when nothing changed, because the stamp
        // always moves forward.
        publishNowAsync(true);
    }

    /**
     * A friend's waypoint as handed to callers. Colour channels are kept separate and packed on
     * demand.
     */
    public record SharedGps(String playerName, boolean active, int x, int y, int z, int stamp, int red, int green, int blue) {
        /**
         * Packs an opaque ARGB value. red 255, green 0 and blue 0 give 0xFFFF0000.
         */
        public int color() { return 0xFF000000 | (red << 16) | (green << 8) | blue; }
    }

    /**
     * Returns the friend waypoint with the highest stamp above afterStamp, or null if there is
     * none. Inactive waypoints count too, so a caller can notice a friend turning theirs off. The
     * strict comparison keeps the first entry found on a tie.
     */
    public static SharedGps newestFriendGps(int afterStamp) {
        SharedGps best = null;
        for (Presence p : PRESENCE_BY_NAME.values()) {
            if (p == null || p.isExpired() || p.gpsStamp <= afterStamp || p.name.isBlank() || !FriendsManager.checkFriend(p.name)) continue;
            // A friend is skipped only when both the local and remote servers are known and their
            // normalized forms differ. If either is blank, the waypoint is kept.
            if (!currentServer.isBlank() && !p.server.isBlank() && !normalizeServer(p.server).equals(currentServer)) continue;
            if (best == null || p.gpsStamp > best.stamp) best = new SharedGps(p.name, p.gpsActive, p.gpsX, p.gpsY, p.gpsZ, p.gpsStamp, p.gpsR, p.gpsG, p.gpsB);
        }
        return best;
    }

    /**
     * Lists every fresh, active friend waypoint on the same server, using the same filters as
     * newestFriendGps. It returns an unmodifiable copy.
     */
    public static List<SharedGps> friendGps() {
        List<SharedGps> out = new ArrayList<>();
        for (Presence p : PRESENCE_BY_NAME.values()) {
            if (p == null || p.isExpired() || !p.gpsActive || p.name.isBlank() || !FriendsManager.checkFriend(p.name)) continue;
            if (!currentServer.isBlank() && !p.server.isBlank() && !normalizeServer(p.server).equals(currentServer)) continue;
            out.add(new SharedGps(p.name, true, p.gpsX, p.gpsY, p.gpsZ, p.gpsStamp, p.gpsR, p.gpsG, p.gpsB));
        }
        return List.copyOf(out);
    }

    private static void publishSoon() {
        // Uses the 150 ms debounce, so slider drags and similar bursts of setter calls collapse
        // into one heartbeat.
        publishNowAsync(false);
    }

    /**
     * Each call bumps the generation. A thread that finds a newer generation after its delay exits
     * without sending, so a burst of settings changes within 150 ms produces one heartbeat
     * carrying the final state. Before start() has set an id, nothing is sent. It takes no lock,
     * so the game thread never waits for a heartbeat in flight.
     */
    private static void publishNowAsync(boolean immediate) {
        // Read once, so the thread reports under the id that was active when the publish was
        // requested.
        final String id = activeClientId;
        if (id == null || id.isBlank()) return;
        final long generation = ++publishGeneration;
        // Each call starts a short-lived daemon thread. Only the one holding the latest generation
        // after its delay actually sends.
        Thread t = new Thread(() -> {
            if (!immediate) {
                try { Thread.sleep(150L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            if (generation != publishGeneration) return;
            heartbeat(id);
        }, "CalmeRa-Mod-Immediate");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The name lookup ignores case. A null name, an unknown name or an expired entry all give
     * false.
     */
    public static boolean isModUser(String name) {
        Presence p = name == null ? null : PRESENCE_BY_NAME.get(name.toLowerCase());
        return p != null && !p.isExpired();
    }

    /**
     * Uses presence(player), which tries the uuid first and then the profile name, skipping
     * expired entries.
     */
    public static boolean isModUser(class_1657 player) { return presence(player) != null; }

    /**
     * These scan the cached name map without the expiry check, so an entry counts until a poll
     * drops it, at most one TTL after its last report.
     */
    public static boolean hasRemoteCosmetics() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasWings); }
    public static boolean hasRemoteChinaHat() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasHat); }
    public static boolean hasRemoteTrails() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasTrails); }
    public static boolean hasRemoteCape() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasCape); }
    public static boolean hasRemoteAura() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasAura); }
    public static boolean hasRemoteHalo() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasHalo); }
    public static boolean hasRemoteLandingEffect() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasLanding); }
    public static boolean hasRemoteElytraTrail() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasElytraTrail); }
    public static boolean hasRemoteEffectTrail() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasEffectTrail); }
    public static boolean hasRemoteExtraCosmetics() { return PRESENCE_BY_NAME.values().stream().anyMatch(Presence::hasExtraCosmetics); }
    /**
     * The local player is always excluded, so its own wings never come from remote data. A missing
     * presence counts as "none".
     */
    public static boolean shouldRenderButterfly(class_1657 player) { return !isSelf(player) && "butterfly".equals(Optional.ofNullable(presence(player)).map(p -> p.wings).orElse("none")); }
    public static boolean shouldRenderClassic(class_1657 player) { return !isSelf(player) && "classic".equals(Optional.ofNullable(presence(player)).map(p -> p.wings).orElse("none")); }

    /**
     * Packs an opaque ARGB colour from the remote wing channels. With r 150, g 110 and b 255 the
     * result is 0xFF966EFF. With no wings, the caller's fallback comes back.
     */
    public static int getWingColor(class_1657 player, int fallback) {
        Presence p = presence(player);
        if (p == null || !p.hasWings()) return fallback;
        return 0xFF000000 | (p.r << 16) | (p.g << 8) | p.b;
    }

    public static boolean isWingAnimated(class_1657 player, boolean fallback) {
        Presence p = presence(player);
        return p == null || !p.hasWings() ? fallback : p.wingAnimated;
    }

    public static int getWingShape(class_1657 player, int fallback) {
        Presence p = presence(player);
        return p == null || !p.hasWings() ? fallback : p.wingShape;
    }

    /**
     * Turns the percentage into a scale, so 100 gives 1.0 and the minimum of 65 gives 0.65.
     */
    public static float getWingSize(class_1657 player, float fallback) {
        Presence p = presence(player);
        return p == null || !p.hasWings() ? fallback : p.wingSize / 100.0f;
    }

    /**
     * Renders only for other players whose fresh presence has the hat flag. Absent players count
     * as false.
     */
    public static boolean shouldRenderChinaHat(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.hat).orElse(false); }

    public static int getChinaHatColor(class_1657 player, int fallback) {
        Presence p = presence(player);
        if (p == null || !p.hasHat()) return fallback;
        return 0xFF000000 | (p.hatR << 16) | (p.hatG << 8) | p.hatB;
    }

    /**
     * True only when the remote player has a hat and has rainbow mode on.
     */
    public static boolean isChinaHatRainbow(class_1657 player) { Presence p = presence(player); return p != null && p.hasHat() && p.hatRainbow; }
    public static int getChinaHatStyle(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasHat() ? fallback : p.hatStyle; }
    /**
     * Height, radius and rainbow speed arrive as percentages, so a height of 30 becomes 0.30.
     */
    public static float getChinaHatHeight(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasHat() ? fallback : p.hatHeight / 100.0f; }
    public static float getChinaHatRadius(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasHat() ? fallback : p.hatRadius / 100.0f; }
    public static float getChinaHatRainbowSpeed(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasHat() ? fallback : p.hatRainbowSpeed / 100.0f; }
    public static boolean getChinaHatFollowSneaking(class_1657 player, boolean fallback) { Presence p = presence(player); return p == null || !p.hasHat() ? fallback : p.hatFollowSneaking; }

    public static boolean shouldRenderTrails(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.trails).orElse(false); }

    /**
     * A non-zero preset colour replaces the custom channels, but the remote alpha is always used.
     * Preset 1 with alpha 220 gives 0xDC8C5CFF.
     */
    public static int getTrailsColor(class_1657 player, int fallback) {
        Presence p = presence(player);
        if (p == null || !p.hasTrails()) return fallback;
        int presetColor = trailPresetColor(p.trailsPreset);
        if (presetColor != 0) {
            return (p.trailsAlpha << 24) | presetColor;
        }
        return (p.trailsAlpha << 24) | (p.trailsR << 16) | (p.trailsG << 8) | p.trailsB;
    }

    public static float getTrailsBottom(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasTrails() ? fallback : p.trailsBottom / 100.0f; }
    /**
     * The top is kept at least 0.05 above the bottom. A bottom of 100 and a top of 80 give 1.0 and
     * 1.05.
     */
    public static float getTrailsTop(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasTrails() ? fallback : Math.max(getTrailsBottom(player, fallback) + 0.05f, p.trailsTop / 100.0f); }
    public static int getTrailsLength(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasTrails() ? fallback : p.trailsLength; }
    /**
     * The width has a floor of 0.20 even though parsing already guarantees at least 20, i.e. 0.20.
     */
    public static float getTrailsWidth(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasTrails() ? fallback : Math.max(0.20f, p.trailsWidth / 100.0f); }
    public static int getTrailsPreset(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasTrails() ? fallback : p.trailsPreset; }

    /**
     * Returns a 24-bit RGB value, where 0 means no preset: preset 0 or any number outside 1..6.
     * Preset 2 cycles the hue once every 3600 ms. Preset 3 keeps red at 0xFF and blue at 0x18
     * while green swings between 70 and 180 on a sine of time/180 ms. The other presets are fixed
     * colours.
     */
    public static int trailPresetColor(int preset) {
        if (preset == 1) return 0x8C5CFF;
        if (preset == 2) return Color.HSBtoRGB((System.currentTimeMillis() % 3600L) / 3600.0f, 0.85f, 1.0f) & 0xFFFFFF;
        if (preset == 3) { float pulse = (float) (0.5 + Math.sin(System.currentTimeMillis() / 180.0) * 0.5); return 0xFF0000 | ((int)(70.0f + pulse * 110.0f) << 8) | 0x18; }
        if (preset == 4) return 0x5ADCFF;
        if (preset == 5) return 0x121218;
        if (preset == 6) return 0xA45CFF;
        return 0;
    }

    /**
     * Compares against the local player by uuid and then by name. It then looks up by uuid first
     * and name second, ignoring expired entries.
     */
    public static boolean shouldRenderCape(String playerName, String uuid) {
        if (isSelf(playerName, uuid)) return false;
        Presence p = presence(playerName, uuid);
        return p != null && p.cape;
    }

    public static boolean shouldRenderCape(class_1657 player) {
        // A null player gives false here before isSelf runs.
        if (player == null || isSelf(player)) return false;
        Presence p = presence(player);
        return p != null && p.cape;
    }

    /**
     * Returns the variant only while the cape flag is on, otherwise the fallback.
     */
    public static int getCapeVariant(String playerName, String uuid, int fallback) {
        Presence p = presence(playerName, uuid);
        return p == null || !p.cape ? fallback : p.capeVariant;
    }

    public static int getCapeVariant(class_1657 player, int fallback) {
        Presence p = presence(player);
        return p == null || !p.cape ? fallback : p.capeVariant;
    }

    /**
     * Renders only for other players whose fresh presence has the aura flag.
     */
    public static boolean shouldRenderAura(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.aura).orElse(false); }

    public static int getAuraColor(class_1657 player, int fallback) {
        Presence p = presence(player);
        if (p == null || !p.hasAura()) return fallback;
        return (p.auraAlpha << 24) | (p.auraR << 16) | (p.auraG << 8) | p.auraB;
    }

    /**
     * Returns 0 when the player is unknown, without checking the aura flag, unlike the other aura
     * getters.
     */
    public static int getAuraStyle(class_1657 player) {
        Presence p = presence(player);
        return p == null ? 0 : p.auraStyle;
    }

    public static boolean isAuraPulse(class_1657 player) {
        Presence p = presence(player);
        return p != null && p.auraPulse;
    }

    public static boolean isAuraSpin(class_1657 player) {
        Presence p = presence(player);
        return p != null && p.auraSpin;
    }

    /**
     * Radius and width are turned into scales with floors of 0.35 and 0.4.
     */
    public static float getAuraRadius(class_1657 player, float fallback) {
        Presence p = presence(player);
        return p == null || !p.hasAura() ? fallback : Math.max(0.35f, p.auraRadius / 100.0f);
    }

    public static float getAuraYOffset(class_1657 player, float fallback) {
        Presence p = presence(player);
        return p == null || !p.hasAura() ? fallback : p.auraYOffset / 100.0f;
    }

    public static float getAuraWidth(class_1657 player, float fallback) {
        Presence p = presence(player);
        return p == null || !p.hasAura() ? fallback : Math.max(0.4f, p.auraWidth / 100.0f);
    }


    /**
     * Keeps the stored effect mask, size and count.
     */
    public static void updateHalo(boolean enabled, int color, boolean pulse, boolean spin, int radius, int yOffset, int width) { updateHalo(enabled, color, pulse, spin, radius, yOffset, width, haloEffectMask, haloEffectSize, haloEffectCount); }

    public static void updateHalo(boolean enabled, int color, boolean pulse, boolean spin, int radius, int yOffset, int width, int effects, int effectSize, int effectCount) {
        // Unpacks the colour as ARGB. The unsigned shift keeps alpha in 0..255, so 0xCDA05CFF
        // gives a=205, r=160, g=92 and b=255.
        int a = clampByte(color >>> 24), r = clampByte((color >> 16) & 255), g = clampByte((color >> 8) & 255), b = clampByte(color & 255);
        int nradius = clamp(radius, 20, 120), ny = clamp(yOffset, 140, 320), nwidth = clamp(width, 35, 400);
        // The local mask is clamped to 0..31.
        int nmask = clamp(effects, 0, 31), nsize = clamp(effectSize, 8, 80), ncount = clamp(effectCount, 2, 24);
        boolean changed = halo != enabled || haloRed != r || haloGreen != g || haloBlue != b || haloAlpha != a ||
            haloPulse != pulse || haloSpin != spin || haloRadius != nradius || haloYOffset != ny || haloWidth != nwidth ||
            haloEffectMask != nmask || haloEffectSize != nsize || haloEffectCount != ncount;
        halo = enabled; haloRed = r; haloGreen = g; haloBlue = b; haloAlpha = a; haloPulse = pulse; haloSpin = spin;
        haloRadius = nradius; haloYOffset = ny; haloWidth = nwidth; haloEffectMask = nmask; haloEffectSize = nsize; haloEffectCount = ncount;
        if (changed) publishSoon();
    }

    public static boolean shouldRenderHalo(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.halo).orElse(false); }
    /**
     * Packs alpha with the colour instead of forcing it opaque as the wing and hat colours do.
     */
    public static int getHaloColor(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : (p.haloAlpha << 24) | (p.haloR << 16) | (p.haloG << 8) | p.haloB; }
    public static boolean isHaloPulse(class_1657 player, boolean fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : p.haloPulse; }
    public static boolean isHaloSpin(class_1657 player, boolean fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : p.haloSpin; }
    /**
     * Each value is a percentage turned into a scale, with floors of 0.20 for radius, 0.35 for
     * width and 0.08 for effect size. The effect count has a floor of 2.
     */
    public static float getHaloRadius(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : Math.max(0.20f, p.haloRadius / 100.0f); }
    public static float getHaloYOffset(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : p.haloYOffset / 100.0f; }
    public static float getHaloWidth(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : Math.max(0.35f, p.haloWidth / 100.0f); }
    public static int getHaloEffectMask(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : p.haloEffectMask; }
    public static float getHaloEffectSize(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : Math.max(0.08f, p.haloEffectSize / 100.0f); }
    public static int getHaloEffectCount(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasHalo() ? fallback : Math.max(2, p.haloEffectCount); }



    /**
     * Renders only for other players whose fresh presence has the landing flag.
     */
    public static boolean shouldRenderLandingEffect(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.landing).orElse(false); }
    public static int getLandingColor(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasLanding() ? fallback : (p.landingAlpha << 24) | (p.landingR << 16) | (p.landingG << 8) | p.landingB; }
    /**
     * Like getAuraStyle, this returns 0 for an unknown player without checking the flag.
     */
    public static int getLandingStyle(class_1657 player) { Presence p = presence(player); return p == null ? 0 : p.landingStyle; }
    public static float getLandingRadius(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasLanding() ? fallback : Math.max(0.5f, p.landingRadius / 100.0f); }
    /**
     * The lifetime comes back exactly as received, with no scaling, within 250..2500.
     */
    public static long getLandingLifetime(class_1657 player, long fallback) { Presence p = presence(player); return p == null || !p.hasLanding() ? fallback : p.landingLifetime; }
    public static float getLandingWidth(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasLanding() ? fallback : Math.max(0.4f, p.landingWidth / 100.0f); }

    /**
     * The elytra-trail getters follow the landing pattern: the caller's fallback unless a fresh
     * presence has the flag on.
     */
    public static boolean shouldRenderElytraTrail(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.elytraTrail).orElse(false); }
    public static int getElytraTrailColor(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasElytraTrail() ? fallback : (p.elytraAlpha << 24) | (p.elytraR << 16) | (p.elytraG << 8) | p.elytraB; }
    public static int getElytraTrailLength(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasElytraTrail() ? fallback : p.elytraLength; }
    /**
     * The lifetime is returned unscaled, within 250..4000.
     */
    public static long getElytraTrailLifetime(class_1657 player, long fallback) { Presence p = presence(player); return p == null || !p.hasElytraTrail() ? fallback : p.elytraLifetime; }
    public static float getElytraTrailWidth(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasElytraTrail() ? fallback : Math.max(0.4f, p.elytraWidth / 100.0f); }

    /**
     * The effect-trail getters return the fallback unless a fresh presence has the effect-trail
     * flag on.
     */
    public static boolean shouldRenderEffectTrail(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.effectTrail).orElse(false); }
    public static int getEffectTrailTexture(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasEffectTrail() ? fallback : p.effectTexture; }
    public static int getEffectTrailColor(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasEffectTrail() ? fallback : (p.effectAlpha << 24) | (p.effectR << 16) | (p.effectG << 8) | p.effectB; }
    public static float getEffectTrailSize(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasEffectTrail() ? fallback : Math.max(0.08f, p.effectSize / 100.0f); }
    /**
     * Lifetime and interval are returned unscaled. Height and spread are divided by 100.
     */
    public static long getEffectTrailLifetime(class_1657 player, long fallback) { Presence p = presence(player); return p == null || !p.hasEffectTrail() ? fallback : p.effectLifetime; }
    public static long getEffectTrailInterval(class_1657 player, long fallback) { Presence p = presence(player); return p == null || !p.hasEffectTrail() ? fallback : p.effectInterval; }
    public static float getEffectTrailHeight(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasEffectTrail() ? fallback : p.effectHeight / 100.0f; }
    public static float getEffectTrailSpread(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasEffectTrail() ? fallback : p.effectSpread / 100.0f; }

    public static void updateExtraCosmetics(boolean horns, boolean tail, boolean crown, boolean orbitParticles, int color, int size) {
        // This form always sets hornsRgb to false and keeps the stored horn and crown offsets.
        updateExtraCosmetics(horns, false, tail, crown, orbitParticles, color, size, hornYOffset, crownYOffset);
    }

    public static void updateExtraCosmetics(boolean horns, boolean hornsRgb, boolean tail, boolean crown, boolean orbitParticles, int color, int size, int hornYOffset, int crownYOffset) {
        // This form always turns tail animation on and keeps the stored tail speed.
        updateExtraCosmetics(horns, hornsRgb, tail, true, tailSpeed, crown, orbitParticles, color, size, hornYOffset, crownYOffset);
    }

    public static void updateExtraCosmetics(boolean horns, boolean hornsRgb, boolean tail, boolean tailAnimated, int tailSpeed, boolean crown, boolean orbitParticles, int color, int size, int hornYOffset, int crownYOffset) {
        // The colour is unpacked as ARGB, as in updateHalo.
        int nr = clampByte((color >> 16) & 255), ng = clampByte((color >> 8) & 255), nb = clampByte(color & 255), na = clampByte(color >>> 24);
        int ns = clamp(size, 50, 180); int ny = clamp(hornYOffset, 120, 210); int cy = clamp(crownYOffset, 120, 220); int speed = clamp(tailSpeed, 20, 220);
        // The parameters shadow the static fields, so every stored value is named through the
        // class to compare old against new.
        boolean changed = ModOnlineReporter.horns != horns || ModOnlineReporter.hornsRgb != hornsRgb || ModOnlineReporter.tail != tail || ModOnlineReporter.tailAnimated != tailAnimated || ModOnlineReporter.tailSpeed != speed || ModOnlineReporter.crown != crown || ModOnlineReporter.orbitParticles != orbitParticles || extraRed != nr || extraGreen != ng || extraBlue != nb || extraAlpha != na || extraSize != ns || ModOnlineReporter.hornYOffset != ny || ModOnlineReporter.crownYOffset != cy;
        ModOnlineReporter.horns = horns; ModOnlineReporter.hornsRgb = hornsRgb; ModOnlineReporter.tail = tail; ModOnlineReporter.tailAnimated = tailAnimated; ModOnlineReporter.tailSpeed = speed; ModOnlineReporter.crown = crown; ModOnlineReporter.orbitParticles = orbitParticles;
        extraRed = nr; extraGreen = ng; extraBlue = nb; extraAlpha = na; extraSize = ns; ModOnlineReporter.hornYOffset = ny; ModOnlineReporter.crownYOffset = cy;
        if (changed) publishSoon();
    }

    public static boolean shouldRenderHorns(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.horns).orElse(false); }
    /**
     * Tail rendering needs only the tail flag, not the other extra cosmetics.
     */
    public static boolean shouldRenderTail(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.tail).orElse(false); }
    /**
     * Animation and speed are read only while the tail is on. The speed has a floor of 0.20, so
     * 100 gives 1.0.
     */
    public static boolean isTailAnimated(class_1657 player, boolean fallback) { Presence p = presence(player); return p == null || !p.tail ? fallback : p.tailAnimated; }
    public static float getTailSpeed(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.tail ? fallback : Math.max(0.20f, p.tailSpeed / 100.0f); }
    public static boolean shouldRenderCrown(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.crown).orElse(false); }
    public static boolean shouldRenderOrbitParticles(class_1657 player) { return !isSelf(player) && Optional.ofNullable(presence(player)).map(p -> p.orbitParticles).orElse(false); }
    /**
     * The shared extra colour is returned when any of horns, tail, crown or orbit particles is on.
     */
    public static int getExtraCosmeticColor(class_1657 player, int fallback) { Presence p = presence(player); return p == null || !p.hasExtraCosmetics() ? fallback : (p.extraAlpha << 24) | (p.extraR << 16) | (p.extraG << 8) | p.extraB; }
    /**
     * RGB horns need both the horn flag and the RGB flag.
     */
    public static boolean isHornsRgb(class_1657 player) { Presence p = presence(player); return p != null && p.horns && p.hornsRgb; }
    public static float getExtraCosmeticSize(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasExtraCosmetics() ? fallback : Math.max(0.50f, p.extraSize / 100.0f); }
    public static float getHornYOffset(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasExtraCosmetics() ? fallback : p.hornYOffset / 100.0f; }
    public static float getCrownYOffset(class_1657 player, float fallback) { Presence p = presence(player); return p == null || !p.hasExtraCosmetics() ? fallback : p.crownYOffset / 100.0f; }

    /**
     * Accepts either a name or a uuid, with the uuid tried first.
     */
    public static boolean isModUser(String playerName, String uuid) { return presence(playerName, uuid) != null; }

    /**
     * Looks up by name only and returns the server string exactly as the remote player sent it. An
     * unknown player gives "".
     */
    public static String getServer(String playerName) {
        Presence p = presence(playerName, "");
        return p == null ? "" : p.server;
    }

    /**
     * Returns "" when the player is unknown, has no title, or reports the status "stopped" in any
     * case. Otherwise it passes the title, plus " — " and the artist when the artist is not blank,
     * to ModLanguage.translate as the template argument.
     */
    public static String getListening(String playerName) {
        Presence p = presence(playerName, "");
        if (p == null || p.musicTitle.isBlank() || "stopped".equalsIgnoreCase(p.musicStatus)) return "";
        return ModLanguage.translate("Слушает: %s", p.musicTitle + (p.musicArtist.isBlank() ? "" : " — " + p.musicArtist));
    }

    /**
     * Tries the lowercased method_5667 string in the uuid map first, then the profile name in the
     * name map. Expired entries are skipped in both, and any exception from the name path gives
     * null.
     */
    private static Presence presence(class_1657 player) {
        if (player == null) return null;
        Presence byUuid = PRESENCE_BY_UUID.get(player.method_5667().toString().toLowerCase());
        if (byUuid != null && !byUuid.isExpired()) return byUuid;
        try {
            String name = profileName(player.method_7334());
            Presence byName = name == null ? null : PRESENCE_BY_NAME.get(name.toLowerCase());
            return byName != null && !byName.isExpired() ? byName : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * A blank or null uuid skips the uuid map, and a blank or null name skips the name map. If
     * neither gives a fresh entry, the result is null.
     */
    private static Presence presence(String playerName, String uuid) {
        if (uuid != null && !uuid.isBlank()) {
            Presence byUuid = PRESENCE_BY_UUID.get(uuid.toLowerCase());
            if (byUuid != null && !byUuid.isExpired()) return byUuid;
        }
        if (playerName != null && !playerName.isBlank()) {
            Presence byName = PRESENCE_BY_NAME.get(playerName.toLowerCase());
            if (byName != null && !byName.isExpired()) return byName;
        }
        return null;
    }

    /**
     * Checks object identity with field_1724 first, then the method_5667 strings ignoring case,
     * then profile names ignoring case. Blank values never match, and any Throwable counts as not
     * self.
     */
    private static boolean isSelf(class_1657 player) {
        if (player == null) return false;
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1724 == null) return false;
            if (player == mc.field_1724) return true;
            String playerUuid = player.method_5667() == null ? "" : player.method_5667().toString();
            String selfUuid = mc.field_1724.method_5667() == null ? "" : mc.field_1724.method_5667().toString();
            if (!playerUuid.isBlank() && playerUuid.equalsIgnoreCase(selfUuid)) return true;
            String playerName = profileName(player.method_7334());
            String selfName = profileName(mc.field_1724.method_7334());
            return playerName != null && !playerName.isBlank() && playerName.equalsIgnoreCase(selfName);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The string form of isSelf, with the same uuid-then-name order, the same blank handling and
     * the same Throwable handling.
     */
    private static boolean isSelf(String playerName, String uuid) {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1724 == null) return false;
            String selfUuid = mc.field_1724.method_5667() == null ? "" : mc.field_1724.method_5667().toString();
            if (uuid != null && !uuid.isBlank() && uuid.equalsIgnoreCase(selfUuid)) return true;
            String selfName = profileName(mc.field_1724.method_7334());
            return playerName != null && !playerName.isBlank() && playerName.equalsIgnoreCase(selfName);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * null is encoded as the empty string, so a missing value still produces key= in the query.
     */
    private static String encode(String value) { return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8); }

    private static String normalizeServer(String value) {
        String s = (value == null ? "" : value).trim().toLowerCase();
        if (s.startsWith("minecraft://")) s = s.substring("minecraft://".length());
        else if (s.startsWith("mc://")) s = s.substring("mc://".length());
        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(":25565")) s = s.substring(0, s.length() - 6);
        return s;
    }

    /**
     * Clamps to 0..255, so "300" gives 255 and "-4" gives 0. Digits too long for an int give the
     * fallback.
     */
    private static int parseByte(String value, int fallback) { try { return clampByte(Integer.parseInt(value)); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * The key is matched with its surrounding quotes, so looking up "r" never matches "hat_r" or
     * "trails_r". Only the first occurrence inside the object is used. An escaped quote stays
     * inside the value.
     */
    private static String stringField(String body, String key, String fallback) { Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body); return m.find() ? unescape(m.group(1)) : fallback; }
    /**
     * Uses the same quoted-key matching as stringField, accepts only an unquoted integer, and
     * clamps it to 0..255 through parseByte.
     */
    private static int intField(String body, String key, int fallback) { Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(body); return m.find() ? parseByte(m.group(1), fallback) : fallback; }
    /**
     * Clamps to the caller's range. "wing_size":40 with 65..180 gives 65. A quoted number or an
     * out-of-int-range value gives the fallback.
     */
    private static int intFieldRaw(String body, String key, int fallback, int min, int max) { Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(body); if (!m.find()) return fallback; try { return clamp(Integer.parseInt(m.group(1)), min, max); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Accepts only unquoted literal true or false. A value such as "true" in quotes gives the
     * fallback.
     */
    private static boolean boolField(String body, String key, boolean fallback) { Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(true|false)").matcher(body); return m.find() ? Boolean.parseBoolean(m.group(1)) : fallback; }
    /**
     * Used for every colour channel and alpha on both the sending and the receiving side.
     */
    private static int clampByte(int value) { return Math.max(0, Math.min(255, value)); }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static String unescape(String value) { return value.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"); }

    /**
     * Reads the name reflectively, trying getName() first and then name(). A null profile, a
     * missing method or a non-String result gives "".
     */
    private static String profileName(Object profile) {
        if (profile == null) return "";
        try {
            Object value = profile.getClass().getMethod("getName").invoke(profile);
            return value instanceof String s ? s : "";
        } catch (ReflectiveOperationException ignored) {
            try {
                Object value = profile.getClass().getMethod("name").invoke(profile);
                return value instanceof String s ? s : "";
            } catch (ReflectiveOperationException ignored2) { return ""; }
        }
    }

    /**
     * One remote player's state as parsed from a single reply object. Every number is already
     * clamped at parse time, and receivedAt drives expiry.
     */
    private record Presence(String name, String uuid, String server, String wings, boolean wingAnimated, int wingShape, int wingSize, int r, int g, int b, boolean hat, int hatR, int hatG, int hatB, boolean hatRainbow, int hatStyle, int hatHeight, int hatRadius, int hatRainbowSpeed, boolean hatFollowSneaking, boolean trails, int trailsR, int trailsG, int trailsB, int trailsAlpha, int trailsPreset, int trailsBottom, int trailsTop, int trailsLength, int trailsWidth, boolean cape, int capeVariant, boolean aura, int auraR, int auraG, int auraB, int auraAlpha, int auraStyle, boolean auraPulse, boolean auraSpin, int auraRadius, int auraYOffset, int auraWidth, boolean halo, int haloR, int haloG, int haloB, int haloAlpha, boolean haloPulse, boolean haloSpin, int haloRadius, int haloYOffset, int haloWidth, int haloEffectMask, int haloEffectSize, int haloEffectCount, boolean landing, int landingR, int landingG, int landingB, int landingAlpha, int landingStyle, int landingRadius, int landingLifetime, int landingWidth, boolean elytraTrail, int elytraR, int elytraG, int elytraB, int elytraAlpha, int elytraLength, int elytraLifetime, int elytraWidth, boolean effectTrail, int effectTexture, int effectR, int effectG, int effectB, int effectAlpha, int effectSize, int effectLifetime, int effectInterval, int effectHeight, int effectSpread, boolean horns, boolean hornsRgb, boolean tail, boolean tailAnimated, int tailSpeed, boolean crown, boolean orbitParticles, int extraR, int extraG, int extraB, int extraAlpha, int extraSize, int hornYOffset, int crownYOffset, String musicTitle, String musicArtist, String musicStatus, boolean gpsActive, int gpsX, int gpsY, int gpsZ, int gpsStamp, int gpsR, int gpsG, int gpsB, long receivedAt) {
        // Any wings value other than "butterfly" or "classic", including the default "none",
        // counts as no wings.
        private boolean hasWings() { return "butterfly".equals(wings) || "classic".equals(wings); }
        private boolean hasHat() { return hat; }
        private boolean hasTrails() { return trails; }
        private boolean hasCape() { return cape; }
        private boolean hasAura() { return aura; }
        private boolean hasHalo() { return halo; }
        private boolean hasLanding() { return landing; }
        private boolean hasElytraTrail() { return elytraTrail; }
        private boolean hasEffectTrail() { return effectTrail; }
        // True when at least one of horns, tail, crown or orbit particles is on. It gates the
        // shared colour, size and offsets.
        private boolean hasExtraCosmetics() { return horns || tail || crown || orbitParticles; }
        // The comparison is strict, so an entry received exactly 150 000 ms ago is still fresh and
        // one received 150 001 ms ago is expired.
        private boolean isExpired() { return System.currentTimeMillis() - receivedAt > REMOTE_PRESENCE_TTL_MS; }
    }
}
