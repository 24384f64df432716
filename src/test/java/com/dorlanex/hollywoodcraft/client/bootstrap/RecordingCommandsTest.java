/*
 * Drives the client harness with scripted input, where slash commands, "player" lines that set the
 * simulated player's fields and "tick" lines run in order, and checks the text each run returns
 * and the scene project the harness reads back. All three tests share one harness and one
 * temporary game directory, so takes pile up in the same project whatever order JUnit picks. Each
 * test therefore first sends a cancel, in case a recording from another test is still running.
 * Later checks look at the last take or filter by actor instead of counting from zero.
 */
package com.dorlanex.hollywoodcraft.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;

/** Job 1: /hc_record start|stop|status|cancel while the player moves. */
class RecordingCommandsTest {
    /**
     * Static, so JUnit creates it once for the class and every test writes into the same game
     * directory.
     */
    @TempDir
    static Path dir;
    static ClientHarness client;

    @BeforeAll
    static void boot() throws Exception {
        // Built once in boot; the harness and its project state are shared by all three tests.
        client = new ClientHarness(dir);
    }

    @Test
    void aTakeIsSavedWithOneFramePerTickAndTheTransitions() throws Exception {
        // The cancel's output is ignored because it errors when nothing is running. The player
        // line fixes every field so the frame values checked below are predictable.
        client.run("/hc_record cancel\nplayer x=0.5 y=64 z=0.5 yaw=0 pitch=0 sneak=false sprint=false ground=true swing=false hold=minecraft:air");
        // The first word is the actor id and the rest becomes the label; the id comes back
        // lowercased as "hero".
        String started = client.run("/hc_record start Hero The Hero");
        assertTrue(started.startsWith("Recording started for actor 'Hero'."), started);
        // frames=5 is the start frame at tick 0 plus one per tick (2+1+1). A change made after
        // "tick 2" first shows on frame 3. events=6 is the start marker, sneak at 3, then jump,
        // swing, sprint and held item at 4.
        String status = client.run("tick 2\nplayer x=2 yaw=90 sneak=true\ntick\n"
            + "player sprint=true ground=false swing=true hold=minecraft:stone\ntick\n/hc_record status");
        assertEquals("Recording status: running actor=hero label='The Hero' frames=5 events=6\n", status);
        // Two more ticks give frames 5 and 6, so 7 in all. Sprint and sneak turning off add two
        // events at 5 and the stop marker at 6, so 9. Landing and releasing swing add none.
        String saved = client.run("player sneak=false sprint=false ground=true swing=false\ntick 2\n/hc_record stop");
        assertTrue(saved.matches("Recording saved: take_hero_\\d+ \\(frames=7, events=9\\) -> .*session_project\\.scene\\.json\n"), saved);
        assertEquals("Recording status: idle\n", client.run("/hc_record status"));

        SceneProject project = client.project();
        RecordedTake take = project.takes().get(project.takes().size() - 1);
        // durationTicks is the last frame's tick (6), one less than the 7 frames.
        assertEquals(List.of("hero", "The Hero", 6), List.of(take.actorId(), take.label(), take.durationTicks()));
        // Frames 3 and 4 are crouching while sneak is on; the held item changes on the same tick
        // as the other tick-4 events.
        assertEquals(List.of("0:0.5,0.0,standing,minecraft:air", "1:0.5,0.0,standing,minecraft:air",
            "2:0.5,0.0,standing,minecraft:air", "3:2.0,90.0,crouching,minecraft:air", "4:2.0,90.0,crouching,minecraft:stone",
            "5:2.0,90.0,standing,minecraft:stone", "6:2.0,90.0,standing,minecraft:stone"),
            take.frames().stream().map(f -> f.tick() + ":" + f.position().x() + "," + f.headYaw() + "," + f.pose() + "," + f.heldItemId()).toList());
        // The payload is copied into a TreeMap so its keys print sorted ("from" before "to")
        // whatever order the payload map has.
        assertEquals(List.of("0:marker{label=\"recording_start\"}", "3:sneak_toggle{enabled=true}", "4:jump_start{}",
            "4:swing_main_hand{}", "4:sprint_toggle{enabled=true}", "4:held_item_change{from=\"minecraft:air\", to=\"minecraft:stone\"}",
            "5:sprint_toggle{enabled=false}", "5:sneak_toggle{enabled=false}", "6:marker{label=\"recording_stop\"}"),
            take.events().stream().map(e -> e.tick() + ":" + e.type() + new TreeMap<>(e.payload())).toList());
        // The take gets its actor and a clip on the timeline.
        assertEquals("hero", project.actors().get(0).actorId());
        // The clip may sit on any track; the check only needs one clip that points back at this
        // take.
        assertTrue(project.timeline().tracks().stream().flatMap(t -> t.clips().stream()).anyMatch(c -> c.sourceTakeId().equals(take.takeId())));
    }

    @Test
    void badStartsAndIdleStopsAreRefusedAndCancelDiscardsTheTake() throws Exception {
        client.run("/hc_record cancel");
        // An id made only of underscores is refused as blank.
        assertEquals("[error] actorId must not be blank\n", client.run("/hc_record start ___"));
        // The stop and cancel refusals differ by a trailing period, so they are compared exactly.
        assertEquals("[error] No active recording\n", client.run("/hc_record stop"));
        assertEquals("[error] No active recording.\n", client.run("/hc_record cancel"));
        // A start with no actor fails; only the "[error] " prefix is fixed.
        assertTrue(client.run("/hc_record start").startsWith("[error] "));

        int before = client.project().takes().size();
        // With no label, "extra take" is used. Three ticks give 4 frames, and the only event is
        // the start marker.
        client.run("/hc_record start extra\ntick 3");
        // A second start is refused and leaves the first recording running, as the status below
        // shows.
        assertEquals("[error] Recording already in progress\n", client.run("/hc_record start other"));
        assertEquals("Recording status: running actor=extra label='extra take' frames=4 events=1\n", client.run("/hc_record status"));
        assertEquals("Recording canceled.\n", client.run("/hc_record cancel"));
        // Commands run in order, so status reports idle and the tick after it records nothing.
        assertEquals("Recording status: idle\n", client.run("/hc_record status\ntick"));
        // A canceled take never reaches the project.
        assertEquals(before, client.project().takes().size());
    }

    @Test
    void aTakeWhoseSaveFailedIsSavedByTheNextStop() throws Exception {
        client.run("/hc_record cancel\n/hc_record start retry\ntick 2");
        // A directory at the path of the save's ".tmp" file makes the stop fail to write.
        Path blocker = dir.resolve("hollywoodcraft/session_project.scene.json.tmp");
        Files.createDirectories(blocker);
        assertTrue(client.run("/hc_record stop").startsWith("[error] Failed to save recording: "));
        Files.delete(blocker);
        // The failed stop kept the recording running, so this stop saves it.
        assertTrue(client.run("/hc_record stop").startsWith("Recording saved: take_retry_"));
        assertEquals("[error] No active recording\n", client.run("/hc_record stop"));
        // Exactly one "retry" take: the failed save added nothing to the project.
        assertEquals(1, client.project().takes().stream().filter(take -> take.actorId().equals("retry")).count());
    }
}
