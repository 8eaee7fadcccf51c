package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import standin.Recorder;

/**
 * Stand-in for Minecraft 1.21.4's client world (intermediary class_638): the players and entities a
 * run puts in it. Particles added and sounds played are recorded, not shown or heard.
 */
public class class_638 {
    public final List<class_742> players = new ArrayList<>();
    public final List<class_1297> entities = new ArrayList<>();

    /** Adds a player to both lists, as the game does when a player comes into range. */
    public void addPlayer(class_742 player) {
        players.add(player);
        entities.add(player);
    }

    public List<class_742> method_18456() {
        return players;
    }

    public Iterable<class_1297> method_18112() {
        return entities;
    }

    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
        Recorder.PARTICLES.add(new Recorder.Particle(particle.name(), x, y, z, vx, vy, vz));
    }

    public void method_8396(class_1657 source, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        Recorder.SOUNDS.add(new Recorder.Sound(sound.name(), pos, volume, pitch));
    }
}
