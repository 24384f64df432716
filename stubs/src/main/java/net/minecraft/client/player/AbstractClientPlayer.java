// Stand-in for Minecraft's client-side player base (net.minecraft.client.player, part of the host game).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player on the client, with a skin (the default one: no skins are fetched here). */
public abstract class AbstractClientPlayer extends Player {
    private static final ResourceLocation DEFAULT_SKIN = ResourceLocation.m_135820_("minecraft:textures/entity/player/default.png");

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Whether a skin of its own is loaded. */
    public boolean m_108559_() {
        return false;
    }

    /** Skin texture id. */
    public ResourceLocation m_108560_() {
        return DEFAULT_SKIN;
    }

    /** Skin model name: "default" or "slim". */
    public String m_108564_() {
        return "default";
    }
}
