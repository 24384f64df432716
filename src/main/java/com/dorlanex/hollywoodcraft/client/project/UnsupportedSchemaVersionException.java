/*
 * Signals a project whose schema version is not supported, naming both the version found and the
 * supported one.
 */
package com.dorlanex.hollywoodcraft.client.project;

public final class UnsupportedSchemaVersionException extends ProjectFormatException {
    public UnsupportedSchemaVersionException(int schemaVersion, int supportedVersion) {
        super("Unsupported schema version " + schemaVersion + ". Supported version: " + supportedVersion);
    }
}
