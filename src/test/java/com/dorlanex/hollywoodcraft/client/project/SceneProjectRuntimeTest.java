/*
 * Tests SceneProjectRuntime against a fresh temporary game directory per test. It creates and
 * saves a default project on first use and appends takes, adding a skin asset, an actor, a track
 * and clips. It refuses invalid files and autosaves to a recovery snapshot used when the primary
 * file is older, corrupt or missing. Results are checked by loading with a new runtime or a
 * SceneProjectStore, so the file is tested and not only memory. TestProjects.runtime() is used
 * where times matter; the projects and autosaves it produces carry TestProjects.T1.
 */
package com.dorlanex.hollywoodcraft.client.project;

import static com.dorlanex.hollywoodcraft.client.project.TestProjects.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

class SceneProjectRuntimeTest {
    @TempDir
    Path game;

    private Path primary() {
        // The primary project file that every runtime reads and writes.
        return game.resolve("hollywoodcraft/session_project.scene.json");
    }

    private Path snapshot() {
        // The recovery snapshot written by autosave.
        return game.resolve("hollywoodcraft/recovery/session_project.scene.recovery.json");
    }

    private static JsonObject readJson(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private List<Path> backups() throws IOException {
        try (Stream<Path> files = Files.list(primary().getParent())) {
            // Moved-aside primaries sit next to it as ".corrupt-<digits>.json" copies.
            return files.filter(f -> f.getFileName().toString().matches("session_project\\.scene\\.json\\.corrupt-\\d+\\.json")).toList();
        }
    }

    @Test
    void firstUseWritesTheDefaultProjectAndASecondRuntimeLoadsIt() throws Exception {
        // First use creates the skin folder and writes the default project to the primary file.
        SceneProject project = new SceneProjectRuntime().currentProject(game);

        assertTrue(Files.isDirectory(game.resolve("HollywoodCraft Skin")));
        JsonObject json = readJson(primary());
        assertEquals(1, json.get("schemaVersion").getAsInt());
        assertEquals("session_project", json.get("projectId").getAsString());
        assertEquals("hd_30", json.getAsJsonObject("settings").get("defaultExportProfileId").getAsString());
        // The resolution is stored as a JSON array of width and height.
        assertEquals("[1920,1080]", json.getAsJsonObject("settings").get("defaultResolution").toString());
        assertEquals("png-sequence", json.getAsJsonArray("exportProfiles").get(0).getAsJsonObject().get("format").getAsString());
        assertEquals("hd_30", project.exportProfiles().get(0).profileId());
        // A second runtime reads the file back as an equal project.
        assertEquals(project, new SceneProjectRuntime().currentProject(game));
    }

    @Test
    void appendTakeAddsSkinActorTrackAndClipsAndTheFileReloadsEqual() throws Exception {
        SceneProjectRuntime runtime = new SceneProjectRuntime();
        runtime.appendTake(game, take("take1", "alex", 40), "Alex");
        // The same take id again is stored as take1_2, and "Renamed" is ignored because alex
        // already exists.
        SceneProject project = runtime.appendTake(game, take("take1", "alex", 40), "Renamed");

        // Only one auto-created skin reference, with no checksum, is added for the actor.
        assertEquals(List.of(new ProjectAsset("skin_alex", AssetType.SKIN, "HollywoodCraft Skin/alex.png", Optional.empty(),
            "Auto-created skin reference for alex")), project.assets());
        // The second take neither renames the actor nor adds another one.
        assertEquals(List.of(new SceneActor("alex", "Alex", "skin_alex", "minecraft:air", "Auto-created actor from recording", "#FFFFFF")),
            project.actors());
        assertEquals(List.of("take1", "take1_2"), project.takes().stream().map(RecordedTake::takeId).toList());
        // 40 ticks at 20 Hz on the 30 fps timeline is 60 frames; the next clip starts 5 frames after.
        assertEquals(List.of(new TimelineTrack("track_actor_alex", TrackType.ACTOR, "alex", List.of(
            new TimelineClip("clip_take1", "track_actor_alex", "take1", 0, 60, 0, 0, true),
            new TimelineClip("clip_take1_2", "track_actor_alex", "take1_2", 65, 125, 0, 0, true)))), project.timeline().tracks());
        // The duration is the end of the last clip.
        assertEquals(125, project.timeline().durationFrames());
        assertEquals(project, new SceneProjectRuntime().currentProject(game));
    }

    @Test
    void appendTakeFallsBackToTheActorIdRoundsUpAndKeepsStateWhenRefused() throws Exception {
        SceneProjectRuntime runtime = TestProjects.runtime();
        runtime.appendTake(game, take("take1", "alex", 40), "Alex");
        // A blank display name falls back to the actor id "bob".
        SceneProject project = runtime.appendTake(game, take("take2", "bob", 1), " ");

        assertEquals("bob", project.actors().get(1).displayName());
        // A new actor gets its own track from frame 0; 1 tick is 1.5 frames, rounded up to 2.
        assertEquals(List.of(new TimelineClip("clip_take2", "track_actor_bob", "take2", 0, 2, 0, 0, true)),
            project.timeline().tracks().get(1).clips());
        // alex's clip still ends last, so the duration stays 60.
        assertEquals(60, project.timeline().durationFrames());
        assertEquals(TestProjects.T1, project.updatedAt());

        String before = Files.readString(primary());
        // An id with a space and capitals fails validation before anything is written.
        assertThrows(ProjectValidationException.class, () -> runtime.appendTake(game, take("take3", "Bad Actor", 5), "X"));
        assertEquals(before, Files.readString(primary()));
        // The in-memory project stays the same instance after the refusal.
        assertSame(project, runtime.currentProject(game));
    }

    /** Writes json as the primary file of a new game directory and returns what loading it throws. */
    private Exception refused(String json) throws IOException {
        // A separate directory gives each case a primary with no snapshot and no earlier runtime
        // state.
        Path dir = Files.createTempDirectory(game, "game");
        Path file = dir.resolve("hollywoodcraft/session_project.scene.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        Exception exception = assertThrows(Exception.class, () -> new SceneProjectRuntime().currentProject(dir));
        // Without a snapshot the bad file is left as it is.
        assertEquals(json, Files.readString(file));
        return exception;
    }

    private static String with(JsonObject root, String field, String rawValue) {
        // The deep copy keeps the baseline intact across calls. Null removes the field, and other
        // values are parsed as raw JSON, so "\"1\"" is a string and "2" a number.
        JsonObject copy = root.deepCopy();
        if (rawValue == null) {
            copy.remove(field);
        } else {
            copy.add(field, JsonParser.parseString(rawValue));
        }
        return copy.toString();
    }

    private static void assertFormatError(String expected, Exception exception) {
        assertInstanceOf(ProjectFormatException.class, exception);
        assertTrue(exception.getMessage().contains(expected), exception.getMessage());
    }

    @Test
    void loadingRefusesBadFiles() throws Exception {
        // The baseline is the factory's empty project, encoded so single fields can be broken.
        JsonObject valid = new SceneProjectJsonCodec().encodeToJson(new SceneProjectFactory().createEmptyProject("p", "P"));

        assertFormatError("Invalid JSON payload", refused("{"));
        assertFormatError("Project root must be a JSON object", refused("[]"));
        assertFormatError("Missing required field: schemaVersion", refused(with(valid, "schemaVersion", null)));
        // A quoted "1" is not accepted as a number.
        assertFormatError("schemaVersion must be a number", refused(with(valid, "schemaVersion", "\"1\"")));
        // An unknown version has its own exception type and exact message.
        Exception unsupported = refused(with(valid, "schemaVersion", "2"));
        assertInstanceOf(UnsupportedSchemaVersionException.class, unsupported);
        assertEquals("Unsupported schema version 2. Supported version: 1", unsupported.getMessage());
        assertFormatError("projectName", refused(with(valid, "projectName", null)));

        JsonObject invalid = valid.deepCopy();
        invalid.addProperty("projectId", "Bad Id");
        invalid.getAsJsonObject("settings").addProperty("defaultExportProfileId", "nope");
        // Two problems are planted, and both appear in one exception's message.
        Exception validation = assertInstanceOf(ProjectValidationException.class, refused(invalid.toString()));
        assertTrue(validation.getMessage().contains("projectId must match"), validation.getMessage());
        assertTrue(validation.getMessage().contains("settings.defaultExportProfileId references missing profileId: nope"),
            validation.getMessage());
    }

    @Test
    void autosaveWritesASnapshotThatRecoversAnOlderOrCorruptPrimary() throws Exception {
        SceneProjectRuntime runtime = TestProjects.runtime();
        // Writing the default project first makes "original" hold the content before any take.
        runtime.currentProject(game);
        String original = Files.readString(primary());
        SceneProject withTake = runtime.appendTake(game, take("take1", "alex", 40), "Alex");

        // The snapshot holds the project with the take, and the metadata records the reason,
        // project id and updatedAt.
        SceneProjectRuntime.AutosaveStatus status = runtime.autosave(game);
        assertEquals(TestProjects.T1, status.lastAutosaveAt());
        assertEquals(withTake, new SceneProjectStore().load(snapshot()));
        JsonObject meta = readJson(game.resolve("hollywoodcraft/recovery/recovery.meta.json"));
        assertEquals("autosave", meta.get("reason").getAsString());
        assertEquals("session_project", meta.get("projectId").getAsString());
        assertEquals(TestProjects.T1.toString(), meta.get("projectUpdatedAt").getAsString());
        // A snapshot as old as the primary is not newer.
        assertFalse(runtime.recoveryStatus(game).newerSnapshotAvailable());

        // The primary falls back to its older content: loading keeps it but notes the newer snapshot.
        Files.writeString(primary(), original);
        assertTrue(runtime.recoveryStatus(game).newerSnapshotAvailable());
        SceneProjectRuntime reopened = TestProjects.runtime();
        // Loading keeps the primary as it is and only reports the newer snapshot in the recovery
        // message.
        assertEquals(List.of(), reopened.currentProject(game).takes());
        assertTrue(reopened.recoveryStatus(game).lastRecoveryMessage().startsWith("Newer recovery snapshot detected"));

        // Recovery returns the snapshot's project, writes it as the primary and keeps the replaced
        // primary as a corrupt-<digits> backup.
        assertEquals(withTake, reopened.recoverFromSnapshot(game));
        assertEquals(withTake, new SceneProjectStore().load(primary()));
        assertEquals(original, Files.readString(backups().get(0)));

        // A corrupt primary is moved aside and recovered from the snapshot at load.
        Files.writeString(primary(), "{");
        SceneProjectRuntime fresh = new SceneProjectRuntime();
        assertEquals(withTake, fresh.currentProject(game));
        assertEquals(withTake, new SceneProjectStore().load(primary()));
        assertTrue(fresh.recoveryStatus(game).lastRecoveryMessage().startsWith("Recovered project from snapshot after load failure"));
        boolean corruptKept = false;
        // Two backups now exist and Files.list gives no order, so every backup is searched for the
        // corrupt content.
        for (Path backup : backups()) {
            corruptKept |= Files.readString(backup).equals("{");
        }
        assertTrue(corruptKept);
    }

    @Test
    void recoveryNeedsASnapshotAndRestoresAMissingPrimary() throws Exception {
        SceneProjectRuntime runtime = new SceneProjectRuntime();
        // Recovery without a snapshot fails.
        assertThrows(IllegalStateException.class, () -> runtime.recoverFromSnapshot(game));
        SceneProject project = runtime.appendTake(game, take("take1", "alex", 40), "Alex");
        runtime.autosave(game);

        // With the primary gone, loading restores the snapshot instead of writing a default
        // project.
        Files.delete(primary());
        SceneProjectRuntime reopened = new SceneProjectRuntime();
        assertEquals(project, reopened.currentProject(game));
        assertEquals(project, new SceneProjectStore().load(primary()));
        assertTrue(reopened.recoveryStatus(game).lastRecoveryMessage().startsWith("Recovered missing project from snapshot"));

        // An unreadable snapshot is reported as present but not newer, without throwing.
        Files.writeString(snapshot(), "{");
        SceneProjectRuntime.RecoveryStatus status = reopened.recoveryStatus(game);
        assertTrue(status.snapshotExists());
        assertFalse(status.newerSnapshotAvailable());
    }
}
