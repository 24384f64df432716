/*
 * Immutable record of one frame-range export: its range, output size and rate, frame files, status
 * and counters. The compact constructor checks every field, and each state change (createNew,
 * withCapturedFrame, markRunning, markFailed, markCanceled) builds a new instance through it,
 * keeping createdAt and stamping updatedAt with the given instant. nextFrame is the first frame
 * not yet handled, so a job saved after each change can be reloaded and continued from there.
 */
package com.dorlanex.hollywoodcraft.client.export;

import java.time.Instant;
import java.util.Objects;

public record ExportJob(
        String jobId,
        String projectId,
        String profileId,
        int startFrame,
        int endFrame,
        int nextFrame,
        int width,
        int height,
        int fps,
        String frameDirectory,
        String frameFilePattern,
        ExportJobStatus status,
        int capturedFrames,
        String errorMessage,
        String createdAt,
        String updatedAt
) {
    public ExportJob {
        jobId = Objects.requireNonNull(jobId, "jobId");
        projectId = Objects.requireNonNull(projectId, "projectId");
        profileId = Objects.requireNonNull(profileId, "profileId");
        if (startFrame < 0) {
            throw new IllegalArgumentException("startFrame must be >= 0");
        }
        if (endFrame < startFrame) {
            throw new IllegalArgumentException("endFrame must be >= startFrame");
        }
        // nextFrame may equal endFrame + 1, which means every frame has been handled; for start 10
        // and end 14 it ranges from 10 to 15.
        if (nextFrame < startFrame || nextFrame > endFrame + 1) {
            throw new IllegalArgumentException("nextFrame out of range");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be > 0");
        }
        if (fps <= 0) {
            throw new IllegalArgumentException("fps must be > 0");
        }
        frameDirectory = Objects.requireNonNull(frameDirectory, "frameDirectory");
        frameFilePattern = Objects.requireNonNull(frameFilePattern, "frameFilePattern");
        status = Objects.requireNonNull(status, "status");
        if (capturedFrames < 0) {
            throw new IllegalArgumentException("capturedFrames must be >= 0");
        }
        // A null error becomes the empty string, so errorMessage is never null and markFailed with
        // a null message stores an empty string.
        errorMessage = errorMessage == null ? "" : errorMessage;
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
    }

    public static ExportJob createNew(
            String jobId,
            String projectId,
            String profileId,
            int startFrame,
            int endFrame,
            int width,
            int height,
            int fps,
            String frameDirectory,
            String frameFilePattern,
            Instant now
    ) {
        // Instant.toString gives ISO-8601 text, and both timestamps share it; the job starts
        // RUNNING at startFrame with no frames counted.
        String timestamp = now.toString();
        return new ExportJob(
                jobId,
                projectId,
                profileId,
                startFrame,
                endFrame,
                startFrame,
                width,
                height,
                fps,
                frameDirectory,
                frameFilePattern,
                ExportJobStatus.RUNNING,
                0,
                "",
                timestamp,
                timestamp
        );
    }

    /**
     * The range is inclusive: start 10 and end 14 give 5 frames.
     */
    public int totalFrames() {
        return endFrame - startFrame + 1;
    }

    /**
     * True for the three end states; RUNNING is the only status that returns false.
     */
    public boolean finished() {
        return status == ExportJobStatus.COMPLETED || status == ExportJobStatus.FAILED || status == ExportJobStatus.CANCELED;
    }

    public double progress() {
        if (totalFrames() <= 0) {
            return 1.0;
        }
        // Clamped at 1.0; for 2 captured frames out of 5 it returns 0.4.
        return Math.min(1.0, (double) capturedFrames / totalFrames());
    }

    public ExportJob withCapturedFrame(int capturedFrame, Instant now) {
        // nextFrame never moves backwards: with nextFrame 12, capturing frame 12 gives 13, while a
        // repeat capture of frame 9 leaves it at 12.
        int updatedNext = Math.max(nextFrame, capturedFrame + 1);
        // Counts calls, not distinct frames, and is capped at totalFrames so repeats cannot push
        // progress past 1.0.
        int updatedCaptured = Math.min(totalFrames(), capturedFrames + 1);
        // Capturing the last frame, for example 14 with endFrame 14, makes nextFrame 15 and the
        // job COMPLETED; any other capture sets RUNNING and clears the error message.
        ExportJobStatus updatedStatus = updatedNext > endFrame ? ExportJobStatus.COMPLETED : ExportJobStatus.RUNNING;
        return new ExportJob(
                jobId,
                projectId,
                profileId,
                startFrame,
                endFrame,
                updatedNext,
                width,
                height,
                fps,
                frameDirectory,
                frameFilePattern,
                updatedStatus,
                updatedCaptured,
                "",
                createdAt,
                now.toString()
        );
    }

    /**
     * Reopens a job at its saved nextFrame and capturedFrames and clears any earlier error.
     */
    public ExportJob markRunning(Instant now) {
        return new ExportJob(
                jobId,
                projectId,
                profileId,
                startFrame,
                endFrame,
                nextFrame,
                width,
                height,
                fps,
                frameDirectory,
                frameFilePattern,
                ExportJobStatus.RUNNING,
                capturedFrames,
                "",
                createdAt,
                now.toString()
        );
    }

    public ExportJob markFailed(String error, Instant now) {
        return new ExportJob(
                jobId,
                projectId,
                profileId,
                startFrame,
                endFrame,
                nextFrame,
                width,
                height,
                fps,
                frameDirectory,
                frameFilePattern,
                ExportJobStatus.FAILED,
                capturedFrames,
                error,
                createdAt,
                now.toString()
        );
    }

    public ExportJob markCanceled(Instant now) {
        return new ExportJob(
                jobId,
                projectId,
                profileId,
                startFrame,
                endFrame,
                nextFrame,
                width,
                height,
                fps,
                frameDirectory,
                frameFilePattern,
                ExportJobStatus.CANCELED,
                capturedFrames,
                "",
                createdAt,
                now.toString()
        );
    }
}
