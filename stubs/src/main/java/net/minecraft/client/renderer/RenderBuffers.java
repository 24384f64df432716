// Stand-in for Minecraft's render buffers holder (net.minecraft.client.renderer, part of the host game).
package net.minecraft.client.renderer;

public final class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    /** The immediate buffer source. */
    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }
}
