// Stand-in for Minecraft's MultiBufferSource (net.minecraft.client.renderer, part of the host game).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** A source drawn when a type's batch is ended; world geometry isn't drawn here. */
    final class BufferSource implements MultiBufferSource {
        private final VertexConsumer consumer = new VertexConsumer();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return consumer;
        }

        /** Ends the batch of type. */
        public void m_109912_(RenderType type) {
        }
    }
}
