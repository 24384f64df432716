// Stand-in for Minecraft's game window (com.mojang.blaze3d.platform, part of the host game).
package com.mojang.blaze3d.platform;

/** Window size in pixels and in GUI units (pixels / GUI scale, rounded up). */
public final class Window {
    private final long handle;
    private final int width;
    private final int height;
    private final int guiScale;

    public Window(long handle, int width, int height, int guiScale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** Handle passed to the GLFW calls. */
    public long m_85439_() {
        return handle;
    }

    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }

    public int m_85445_() {
        return (width + guiScale - 1) / guiScale;
    }

    public int m_85446_() {
        return (height + guiScale - 1) / guiScale;
    }
}
