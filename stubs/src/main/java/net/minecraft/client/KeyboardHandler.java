// Stand-in for Minecraft's keyboard handler (net.minecraft.client, part of the host game).
package net.minecraft.client;

/** Holds the clipboard text. */
public final class KeyboardHandler {
    private String clipboard = "";

    public String m_90876_() {
        return clipboard;
    }

    /** Stand-in client hook: puts text on the clipboard. */
    public void setClipboard(String text) {
        this.clipboard = text;
    }
}
