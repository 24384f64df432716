package com.dorlanex.hollywoodcraft.client.ui;
import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.playback.SceneActorPreviewRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.AssetType;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.dorlanex.hollywoodcraft.client.recording.RecordingSession;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Overlay HUD that holds the scene and recording button sets, the current timeline and skin-drag
 * selection, and the camera-to-actor links. Project edits build a new SceneProject and store it
 * through the project runtime; later steps use the project that replaceProject returns, not the
 * local copy.
 */
public final class HollywoodCraftOverlayHud {
    @FunctionalInterface
    private interface OverlayAction {
        /**
         * Returns the status line to show. Any exception is allowed; callers turn it into an error
         * status.
         */
        Component execute(Minecraft minecraft) throws Exception;
    }

    private enum HudPage {
        SCENE,
        RECORDING
    }

    private enum TimelineRowType {
        MASTER,
        CAMERA,
        ACTOR,
        TRACK
    }

    /**
     * The advanced flag marks buttons kept apart from the basic set of the same page.
     */
    private record OverlayButton(String labelKey, HudPage page, boolean advanced, OverlayAction action) {
    }

    private final TimelineProjectService timelineService = new TimelineProjectService();
    private final SceneActorPreviewRuntime actorPreviewRuntime = new SceneActorPreviewRuntime();

    private final List<OverlayButton> buttons = new ArrayList<>();
    /**
     * Keys are camera track ids and values are actor ids. Deleting a camera track removes its key,
     * and deleting an actor track removes every entry that points at that actor.
     */
    private final Map<String, String> cameraTrackActorLinks = new HashMap<>();
    private final List<CameraSyncLink> cameraSyncLinks = new ArrayList<>();

    private String selectedActorId;

    private HudPage currentPage = HudPage.SCENE;
    private String selectedTimelineClipId;
    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    private int timelineScrubFrame;

    private SkinTreeNode skinRoot;

    private Path selectedSkinPath;
    private Path draggingSkinPath;
    private CursorPos skinDragStartPos;
    private boolean skinDragMoved;
    private String possessedCameraTrackId;

    /**
     * Drag state is reset before placement, so a placement failure cannot leave a drag in
     * progress. A press and release without movement only ends the drag and places nothing.
     */
    private void finishSkinDrag(Minecraft minecraft) {
        if (draggingSkinPath == null) return;
        Path skinPath = draggingSkinPath;
        boolean shouldPlace = skinDragMoved;
        draggingSkinPath = null;
        skinDragStartPos = null;
        skinDragMoved = false;
        clearSkinPlacementPreview(minecraft);
        if (!shouldPlace) return;
        placeSkinAsActor(minecraft, skinPath);
    }

