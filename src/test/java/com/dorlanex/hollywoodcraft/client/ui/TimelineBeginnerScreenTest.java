/*
 * Boots one scripted client in a temporary folder and records two takes before any test runs. It
 * then drives the beginner timeline screen with clicks at fixed GUI coordinates and checks three
 * things: the screen's drawn text, the project's clip data and the playback status. The single
 * test is one sequence, and every step relies on the selection, trims and recordings left by the
 * steps before it.
 */
package com.dorlanex.hollywoodcraft.client.ui;

import static com.dorlanex.hollywoodcraft.client.ui.OverlayHudPanelTest.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /hc_timeline open and the beginner screen's buttons, clicked in the stand-in client. */
class TimelineBeginnerScreenTest {
    /**
     * Static so that JUnit fills it before boot(), letting the harness and the screenshots share
     * one folder for the whole class.
     */
    @TempDir
    static Path dir;
    static ClientHarness h;

    @BeforeAll
    static void boot() throws Exception {
        h = new ClientHarness(dir);
        // Two separate recordings give the two tracks, hero first and extra second, that the
        // screen is expected to list.
        h.run("/hc_record start hero\ntick 20\n/hc_record stop\n/hc_record start extra\ntick 20\n/hc_record stop");
    }

    private static BufferedImage frame() throws Exception {
        Path file = dir.resolve("frame.png");
        // The tick lets the open screen draw before the capture, and every call writes over the
        // same file.
        h.run("tick\nscreenshot " + file);
        return ImageIO.read(file.toFile());
    }

    /** The project's clips in timeline order. */
    private static List<TimelineClip> clips() throws Exception {
        // Index 0 is the hero clip and index 1 the extra clip, matching the rows checked below.
        // Each call reads the project again, so edits made by clicks show up.
        return h.project().timeline().tracks().stream().flatMap(track -> track.clips().stream()).toList();
    }

    private static ScenePlaybackRuntime.PlaybackStatus playback() {
        return HollywoodCraftClientRuntime.get().playbackRuntime().status();
    }

    @Test
    void beginnerScreenListsSelectsEditsPlaysRefreshesAndCloses() throws Exception {
        assertTrue(h.run("/hc_timeline open").contains("Timeline screen opened."));
        assertInstanceOf(TimelineBeginnerScreen.class, Minecraft.m_91087_().f_91080_);
        List<TimelineClip> before = clips();
        BufferedImage shown = frame();
        // The selected row starts with "> " in white, and the other row is indented and gray, 12
        // pixels lower.
        assertTrue(shows(shown, "Tracks=2 Clips=2", 10, 172, 0x80FFFF));
        assertTrue(shows(shown, "> track_actor_hero | " + before.get(0).clipId() + " [0-30] trim(0,0)", 10, 190, 0xFFFFFF));
        assertTrue(shows(shown, "  track_actor_extra | " + before.get(1).clipId() + " [0-30] trim(0,0)", 10, 202, 0xC0C0C0));

        // Selection starts on the first clip, so after Next only the second clip moves: from 0 to
        // 10, while the first stays at 0.
        h.run("click 151 68\nclick 151 94");     // Next Clip, Move +10
        assertEquals(10, clips().get(1).startFrame());
        assertEquals(0, clips().get(0).startFrame());
        h.run("click 55 94");                    // Move -10
        assertEquals(0, clips().get(1).startFrame());
        h.run("click 151 68\nclick 55 120\nclick 55 120\nclick 151 120\nclick 252 120\nclick 252 120\nclick 358 120");
        TimelineClip first = clips().get(0);     // Next wrapped to the first clip: TrimIn +1 +1 -1, TrimOut +1 +1 -1
        assertEquals(List.of(1, 1), List.of(first.trimInFrames(), first.trimOutFrames()));
        h.run("click 55 68\nclick 55 68\nclick 252 120");  // Prev wraps to the second clip and back to the first
        // Trim out goes from 1 to 2 on clip 0, which shows that the two Prev clicks landed back on
        // the first clip.
        assertEquals(2, clips().get(0).trimOutFrames());

        h.run("click 130 42");                   // Play/Pause
        assertTrue(playback().loaded() && playback().playing());
        h.run("click 130 42");
        assertTrue(playback().loaded() && !playback().playing());
        h.run("click 214 42");                   // Stop
        assertFalse(playback().loaded());

        h.run("/hc_record start third\ntick 20\n/hc_record stop");
        // The third recording is not listed until Refresh, so the screen keeps its own listing.
        assertTrue(shows(frame(), "Tracks=2 Clips=2", 10, 172, 0x80FFFF));
        h.run("click 45 42");                    // Refresh
        assertTrue(shows(frame(), "Tracks=3 Clips=3", 10, 172, 0x80FFFF));
        // Close sits 50 GUI units left of the right edge, taken from the window's scaled width.
        h.run("click " + (Minecraft.m_91087_().m_91268_().m_85445_() - 50) + " 18"); // Close
        assertNull(Minecraft.m_91087_().f_91080_);

        h.run("key end\ntick");                  // while the HUD is open, screens are refused
        h.run("/hc_timeline open");
        assertNull(Minecraft.m_91087_().f_91080_);
        // Pressing End again hides the HUD, so the client is left without it.
        h.run("key end\ntick");
        assertFalse(HollywoodCraftClientRuntime.get().overlayHud().isVisible());
    }
}
