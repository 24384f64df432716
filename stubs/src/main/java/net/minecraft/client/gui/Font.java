// Stand-in for Minecraft's text Font (net.minecraft.client.gui, part of the host game).
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

/** A Java2D monospace font about 8 GUI units high. */
public final class Font {
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);

    final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);

    /** Width of text in GUI units. */
    public int width(String text) {
        return (int) Math.ceil(awtFont.getStringBounds(text, CONTEXT).getWidth());
    }

    /** Height above the baseline in GUI units. */
    float ascent() {
        return awtFont.getLineMetrics("A", CONTEXT).getAscent();
    }
}