    /**
     * Adds an actor for a skin file in one project edit: it reuses or creates the SKIN asset, adds
     * the actor, and adds a static pose take at the placement point. Any exception becomes an
     * error status. If it happens before replaceProject, nothing is stored and the selection stays
     * as it was.
     */
    private void placeSkinAsActor(Minecraft minecraft, Path skinPath) {
        try {
            LocalPlayer player = requirePlayer(minecraft);
            HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            Path gameDir = minecraft.f_91069_.toPath();
            SceneProject project = runtime.projectRuntime().currentProject(gameDir);
            project = timelineService.ensureTimelineInitialized(project);

            Path skinRoot = ProjectAssetService.resolveSkinStorageDirectory(gameDir);
            // Both paths are normalized before comparing, so a path such as root/../other is
            // compared as other and rejected.
            if (!skinPath.normalize().startsWith(skinRoot.normalize())) {
                setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.skin_outside_folder"));
                return;
            }

            // Separators are turned into forward slashes so asset lookups match on every OS, for
            // example "npc\Bob.png" becomes "npc/Bob.png".
            String relativeSkinPath = skinRoot.relativize(skinPath).toString().replace('\\', '/');
            String fileName = skinPath.getFileName().toString();
            // The extension is removed whatever its case, so "Bob.PNG" becomes "Bob". Other
            // extensions are kept as part of the name.
            String baseName = fileName.toLowerCase(Locale.ROOT).endsWith(".png")
                    ? fileName.substring(0, fileName.length() - 4)
                    : fileName;

            List<ProjectAsset> assets = new ArrayList<>(project.assets());
            // This adds to the copied asset list, which goes into the new project below.
            String assetId = ensureSkinAsset(assets, relativeSkinPath, baseName);

            List<SceneActor> actors = new ArrayList<>(project.actors());
            String actorBase = sanitizeIdToken(baseName);
            // "Bob Skin" gives "bob_skin", then "bob_skin_2" if that id is already taken.
            String actorId = uniqueActorId(actors, actorBase);
            actors.add(new SceneActor(
                    actorId,
                    baseName,
                    assetId,
                    "minecraft:air",
                    "Placed from PNJ skin browser",
                    "#FFFFFF"
            ));

            Vec3 spawn = resolvePlacementPosition(minecraft, player);
            Instant now = Instant.now();
            // The id already contains the epoch milliseconds. A suffix is still added if a take
            // with the same id was created in the same millisecond.
            String takeId = uniqueTakeId(project.takes(), "take_pose_" + actorId + "_" + now.toEpochMilli());
            // Static pose: two identical frames at the start and end of the take
            RecordedTake take = new RecordedTake(
                    takeId,
                    actorId,
                    "Pose " + actorId,
                    now,
                    20,
                    20,
                    List.of(
                            new TakeFrame(0,
                                    new Vector3(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_),
                                    player.m_146908_(), player.m_6080_(), player.m_146909_(),
                                    "standing", false, false, true, "minecraft:air"
                            ),
                            new TakeFrame(20,
                                    new Vector3(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_),
                                    player.m_146908_(), player.m_6080_(), player.m_146909_(),
                                    "standing", false, false, true, "minecraft:air"
                            )
                    ),
                    List.of()
            );

            List<RecordedTake> takes = new ArrayList<>(project.takes());
            takes.add(take);
            // Everything is copied from the current project except assets, actors, takes and the
            // modification time.
            SceneProject updated = new SceneProject(
                    project.schemaVersion(),
                    project.projectId(),
                    project.projectName(),
                    project.minecraftVersion(),
                    project.modVersion(),
                    project.createdAt(),
                    Instant.now(),
                    project.settings(),
                    assets,
                    actors,
                    takes,
                    project.timeline(),
                    project.exportProfiles()
            );
            // The timeline is initialized again after the actor and take are added, and its
            // duration is recalculated, before the project is stored. The preview then syncs to
            // the stored result.
            updated = timelineService.ensureTimelineInitialized(updated);
            updated = timelineService.recalculateDuration(updated);
            updated = runtime.projectRuntime().replaceProject(gameDir, touchProject(updated));
            selectedActorId = actorId;
            selectedSkinPath = skinPath;
            actorPreviewRuntime.sync(minecraft, updated, timelineScrubFrame);
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.skin_actor_placed", actorId));
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.skin_actor_place_failed", exception.getMessage()));
        }
    }

    /**
     * Lookup ignores case and accepts backslashes in stored paths, so the same file never gets a
     * second SKIN asset. For a new asset, "npc/Bob.png" gives the id "skin_npc_bob_png". The base
     * is cut to 64 characters before any suffix, so a suffixed id can reach 66 or more, such as 64
     * characters plus "_2".
     */
    private static String ensureSkinAsset(List<ProjectAsset> assets, String relativeSkinPath, String label) {
        String normalizedRelative = "HollywoodCraft Skin/" + relativeSkinPath;
        for (ProjectAsset asset : assets) {
            if (asset.type() == AssetType.SKIN
                    && asset.relativePath().replace('\\', '/').equalsIgnoreCase(normalizedRelative)) {
                return asset.assetId();
            }
        }

        String baseId = "skin_" + sanitizeIdToken(relativeSkinPath.replace('/', '_').replace('\\', '_'));
        if (baseId.length() > 64) {
            baseId = baseId.substring(0, 64);
        }
        String candidate = baseId;
        int suffix = 2;
        while (containsAssetId(assets, candidate)) {
            candidate = baseId + "_" + suffix++;
        }

        assets.add(new ProjectAsset(candidate, AssetType.SKIN, normalizedRelative, Optional.empty(), label));
        return candidate;
    }

