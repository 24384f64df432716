// Stand-in for Minecraft's built-in registries (net.minecraft.core.registries, part of the host game).
package net.minecraft.core.registries;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    /** Item registry: air plus a few vanilla items. */
    public static final Registry<Item> f_257033_ = new Registry<>();

    static {
        f_257033_.register("minecraft:air", Items.f_41852_);
        for (String name : new String[] {"stone", "oak_planks", "diamond_sword", "torch", "bow"}) {
            f_257033_.register("minecraft:" + name, new Item());
        }
    }

    private BuiltInRegistries() {
    }
}
