// Stand-in for Minecraft's render camera (net.minecraft.client, part of the host game).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The point the world is rendered from during one frame. */
public final class Camera {
    private final Vec3 position;

    public Camera(Vec3 position) {
        this.position = position;
    }

    /** Camera position in world coordinates. */
    public Vec3 m_90583_() {
        return position;
    }
}