    private static boolean containsAssetId(List<ProjectAsset> assets, String assetId) {
        for (ProjectAsset asset : assets) {
            if (asset.assetId().equals(assetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Candidates go base, base_2, base_3 and so on. Each candidate needs a full scan of the list.
     */
    private static String uniqueActorId(List<SceneActor> actors, String base) {
        String candidate = base;
        int suffix = 2;
        while (containsActorId(actors, candidate)) {
            candidate = base + "_" + suffix++;
        }
        return candidate;
    }

    private static boolean containsActorId(List<SceneActor> actors, String actorId) {
        for (SceneActor actor : actors) {
            if (actor.actorId().equals(actorId)) {
                return true;
            }
        }
        return false;
    }

    private static String uniqueTakeId(List<RecordedTake> takes, String base) {
        String candidate = base;
        int suffix = 2;
        while (containsTakeId(takes, candidate)) {
            candidate = base + "_" + suffix++;
        }
        return candidate;
    }

    private static boolean containsTakeId(List<RecordedTake> takes, String takeId) {
        for (RecordedTake take : takes) {
            if (take.takeId().equals(takeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases, turns each run of other characters into one underscore, and trims underscores at
     * both ends. "Mr. Smith!" gives "mr_smith". Non-ASCII letters count as other characters. Input
     * with nothing left, such as "--", gives "actor".
     */
    private static String sanitizeIdToken(String value) {
        String sanitized = value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("^_+|_+$", "");
        return sanitized.isBlank() ? "actor" : sanitized;
    }

    /**
     * An entity under the crosshair wins, then a block hit. With neither, the position is computed
     * from the player alone with a factor of 4.0.
     */
    private static Vec3 resolvePlacementPosition(Minecraft minecraft, LocalPlayer player) {
        HitResult hit = minecraft.f_91077_;
        if (hit instanceof EntityHitResult entityHitResult) {
            return entityHitResult.m_82443_().m_20182_();
        }
        if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
            return hit.m_82450_();
        }
        return player.m_20182_().m_82549_(player.m_20154_().m_82490_(4.0D));
    }

    /**
     * Works only on the scene page. A selected clip takes priority over a selected track. The
     * master row is never deleted and stays selected.
     */
    private void deleteSelectedTimelineClip(Minecraft minecraft) {
        if (currentPage != HudPage.SCENE) {
            return;
        }
        if (selectedTimelineClipId != null && !selectedTimelineClipId.isBlank()) {
            String clipId = selectedTimelineClipId;
            applyTimelineMutation(minecraft,
                    project -> timelineService.removeClip(project, clipId),
                    tr("hollywoodcraft.overlay.status.timeline_clip_deleted", clipId));
            // The selection is cleared whatever the result, because applyTimelineMutation reports
            // failure as a status and does not throw.
            selectedTimelineClipId = null;
            return;
        }

        if (selectedTimelineTrackId != null && !selectedTimelineTrackId.isBlank() && selectedTimelineRowType != null) {
            String trackId = selectedTimelineTrackId;
            TimelineRowType rowType = selectedTimelineRowType;
            if (rowType == TimelineRowType.MASTER) {
                return;
            }

            if (rowType == TimelineRowType.CAMERA) {
                applyTimelineMutation(minecraft,
                        project -> timelineService.removeCameraTrack(project, trackId),
                        tr("hollywoodcraft.overlay.status.timeline_camera_track_deleted", trackId));
                cameraTrackActorLinks.remove(trackId);
                cameraSyncLinks.removeIf(link -> link.cameraTrackId().equals(trackId));
                if (trackId.equals(possessedCameraTrackId)) {
                    // Possession is dropped only when it was on the deleted camera track.
                    disarmCameraPossession();
                }
            } else {
                applyTimelineMutation(minecraft,
                        project -> timelineService.removeTrack(project, trackId),
                        tr("hollywoodcraft.overlay.status.timeline_track_deleted", trackId));
                String actorId = actorIdForTrackId(trackId);
                if (actorId != null) {
                    cameraTrackActorLinks.entrySet().removeIf(entry -> actorId.equals(entry.getValue()));
                    cameraSyncLinks.removeIf(link -> actorId.equals(link.actorId()));
                }
            }

            // The actor id is the track id with "track_actor_" removed, for example
            // "track_actor_bob" gives "bob".
            if (rowType == TimelineRowType.ACTOR
                    && selectedActorId != null
                    && selectedActorId.equals(trackId.replace("track_actor_", ""))) {
                selectedActorId = null;
            }
            selectedTimelineTrackId = null;
            selectedTimelineRowType = null;
            return;
        }

    }

    /**
     * Does nothing if no project can be loaded. When playback is loaded it moves the playhead;
     * otherwise the actor preview is synced to the new frame.
     */
    private void seekTimelineFrame(Minecraft minecraft, int requestedFrame) {
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        // An empty timeline still gives a duration of 1, for example 0 frames becomes 1.
        int duration = Math.max(1, project.timeline().durationFrames());
        timelineScrubFrame = Mth.m_14045_(requestedFrame, 0, duration);
        ensureTimelineFrameVisible(timelineScrubFrame, duration);

        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        ScenePlaybackRuntime playback = runtime.playbackRuntime();
        if (playback.status().loaded()) {
            playback.seek(timelineScrubFrame);
        } else {
            actorPreviewRuntime.sync(minecraft, project, timelineScrubFrame);
        }
    }

    /**
     * Reads the playback state before the edit, because restarting playback on the new project
     * would lose it. Errors become a status message and are never thrown to callers.
     */
    private void applyTimelineMutation(Minecraft minecraft,
                                       UnaryOperator<SceneProject> mutation,
                                       Component successStatus) {
        try {
            HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            project = timelineService.ensureTimelineInitialized(project);

            ScenePlaybackRuntime playback = runtime.playbackRuntime();
            ScenePlaybackRuntime.PlaybackStatus playbackStatus = playback.status();
            // A fractional playhead is rounded, for example 12.5 becomes 13.
            int previousFrame = playbackStatus.loaded()
                    ? (int) Math.round(playbackStatus.playheadFrame())
                    : timelineScrubFrame;
            boolean wasLoaded = playbackStatus.loaded();
            boolean wasPlaying = playbackStatus.playing();

            SceneProject updated = mutation.apply(project);
            updated = timelineService.recalculateDuration(updated);
            updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));

            int duration = Math.max(1, updated.timeline().durationFrames());
            // The scrub frame is computed again against the new duration, because an edit can
            // shorten the timeline.
            timelineScrubFrame = Mth.m_14045_(timelineScrubFrame, 0, duration);
            ensureTimelineFrameVisible(timelineScrubFrame, duration);

            // Reload playback on the updated project and restore its previous position and paused state
            if (wasLoaded) {
                playback.start(minecraft, updated);
                playback.seek(Mth.m_14045_(previousFrame, 0, duration));
                if (!wasPlaying) {
                    playback.pause();
                }
            } else {
                actorPreviewRuntime.sync(minecraft, updated, timelineScrubFrame);
            }

            setStatus(minecraft, false, successStatus);
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_mutation_failed", exception.getMessage()));
        }
    }

    /**
     * Builds the list once. Later calls return at once because the list is no longer empty. Play
     * start, pause and stop appear on both pages and share their handlers.
     */
    private void rebuildButtonsIfNeeded() {
        if (!buttons.isEmpty()) {
            return;
        }
        buttons.clear();
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.actor_prev", this::selectPreviousActor);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.actor_next", this::selectNextActor);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.actor_pose", this::placeActorPose);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_add", this::cameraAdd);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_record_start", this::cameraRecordStart);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_record_stop", this::cameraRecordStop);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_transition_cut", this::cameraTransitionCut);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_transition_fade", this::cameraTransitionFade);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.play_start", this::playStart);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.play_pause", this::playPause);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.play_stop", this::playStop);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.timeline_open", this::openTimeline);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.timeline_zoom_in", this::timelineZoomIn);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.timeline_zoom_out", this::timelineZoomOut);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.camera_clear", this::cameraClear);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.debug_paths", this::toggleDebugPaths);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.asset_status", this::assetStatus);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.timeline_zoom_reset", this::timelineZoomReset);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.record_start", this::recordStart);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.record_stop", this::recordStop);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.play_start", this::playStart);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.play_pause", this::playPause);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.play_stop", this::playStop);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.play_resume", this::playResume);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.scene_save", this::saveScene);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.scene_rename", this::renameScene);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.scene_clear", this::clearScene);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.record_cancel", this::recordCancel);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.record_status", this::recordStatus);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.export_start", this::exportStart);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.export_status", this::exportStatus);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.export_cancel", this::exportCancel);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.autosave_now", this::autosaveNow);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.autosave_status", this::autosaveStatus);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.recovery_status", this::recoveryStatus);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.recover", this::recover);
    }

    private void addButton(HudPage page, boolean advanced, String labelKey, OverlayAction action) {
        buttons.add(new OverlayButton(labelKey, page, advanced, action));
    }


    /**
     * The actor selection changes before the session starts, so it is already changed if start
     * throws.
     */
    private Component recordStart(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();

        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        String actorId = resolveActorForPlacement(project, player);
        selectedActorId = actorId;

        runtime.recordingSession().start(player, actorId, actorId + " take");
        return tr("hollywoodcraft.overlay.status.record_started", actorId);
    }

    private Component recordStop(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();

        RecordedTake take = runtime.recordingSession().stop(player);
        // The take is stored with the player's profile name. The selection moves to the take's
        // actor only after it has been stored.
        runtime.projectRuntime().appendTake(minecraft.f_91069_.toPath(), take, player.m_36316_().getName());
        selectedActorId = take.actorId();
        return tr("hollywoodcraft.overlay.status.record_saved", take.takeId(), take.frames().size());
    }

    /**
     * With no recording in progress this only returns a message.
     */
    private Component recordCancel(Minecraft minecraft) {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        if (!runtime.recordingSession().isRecording()) {
            return tr("hollywoodcraft.overlay.status.record_none");
        }
        runtime.recordingSession().cancel();
        return tr("hollywoodcraft.overlay.status.record_canceled");
    }

    private Component recordStatus(Minecraft minecraft) {
        RecordingSession.RecordingStatus status = HollywoodCraftClientRuntime.get().recordingSession().status();
        if (!status.recording()) {
            return tr("hollywoodcraft.overlay.status.record_idle");
        }
        return tr("hollywoodcraft.overlay.status.record_running",
                status.actorId(),
                status.frameCount(),
                status.eventCount());
    }

}
