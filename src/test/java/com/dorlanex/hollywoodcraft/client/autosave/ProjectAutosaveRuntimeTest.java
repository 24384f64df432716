/*
 * Drives ProjectAutosaveRuntime one client tick at a time against a SceneProjectRuntime rooted in
 * a temp directory. It checks the countdown reported by status(), and that the recovery snapshot
 * appears only when the countdown reaches zero. It also checks that a failed attempt records an
 * error and resets the countdown.
 */
package com.dorlanex.hollywoodcraft.client.autosave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.client.project.SceneProjectRuntime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

class ProjectAutosaveRuntimeTest {
    @TempDir
    Path game;

    @Test
    void savesOnceTheProjectIntervalHasPassed() {
        SceneProjectRuntime projects = new SceneProjectRuntime();
        ProjectAutosaveRuntime autosave = new ProjectAutosaveRuntime();
        Path snapshot = game.resolve("hollywoodcraft/recovery/session_project.scene.recovery.json");

        // The new project autosaves every 60 seconds, which is 1200 ticks.
        for (int tick = 0; tick < 1199; tick++) {
            autosave.onClientTick(game, projects);
        }
        // The status fields are, in order: the interval, the ticks left (1200 - 1199 = 1), the
        // last autosave time (null before any save) and the last error (empty when none).
        assertEquals(new ProjectAutosaveRuntime.AutosaveRuntimeStatus(1200, 1, null, ""), autosave.status());
        assertFalse(Files.exists(snapshot));

        // The 1200th tick writes the snapshot and resets the countdown to the full interval.
        autosave.onClientTick(game, projects);
        assertTrue(Files.exists(snapshot));
        assertEquals(1200, autosave.status().ticksUntilNext());
        assertNotNull(autosave.status().lastAutosaveAt());
    }

    @Test
    void aFailureIsReportedAndRestartsTheCountdown() throws Exception {
        // With a regular file as the game directory, the work under it fails on the very first
        // tick, so the error shows without waiting out the interval.
        Path notADirectory = Files.writeString(game.resolve("file"), "x");
        ProjectAutosaveRuntime autosave = new ProjectAutosaveRuntime();
        autosave.onClientTick(notADirectory, new SceneProjectRuntime());

        ProjectAutosaveRuntime.AutosaveRuntimeStatus status = autosave.status();
        assertFalse(status.lastError().isEmpty());
        // After a failure the countdown starts over from the full interval, instead of retrying on
        // the next tick.
        assertEquals(status.intervalTicks(), status.ticksUntilNext());
    }
}
