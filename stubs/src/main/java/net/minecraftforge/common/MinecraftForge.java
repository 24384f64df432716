// Stand-in for Forge's MinecraftForge (net.minecraftforge.common, part of the Forge host): holds the game event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.EventBus;

public final class MinecraftForge {
    /** The FORGE bus: game events such as ticks, rendering, input and screens. */
    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
