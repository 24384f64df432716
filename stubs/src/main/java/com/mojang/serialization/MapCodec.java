// Replacement for Mojang's datafixerupper (com.mojang.serialization), written for this mod's callers: codecs for fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Reads and writes part of a JSON object: one field (from {@link Codec#fieldOf} and
 * {@link Codec#optionalFieldOf}) or all fields of a record (from {@link RecordCodecBuilder}).
 * A field holding JSON null counts as absent.
 */
public abstract class MapCodec<A> {
    protected MapCodec() {
    }

    /** Reads this part of {@code input}. */
    public abstract DataResult<A> decode(JsonObject input);

    /** Writes {@code value} into {@code output}; the result holds {@code output} on success. */
    public abstract DataResult<JsonObject> encode(A value, JsonObject output);

    /** Pairs this field with the record accessor that supplies its value when encoding. */
    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** A codec for a whole JSON object made of this part; anything but an object is an error. */
    public final Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<A> decodeJson(JsonElement input) {
                if (input == null || !input.isJsonObject()) {
                    return DataResult.error(() -> "expected an object, got " + JsonOps.describe(input));
                }
                return self.decode(input.getAsJsonObject());
            }

            @Override
            public DataResult<JsonElement> encodeJson(A value) {
                if (value == null) {
                    return DataResult.error(() -> "cannot encode null");
                }
                return self.encode(value, new JsonObject()).map(object -> object);
            }
        };
    }

    private static JsonElement present(JsonObject input, String name) {
        JsonElement value = input.get(name);
        return value == null || value.isJsonNull() ? null : value;
    }

    /** A field that must be present. */
    static <A> MapCodec<A> required(String name, Codec<A> codec) {
        Objects.requireNonNull(name, "name");
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject input) {
                JsonElement value = present(input, name);
                if (value == null) {
                    return DataResult.<A>error(() -> "missing").atPath(name);
                }
                return codec.decodeJson(value).atPath(name);
            }

            @Override
            public DataResult<JsonObject> encode(A value, JsonObject output) {
                if (value == null) {
                    return DataResult.<JsonObject>error(() -> "cannot encode null").atPath(name);
                }
                return codec.encodeJson(value).map(json -> {
                    output.add(name, json);
                    return output;
                }).atPath(name);
            }
        };
    }

    /**
     * A field that may be absent (decoded as Optional.empty()). An empty Optional is not written.
     * A present value must still decode.
     */
    static <A> MapCodec<Optional<A>> optional(String name, Codec<A> codec) {
        Objects.requireNonNull(name, "name");
        return new MapCodec<>() {
            @Override
            public DataResult<Optional<A>> decode(JsonObject input) {
                JsonElement value = present(input, name);
                if (value == null) {
                    return DataResult.success(Optional.empty());
                }
                return codec.decodeJson(value).map(Optional::of).atPath(name);
            }

            @Override
            public DataResult<JsonObject> encode(Optional<A> value, JsonObject output) {
                if (value == null || value.isEmpty()) {
                    return DataResult.success(output);
                }
                return codec.encodeJson(value.get()).map(json -> {
                    output.add(name, json);
                    return output;
                }).atPath(name);
            }
        };
    }

    /**
     * A field that takes {@code defaultValue} when absent. As in the real library, a value equal to
     * the default is not written. A present value must still decode.
     */
    static <A> MapCodec<A> withDefault(String name, Codec<A> codec, A defaultValue) {
        MapCodec<Optional<A>> field = optional(name, codec);
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject input) {
                return field.decode(input).map(value -> value.orElse(defaultValue));
            }

            @Override
            public DataResult<JsonObject> encode(A value, JsonObject output) {
                return field.encode(Objects.equals(value, defaultValue) ? Optional.empty() : Optional.ofNullable(value), output);
            }
        };
    }
}
