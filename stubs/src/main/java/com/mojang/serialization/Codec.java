// Replacement for Mojang's datafixerupper (com.mojang.serialization), written for this mod's callers: two-way conversion between values and Gson trees.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Decodes values of type {@code A} from Gson trees and encodes them back. Errors come back as
 * {@link DataResult} errors naming the field path; exceptions thrown by the mapping functions
 * (for example a record constructor) are not caught.
 */
public interface Codec<A> {
    /** Reads a value from a Gson tree. */
    DataResult<A> decodeJson(JsonElement input);

    /** Writes a value as a Gson tree. */
    DataResult<JsonElement> encodeJson(A value);

    /** A JSON number with an integral value in int range; 1.5, "1" and 3000000000 are errors. */
    Codec<Integer> INT = of(
        input -> {
            if (!isNumber(input)) {
                return DataResult.error(() -> "expected an integer, got " + JsonOps.describe(input));
            }
            try {
                return DataResult.success(new BigDecimal(input.getAsString()).intValueExact());
            } catch (NumberFormatException | ArithmeticException exception) {
                return DataResult.error(() -> "expected an integer, got " + JsonOps.describe(input));
            }
        },
        value -> DataResult.success(new JsonPrimitive(value))
    );

    /** A finite JSON number. NaN and infinities are refused both ways (JSON cannot hold them). */
    Codec<Double> DOUBLE = of(
        input -> {
            if (!isNumber(input)) {
                return DataResult.error(() -> "expected a number, got " + JsonOps.describe(input));
            }
            double value = input.getAsDouble();
            if (!Double.isFinite(value)) {
                return DataResult.error(() -> "number out of range: " + JsonOps.describe(input));
            }
            return DataResult.success(value);
        },
        value -> Double.isFinite(value)
            ? DataResult.success(new JsonPrimitive(value))
            : DataResult.error(() -> "cannot encode " + value)
    );

    /** A JSON string; numbers and booleans are not accepted as strings. */
    Codec<String> STRING = of(
        input -> input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()
            ? DataResult.success(input.getAsString())
            : DataResult.error(() -> "expected a string, got " + JsonOps.describe(input)),
        value -> DataResult.success(new JsonPrimitive(value))
    );

    /** A JSON boolean. */
    Codec<Boolean> BOOL = of(
        input -> input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isBoolean()
            ? DataResult.success(input.getAsBoolean())
            : DataResult.error(() -> "expected true or false, got " + JsonOps.describe(input)),
        value -> DataResult.success(new JsonPrimitive(value))
    );

    /**
     * Any JSON value, unchanged. Trees are copied both ways, so a decoded value does not share
     * objects with the input and an encoded one does not share objects with the value.
     */
    Codec<Dynamic<?>> PASSTHROUGH = of(
        input -> DataResult.success(new Dynamic<>(JsonOps.INSTANCE, JsonOps.INSTANCE.toJson(input).deepCopy())),
        value -> DataResult.success(value.convert(JsonOps.INSTANCE).getValue().deepCopy())
    );

    /** A JSON array whose elements use {@code elementCodec}; the decoded list is unmodifiable. */
    static <E> Codec<List<E>> list(Codec<E> elementCodec) {
        return of(
            input -> {
                if (input == null || !input.isJsonArray()) {
                    return DataResult.error(() -> "expected a list, got " + JsonOps.describe(input));
                }
                JsonArray array = input.getAsJsonArray();
                List<E> values = new ArrayList<>(array.size());
                for (int i = 0; i < array.size(); i++) {
                    DataResult<E> element = elementCodec.decodeJson(array.get(i)).atPath("[" + i + "]");
                    if (element.error().isPresent()) {
                        return element.map(ignored -> null);
                    }
                    values.add(element.result().orElse(null));
                }
                return DataResult.success(Collections.unmodifiableList(values));
            },
            values -> {
                JsonArray array = new JsonArray();
                int i = 0;
                for (E value : values) {
                    DataResult<JsonElement> element = value == null
                        ? DataResult.error(() -> "cannot encode null")
                        : elementCodec.encodeJson(value);
                    if (element.error().isPresent()) {
                        return element.atPath("[" + i + "]");
                    }
                    array.add(element.result().orElseThrow());
                    i++;
                }
                return DataResult.success(array);
            }
        );
    }

