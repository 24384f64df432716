/*
 * Runs a PNG-sequence export of a scene at one frame per two client ticks, persisting the job
 * after every frame so it can be resumed. start creates and saves a new ExportJob, resume reloads
 * one through ExportJobStore, and both load the project into the ScenePlaybackRuntime and seek to
 * the first frame to capture. onClientTick then alternates a seek tick and a capture tick until
 * nextFrame passes endFrame, or until an exception marks the job FAILED. The public methods are
 * synchronized, as they share activeJob, activeProject, waitingCapture, pendingFrame and
 * lastError.
 */
package com.dorlanex.hollywoodcraft.client.export;

import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.ExportFormat;
import com.dorlanex.hollywoodcraft.client.project.ExportProfile;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

public final class SceneExportRuntime {
    private static final String PROJECT_DIRECTORY = "hollywoodcraft";
    /**
     * Zero-padded to six digits under Locale.ROOT, so frame 42 is written as frame_000042.png.
     */
    private static final String DEFAULT_FRAME_PATTERN = "frame_%06d.png";

    private final ExportJobStore jobStore;
    private final Clock clock;

    /**
     * Kept after the job ends, so status still reports a completed, failed or canceled job until
     * the next start or resume replaces it.
     */
    private ExportJob activeJob;
    private SceneProject activeProject;
    /**
     * True between the tick that seeks to pendingFrame and the tick that captures it.
     */
    private boolean waitingCapture;
    /**
     * The frame last sought; it names the output file and appears in failure messages.
     */
    private int pendingFrame;
    /**
     * Set only by failCurrentJob and cleared by start and resume; status prefers it over the job's
     * own errorMessage.
     */
    private String lastError = "";

    public SceneExportRuntime() {
        this(new ExportJobStore(), Clock.systemUTC());
    }

