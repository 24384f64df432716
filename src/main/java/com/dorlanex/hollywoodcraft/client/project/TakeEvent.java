/*
 * One timestamped event in a recorded take, with a type string and a free-form JSON payload, plus
 * the codec that reads and writes it.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Objects;

public record TakeEvent(
    int tick,
    String type,
    Map<String, JsonElement> payload
) {
    /**
     * payload may be omitted in the file and then decodes as an empty map.
     */
    public static final Codec<TakeEvent> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("tick").forGetter(TakeEvent::tick),
        Codec.STRING.fieldOf("type").forGetter(TakeEvent::type),
        ProjectCodecs.JSON_OBJECT_MAP.optionalFieldOf("payload", Map.of()).forGetter(TakeEvent::payload)
    ).apply(instance, TakeEvent::new));

    /**
     * Rejects a negative tick and a null type or payload; Map.copyOf stores an immutable copy
     * detached from the caller's map.
     */
    public TakeEvent {
        if (tick < 0) {
            throw new IllegalArgumentException("tick must be >= 0");
        }
        type = Objects.requireNonNull(type, "type");
        payload = Map.copyOf(Objects.requireNonNull(payload, "payload"));
    }
}
