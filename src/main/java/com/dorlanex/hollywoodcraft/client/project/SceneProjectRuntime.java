/*
 * Keeps one scene project in memory, backed by a fixed file under the game directory, with a
 * recovery snapshot and its metadata in a recovery folder beside it. Every public method is
 * synchronized on the runtime. Most public operations first call ensureProjectLoaded, which loads
 * the file, falls back to the snapshot when the file is corrupt or missing, or creates an empty
 * project. Changes are saved to disk before the in-memory project is replaced. Autosave copies the
 * in-memory project to the snapshot and writes metadata, and the recovery methods compare the
 * updatedAt times of snapshot and project.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class SceneProjectRuntime {
    /**
     * Resulting layout: <game>/hollywoodcraft/session_project.scene.json for the project,
     * <game>/hollywoodcraft/recovery/ for the snapshot and recovery.meta.json, and
     * <game>/HollywoodCraft Skin/ for skin images.
     */
    private static final String PROJECT_DIRECTORY = "hollywoodcraft";
    private static final String PROJECT_FILENAME = "session_project.scene.json";
    private static final String SKIN_DIRECTORY_NAME = "HollywoodCraft Skin";
    private static final String RECOVERY_DIRECTORY = "recovery";
    private static final String RECOVERY_FILENAME = "session_project.scene.recovery.json";
    private static final String RECOVERY_METADATA_FILENAME = "recovery.meta.json";

    private final SceneProjectStore store;
    private final SceneProjectFactory factory;
    private final Clock clock;
    private final Gson gson;

    /**
     * Null until the first successful ensureProjectLoaded, and set together with
     * activeProjectPath; after that the cached project is kept, even if a later call passes a
     * different game directory.
     */
    private SceneProject activeProject;
    private Path activeProjectPath;
    /**
     * Null until an autosave completes; AutosaveStatus reports it as-is, so callers must handle
     * null.
     */
    private Instant lastAutosaveAt;
    /**
     * Empty until a load fallback or recoverFromSnapshot records what happened; it is never
     * cleared afterwards.
     */
    private String lastRecoveryMessage = "";

    public SceneProjectRuntime() {
        this(new SceneProjectStore(), new SceneProjectFactory(), Clock.systemUTC());
    }

    public SceneProjectRuntime(
            final SceneProjectStore store,
            final SceneProjectFactory factory,
            final Clock clock
    ) {
        this.store = Objects.requireNonNull(store, "store");
        this.factory = Objects.requireNonNull(factory, "factory");
        this.clock = Objects.requireNonNull(clock, "clock");
        // Used only for the recovery metadata file.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    public synchronized Path getOrLoadProjectPath(final Path gameDirectory)
            throws IOException, ProjectFormatException, ProjectValidationException {
        ensureProjectLoaded(gameDirectory);
        return activeProjectPath;
    }

    /**
     * Does not trigger loading, so it is empty until some loading call has run.
     */
    public synchronized Optional<Path> activeProjectPath() {
        return Optional.ofNullable(activeProjectPath);
    }

    public synchronized SceneProject currentProject(final Path gameDirectory)
            throws IOException, ProjectFormatException, ProjectValidationException {
        ensureProjectLoaded(gameDirectory);
        return activeProject;
    }

    /**
     * The file is saved before activeProject is replaced, so if validation or the write throws,
     * the in-memory project stays as it was.
     */
    public synchronized SceneProject appendTake(
            final Path gameDirectory,
            final RecordedTake take,
            final String actorDisplayName
    ) throws IOException, ProjectFormatException, ProjectValidationException {
        Objects.requireNonNull(take, "take");
        ensureProjectLoaded(gameDirectory);

        final SceneProject updated = withTake(activeProject, take, actorDisplayName);
        store.save(activeProjectPath, updated);
        activeProject = updated;
        return updated;
    }

    /**
     * The replacement is written to the already loaded project path, and memory is updated only
     * after that save succeeds.
     */
    public synchronized SceneProject replaceProject(
            final Path gameDirectory,
            final SceneProject updatedProject
    ) throws IOException, ProjectFormatException, ProjectValidationException {
        Objects.requireNonNull(updatedProject, "updatedProject");
        ensureProjectLoaded(gameDirectory);
        store.save(activeProjectPath, updatedProject);
        activeProject = updatedProject;
        return activeProject;
    }

    /**
     * Snapshots the in-memory project, not the file on disk. lastAutosaveAt moves forward only
     * after both the snapshot and the metadata writes succeed.
     */
    public synchronized AutosaveStatus autosave(final Path gameDirectory)
            throws IOException, ProjectFormatException, ProjectValidationException {
        ensureProjectLoaded(gameDirectory);

        final Path recoverySnapshot = recoverySnapshotPath(gameDirectory);
        store.save(recoverySnapshot, activeProject);

        final Instant now = Instant.now(clock);
        writeRecoveryMetadata(gameDirectory, activeProject, now, "autosave");
        lastAutosaveAt = now;
        return autosaveStatus(gameDirectory);
    }

    /**
     * Does not call ensureProjectLoaded. The snapshot is loaded and validated before anything is
     * moved, so an unreadable snapshot leaves the current project file in place. A missing
     * snapshot throws IllegalStateException rather than a checked exception.
     */
    public synchronized SceneProject recoverFromSnapshot(final Path gameDirectory)
            throws IOException, ProjectFormatException, ProjectValidationException {
        final Path recoverySnapshot = recoverySnapshotPath(gameDirectory);
        if (!Files.exists(recoverySnapshot)) {
            throw new IllegalStateException("No recovery snapshot available");
        }

        final SceneProject recovered = store.load(recoverySnapshot);
        final Path projectPath = projectPath(gameDirectory);
        // The existing project file is renamed aside rather than overwritten, so it can still be
        // inspected after recovery.
        if (Files.exists(projectPath)) {
            backupProjectFile(projectPath);
        }

        store.save(projectPath, recovered);

        activeProject = recovered;
        activeProjectPath = projectPath;
        lastRecoveryMessage = "Recovered project from snapshot " + recoverySnapshot;
        return activeProject;
    }

    /**
     * Compares the two files on disk, not the in-memory project, and never throws the checked load
     * exceptions: a missing or unreadable file just yields newerSnapshotAvailable = false.
     */
    public synchronized RecoveryStatus recoveryStatus(final Path gameDirectory) {
        final Path recoverySnapshot = recoverySnapshotPath(gameDirectory);
        final Path projectPath = projectPath(gameDirectory);

        final boolean snapshotExists = Files.exists(recoverySnapshot);
        boolean newerSnapshotAvailable = false;

        if (snapshotExists && Files.exists(projectPath)) {
            try {
                final SceneProject project = store.load(projectPath);
                final SceneProject recovery = store.load(recoverySnapshot);
                // Only a strictly later updatedAt counts; equal timestamps report no newer
                // snapshot.
                newerSnapshotAvailable = recovery.updatedAt().isAfter(project.updatedAt());
            } catch (final IOException | ProjectFormatException | ProjectValidationException ignored) {
                newerSnapshotAvailable = false;
            }
        }

        return new RecoveryStatus(
                snapshotExists,
                newerSnapshotAvailable,
                recoverySnapshot,
                recoveryMetadataPath(gameDirectory),
                lastRecoveryMessage
        );
    }

    /**
     * Builds the status from paths and fields only, with no disk access.
     */
    public synchronized AutosaveStatus autosaveStatus(final Path gameDirectory) {
        return new AutosaveStatus(
                recoverySnapshotPath(gameDirectory),
                recoveryMetadataPath(gameDirectory),
                lastAutosaveAt,
                lastRecoveryMessage
        );
    }

    /**
     * Directories are created on every call, even when a project is already cached. Order of
     * fallbacks: load the existing file; if it is corrupt, restore from the snapshot or rethrow;
     * if it is missing, restore from the snapshot; otherwise create and save an empty project. An
     * IOException while reading an existing file is not caught here and propagates.
     */
    private void ensureProjectLoaded(final Path gameDirectory)
            throws IOException, ProjectFormatException, ProjectValidationException {
        Files.createDirectories(gameDirectory.resolve(SKIN_DIRECTORY_NAME));
        Files.createDirectories(recoveryDirectoryPath(gameDirectory));
        if (activeProject != null && activeProjectPath != null) {
            return;
        }

        final Path projectPath = projectPath(gameDirectory);
        final Path recoverySnapshot = recoverySnapshotPath(gameDirectory);

        if (Files.exists(projectPath)) {
            try {
                activeProject = store.load(projectPath);
                activeProjectPath = projectPath;

                // A newer snapshot only sets a message; the primary file stays the active project
                // until recoverFromSnapshot is called.
                if (Files.exists(recoverySnapshot)) {
                    try {
                        final SceneProject recoveryProject = store.load(recoverySnapshot);
                        if (recoveryProject.updatedAt().isAfter(activeProject.updatedAt())) {
                            lastRecoveryMessage = "Newer recovery snapshot detected at " + recoverySnapshot;
                        }
                    } catch (final IOException | ProjectFormatException | ProjectValidationException ignored) {
                        // Recovery snapshot is not usable; keep primary project.
                    }
                }
                return;
            } catch (final ProjectFormatException | ProjectValidationException exception) {
                // With no snapshot to fall back on, the original error is rethrown and the corrupt
                // file is left where it is.
                if (!Files.exists(recoverySnapshot)) {
                    throw exception;
                }

                // The corrupt file is moved aside first. The snapshot is then written as the new
                // project file and read back, so the in-memory copy is exactly what was decoded
                // from disk.
                backupProjectFile(projectPath);
                store.save(projectPath, store.load(recoverySnapshot));
                activeProject = store.load(projectPath);
                activeProjectPath = projectPath;
                lastRecoveryMessage = "Recovered project from snapshot after load failure: " + exception.getMessage();
                return;
            }
        }

        // No project file exists, but a snapshot does, so the project is rebuilt from it instead
        // of starting empty.
        if (Files.exists(recoverySnapshot)) {
            store.save(projectPath, store.load(recoverySnapshot));
            activeProject = store.load(projectPath);
            activeProjectPath = projectPath;
            lastRecoveryMessage = "Recovered missing project from snapshot " + recoverySnapshot;
            return;
        }

        // First run with neither a project file nor a snapshot: an empty project is saved at once,
        // so the file exists for later calls.
        final SceneProject newProject = factory.createEmptyProject("session_project", "Session Project");
        store.save(projectPath, newProject);
        activeProject = newProject;
        activeProjectPath = projectPath;
    }

    /**
     * Works on copies of the lists, so the passed project is not changed. For actorId "alex" it
     * adds, only if missing, asset "skin_alex" pointing at "HollywoodCraft Skin/alex.png" and an
     * actor "alex" using that skin. It then appends the take with a unique id, places it on the
     * timeline and stamps updatedAt with the clock. Every other project field is carried over
     * unchanged.
     */
    private SceneProject withTake(
            final SceneProject project,
            final RecordedTake rawTake,
            final String actorDisplayName
    ) {
        final List<ProjectAsset> assets = new ArrayList<>(project.assets());
        final List<SceneActor> actors = new ArrayList<>(project.actors());
        final List<RecordedTake> takes = new ArrayList<>(project.takes());

        final String actorId = rawTake.actorId();
        final String skinAssetId = "skin_" + actorId;

        if (assets.stream().noneMatch(asset -> asset.assetId().equals(skinAssetId))) {
            assets.add(new ProjectAsset(
                    skinAssetId,
                    AssetType.SKIN,
                    SKIN_DIRECTORY_NAME + "/" + actorId + ".png",
                    Optional.empty(),
                    "Auto-created skin reference for " + actorId
            ));
        }

        if (actors.stream().noneMatch(actor -> actor.actorId().equals(actorId))) {
            actors.add(new SceneActor(
                    actorId,
                    actorDisplayName == null || actorDisplayName.isBlank() ? actorId : actorDisplayName,
                    skinAssetId,
                    "minecraft:air",
                    "Auto-created actor from recording",
                    "#FFFFFF"
            ));
        }

        final RecordedTake take = ensureUniqueTakeId(rawTake, takes);
        takes.add(take);

        final Timeline timeline = appendTakeToTimeline(project.timeline(), take, project.settings().timelineFps());
        final Instant now = Instant.now(clock);

        return new SceneProject(
                project.schemaVersion(),
                project.projectId(),
                project.projectName(),
                project.minecraftVersion(),
                project.modVersion(),
                project.createdAt(),
                now,
                project.settings(),
                assets,
                actors,
                takes,
                timeline,
                project.exportProfiles()
        );
    }

    /**
     * Tries the plain id first and then numbered suffixes starting at 2: with "take1" and
     * "take1_2" already present, the result is "take1_3". If the id is free, the same take
     * instance is returned.
     */
    private static RecordedTake ensureUniqueTakeId(final RecordedTake take, final List<RecordedTake> existingTakes) {
        String candidate = take.takeId();
        int suffix = 2;

        while (containsTakeId(existingTakes, candidate)) {
            candidate = take.takeId() + "_" + suffix;
            suffix++;
        }

        if (candidate.equals(take.takeId())) {
            return take;
        }

        return new RecordedTake(
                candidate,
                take.actorId(),
                take.label(),
                take.createdAt(),
                take.durationTicks(),
                take.sampleRateHz(),
                take.frames(),
                take.events()
        );
    }

    private static boolean containsTakeId(final List<RecordedTake> takes, final String takeId) {
        for (final RecordedTake take : takes) {
            if (take.takeId().equals(takeId)) {
                return true;
            }
        }
        return false;
    }

    private static Timeline appendTakeToTimeline(final Timeline timeline, final RecordedTake take, final int timelineFps) {
        final String actorId = take.actorId();
        final String trackId = "track_actor_" + actorId;
        // Converts the take length from samples to timeline frames, rounding up, with fps raised
        // to at least 1 and the result at least 1 frame. Example: 21 ticks at 24 fps and a 20 Hz
        // sample rate give ceil(21 * 24 / 20) = ceil(25.2) = 26 frames.
        final int clipFrames = Math.max(1, (int) Math.ceil((take.durationTicks() * (double) Math.max(1, timelineFps)) / take.sampleRateHz()));

        final List<TimelineTrack> tracks = new ArrayList<>(timeline.tracks());

        int trackIndex = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).trackId().equals(trackId)) {
                trackIndex = i;
                break;
            }
        }

        // The actor has no track yet, so one is created holding a single clip from frame 0, and
        // the timeline duration grows to cover it if needed.
        if (trackIndex < 0) {
            final TimelineClip clip = new TimelineClip(
                    "clip_" + take.takeId(),
                    trackId,
                    take.takeId(),
                    0,
                    clipFrames,
                    0,
                    0,
                    true
            );

            tracks.add(new TimelineTrack(trackId, TrackType.ACTOR, actorId, List.of(clip)));
            return new Timeline(tracks, timeline.cameraTracks(), Math.max(timeline.durationFrames(), clip.endFrame()));
        }

        final TimelineTrack track = tracks.get(trackIndex);
        final List<TimelineClip> clips = new ArrayList<>(track.clips());

        // Appends after the latest clip end with a 5-frame gap, or at 0 when the track has no
        // clips. Example: clips ending at 30 and 48 give start 53, and a 26-frame take then ends
        // at 79.
        final int start = clips.stream().mapToInt(TimelineClip::endFrame).max().orElse(0) + (clips.isEmpty() ? 0 : 5);
        final TimelineClip newClip = new TimelineClip(
                uniqueClipId("clip_" + take.takeId(), timeline),
                trackId,
                take.takeId(),
                start,
                start + clipFrames,
                0,
                0,
                true
        );

        clips.add(newClip);
        // The track is rebuilt with its original id, type and label, and only the clip list
        // changes.
        tracks.set(trackIndex, new TimelineTrack(track.trackId(), track.type(), track.label(), clips));

        final int duration = Math.max(timeline.durationFrames(), newClip.endFrame());
        return new Timeline(tracks, timeline.cameraTracks(), duration);
    }

    /**
     * Clip ids are checked across every track, not only the target one; if "clip_t1" exists
     * anywhere, the result is "clip_t1_2", then "clip_t1_3", and so on.
     */
    private static String uniqueClipId(final String base, final Timeline timeline) {
        String candidate = base;
        int suffix = 2;
        while (containsClipId(timeline, candidate)) {
            candidate = base + "_" + suffix;
            suffix++;
        }
        return candidate;
    }

    private static boolean containsClipId(final Timeline timeline, final String clipId) {
        for (final TimelineTrack track : timeline.tracks()) {
            for (final TimelineClip clip : track.clips()) {
                if (clip.clipId().equals(clipId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Path projectPath(final Path gameDirectory) {
        return gameDirectory.resolve(PROJECT_DIRECTORY).resolve(PROJECT_FILENAME);
    }

    private Path recoveryDirectoryPath(final Path gameDirectory) {
        return gameDirectory.resolve(PROJECT_DIRECTORY).resolve(RECOVERY_DIRECTORY);
    }

    private Path recoverySnapshotPath(final Path gameDirectory) {
        return recoveryDirectoryPath(gameDirectory).resolve(RECOVERY_FILENAME);
    }

    private Path recoveryMetadataPath(final Path gameDirectory) {
        return recoveryDirectoryPath(gameDirectory).resolve(RECOVERY_METADATA_FILENAME);
    }

    /**
     * Instants and paths are stored as their toString forms. projectUpdatedAt is the project's own
     * timestamp, while autosaveAt is the time the snapshot was written.
     */
    private void writeRecoveryMetadata(
            final Path gameDirectory,
            final SceneProject project,
            final Instant now,
            final String reason
    ) throws IOException {
        final RecoveryMetadata metadata = new RecoveryMetadata(
                project.projectId(),
                projectPath(gameDirectory).toString(),
                recoverySnapshotPath(gameDirectory).toString(),
                reason,
                project.updatedAt().toString(),
                now.toString()
        );

        writeAtomic(recoveryMetadataPath(gameDirectory), gson.toJson(metadata));
    }

    /**
     * Writes to a "<name>.tmp" file beside the target and then moves it over the target, so
     * readers never see a half-written file. If the file system cannot move atomically, it falls
     * back to a plain replacing move.
     */
    private static void writeAtomic(final Path destination, final String payload) throws IOException {
        final Path parent = destination.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        final Path tmp = destination.resolveSibling(destination.getFileName() + ".tmp");
        Files.writeString(tmp, payload, StandardCharsets.UTF_8);
        try {
            Files.move(
                    tmp,
                    destination,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (final AtomicMoveNotSupportedException ignored) {
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void backupProjectFile(final Path projectPath) throws IOException {
        final String backupName = projectPath.getFileName() + ".corrupt-" + Instant.now().toEpochMilli() + ".json";
        final Path backupPath = projectPath.resolveSibling(backupName);
        try {
            Files.move(
                    projectPath,
                    backupPath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (final AtomicMoveNotSupportedException ignored) {
            Files.move(projectPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public record RecoveryStatus(
            boolean snapshotExists,
            boolean newerSnapshotAvailable,
            Path recoverySnapshotPath,
            Path recoveryMetadataPath,
            String lastRecoveryMessage
    ) {
    }

    /**
     * lastAutosaveAt is null until this runtime has completed an autosave.
     */
    public record AutosaveStatus(
            Path recoverySnapshotPath,
            Path recoveryMetadataPath,
            Instant lastAutosaveAt,
            String lastRecoveryMessage
    ) {
    }

    private record RecoveryMetadata(
            String projectId,
            String projectPath,
            String recoverySnapshotPath,
            String reason,
            String projectUpdatedAt,
            String autosaveAt
    ) {
    }
}
