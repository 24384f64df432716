// Stand-in for Minecraft's Player (net.minecraft.world.entity.player, part of the host game).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A player: a living entity with a game profile and abilities. */
public abstract class Player extends LivingEntity {
    private static final double EYE_HEIGHT = 1.62;

    private final GameProfile profile;
    private final Abilities abilities = new Abilities();

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    /** Applies changed abilities: a player who may not fly stops flying. */
    public void m_6885_() {
        if (!abilities.f_35936_) {
            abilities.f_35935_ = false;
        }
    }

    /** Eye position: 1.62 above the feet. */
    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20186_() + EYE_HEIGHT, m_20189_());
    }
}
