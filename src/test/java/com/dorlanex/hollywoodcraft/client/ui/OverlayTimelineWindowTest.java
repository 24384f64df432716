package com.dorlanex.hollywoodcraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * Job 1 (timeline window) and job 2 (row context menu), driven by the mouse on the default layout:
 * the timeline strip starts at x 276 and is 666 wide, ruler at y 164, row i at y 184 + 14 i.
 * Each test starts from the project the HUD made on opening (actor Dev, clip [0,30)) plus a
 * runner walking x 0 to 10 along z 5 for 300 frames (track 2, so 330 frames are visible).
 */
class OverlayTimelineWindowTest {
    private static final int CLIP = 0x4F87B5;
    private static final int CLIP_SELECTED = 0x6ABEFF;
    private static final int MARKER_LABEL = 0xFFE8AF;
    @TempDir
    static Path dir;
    static ClientHarness client;
    static SceneProject opened;

    @BeforeAll
    static void boot() throws Exception {
        client = new ClientHarness(dir.resolve("game"));
        client.run("key end\ntick");
        opened = Hud.project(client);
    }

    @BeforeEach
    void reset() throws Exception {
        Hud.store(client, opened);
        Hud.walk(client, "runner", 200, new Vector3(0, 64, 5), new Vector3(10, 64, 5));
        client.run("tick");
    }

    private static TimelineTrack track(String trackId) throws Exception {
        return Hud.project(client).timeline().tracks().stream().filter(t -> t.trackId().equals(trackId)).findFirst().orElse(null);
    }

    private static List<Integer> devClip() throws Exception {
        TimelineClip clip = track("track_actor_player_dev").clips().get(0);
        return List.of(clip.startFrame(), clip.endFrame());
    }

    @Test
    void clipsAreSelectedMovedTrimmedAndDeletedWithTheMouse() throws Exception {
        // A click without movement selects the clip and changes nothing.
        client.run("click 306 205");
        assertNotNull(Hud.box(Hud.shot(client), CLIP_SELECTED, 276, 198, 942, 212));
        assertEquals(List.of(0, 30), devClip());
        // The middle moves it by 10 frames, saved only on release.
        client.run("click 306 205 left down\nmouse 326 205\ntick");
        assertEquals(List.of(0, 30), devClip());
        client.run("click 326 205 left up");
        assertEquals(List.of(10, 40), devClip());
        // Within 5 px of the start edge trims the start, of the end edge the end.
        client.run("click 297 205 left down\nmouse 317 205\ntick\nclick 317 205 left up");
        assertEquals(List.of(20, 40), devClip());
        client.run("click 356 205 left down\nmouse 336 205\ntick\nclick 336 205 left up");
        assertEquals(List.of(20, 30), devClip());
        // Delete removes the selected clip; the runner's clip stays.
        client.run("click 326 205\nkey delete");
        assertTrue(track("track_actor_player_dev") == null || track("track_actor_player_dev").clips().isEmpty());
        assertEquals(1, track("track_actor_runner").clips().size());
    }

    @Test
    void scrubbingTheFrameAxisMovesThePreviewActors() throws Exception {
        client.run("click 276 190 left down\ntick");
        assertEquals(0.0, runner().m_20185_(), 1e-6);
        // x 579 is frame 150 of the 300-frame walk: half way.
        client.run("mouse 579 190\ntick");
        assertEquals(5.0, runner().m_20185_(), 0.05);
        client.run("click 579 190 left up\ntick");
        assertEquals(5.0, runner().m_20185_(), 0.05);
    }

    private static Entity runner() {
        return Hud.actors().stream().filter(e -> e.m_20189_() == 5.0).findFirst().orElseThrow();
    }