    SceneExportRuntime(ExportJobStore jobStore, Clock clock) {
        this.jobStore = Objects.requireNonNull(jobStore, "jobStore");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public synchronized ExportStatus start(
            Minecraft minecraft,
            Path gameDirectory,
            SceneProject project,
            ScenePlaybackRuntime playbackRuntime,
            int startFrame,
            int endFrame,
            String profileId
    ) throws IOException {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(playbackRuntime, "playbackRuntime");

        // Only a RUNNING job blocks a new start; a finished job is simply replaced.
        if (activeJob != null && activeJob.status() == ExportJobStatus.RUNNING) {
            throw new IllegalStateException("An export job is already running: " + activeJob.jobId());
        }
        if (startFrame < 0 || endFrame < startFrame) {
            throw new IllegalArgumentException("Invalid frame range: " + startFrame + " -> " + endFrame);
        }

        ExportProfile profile = resolveProfile(project, profileId);
        if (profile.format() != ExportFormat.PNG_SEQUENCE) {
            throw new IllegalArgumentException("Only PNG sequence export is supported in V1");
        }

        // A random UUID with its dashes removed gives export_ followed by 32 hex digits, so each
        // start writes into a fresh directory.
        String jobId = "export_" + UUID.randomUUID().toString().replace("-", "");
        String frameDirectory = frameDirectoryRelative(profile, jobId);
        Path frameDirectoryPath = frameDirectoryPath(gameDirectory, frameDirectory);
        // The frame directory and the job file are written before any field changes, so an
        // IOException here leaves the previous active job in place.
        Files.createDirectories(frameDirectoryPath);

        Instant now = Instant.now(clock);
        ExportJob job = ExportJob.createNew(
                jobId,
                project.projectId(),
                profile.profileId(),
                startFrame,
                endFrame,
                profile.width(),
                profile.height(),
                profile.fps(),
                frameDirectory,
                DEFAULT_FRAME_PATTERN,
                now
        );
        jobStore.save(gameDirectory, job);

        activeJob = job;
        activeProject = project;
        waitingCapture = false;
        pendingFrame = startFrame;
        lastError = "";

        // The playback may hold another project, or an older state of this one, so it is loaded
        // with the project being exported; ticks then reuse it.
        playbackRuntime.start(minecraft, project);
        // pendingFrame already equals startFrame, but waitingCapture is false, so the first tick
        // seeks to the same frame again before capturing.
        primePlayback(minecraft, playbackRuntime, project, startFrame);
        HollywoodCraftMod.LOGGER.info(
                "Export job started: id={} frames={}..{} profile={}",
                job.jobId(),
                startFrame,
                endFrame,
                profile.profileId()
        );

        return status(gameDirectory);
    }

    public synchronized ExportStatus resume(
            Minecraft minecraft,
            Path gameDirectory,
            SceneProject project,
            ScenePlaybackRuntime playbackRuntime,
            String jobId
    ) throws IOException, ProjectFormatException {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(playbackRuntime, "playbackRuntime");
        Objects.requireNonNull(jobId, "jobId");

        if (activeJob != null && activeJob.status() == ExportJobStatus.RUNNING) {
            throw new IllegalStateException("An export job is already running: " + activeJob.jobId());
        }

        ExportJob job = jobStore.load(gameDirectory, jobId);
        // The job must belong to the given project; this check and the completed check run before
        // anything is saved.
        if (!job.projectId().equals(project.projectId())) {
            throw new IllegalArgumentException("Export job project mismatch: expected "
                    + project.projectId()
                    + " got "
                    + job.projectId());
        }
        // FAILED and CANCELED jobs may be resumed; markRunning clears their error and keeps
        // nextFrame and capturedFrames.
        if (job.status() == ExportJobStatus.COMPLETED) {
            throw new IllegalStateException("Export job is already completed: " + job.jobId());
        }

        job = job.markRunning(Instant.now(clock));
        jobStore.save(gameDirectory, job);

        activeJob = job;
        activeProject = project;
        waitingCapture = false;
        pendingFrame = job.nextFrame();
        lastError = "";

        // nextFrame may be endFrame + 1 when every frame was handled. The seek is clamped to
        // endFrame, and the next tick completes the job. As in start, the playback is loaded with
        // this project first.
        playbackRuntime.start(minecraft, project);
        primePlayback(minecraft, playbackRuntime, project, Math.min(job.nextFrame(), job.endFrame()));
        HollywoodCraftMod.LOGGER.info("Export job resumed: id={} nextFrame={}", job.jobId(), job.nextFrame());
        return status(gameDirectory);
    }

    public synchronized void cancel(Path gameDirectory) throws IOException {
        // Does nothing unless a job is RUNNING; the canceled job stays active so status can report
        // it.
        if (activeJob == null || activeJob.status() != ExportJobStatus.RUNNING) {
            return;
        }
        activeJob = activeJob.markCanceled(Instant.now(clock));
        jobStore.save(gameDirectory, activeJob);
        waitingCapture = false;
        activeProject = null;
    }

    public synchronized void onClientTick(Minecraft minecraft, Path gameDirectory, ScenePlaybackRuntime playbackRuntime) {
        if (activeJob == null || activeJob.status() != ExportJobStatus.RUNNING) {
            return;
        }
        // While f_91073_ is null the tick returns early and the job stays RUNNING, continuing on a
        // later tick.
        if (minecraft.f_91073_ == null) {
            return;
        }

        try {
            // Reached right after resuming a job whose frames were all handled, since nextFrame is
            // then endFrame + 1.
            if (activeJob.nextFrame() > activeJob.endFrame()) {
                completeCurrentJob(gameDirectory);
                return;
            }

            // Seek on one tick, capture on the next so the frame has been rendered.
            if (!waitingCapture) {
                // Example: with nextFrame 10, this tick seeks to frame 10; the next tick writes
                // frame_000010.png and advances nextFrame to 11.
                pendingFrame = activeJob.nextFrame();
                primePlayback(minecraft, playbackRuntime, activeProject, pendingFrame);
                waitingCapture = true;
                return;
            }

            Path outputFile = outputFramePath(gameDirectory, activeJob, pendingFrame);
            // A frame file already on disk, such as one written before a resume, is kept and still
            // counted as captured.
            if (!Files.exists(outputFile)) {
                captureFrame(minecraft, outputFile);
            }

            activeJob = activeJob.withCapturedFrame(pendingFrame, Instant.now(clock));
            // Saving after every frame lets resume continue from the saved nextFrame.
            jobStore.save(gameDirectory, activeJob);
            waitingCapture = false;

            if (activeJob.status() == ExportJobStatus.COMPLETED) {
                completeCurrentJob(gameDirectory);
            }
        } catch (Exception exception) {
            failCurrentJob(
                    gameDirectory,
                    "Export frame " + pendingFrame + " failed: " + exception.getMessage(),
                    exception
            );
        }
    }

    public synchronized ExportStatus status(Path gameDirectory) {
        if (activeJob == null) {
            // No job has been started or resumed yet: a not-running status with no job, zero
            // progress and a null jobPath from the four-argument constructor.
            return new ExportStatus(false, null, 0.0D, "");
        }

        Path jobPath = jobStore.jobPath(gameDirectory, activeJob.jobId());
        return new ExportStatus(
                activeJob.status() == ExportJobStatus.RUNNING,
                activeJob,
                activeJob.progress(),
                lastError.isBlank() ? activeJob.errorMessage() : lastError,
                jobPath
        );
    }

    private void completeCurrentJob(Path gameDirectory) throws IOException {
        if (activeJob == null) {
            return;
        }
        // When called with nextFrame already at endFrame + 1 but status still RUNNING, recording
        // endFrame leaves nextFrame unchanged and sets COMPLETED, though it also adds one to
        // capturedFrames, capped at totalFrames.
        if (activeJob.status() != ExportJobStatus.COMPLETED) {
            activeJob = activeJob.withCapturedFrame(activeJob.endFrame(), Instant.now(clock));
        }
        jobStore.save(gameDirectory, activeJob);
        HollywoodCraftMod.LOGGER.info(
                "Export job completed: id={} capturedFrames={}",
                activeJob.jobId(),
                activeJob.capturedFrames()
        );
        waitingCapture = false;
        activeProject = null;
    }

    private void failCurrentJob(Path gameDirectory, String message, Exception exception) {
        // A failure to save the FAILED state is logged rather than thrown.
        try {
            if (activeJob != null) {
                activeJob = activeJob.markFailed(message, Instant.now(clock));
                jobStore.save(gameDirectory, activeJob);
            }
        } catch (IOException ioe) {
            HollywoodCraftMod.LOGGER.error("Failed to persist export failure state", ioe);
        }

        waitingCapture = false;
        lastError = message;
        HollywoodCraftMod.LOGGER.error(message, exception);
    }

    private static void primePlayback(
            Minecraft minecraft,
            ScenePlaybackRuntime playbackRuntime,
            SceneProject project,
            int frame
    ) {
        if (!playbackRuntime.status().loaded()) {
            // Loads the project only when nothing is loaded. An already loaded playback (started
            // with this project by start or resume) is reused as is.
            playbackRuntime.start(minecraft, project);
        }
        // The playback is paused and then sought to the frame; start, resume and every seek tick
        // go through here.
        playbackRuntime.pause();
        playbackRuntime.seek(frame);
    }

    private static void captureFrame(Minecraft minecraft, Path outputFile) throws IOException {
        // Recreates the frame directory in case it was removed after the job started.
        Files.createDirectories(outputFile.getParent());
        NativeImage image = Screenshot.m_92279_(minecraft.m_91385_());
        try {
            image.m_85066_(outputFile);
        } finally {
            // The image is closed even when writing the file throws.
            image.close();
        }
    }

    private static ExportProfile resolveProfile(SceneProject project, String profileId) {
        // A null or blank id falls back to the project's default profile id; the first profile
        // with a matching id wins.
        String targetId = profileId == null || profileId.isBlank()
                ? project.settings().defaultExportProfileId()
                : profileId;

        for (ExportProfile profile : project.exportProfiles()) {
            if (profile.profileId().equals(targetId)) {
                return profile;
            }
        }
        throw new IllegalArgumentException("Unknown export profile: " + targetId);
    }

    private static String frameDirectoryRelative(ExportProfile profile, String jobId) {
        // Relative to gameDirectory/hollywoodcraft, so an outputSubdir of renders gives
        // renders/export_ followed by the hex id, then /frames.
        return profile.outputSubdir() + "/" + jobId + "/frames";
    }

    private static Path frameDirectoryPath(Path gameDirectory, String relativeDirectory) {
        // normalize removes any . and .. segments that outputSubdir may contain.
        return gameDirectory
                .resolve(PROJECT_DIRECTORY)
                .resolve(relativeDirectory)
                .normalize();
    }

    private static Path outputFramePath(Path gameDirectory, ExportJob job, int frame) {
        String fileName = String.format(Locale.ROOT, job.frameFilePattern(), frame);
        return frameDirectoryPath(gameDirectory, job.frameDirectory()).resolve(fileName);
    }

    public record ExportStatus(
            boolean running,
            ExportJob job,
            double progress,
            String errorMessage,
            Path jobPath
    ) {
        /**
         * Used when no job is active, leaving jobPath null.
         */
        public ExportStatus(boolean running, ExportJob job, double progress, String errorMessage) {
            this(running, job, progress, errorMessage, null);
        }
    }
}
