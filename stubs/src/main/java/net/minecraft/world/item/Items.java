// Stand-in for Minecraft's Items constants (net.minecraft.world.item, part of the host game).
package net.minecraft.world.item;

public final class Items {
    /** Air: the item of an empty stack. */
    public static final Item f_41852_ = new Item();

    private Items() {
    }
}
