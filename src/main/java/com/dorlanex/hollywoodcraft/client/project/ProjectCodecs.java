/*
 * Collects the codecs shared by the project records: ISO-8601 instants stored as strings,
 * arbitrary JSON values passed through as Gson elements, and a factory that turns an enum into a
 * codec keyed by each constant's serialized name. The project enums build their CODEC through
 * enumCodec.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

final class ProjectCodecs {
    /**
     * A parse failure becomes a DataResult error instead of an exception, and Instant::toString
     * writes the same ISO-8601 form that Instant.parse reads back.
     */
    static final Codec<Instant> INSTANT = Codec.STRING.comapFlatMap(
        value -> {
            try {
                return DataResult.success(Instant.parse(value));
            } catch (DateTimeParseException exception) {
                return DataResult.error(() -> "Invalid ISO-8601 instant: " + value);
            }
        },
        Instant::toString
    );

    /**
     * PASSTHROUGH keeps the value in whatever ops format the input uses; converting to JsonOps
     * makes the decoded value a Gson JsonElement.
     */
    static final Codec<JsonElement> JSON_ELEMENT = Codec.PASSTHROUGH.xmap(
        dynamic -> dynamic.convert(JsonOps.INSTANCE).getValue(),
        value -> new Dynamic<>(JsonOps.INSTANCE, value)
    );

    static final Codec<Map<String, JsonElement>> JSON_OBJECT_MAP = Codec.<String, JsonElement>unboundedMap(Codec.STRING, JSON_ELEMENT)
        .xmap(Map::copyOf, Map::copyOf);

    private ProjectCodecs() {
    }

    /**
     * The name lookup is built once per enum; if two constants share a serialized name,
     * toUnmodifiableMap throws IllegalStateException when that enum's CODEC field is initialized.
     */
    static <E extends Enum<E>> Codec<E> enumCodec(Class<E> enumType, Function<E, String> encodedName) {
        Map<String, E> lookup = Arrays.stream(enumType.getEnumConstants())
            .collect(Collectors.toUnmodifiableMap(encodedName, Function.identity()));
        return Codec.STRING.comapFlatMap(
            name -> {
                E value = lookup.get(name);
                if (value == null) {
                    return DataResult.error(() -> "Unsupported " + enumType.getSimpleName() + ": " + name);
                }
                return DataResult.success(value);
            },
            encodedName
        );
    }
}
