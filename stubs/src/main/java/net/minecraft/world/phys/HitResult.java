// Stand-in for Minecraft's HitResult (net.minecraft.world.phys, part of the host game).
package net.minecraft.world.phys;

/** What the crosshair points at: nothing, a block or an entity, and where. */
public class HitResult {
    public enum Type {
        MISS, BLOCK, ENTITY
    }

    private final Type type;
    private final Vec3 location;

    public HitResult(Type type, Vec3 location) {
        this.type = type;
        this.location = location;
    }

    public Type m_6662_() {
        return type;
    }

    /** The point that was hit (for a miss: the end of the reach). */
    public Vec3 m_82450_() {
        return location;
    }
}