    @Test
    void rowHeadersReorderAndMarkersAreAdded() throws Exception {
        // Dragging the runner's header onto Dev's row moves its track first.
        client.run("click 210 219 left down\nmouse 210 205\ntick\nclick 210 205 left up");
        assertEquals(List.of("track_actor_runner", "track_actor_player_dev"),
                Hud.project(client).timeline().tracks().stream().map(TimelineTrack::trackId).toList());
        // A header dropped on a row of another kind (the master row) changes nothing.
        client.run("click 210 219 left down\nmouse 210 190\ntick\nclick 210 190 left up");
        assertEquals("track_actor_runner", Hud.project(client).timeline().tracks().get(0).trackId());

        // A plain click on the ruler adds no marker; Ctrl+click adds one at frame 50 (x 377).
        client.run("click 377 170\ntick");
        assertNull(Hud.box(Hud.shot(client), MARKER_LABEL, 276, 164, 942, 180));
        client.run("key ctrl down\nclick 377 170\nkey ctrl up\ntick");
        int[] first = Hud.box(Hud.shot(client), MARKER_LABEL, 276, 164, 942, 180);
        assertNotNull(first);
        assertEquals(379, first[0], 1);
        // The marker button adds one at the scrub frame (100, x 478).
        client.run("click 478 190\nclick 900 130\ntick");
        int[] both = Hud.box(Hud.shot(client), MARKER_LABEL, 276, 164, 942, 180);
        assertEquals(first[0], both[0]);
        assertEquals(480, both[2], 6);
    }

    @Test
    void wheelPansShiftWheelScrollsRowsCtrlWheelZooms() throws Exception {
        // Dev's clip [0,30) ends at x 336 at zoom 1; the playhead sits at frame 100.
        client.run("click 478 190\nmouse 500 300\ntick");
        int end = Hud.box(Hud.shot(client), CLIP, 276, 198, 942, 212)[2];
        try {
            client.run("key ctrl down\nscroll 1\nscroll 1\nkey ctrl up\ntick");
            int zoomed = Hud.box(Hud.shot(client), CLIP, 276, 198, 942, 212)[2];
            assertTrue(zoomed > end + 8, end + " -> " + zoomed);
            client.run("scroll -1\ntick");
            int panned = Hud.box(Hud.shot(client), CLIP, 276, 198, 942, 212)[2];
            assertTrue(panned < zoomed - 16, zoomed + " -> " + panned);
        } finally {
            client.run("key ctrl down\nscroll -1\nscroll -1\nkey ctrl up\ntick");
        }
        assertEquals(end, Hud.box(Hud.shot(client), CLIP, 276, 198, 942, 212)[2]);

        // With 14 cameras the 17 rows outgrow the 15 shown: the actor rows come into view only
        // after Shift+wheel.
        for (int i = 0; i < 14; i++) {
            Hud.camera(client, new Vector3(0, 70, 0), 0);
        }
        client.run("tick");
        assertNull(Hud.box(Hud.shot(client), CLIP, 276, 184, 942, 420));
        client.run("key shift down\nscroll -1\nscroll -1\nkey shift up\ntick");
        assertEquals(368, Hud.box(Hud.shot(client), CLIP, 276, 184, 942, 420)[1]);
    }

    @Test
    void rowLabelMenuRenamesAndDeletesRows() throws Exception {
        Hud.camera(client, new Vector3(0, 70, 0), 0, 10);
        client.run("tick");
        // Rows: master 184, camera 198, Dev 212, runner 226. Rename Dev: the dialog opens with
        // its name; Backspace, letters, Space and Shift apply with Enter.
        client.run("click 210 219 right\nclick 215 224\nkey backspace\nkey backspace\nkey backspace\n"
                + "key b\nkey o\nkey space\nkey shift down\nkey b\nkey shift up\nkey enter");
        assertEquals("bo B", track("track_actor_player_dev").label());
        assertEquals("bo B", Hud.project(client).actors().stream().filter(a -> a.actorId().equals("player_dev")).findFirst().orElseThrow().displayName());
        // Esc cancels; an emptied name is refused.
        client.run("click 210 219 right\nclick 215 224\nkey x\nkey escape");
        client.run("click 210 219 right\nclick 215 224\nkey backspace\nkey backspace\nkey backspace\nkey backspace\nkey enter");
        assertEquals("bo B", track("track_actor_player_dev").label());
        // A camera label is saved too, cut at 40 characters.
        client.run("click 210 205 right\nclick 215 210\n" + "key a\n".repeat(45) + "key enter");
        assertEquals("Camera 1" + "a".repeat(32), Hud.project(client).timeline().cameraTracks().get(0).label());

        // Delete is ignored while the dialog is open.
        client.run("click 600 233\nclick 210 233 right\nclick 215 238\nkey delete\nkey escape");
        assertEquals(1, track("track_actor_runner").clips().size());
        // The menu's Delete removes the row.
        client.run("click 210 219 right\nclick 215 240");
        assertNull(track("track_actor_player_dev"));
        assertNotNull(track("track_actor_runner"));
    }
}
