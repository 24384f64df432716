// Stand-in for Forge's RenderGuiOverlayEvent (net.minecraftforge.client.event, part of the Forge host).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public final class RenderGuiOverlayEvent {
    private RenderGuiOverlayEvent() {
    }

    /** Posted before the game's own GUI overlays are drawn; cancelling it hides them for the frame. */
    public static class Pre extends Event {
    }
}
