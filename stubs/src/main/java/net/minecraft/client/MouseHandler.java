// Stand-in for Minecraft's mouse handler (net.minecraft.client, part of the host game).
package net.minecraft.client;

/** Cursor position in window pixels and whether the mouse is grabbed (look mode). */
public final class MouseHandler {
    private double x;
    private double y;
    private boolean grabbed;

    public double m_91589_() {
        return x;
    }

    public double m_91594_() {
        return y;
    }

    public boolean m_91600_() {
        return grabbed;
    }

    /** Grabs the mouse: the cursor is hidden and moves the view. */
    public void m_91601_() {
        grabbed = true;
    }

    /** Releases the mouse cursor. */
    public void m_91602_() {
        grabbed = false;
    }

    /** Stand-in client hook: the cursor moves to x,y in window pixels. */
    public void setCursorPos(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
