// Stand-in for Minecraft's texture manager (net.minecraft.client.renderer.texture, part of the host game).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/** Keeps the registered dynamic textures by id. */
public final class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private int nextSerial = 1;

    /** Registers texture under a fresh id "minecraft:dynamic/<name>_<n>" and returns that id. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        ResourceLocation id = ResourceLocation.m_135820_("minecraft:dynamic/" + name + "_" + nextSerial++);
        textures.put(id, texture);
        return id;
    }

    /** Releases the texture registered under id. */
    public void m_118513_(ResourceLocation id) {
        textures.remove(id);
    }
}
