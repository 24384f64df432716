/*
 * Converts scene projects between JSON text, Gson object trees and SceneProject values using
 * SceneProject.CODEC with JsonOps. decode(String) parses the text and hands the root object to
 * decode(JsonObject), and encode builds the tree with encodeToJson and then pretty-prints it.
 * Parse errors, codec errors and values refused by a record constructor all surface as
 * ProjectFormatException with the reason in the message.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

public final class SceneProjectJsonCodec {
    private final Gson gson;

    public SceneProjectJsonCodec() {
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();
    }

    public SceneProject decode(final String json) throws ProjectFormatException {
        final JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (final JsonParseException exception) {
            throw new ProjectFormatException("Invalid JSON payload", exception);
        }

        // Text like "[]" or "42" parses as valid JSON, but a project needs named fields, so any
        // non-object root is refused here.
        if (!parsed.isJsonObject()) {
            throw new ProjectFormatException("Project root must be a JSON object");
        }

        return decode(parsed.getAsJsonObject());
    }

    public SceneProject decode(final JsonObject root) throws ProjectFormatException {
        final DataResult<SceneProject> result;
        try {
            result = SceneProject.CODEC.parse(JsonOps.INSTANCE, root);
        } catch (final IllegalArgumentException exception) {
            // A record constructor refused a decoded value, such as a schemaVersion below 1.
            throw new ProjectFormatException("Unable to decode scene project: " + exception.getMessage(), exception);
        }
        // result() is empty whenever the codec reported an error, so a present value means
        // decoding fully succeeded.
        final Optional<SceneProject> decoded = result.result();
        if (decoded.isPresent()) {
            return decoded.get();
        }

        // The codec's own error text is used when there is one; the fallback only covers a result
        // that has neither a value nor an error.
        final String reason = result.error().map(DataResult.PartialResult::message).orElse("Unknown decode error");
        throw new ProjectFormatException("Unable to decode scene project: " + reason);
    }

    public String encode(final SceneProject project) throws ProjectFormatException {
        final JsonObject root = encodeToJson(project);
        return gson.toJson(root);
    }

    public JsonObject encodeToJson(final SceneProject project) throws ProjectFormatException {
        final DataResult<JsonElement> result = SceneProject.CODEC.encodeStart(JsonOps.INSTANCE, project);
        final Optional<JsonElement> encoded = result.result();
        // A successful encode that yields a non-object element also ends up below; its error() is
        // empty, so the message reads "Unknown encode error".
        if (encoded.isPresent() && encoded.get().isJsonObject()) {
            return encoded.get().getAsJsonObject();
        }

        final String reason = result.error().map(DataResult.PartialResult::message).orElse("Unknown encode error");
        throw new ProjectFormatException("Unable to encode scene project: " + reason);
    }
}
