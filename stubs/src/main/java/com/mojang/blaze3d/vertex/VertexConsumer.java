// Stand-in for Minecraft's VertexConsumer (com.mojang.blaze3d.vertex, part of the host game).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Takes vertices built as a chain (position, color, normal, end); world geometry isn't drawn here, so they are dropped. */
public final class VertexConsumer {
    public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        return this;
    }

    /** Ends the vertex. */
    public void m_5752_() {
    }
}
