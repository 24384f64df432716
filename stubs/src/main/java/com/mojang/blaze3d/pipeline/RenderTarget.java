// Stand-in for Minecraft's RenderTarget (com.mojang.blaze3d.pipeline, part of the host game): the frame being drawn.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

/** Holds the current frame as an image of the window's pixel size. */
public final class RenderTarget {
    private final BufferedImage image;

    public RenderTarget(int width, int height) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** The frame's pixels. */
    public BufferedImage image() {
        return image;
    }
}
