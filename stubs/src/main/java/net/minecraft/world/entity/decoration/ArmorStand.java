// Stand-in for Minecraft's ArmorStand (net.minecraft.world.entity.decoration, part of the host game).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level, double x, double y, double z) {
        super(level);
        m_6034_(x, y, z);
    }
}
