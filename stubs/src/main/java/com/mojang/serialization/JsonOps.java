// Replacement for Mojang's datafixerupper (com.mojang.serialization), written for this mod's callers: the Gson format.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

/** Gson trees as a format. Values pass through as they are (no copy). */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement toJson(JsonElement value) {
        return value == null ? JsonNull.INSTANCE : value;
    }

    @Override
    public JsonElement fromJson(JsonElement json) {
        return json;
    }

    /** A short rendering of a value for error messages, cut at 60 characters. */
    static String describe(JsonElement value) {
        String text = value == null ? "nothing" : value.toString();
        return text.length() > 60 ? text.substring(0, 57) + "..." : text;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
