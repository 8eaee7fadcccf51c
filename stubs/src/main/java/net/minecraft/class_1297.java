package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft 1.21.4's entity base class (intermediary class_1297). A run places it
 * and moves it through the public fields; the previous position (field_6014/6036/5969) is what
 * the game keeps for interpolation.
 */
public class class_1297 {
    public UUID uuid = UUID.randomUUID();
    public class_2561 name = class_2561.method_43470("Entity");
    public double x;
    public double y;
    public double z;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public class_243 velocity = new class_243(0.0, 0.0, 0.0);
    public float yaw;
    public float pitch;
    public int field_6012;
    public boolean onGround = true;
    public boolean invisible;
    public boolean sneaking;
    public class_4050 pose = class_4050.field_18076;

    /** Moves the entity, keeping the old position as the previous one, as a game tick does. */
    public void setPos(double x, double y, double z) {
        this.field_6014 = this.x;
        this.field_6036 = this.y;
        this.field_5969 = this.z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return name;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(class_3532.method_16436(tickDelta, field_6014, x), class_3532.method_16436(tickDelta, field_6036, y),
                class_3532.method_16436(tickDelta, field_5969, z));
    }

    public class_243 method_18798() {
        return velocity;
    }

    public float method_36454() {
        return yaw;
    }

    /**
     * tickDelta is ignored, whereas the game interpolates the pitch.
     */
    public float method_5695(float tickDelta) {
        return pitch;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public boolean method_5767() {
        return invisible;
    }

    public boolean method_5805() {
        return true;
    }

    public class_4050 method_18376() {
        return pose;
    }
}
