// Stand-in for Minecraft's BlockPos (net.minecraft.core, part of the host game).
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** Integer coordinates of one block. */
public final class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    private BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block that contains the given point (each coordinate floored). */
    public static BlockPos m_274446_(Vec3 position) {
        return new BlockPos((int) Math.floor(position.f_82479_), (int) Math.floor(position.f_82480_), (int) Math.floor(position.f_82481_));
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }
}
