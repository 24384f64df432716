// Stand-in for Minecraft's DynamicTexture (net.minecraft.client.renderer.texture, part of the host game).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture made from an image. Nothing here draws textures, so no pixels are kept. */
public final class DynamicTexture {
    public DynamicTexture(NativeImage image) {
    }
}
