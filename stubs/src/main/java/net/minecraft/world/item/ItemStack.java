// Stand-in for Minecraft's ItemStack (net.minecraft.world.item, part of the host game).
package net.minecraft.world.item;

/** One stack of an item (the count is not modelled). */
public final class ItemStack {
    /** The empty stack (air). */
    public static final ItemStack f_41583_ = new ItemStack(Items.f_41852_);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public Item m_41720_() {
        return item;
    }
}
