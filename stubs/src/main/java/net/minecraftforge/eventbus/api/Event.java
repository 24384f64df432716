// Stand-in for Forge's Event base class (net.minecraftforge.eventbus.api, part of the Forge host).
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(final boolean canceled) {
        this.canceled = canceled;
    }
}
