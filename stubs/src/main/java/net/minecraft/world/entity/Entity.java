// Stand-in for Minecraft's Entity (net.minecraft.world.entity, part of the host game).
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something in the world with an id, a position, rotations and a few state flags. */
public abstract class Entity {
    public enum RemovalReason {
        DISCARDED
    }

    private static int nextId = 1;

    /** No-physics flag: the entity ignores collisions. */
    public boolean f_19794_;

    private final Level level;
    private int id = nextId++;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private boolean invisible;
    private boolean sneaking;
    private boolean sprinting;
    private boolean onGround;
    private Component customName;
    // The next four are only set by the mod; their roles are read from its call sites.
    /** m_20242_: set true on every spawned actor, preview and camera rig beside no-physics: no gravity. */
    private boolean noGravity;
    /** m_20331_: set true on the same entities: can't be hurt. */
    private boolean invulnerable;
    /** m_20225_: set true only on player-shaped actors and previews; its role isn't visible from the call sites. */
    private boolean playerActorFlag;
    /** m_20340_: true on actors right where their custom name is set, false on rig and preview: name tag shown. */
    private boolean customNameVisible;

    protected Entity(Level level) {
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public Level m_9236_() {
        return level;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    /** Sets the position. */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Teleports to x,y,z. */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** Yaw in degrees (0 faces +Z, 90 faces -X). */
    public float m_146908_() {
        return yaw;
    }

    /** Pitch in degrees (positive looks down). */
    public float m_146909_() {
        return pitch;
    }

    public void m_146922_(float yaw) {
        this.yaw = yaw;
    }

    public void m_146926_(float pitch) {
        this.pitch = pitch;
    }

    /** Unit vector the entity looks along, from yaw and pitch. */
    public Vec3 m_20154_() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horizontal = Math.cos(pitchRad);
        return new Vec3(-Math.sin(yawRad) * horizontal, -Math.sin(pitchRad), Math.cos(yawRad) * horizontal);
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    /** Is sneaking (shift held). */
    public boolean m_6144_() {
        return sneaking;
    }

    /** Is crouching (the pose that sneaking gives). */
    public boolean m_6047_() {
        return m_20089_() == Pose.CROUCHING;
    }

    public void m_20260_(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public Pose m_20089_() {
        return sneaking ? Pose.CROUCHING : Pose.STANDING;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    /** Stand-in client hook: start or stop sprinting. */
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_20096_() {
        return onGround;
    }

    /** Stand-in client hook: the entity stands on the ground or not. */
    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void m_20225_(boolean value) {
        this.playerActorFlag = value;
    }

    public void m_20340_(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }
}
