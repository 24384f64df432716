// Stand-in for Minecraft's id registry, the type of BuiltInRegistries.f_257033_ (part of the host game).
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Values by id and ids by value. */
public final class Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> idByValue = new HashMap<>();

    void register(String id, T value) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        byId.put(location, value);
        idByValue.put(value, location);
    }

    /** The value registered under id, if any. */
    public Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The id of value; null if it isn't registered. */
    public ResourceLocation m_7981_(T value) {
        return idByValue.get(value);
    }
}
