// Replacement for Mojang's datafixerupper (com.mojang.serialization), written for this mod's callers: a serialized format.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/**
 * A format values can be serialized to. The codecs here work on Gson trees, so a format only has
 * to convert its values to and from {@link JsonElement}; {@link JsonOps} is the only one.
 */
public interface DynamicOps<T> {
    /** This format's value as a Gson tree; null becomes JsonNull. */
    JsonElement toJson(T value);

    /** A Gson tree as this format's value. */
    T fromJson(JsonElement json);

    /** Re-expresses a value of this format in another format. */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        return outOps.fromJson(toJson(input));
    }
}
