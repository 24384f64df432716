/*
 * Runs the /hc_project autosave and recovery commands through one booted client that both tests
 * share. Before boot, a project is saved with a one-second autosave interval, so a few ticks cross
 * the countdown. The tests share the client and the snapshot path, and may run in either order.
 * Each test therefore deletes or writes the snapshot itself before it checks anything.
 */
package com.dorlanex.hollywoodcraft.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.project.IntResolution;
import com.dorlanex.hollywoodcraft.client.project.ProjectSettings;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectFactory;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Job 6: /hc_project autosave_now|autosave_status|recovery_status|recover, and the autosave every autoSaveSeconds. */
class AutosaveCommandsTest {
    @TempDir
    static Path dir;
    static ClientHarness client;
    static Path snapshot;

    @BeforeAll
    static void boot() throws Exception {
        // A project that autosaves every second (20 ticks).
        SceneProject p = new SceneProjectFactory().createEmptyProject("session_project", "Session Project");
        // The empty project is rebuilt field by field with only the settings replaced, and saved
        // where the client looks for its session project; the status line later reports
        // intervalSeconds=1.
        new SceneProjectStore().save(dir.resolve("hollywoodcraft/session_project.scene.json"), new SceneProject(p.schemaVersion(),
            p.projectId(), p.projectName(), p.minecraftVersion(), p.modVersion(), p.createdAt(), p.updatedAt(),
            new ProjectSettings(30, 20, new IntResolution(1920, 1080), 1, "hd_30"), p.assets(), p.actors(), p.takes(),
            p.timeline(), p.exportProfiles()));
        client = new ClientHarness(dir);
        snapshot = dir.resolve("hollywoodcraft/recovery/session_project.scene.recovery.json");
    }

    @Test
    void ticksAutosaveTheProjectEveryAutoSaveSeconds() throws Exception {
        // autosave_now writes the snapshot at once and restarts the countdown at 20. The snapshot
        // is deleted so that the next check can only pass on a fresh write.
        assertTrue(client.run("tick\n/hc_project autosave_now").startsWith("Autosave completed: snapshot=" + snapshot + " at="));
        Files.delete(snapshot);
        // 19 ticks after the manual save leave 20 - 19 = 1 tick, and no file has been written yet.
        String status = client.run("tick 19\n/hc_project autosave_status");
        assertTrue(status.startsWith("Autosave status: intervalSeconds=1 nextInTicks=1 lastAutosaveAt="), status);
        assertFalse(Files.exists(snapshot));

        // The 20th tick writes the snapshot and resets the countdown to 20; the snapshot must
        // equal the saved project.
        status = client.run("tick\n/hc_project autosave_status");
        assertTrue(status.startsWith("Autosave status: intervalSeconds=1 nextInTicks=20 "), status);
        assertEquals(client.project(), new SceneProjectStore().load(snapshot));
    }

    @Test
    void recoverPutsTheSnapshotBackAndKeepsTheReplacedFile() throws Exception {
        // deleteIfExists is used because the other test may or may not have left a snapshot
        // behind.
        Files.deleteIfExists(snapshot);
        assertEquals("[error] No recovery snapshot available\n", client.run("/hc_project recover"));
        assertTrue(client.run("/hc_project recovery_status").startsWith("Recovery status: snapshotExists=false "));

        // The snapshot is taken before the extra take is recorded, so a recovery must drop that
        // take again.
        client.run("/hc_project autosave_now");
        int takes = client.project().takes().size();
        client.run("/hc_record start extra\ntick 3\n/hc_record stop");
        assertEquals(takes + 1, client.project().takes().size());
        assertTrue(client.run("/hc_project recovery_status").startsWith("Recovery status: snapshotExists=true newerSnapshotAvailable=false "));

        // Recovery restores the snapshot's take count and keeps the replaced project file beside
        // it, under a name that starts with "session_project.scene.json.corrupt-".
        assertEquals("Project recovered from snapshot: " + snapshot + "\n", client.run("/hc_project recover"));
        assertEquals(takes, client.project().takes().size());
        try (Stream<Path> files = Files.list(dir.resolve("hollywoodcraft"))) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("session_project.scene.json.corrupt-")));
        }
        assertTrue(client.run("/hc_project recovery_status").endsWith(" message=\"Recovered project from snapshot " + snapshot + "\"\n"));
    }
}
