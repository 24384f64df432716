// Stand-in for Minecraft's Level (net.minecraft.world.level, part of the host game).
package net.minecraft.world.level;

/** A world; here it only counts game time. */
public abstract class Level {
    protected long gameTime;

    /** Game time in ticks. */
    public long m_46467_() {
        return gameTime;
    }
}
