// Stand-in for Minecraft's InteractionHand (net.minecraft.world, part of the host game).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
