// Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui, part of the host game): 2D drawing on the frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/** Draws in GUI units onto a frame image in pixels (scaled by the GUI scale), through its pose stack. */
public final class GuiGraphics {
    private final BufferedImage frame;
    private final int guiScale;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(BufferedImage frame, int guiScale) {
        this.frame = frame;
        this.guiScale = guiScale;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    /** Fills the rectangle between the two corners with an ARGB color. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        Graphics2D graphics = graphics();
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        graphics.dispose();
    }

    public void m_280430_(Font font, Component text, int x, int y, int color) {
        m_280488_(font, text.getString(), x, y, color);
    }

    /** Draws text with its top-left at x,y; a color without alpha counts as opaque. */
    public void m_280488_(Font font, String text, int x, int y, int color) {
        Graphics2D graphics = graphics();
        graphics.setFont(font.awtFont);
        graphics.setColor(new Color((color >>> 24) == 0 ? color | 0xFF000000 : color, true));
        graphics.drawString(text, (float) x, y + font.ascent());
        graphics.dispose();
    }

    /** A tooltip: the text in a dark box whose top-left is at x,y. */
    public void m_280557_(Font font, Component text, int x, int y) {
        String string = text.getString();
        m_280509_(x, y, x + font.width(string) + 6, y + 14, 0xF0100010);
        m_280488_(font, string, x + 3, y + 3, 0xFFFFFFFF);
    }

    /** A Graphics2D for the frame with GUI scale and current pose applied (2D part of the matrix). */
    private Graphics2D graphics() {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        AffineTransform transform = AffineTransform.getScaleInstance(guiScale, guiScale);
        transform.concatenate(new AffineTransform(matrix.m00(), matrix.m01(), matrix.m10(), matrix.m11(), matrix.m30(), matrix.m31()));
        Graphics2D graphics = frame.createGraphics();
        graphics.setTransform(transform);
        return graphics;
    }
}
