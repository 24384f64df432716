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
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Job 1 (timeline window) and job 2 (row context menu), driven by the mouse on the default layout.
 * Positions are taken from the top-left of the frame strip (666 wide): the window's default place
 * (760x300 centred, never left of x 276) plus 84 across and 44 down. Ruler at y 0, row i at
 * y 20 + 14 i, row labels at x < 0.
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
    /** The strip's top-left in GUI units. */
    static int X, Y;

    @BeforeAll
    static void boot() throws Exception {
        client = new ClientHarness(dir.resolve("game"));
        X = Math.max(276, Minecraft.m_91087_().m_91268_().m_85445_() / 2 - 380) + 84;
        Y = Math.max(8, Minecraft.m_91087_().m_91268_().m_85446_() / 2 - 150) + 44;
        client.run("key end\ntick");
        opened = Hud.project(client);
    }

    @BeforeEach
    void reset() throws Exception {
        Hud.store(client, opened);
        Hud.walk(client, "runner", 200, new Vector3(0, 64, 5), new Vector3(10, 64, 5));
        client.run("tick");
    }

    /** Runs the lines, their click and mouse positions taken from the strip's top-left. */
    private static void run(String lines) {
        client.run(Pattern.compile("(?m)^(click|mouse) (-?\\d+) (-?\\d+)").matcher(lines)
                .replaceAll(m -> m.group(1) + " " + (X + Integer.parseInt(m.group(2))) + " " + (Y + Integer.parseInt(m.group(3)))));
    }

    /** The box of this colour on Dev's row (row 1), or null. */
    private static int[] devRow(int rgb) throws Exception {
        return Hud.box(Hud.shot(client), rgb, X, Y + 34, X + 666, Y + 48);
    }

    private static int[] markerLabels() throws Exception {
        return Hud.box(Hud.shot(client), MARKER_LABEL, X, Y, X + 666, Y + 16);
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
        run("click 30 41");
        assertNotNull(devRow(CLIP_SELECTED));
        assertEquals(List.of(0, 30), devClip());
        // The middle moves it by 10 frames, saved only on release.
        run("click 30 41 left down\nmouse 50 41\ntick");
        assertEquals(List.of(0, 30), devClip());
        run("click 50 41 left up");
        assertEquals(List.of(10, 40), devClip());
        // Within 5 px of the start edge trims the start, of the end edge the end.
        run("click 21 41 left down\nmouse 41 41\ntick\nclick 41 41 left up");
        assertEquals(List.of(20, 40), devClip());
        run("click 80 41 left down\nmouse 60 41\ntick\nclick 60 41 left up");
        assertEquals(List.of(20, 30), devClip());
        // Delete removes the selected clip; the runner's clip stays.
        run("click 50 41\nkey delete");
        assertTrue(track("track_actor_player_dev") == null || track("track_actor_player_dev").clips().isEmpty());
        assertEquals(1, track("track_actor_runner").clips().size());
    }

    @Test
    void scrubbingTheFrameAxisMovesThePreviewActors() throws Exception {
        run("click 0 26 left down\ntick");
        assertEquals(0.0, runner().m_20185_(), 1e-6);
        // x 303 is frame 150 of the 300-frame walk: half way.
        run("mouse 303 26\ntick");
        assertEquals(5.0, runner().m_20185_(), 0.05);
        run("click 303 26 left up\ntick");
        assertEquals(5.0, runner().m_20185_(), 0.05);
    }

    private static Entity runner() {
        return Hud.actors().stream().filter(e -> e.m_20189_() == 5.0).findFirst().orElseThrow();
    }

    @Test
    void rowHeadersReorderAndMarkersAreAdded() throws Exception {
        // Dragging the runner's header onto Dev's row moves its track first.
        run("click -66 55 left down\nmouse -66 41\ntick\nclick -66 41 left up");
        assertEquals(List.of("track_actor_runner", "track_actor_player_dev"),
                Hud.project(client).timeline().tracks().stream().map(TimelineTrack::trackId).toList());
        // A header dropped on a row of another kind (the master row) changes nothing.
        run("click -66 55 left down\nmouse -66 26\ntick\nclick -66 26 left up");
        assertEquals("track_actor_runner", Hud.project(client).timeline().tracks().get(0).trackId());

        // A plain click on the ruler adds no marker; Ctrl+click adds one at frame 50 (x 101).
        run("click 101 6\ntick");
        assertNull(markerLabels());
        run("key ctrl down\nclick 101 6\nkey ctrl up\ntick");
        int[] first = markerLabels();
        assertNotNull(first);
        assertEquals(X + 103, first[0], 1);
        // The marker button adds one at the scrub frame (100, x 202).
        run("click 202 26\nclick 624 -34\ntick");
        int[] both = markerLabels();
        assertEquals(first[0], both[0]);
        assertEquals(X + 204, both[2], 6);
    }

    @Test
    void wheelPansShiftWheelScrollsRowsCtrlWheelZooms() throws Exception {
        // Dev's clip [0,30) ends at x 60 at zoom 1; the playhead sits at frame 100.
        run("click 202 26\nmouse 224 136\ntick");
        int end = devRow(CLIP)[2];
        try {
            run("key ctrl down\nscroll 1\nscroll 1\nkey ctrl up\ntick");
            int zoomed = devRow(CLIP)[2];
            assertTrue(zoomed > end + 8, end + " -> " + zoomed);
            run("scroll -1\ntick");
            int panned = devRow(CLIP)[2];
            assertTrue(panned < zoomed - 16, zoomed + " -> " + panned);
        } finally {
            run("key ctrl down\nscroll -1\nscroll -1\nkey ctrl up\ntick");
        }
        assertEquals(end, devRow(CLIP)[2]);

        // With 14 cameras the 17 rows outgrow the 15 shown: the actor rows come into view only
        // after Shift+wheel.
        for (int i = 0; i < 14; i++) {
            Hud.camera(client, new Vector3(0, 70, 0), 0);
        }
        run("tick");
        assertNull(Hud.box(Hud.shot(client), CLIP, X, Y + 20, X + 666, Y + 256));
        run("key shift down\nscroll -1\nscroll -1\nkey shift up\ntick");
        assertEquals(Y + 204, Hud.box(Hud.shot(client), CLIP, X, Y + 20, X + 666, Y + 256)[1]);
    }

    @Test
    void rowLabelMenuRenamesAndDeletesRows() throws Exception {
        Hud.camera(client, new Vector3(0, 70, 0), 0, 10);
        run("tick");
        // Rows: master 20, camera 34, Dev 48, runner 62. Rename Dev: the dialog opens with
        // its name; Backspace, letters, Space and Shift apply with Enter.
        run("click -66 55 right\nclick -61 60\nkey backspace\nkey backspace\nkey backspace\n"
                + "key b\nkey o\nkey space\nkey shift down\nkey b\nkey shift up\nkey enter");
        assertEquals("bo B", track("track_actor_player_dev").label());
        assertEquals("bo B", Hud.project(client).actors().stream().filter(a -> a.actorId().equals("player_dev")).findFirst().orElseThrow().displayName());
        // Esc cancels; an emptied name is refused.
        run("click -66 55 right\nclick -61 60\nkey x\nkey escape");
        run("click -66 55 right\nclick -61 60\nkey backspace\nkey backspace\nkey backspace\nkey backspace\nkey enter");
        assertEquals("bo B", track("track_actor_player_dev").label());
        // A camera label is saved too, cut at 40 characters.
        run("click -66 41 right\nclick -61 46\n" + "key a\n".repeat(45) + "key enter");
        assertEquals("Camera 1" + "a".repeat(32), Hud.project(client).timeline().cameraTracks().get(0).label());

        // Delete is ignored while the dialog is open.
        run("click 324 69\nclick -66 69 right\nclick -61 74\nkey delete\nkey escape");
        assertEquals(1, track("track_actor_runner").clips().size());
        // The menu's Delete removes the row.
        run("click -66 55 right\nclick -61 76");
        assertNull(track("track_actor_player_dev"));
        assertNotNull(track("track_actor_runner"));
    }
}
