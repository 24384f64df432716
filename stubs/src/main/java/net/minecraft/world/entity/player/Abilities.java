// Stand-in for Minecraft's player abilities (net.minecraft.world.entity.player, part of the host game).
package net.minecraft.world.entity.player;

public final class Abilities {
    /** Can't be hurt. */
    public boolean f_35934_;
    /** Is flying. */
    public boolean f_35935_;
    /** May fly. */
    public boolean f_35936_;
}
