package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft 1.21.4's local player (intermediary class_746). */
public class class_746 extends class_742 {
    public class_746(GameProfile profile) {
        super(profile);
    }
}
