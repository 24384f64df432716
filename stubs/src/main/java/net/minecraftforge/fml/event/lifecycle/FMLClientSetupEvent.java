// Stand-in for Forge's FMLClientSetupEvent (net.minecraftforge.fml.event.lifecycle, part of the Forge host).
package net.minecraftforge.fml.event.lifecycle;

import java.util.List;

import net.minecraftforge.eventbus.api.Event;

/** Client setup on the MOD bus; enqueued work is kept in the loader's list and run after the event. */
public class FMLClientSetupEvent extends Event {
    private final List<Runnable> work;

    public FMLClientSetupEvent(final List<Runnable> work) {
        this.work = work;
    }

    public void enqueueWork(final Runnable task) {
        work.add(task);
    }
}
