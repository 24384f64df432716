// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer, part of the host game).
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The client's world: its entities by id and its game time. */
public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    /** Adds entity under id (replacing any entity with that id). */
    public void m_104627_(int id, Entity entity) {
        entities.put(id, entity);
    }

    /** Removes the entity with id, if present. */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        entities.remove(id);
    }

    /** Stand-in client hook: all entities, in the order they were added. */
    public Collection<Entity> entities() {
        return Collections.unmodifiableCollection(entities.values());
    }

    /** Stand-in client hook: one client tick passes (game time +1). */
    public void tick() {
        gameTime++;
    }
}
