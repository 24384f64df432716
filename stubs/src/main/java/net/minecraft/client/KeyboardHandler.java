// Stand-in for Minecraft's keyboard handler (net.minecraft.client, part of the host game).
package net.minecraft.client;

/** Holds the clipboard text (empty: nothing puts text on it here). */
public final class KeyboardHandler {
    private final String clipboard = "";

    public String m_90876_() {
        return clipboard;
    }
}
