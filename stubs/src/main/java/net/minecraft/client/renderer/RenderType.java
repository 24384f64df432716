// Stand-in for Minecraft's RenderType (net.minecraft.client.renderer, part of the host game).
package net.minecraft.client.renderer;

/** How geometry is drawn; only the line type is used. */
public final class RenderType {
    private static final RenderType LINES = new RenderType();

    private RenderType() {
    }

    /** The line render type. */
    public static RenderType m_110504_() {
        return LINES;
    }
}