    /**
     * A JSON object with any keys. Keys go through {@code keyCodec} as JSON strings and must encode
     * to strings. The decoded map is unmodifiable and keeps the file's order.
     */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return of(
            input -> {
                if (input == null || !input.isJsonObject()) {
                    return DataResult.error(() -> "expected an object, got " + JsonOps.describe(input));
                }
                Map<K, V> values = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : input.getAsJsonObject().entrySet()) {
                    String segment = "[" + new JsonPrimitive(entry.getKey()) + "]";
                    DataResult<K> key = keyCodec.decodeJson(new JsonPrimitive(entry.getKey())).atPath(segment);
                    if (key.error().isPresent()) {
                        return key.map(ignored -> null);
                    }
                    DataResult<V> value = valueCodec.decodeJson(entry.getValue()).atPath(segment);
                    if (value.error().isPresent()) {
                        return value.map(ignored -> null);
                    }
                    values.put(key.result().orElse(null), value.result().orElse(null));
                }
                return DataResult.success(Collections.unmodifiableMap(values));
            },
            values -> {
                JsonObject object = new JsonObject();
                for (Map.Entry<K, V> entry : values.entrySet()) {
                    String segment = "[" + new JsonPrimitive(String.valueOf(entry.getKey())) + "]";
                    DataResult<JsonElement> key = entry.getKey() == null
                        ? DataResult.error(() -> "cannot encode null key")
                        : keyCodec.encodeJson(entry.getKey());
                    if (key.error().isPresent()) {
                        return key.atPath(segment);
                    }
                    JsonElement keyJson = key.result().orElseThrow();
                    if (!keyJson.isJsonPrimitive() || !keyJson.getAsJsonPrimitive().isString()) {
                        return DataResult.<JsonElement>error(() -> "map key must encode to a string, got "
                            + JsonOps.describe(keyJson)).atPath(segment);
                    }
                    DataResult<JsonElement> value = entry.getValue() == null
                        ? DataResult.error(() -> "cannot encode null")
                        : valueCodec.encodeJson(entry.getValue());
                    if (value.error().isPresent()) {
                        return value.atPath(segment);
                    }
                    object.add(keyJson.getAsString(), value.result().orElseThrow());
                }
                return DataResult.success(object);
            }
        );
    }

    /** This codec in a JSON array. */
    default Codec<List<A>> listOf() {
        return list(this);
    }

    /** Converts decoded values with {@code to}, and values to encode with {@code from}. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(
            input -> self.decodeJson(input).map(to),
            value -> self.encodeJson(from.apply(value))
        );
    }

    /** Like {@link #xmap}, but decoding may fail: {@code to} returns a DataResult. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(
            input -> self.decodeJson(input).flatMap(value -> to.apply(value).<S>map(converted -> converted)),
            value -> self.encodeJson(from.apply(value))
        );
    }

    /** A required field of a JSON object. Missing (or JSON null) is an error naming the field. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.required(name, this);
    }

    /** An optional field: absent gives Optional.empty(), and an empty Optional is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optional(name, this);
    }

    /**
     * An optional field with a default: absent gives {@code defaultValue}, and a value equal to the
     * default is not written (as in the real library). A present value of the wrong kind is an
     * error, not silently replaced by the default.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.withDefault(name, this, defaultValue);
    }

    /** Decodes a value held in any format. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decodeJson(ops.toJson(input));
    }

    /** Encodes a value into the given format. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        if (value == null) {
            return DataResult.error(() -> "cannot encode null");
        }
        return encodeJson(value).map(ops::fromJson);
    }

    private static boolean isNumber(JsonElement input) {
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber();
    }

    private static <A> Codec<A> of(Function<JsonElement, DataResult<A>> decoder,
                                   Function<A, DataResult<JsonElement>> encoder) {
        return new Codec<>() {
            @Override
            public DataResult<A> decodeJson(JsonElement input) {
                return decoder.apply(input);
            }

            @Override
            public DataResult<JsonElement> encodeJson(A value) {
                return encoder.apply(value);
            }
        };
    }
}
