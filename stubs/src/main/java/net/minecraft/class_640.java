package net.minecraft;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft 1.21.4's tab list entry (intermediary class_640): profile and skin. */
public class class_640 {
    private final GameProfile profile;
    private final class_8685 skin;

    public class_640(GameProfile profile, class_2960 skinTexture) {
        this.profile = profile;
        this.skin = new class_8685(skinTexture);
    }

    public GameProfile method_2966() {
        return profile;
    }

    public class_8685 method_52810() {
        return skin;
    }
}
