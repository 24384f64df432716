// Stand-in for Minecraft's Screenshot helper (net.minecraft.client, part of the host game).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

public final class Screenshot {
    private Screenshot() {
    }

    /** A copy of the target's current frame. */
    public static NativeImage m_92279_(RenderTarget target) {
        BufferedImage frame = target.image();
        BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        copy.setData(frame.getData());
        return new NativeImage(copy);
    }
}
