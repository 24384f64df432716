// Stand-in for Minecraft's NativeImage (com.mojang.blaze3d.platform, part of the host game): an RGBA image in memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private BufferedImage image;

    /** Wraps pixels (used by the screenshot stand-in). */
    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    /** Decodes a PNG (or other ImageIO format) from the stream. */
    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Not a readable image");
        }
        return new NativeImage(decoded);
    }

    public int m_84982_() {
        return image.getWidth();
    }

    public int m_85084_() {
        return image.getHeight();
    }

    /** Pixel at x,y packed as ABGR (alpha in the top byte, red in the low byte). */
    public int m_84985_(int x, int y) {
        int argb = image.getRGB(x, y);
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    /** Writes the image as PNG. */
    public void m_85066_(Path file) throws IOException {
        ImageIO.write(image, "png", file.toFile());
    }

    /** Frees the pixels; the image can't be used afterwards. */
    @Override
    public void close() {
        image = null;
    }
}
