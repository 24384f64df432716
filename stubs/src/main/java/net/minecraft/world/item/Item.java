// Stand-in for Minecraft's Item (net.minecraft.world.item, part of the host game).
package net.minecraft.world.item;

/** A kind of item; its id is the key it is registered under in the item registry. */
public class Item {
}
