/*
 * A per-tick snapshot of an actor's recorded state (position, body and head yaw, pitch, pose,
 * movement flags and held item) together with the codec that reads and writes it.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record TakeFrame(
    int tick,
    Vector3 position,
    double bodyYaw,
    double headYaw,
    double pitch,
    String pose,
    boolean sprinting,
    boolean sneaking,
    boolean onGround,
    String heldItemId
) {
    /**
     * Only tick, position and the three angles are required in the file; the rest fall back to a
     * "standing" pose, not sprinting or sneaking, on the ground, and holding "minecraft:air".
     */
    public static final Codec<TakeFrame> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("tick").forGetter(TakeFrame::tick),
        Vector3.CODEC.fieldOf("position").forGetter(TakeFrame::position),
        Codec.DOUBLE.fieldOf("bodyYaw").forGetter(TakeFrame::bodyYaw),
        Codec.DOUBLE.fieldOf("headYaw").forGetter(TakeFrame::headYaw),
        Codec.DOUBLE.fieldOf("pitch").forGetter(TakeFrame::pitch),
        Codec.STRING.optionalFieldOf("pose", "standing").forGetter(TakeFrame::pose),
        Codec.BOOL.optionalFieldOf("sprinting", false).forGetter(TakeFrame::sprinting),
        Codec.BOOL.optionalFieldOf("sneaking", false).forGetter(TakeFrame::sneaking),
        Codec.BOOL.optionalFieldOf("onGround", true).forGetter(TakeFrame::onGround),
        Codec.STRING.optionalFieldOf("heldItemId", "minecraft:air").forGetter(TakeFrame::heldItemId)
    ).apply(instance, TakeFrame::new));

    /**
     * Rejects a negative tick and a null position, pose or held item id; the angles are not
     * range-checked.
     */
    public TakeFrame {
        if (tick < 0) {
            throw new IllegalArgumentException("tick must be >= 0");
        }
        position = Objects.requireNonNull(position, "position");
        pose = Objects.requireNonNull(pose, "pose");
        heldItemId = Objects.requireNonNull(heldItemId, "heldItemId");
    }
}
