/*
 * Reads the schemaVersion field from a raw project root and brings the root up to the current
 * schema before it is decoded. Only version 1 is accepted; any other version is rejected rather
 * than converted.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class SceneProjectMigrationService {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public int readSchemaVersion(final JsonObject root) throws ProjectFormatException {
        if (!root.has("schemaVersion")) {
            throw new ProjectFormatException("Missing required field: schemaVersion");
        }

        final JsonElement raw = root.get("schemaVersion");
        if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber()) {
            throw new ProjectFormatException("schemaVersion must be a number");
        }

        // Only numeric primitives reach this point; a string such as "1" or an object was refused
        // above.
        return raw.getAsInt();
    }

    public JsonObject migrateToCurrent(final JsonObject source, final int schemaVersion)
            throws UnsupportedSchemaVersionException {
        if (schemaVersion == CURRENT_SCHEMA_VERSION) {
            // A deep copy is returned, so later changes to the migrated tree never touch the
            // caller's source object.
            return source.deepCopy();
        }

        // Any other version, e.g. 0 or 2, ends here with both the found and the supported version.
        throw new UnsupportedSchemaVersionException(schemaVersion, CURRENT_SCHEMA_VERSION);
    }
}
