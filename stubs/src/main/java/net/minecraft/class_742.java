package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft 1.21.4's client-side player (intermediary class_742). */
public class class_742 extends class_1657 {
    public class_742(GameProfile profile) {
        super(profile);
    }
}
