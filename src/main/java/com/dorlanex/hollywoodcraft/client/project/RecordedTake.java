/*
 * Holds one recorded take of an actor: when it was made, its length in ticks, its sampling rate,
 * and the captured frames and events. The codec requires the ids, label, timestamp, duration and
 * rate, while frames and events default to empty lists.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public record RecordedTake(
    String takeId,
    String actorId,
    String label,
    Instant createdAt,
    int durationTicks,
    int sampleRateHz,
    List<TakeFrame> frames,
    List<TakeEvent> events
) {
    /**
     * createdAt uses the shared ISO-8601 string codec and, unlike SceneProject's timestamps, has
     * no fallback, so a take without it fails to decode.
     */
    public static final Codec<RecordedTake> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("takeId").forGetter(RecordedTake::takeId),
        Codec.STRING.fieldOf("actorId").forGetter(RecordedTake::actorId),
        Codec.STRING.fieldOf("label").forGetter(RecordedTake::label),
        ProjectCodecs.INSTANT.fieldOf("createdAt").forGetter(RecordedTake::createdAt),
        Codec.INT.fieldOf("durationTicks").forGetter(RecordedTake::durationTicks),
        Codec.INT.fieldOf("sampleRateHz").forGetter(RecordedTake::sampleRateHz),
        TakeFrame.CODEC.listOf().optionalFieldOf("frames", List.of()).forGetter(RecordedTake::frames),
        TakeEvent.CODEC.listOf().optionalFieldOf("events", List.of()).forGetter(RecordedTake::events)
    ).apply(instance, RecordedTake::new));

    /**
     * A zero duration is allowed but the sample rate must be positive; frames and events are
     * copied into immutable lists that reject null elements.
     */
    public RecordedTake {
        takeId = Objects.requireNonNull(takeId, "takeId");
        actorId = Objects.requireNonNull(actorId, "actorId");
        label = Objects.requireNonNull(label, "label");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        if (durationTicks < 0) {
            throw new IllegalArgumentException("durationTicks must be >= 0");
        }
        if (sampleRateHz <= 0) {
            throw new IllegalArgumentException("sampleRateHz must be > 0");
        }
        frames = List.copyOf(Objects.requireNonNull(frames, "frames"));
        events = List.copyOf(Objects.requireNonNull(events, "events"));
    }
}
