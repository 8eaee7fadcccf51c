/*
 * Serves one loopback HTTP context whose handler parses the raw query into an insertion-ordered
 * map, branches on the action value and always answers status 200 with a JSON body, so failure
 * shows only as success false inside it. The concurrent clients map, keyed by id, is the only
 * state shared across requests; an expired entry stays in it until an offline call for its id and
 * is merely skipped when players is built. The constructor already starts listening, and stop
 * releases the port.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Working replacement for the presence endpoint (.../mod/api.php) that ModOnlineReporter calls, on
 * the loopback address only. heartbeat stores every parameter a client id sent and when; offline
 * drops the id; players lists, as flat JSON objects, every id heard from in the last 150 s, only
 * those of the given server when one is named.
 */
public final class PresenceServer {
    private static final long TTL_MS = 150_000L;
    /**
     * The keys that ModOnlineReporter reads as strings: always quoted, so that a name, title or
     * artist such as "1999" or "true" still reads as a string.
     */
    private static final Set<String> STRING_KEYS = Set.of("name", "uuid", "server", "mod_version", "wings", "music_title", "music_artist", "music_status");
    private final Map<String, Entry> clients = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PresenceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mod/api.php", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new PresenceServer(Integer.parseInt(args[0]));
        System.out.println("Presence replacement on http://127.0.0.1:" + args[0] + "/mod/api.php");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String action = query.getOrDefault("action", "");
        String id = query.getOrDefault("id", "");
        String body;
        if ("heartbeat".equals(action) && !id.isBlank()) {
            clients.put(id, new Entry(query, System.currentTimeMillis()));
            System.out.println("heartbeat from " + query.getOrDefault("name", "?") + " on " + query.getOrDefault("server", "") + ": " + query.size() + " values");
            body = "{\"success\":true}";
        } else if ("offline".equals(action)) {
            clients.remove(id);
            body = "{\"success\":true}";
        } else if ("players".equals(action)) {
            String server = query.getOrDefault("server", "");
            StringJoiner players = new StringJoiner(",");
            long now = System.currentTimeMillis();
            for (Entry entry : clients.values()) {
                if (now - entry.receivedAt > TTL_MS) continue;
                if (!server.isBlank() && !server.equals(entry.values.getOrDefault("server", ""))) continue;
                players.add(json(entry.values));
            }
            body = "{\"success\":true,\"players\":[" + players + "]}";
        } else {
            body = "{\"success\":false}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * One flat object; the action and id are not echoed. Outside the string keys, true, false and
     * whole numbers go bare; everything else goes as a quoted string.
     */
    private static String json(Map<String, String> values) {
        StringJoiner object = new StringJoiner(",", "{", "}");
        for (Map.Entry<String, String> value : values.entrySet()) {
            if ("action".equals(value.getKey()) || "id".equals(value.getKey())) continue;
            String v = value.getValue();
            boolean bare = !STRING_KEYS.contains(value.getKey()) && (v.equals("true") || v.equals("false") || v.matches("-?\\d{1,10}"));
            object.add(quote(value.getKey()) + ":" + (bare ? v : quote(v)));
        }
        return object.toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private record Entry(Map<String, String> values, long receivedAt) {
    }
}
