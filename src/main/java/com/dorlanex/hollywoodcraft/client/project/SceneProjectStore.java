/*
 * Loads and saves scene project files as JSON. Loading reads UTF-8 text, requires an object root,
 * reads and migrates the schema version, decodes the result and validates it. Saving validates
 * first, then encodes and writes through a temporary file that is moved over the target. Because
 * both directions validate, load never returns an invalid project and save never writes one.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

public final class SceneProjectStore {
    private final SceneProjectJsonCodec codec;
    private final SceneProjectMigrationService migrationService;
    private final SceneProjectValidator validator;

    public SceneProjectStore() {
        this(new SceneProjectJsonCodec(), new SceneProjectMigrationService(), new SceneProjectValidator());
    }

    public SceneProjectStore(
            final SceneProjectJsonCodec codec,
            final SceneProjectMigrationService migrationService,
            final SceneProjectValidator validator
    ) {
        this.codec = Objects.requireNonNull(codec, "codec");
        this.migrationService = Objects.requireNonNull(migrationService, "migrationService");
        this.validator = Objects.requireNonNull(validator, "validator");
    }

    public SceneProject load(final Path projectFile)
            throws IOException, ProjectFormatException, ProjectValidationException {
        // I/O failures such as a missing file propagate as IOException, separate from format
        // errors.
        final String json = Files.readString(projectFile, StandardCharsets.UTF_8);
        final JsonObject root = parseRootObject(json);
        // The version is read from the raw tree before migration, so a missing or non-numeric
        // schemaVersion fails before any decoding starts.
        final int schemaVersion = migrationService.readSchemaVersion(root);
        final JsonObject migrated = migrationService.migrateToCurrent(root, schemaVersion);
        // Decodes the already parsed tree directly, so the text is not parsed a second time.
        final SceneProject project = codec.decode(migrated);
        validator.validateOrThrow(project);
        return project;
    }

    public void save(final Path projectFile, final SceneProject project)
            throws IOException, ProjectFormatException, ProjectValidationException {
        // Validation runs before encoding, so a project that fails it leaves the existing file
        // untouched.
        validator.validateOrThrow(project);
        final String json = codec.encode(project);
        writeAtomic(projectFile, json);
    }

    private static JsonObject parseRootObject(final String json) throws ProjectFormatException {
        try {
            final JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                throw new ProjectFormatException("Project root must be a JSON object");
            }
            return element.getAsJsonObject();
        } catch (final JsonParseException exception) {
            throw new ProjectFormatException("Invalid JSON payload", exception);
        }
    }

    /**
     * Parent directories are created as needed. The payload goes to "<name>.tmp" first and is then
     * moved over the destination, atomically when the file system allows it and with a plain
     * replacing move otherwise.
     */
    private static void writeAtomic(final Path destination, final String payload) throws IOException {
        final Path parent = destination.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        final Path tempFile = destination.resolveSibling(destination.getFileName() + ".tmp");
        Files.writeString(tempFile, payload, StandardCharsets.UTF_8);
        try {
            Files.move(
                    tempFile,
                    destination,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (final AtomicMoveNotSupportedException exception) {
            Files.move(tempFile, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
