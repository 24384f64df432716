/*
 * ExportJob is a value with transition methods (withCapturedFrame, markFailed, markRunning,
 * markCanceled) that each return a new job with a new updatedAt. ExportJobStore saves and loads
 * jobs as JSON under hollywoodcraft/exports/jobs in the game directory. The tests follow status,
 * next frame, capture count and error message through these transitions and through save/load
 * round trips.
 */
package com.dorlanex.hollywoodcraft.client.export;

import static com.dorlanex.hollywoodcraft.client.project.TestProjects.T0;
import static com.dorlanex.hollywoodcraft.client.project.TestProjects.T1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class ExportJobTest {
    @TempDir
    Path game;

    /** Frames 10..12, three in all. */
    private static ExportJob newJob() {
        // The range 10..12 is inclusive, so three frames; the job is created at T0.
        return ExportJob.createNew("export_1", "session_project", "hd_30", 10, 12, 1920, 1080, 30,
            "exports/hd_30/export_1", "frame_%06d.png", T0);
    }

    private static List<Object> state(ExportJob job) {
        // The four fields are gathered into one list so a single assertion shows all of them.
        return List.of(job.status(), job.nextFrame(), job.capturedFrames(), job.errorMessage());
    }

    @Test
    void aJobRunsFailsResumesAndCompletesAcrossSaveAndLoad() throws Exception {
        ExportJobStore store = new ExportJobStore();
        ExportJob job = newJob();
        // A new job is running at its start frame with zero captures and an empty error message.
        assertEquals(List.of(ExportJobStatus.RUNNING, 10, 0, ""), state(job));
        store.save(game, job);

        // Capturing frame 10 moves the next frame to 11. Failing keeps that progress and records
        // the message.
        ExportJob failed = job.withCapturedFrame(10, T1).markFailed("disk full", T1);
        assertEquals(List.of(ExportJobStatus.FAILED, 11, 1, "disk full"), state(failed));
        assertTrue(failed.finished());
        // createdAt keeps T0 while updatedAt moves to T1; both are compared as ISO strings.
        assertEquals(List.of(T0.toString(), T1.toString()), List.of(failed.createdAt(), failed.updatedAt()));
        store.save(game, failed);
        assertTrue(Files.isRegularFile(game.resolve("hollywoodcraft/exports/jobs/export_1.json")));
        assertEquals(failed, store.load(game, "export_1"));

        // Resuming clears the error and carries on from frame 11.
        ExportJob resumed = store.load(game, "export_1").markRunning(T1);
        assertEquals(List.of(ExportJobStatus.RUNNING, 11, 1, ""), state(resumed));
        ExportJob done = resumed.withCapturedFrame(11, T1).withCapturedFrame(12, T1);
        // Capturing the end frame makes nextFrame 13 (end + 1) and completes the job; progress is
        // 3/3.
        assertEquals(List.of(ExportJobStatus.COMPLETED, 13, 3, ""), state(done));
        assertEquals(1.0, done.progress());
        store.save(game, done);
        assertEquals(done, store.load(game, "export_1"));
    }

    @Test
    void completionFollowsTheNextFrameAndCapturesAreCountedPerCall() {
        ExportJob job = newJob();
        // Capturing an earlier frame again counts but does not move back.
        ExportJob repeated = job.withCapturedFrame(11, T1).withCapturedFrame(10, T1);
        assertEquals(List.of(ExportJobStatus.RUNNING, 12, 2, ""), state(repeated));
        assertEquals(2 / 3.0, repeated.progress(), 1e-9);

        // Capturing the end frame first completes the job with just one capture.
        ExportJob jumped = job.withCapturedFrame(12, T1);
        assertEquals(List.of(ExportJobStatus.COMPLETED, 13, 1, ""), state(jumped));
        // Three more captures would make four, but the count stops at the job's three frames.
        ExportJob capped = jumped.withCapturedFrame(12, T1).withCapturedFrame(12, T1).withCapturedFrame(12, T1);
        assertEquals(3, capped.capturedFrames());

        // After the cancel the error message is empty, and nextFrame is still 10.
        ExportJob canceled = job.markFailed(null, T1).markCanceled(T1);
        assertEquals(List.of(ExportJobStatus.CANCELED, 10, 0, ""), state(canceled));
        assertTrue(canceled.finished());
        // The original job is unchanged by all the transitions made from it.
        assertFalse(job.finished());
    }

    @Test
    void loadRefusesMissingEmptyAndInvalidJobFiles() throws Exception {
        ExportJobStore store = new ExportJobStore();
        // A job that was never saved fails with IllegalArgumentException, not a format error.
        assertThrows(IllegalArgumentException.class, () -> store.load(game, "export_1"));

        store.save(game, newJob());
        Path file = store.jobPath(game, "export_1");
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // endFrame 5 is before startFrame 10. Along with the empty and truncated files, it makes
        // three bad files that must each fail with ProjectFormatException.
        json.addProperty("endFrame", 5);
        for (String content : List.of("", "{", json.toString())) {
            Files.writeString(file, content);
            assertThrows(ProjectFormatException.class, () -> store.load(game, "export_1"), content);
        }
    }
}
