/*
 * Drives /hc_export through one client shared by all tests; its project starts with a 6-tick take
 * recorded in @BeforeAll. Frames land as frame_NNNNNN.png under
 * hollywoodcraft/exports/hd_30/<jobId>/frames, and the job file read through ExportJobStore holds
 * the status, next frame and captured count. Only one job may run at a time, so every test that
 * starts a job cancels it or drives it to completion.
 */
package com.dorlanex.hollywoodcraft.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.export.ExportJob;
import com.dorlanex.hollywoodcraft.client.export.ExportJobStatus;
import com.dorlanex.hollywoodcraft.client.export.ExportJobStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;

/** Job 5: /hc_export start|cancel|resume|status writes a PNG frame sequence and keeps its job file. */
class ExportCommandsTest {
    @TempDir
    static Path dir;
    static ClientHarness client;

    @BeforeAll
    static void boot() throws Exception {
        client = new ClientHarness(dir.resolve("game"));
        // One take of 6 ticks: 9 timeline frames at 30 fps.
        client.run("/hc_record start hero\nplayer x=3\ntick 3\nplayer x=5\ntick 3\n/hc_record stop");
    }

    /**
     * Reduces a stored job to [status, nextFrame, capturedFrames], so a whole state compares in
     * one assert.
     */
    private static List<Object> job(String jobId) throws Exception {
        ExportJob job = new ExportJobStore().load(client.gameDir, jobId);
        return List.of(job.status(), job.nextFrame(), job.capturedFrames());
    }

    /**
     * The names are sorted because Files.list gives no order.
     */
    private static List<String> frames(String jobId) throws Exception {
        try (Stream<Path> files = Files.list(client.gameDir.resolve("hollywoodcraft/exports/hd_30/" + jobId + "/frames"))) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    /**
     * Returns every pixel as an ARGB int, row by row, so two images compare with
     * assertArrayEquals.
     */
    private static int[] pixels(Path png) throws Exception {
        BufferedImage image = ImageIO.read(png.toFile());
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    void framesAreWrittenEveryTwoTicksAndACanceledJobResumesWhereItStopped() throws Exception {
        // The range end is inclusive: 0->3 means four frames (0, 1, 2, 3), which is why completion
        // shows four captured frames.
        String started = client.run("/hc_export start 0 3");
        assertTrue(started.matches("Export started: jobId=export_[0-9a-f]{32} frames=0->3 profile=hd_30\n"), started);
        // The job id is the text from "export_" up to " frames" in the start reply.
        String jobId = started.substring(started.indexOf("export_"), started.indexOf(" frames"));
        assertEquals(List.of(ExportJobStatus.RUNNING, 0, 0), job(jobId));

        // The first tick seeks frame 0 and renders it; the next one captures that rendered frame.
        Path shown = dir.resolve("shown.png");
        // Each frame takes two ticks, a seek and render and then a capture. So the screenshot
        // taken between them shows exactly what the second tick saves.
        client.run("/hc_timeline open\ntick\nscreenshot " + shown + "\ntick");
        assertEquals(List.of("frame_000000.png"), frames(jobId));
        Path frame0 = client.gameDir.resolve("hollywoodcraft/exports/hd_30/" + jobId + "/frames/frame_000000.png");
        Window window = Minecraft.m_91087_().m_91268_(); // frames are the window's size
        assertEquals(List.of(window.m_85443_(), window.m_85444_()), List.of(ImageIO.read(frame0.toFile()).getWidth(), ImageIO.read(frame0.toFile()).getHeight()));
        assertArrayEquals(pixels(shown), pixels(frame0));
        assertEquals(List.of(ExportJobStatus.RUNNING, 1, 1), job(jobId));

        assertEquals("Export canceled.\n", client.run("/hc_export cancel"));
        // The four ticks after cancel must add no frames; 1 of 4 frames captured gives the 25.00%
        // shown.
        assertTrue(client.run("/hc_export status\ntick 4").startsWith("Export status: jobId=" + jobId + " state=CANCELED frame=1/3 captured=1 progress=25.00%"));
        assertEquals(List.of(ExportJobStatus.CANCELED, 1, 1), job(jobId));
        assertEquals(1, frames(jobId).size());

        // Resume continues from the stored nextFrame, so frame 0 is not rendered again.
        assertEquals("Export resumed: jobId=" + jobId + " nextFrame=1\n", client.run("/hc_export resume " + jobId));
        // At two ticks per frame, ticks 1-4 capture frames 1 and 2 and tick 5 seeks frame 3,
        // giving [RUNNING, 3, 3]; one more tick captures frame 3 and completes the job.
        client.run("tick 5");
        assertEquals(List.of(ExportJobStatus.RUNNING, 3, 3), job(jobId));
        client.run("tick");
        assertEquals(List.of("frame_000000.png", "frame_000001.png", "frame_000002.png", "frame_000003.png"), frames(jobId));
        // On completion nextFrame sits one past the last frame, hence the frame=4/3 in the status
        // line.
        assertEquals(List.of(ExportJobStatus.COMPLETED, 4, 4), job(jobId));
        assertTrue(client.run("/hc_export status").startsWith("Export status: jobId=" + jobId + " state=COMPLETED frame=4/3 captured=4 progress=100.00%"));
        assertEquals("[error] Export job is already completed: " + jobId + "\n", client.run("/hc_export resume " + jobId));
    }

    @Test
    void theRangeIsCappedAndUnknownProfilesJobsAndSecondStartsAreRefused() {
        // An unknown profile is refused before any job starts, so the start with hd_30 below is
        // not blocked.
        assertEquals("[error] Unknown export profile: nope\n", client.run("/hc_export start 0 3 nope"));
        assertEquals("[error] Export job not found: export_none\n", client.run("/hc_export resume export_none"));
        // The end is capped at the timeline's 9 frames.
        String started = client.run("/hc_export start 2 500 hd_30");
        // The requested end 500 is capped at the timeline's 9 frames.
        assertTrue(started.endsWith(" frames=2->9 profile=hd_30\n"), started);
        String jobId = started.substring(started.indexOf("export_"), started.indexOf(" frames"));
        // A second start is refused and names the running job; the cancel below frees the slot for
        // the other tests.
        assertEquals("[error] An export job is already running: " + jobId + "\n", client.run("/hc_export start 0 1"));
        assertEquals("Export canceled.\n", client.run("/hc_export cancel"));
    }

    @Test
    void anExportLoadsTheProjectAsItIsNowIntoAnAlreadyLoadedPlayback() {
        String printed = client.run("/hc_play start\n/hc_record start villain\nplayer x=8\ntick 2\n/hc_record stop\n"
            + "/hc_export start 0 1\n/hc_play status\n/hc_export cancel\n/hc_play stop");
        // Playback was loaded before "villain" was recorded. Starting the export reloads the
        // current project into that loaded playback, so it now counts 2 actors and 2 clips, paused
        // at frame 0.
        assertTrue(printed.contains("Playback status: loaded=true playing=false frame=0.00 / 9 actors=2 clips=2 "), printed);
    }
}
