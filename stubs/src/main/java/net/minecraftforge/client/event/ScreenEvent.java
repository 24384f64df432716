// Stand-in for Forge's ScreenEvent (net.minecraftforge.client.event, part of the Forge host).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public final class ScreenEvent {
    private ScreenEvent() {
    }

    /** Posted before a screen opens (null = closing); cancelling it keeps the current screen. */
    public static class Opening extends Event {
        private final Screen newScreen;

        public Opening(final Screen newScreen) {
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }
    }
}
