// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity, part of the host game).
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with a body and head yaw, an arm swing and a held item. */
public abstract class LivingEntity extends Entity {
    /** Body yaw in degrees. */
    public float f_20883_;
    /** True while the arm is swinging. */
    public boolean f_20911_;

    private float headYaw;
    private ItemStack mainHandItem = ItemStack.f_41583_;

    protected LivingEntity(Level level) {
        super(level);
    }

    public float m_6080_() {
        return headYaw;
    }

    public void m_5616_(float headYaw) {
        this.headYaw = headYaw;
    }

    /** The main-hand item stack. */
    public ItemStack m_21205_() {
        return mainHandItem;
    }

    /** Puts stack in hand. */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            this.mainHandItem = stack;
        }
    }
}
