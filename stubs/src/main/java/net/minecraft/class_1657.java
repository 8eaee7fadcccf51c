package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft 1.21.4's player entity (intermediary class_1657). */
public class class_1657 extends class_1309 {
    private final GameProfile profile;

    /**
     * Unlike the game's constructor, needs no world.
     */
    public class_1657(GameProfile profile) {
        this.profile = profile;
        this.uuid = profile.getId();
        this.name = class_2561.method_43470(profile.getName());
    }

    public GameProfile method_7334() {
        return profile;
    }
}
