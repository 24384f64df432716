// Stand-in for Minecraft's entity Pose enum (net.minecraft.world.entity, part of the host game).
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING
}
