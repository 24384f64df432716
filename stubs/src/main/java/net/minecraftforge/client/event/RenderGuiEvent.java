// Stand-in for Forge's RenderGuiEvent (net.minecraftforge.client.event, part of the Forge host).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

public final class RenderGuiEvent {
    private RenderGuiEvent() {
    }

    /** Posted after the in-game GUI of a frame has been drawn. */
    public static class Post extends Event {
        private final GuiGraphics guiGraphics;

        public Post(final GuiGraphics guiGraphics) {
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }
    }
}
