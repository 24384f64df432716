// Stand-in for Forge's TickEvent (net.minecraftforge.event, part of the Forge host).
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public final class TickEvent {
    private TickEvent() {
    }

    public enum Phase { START, END }

    /** Posted twice per client tick: START before the tick's work, END after it. */
    public static class ClientTickEvent extends Event {
        public final Phase phase;

        public ClientTickEvent(final Phase phase) {
            this.phase = phase;
        }
    }
}
