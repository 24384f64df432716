// Stand-in for Minecraft's EntityHitResult (net.minecraft.world.phys, part of the host game).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A hit on an entity, located at the entity's position. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        super(Type.ENTITY, entity.m_20182_());
        this.entity = entity;
    }

    public Entity m_82443_() {
        return entity;
    }
}
