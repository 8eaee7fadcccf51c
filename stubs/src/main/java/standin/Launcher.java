package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.calmera.client.events.impl.EventRender2D;
import dev.calmera.client.events.impl.EventRender3D;
import dev.calmera.client.events.impl.EventTick;
import dev.calmera.calmera;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1041;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_5498;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Stand-in for the game's start, doing the host's part and no more: it sets up the stand-in client
 * with a window, a world and a few players, reads fabric.mod.json, creates the client entrypoint
 * and calls it, then runs frames, posting the events as the mod's mixins would, and prints what
 * the mod drew.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        boot();
        for (int frame = 1; frame <= 40; frame++) {
            frame();
            if (frame % 10 == 0) {
                System.out.println("frame " + frame + ": " + Recorder.summary());
                System.out.println("  text: " + Recorder.TEXTS.stream().map(Recorder.Text::text).distinct().toList());
            }
            Recorder.clear();
            Thread.sleep(50L);
        }
        System.exit(0);
    }

    /**
     * Starts the client and the mod once; later calls return at once.
     */
    public static synchronized void boot() throws Exception {
        class_310 client = class_310.method_1551();
        if (client.window != null) return;
        client.window = new class_1041(1280, 720, 2.0);
        client.field_1690.perspective = class_5498.field_26665;
        class_746 self = new class_746(new GameProfile(UUID.randomUUID(), "Steve"));
        self.setPos(0.0, 64.0, 0.0);
        self.setPos(0.0, 64.0, 0.0);
        client.field_1724 = self;
        client.field_1687 = new class_638();
        client.field_1687.addPlayer(self);
        client.networkHandler = new class_634();
        client.networkHandler.entries.add(new class_640(self.method_7334(), class_2960.method_60655("minecraft", "skins/steve")));
        addPlayer("Alex", 6.0, 3.0);
        addPlayer("Builder_42", -14.0, 9.0);
        addPlayer("Notch", 25.0, -30.0);
        client.serverEntry = new class_642("play.example.net");
        client.field_1773.method_19418().pos = self.method_19538().method_1031(0.0, 1.62, 0.0);

        JsonObject mod = JsonParser.parseReader(new InputStreamReader(
                Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        System.out.println("Starting " + mod.get("id").getAsString() + " " + mod.get("version").getAsString() + " through " + entrypoint);
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
    }

    /**
     * Adds another player to the world and the tab list, on the ground at x, z.
     */
    public static class_742 addPlayer(String name, double x, double z) {
        class_310 client = class_310.method_1551();
        class_742 player = new class_742(new GameProfile(UUID.randomUUID(), name));
        player.setPos(x, 64.0, z);
        player.setPos(x, 64.0, z);
        client.field_1687.addPlayer(player);
        client.networkHandler.entries.add(new class_640(player.method_7334(), class_2960.method_60655("minecraft", "skins/" + name.toLowerCase())));
        return player;
    }

    /**
     * One frame: the client tick, the world render and the HUD render.
     */
    public static void frame() {
        class_310 client = class_310.method_1551();
        client.window.pollEvents();
        calmera.EVENT_BUS.post(new EventTick());
        calmera.EVENT_BUS.post(new EventRender3D.Game(new class_4587(), 0.5f));
        calmera.EVENT_BUS.post(new EventRender2D(new class_332(client)));
    }
}
