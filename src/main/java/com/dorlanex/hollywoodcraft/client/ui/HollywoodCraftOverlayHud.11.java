package com.dorlanex.hollywoodcraft.client.ui;
import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraPathRecordingSession;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackService;
import com.dorlanex.hollywoodcraft.client.export.SceneExportRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.AssetType;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.CameraTransitionType;
import com.dorlanex.hollywoodcraft.client.project.ExportProfile;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Overlay HUD controller that keeps the client-side editing state (timeline selection, zoom,
 * camera recording, possession) and turns each action into a translated status Component. Actions
 * that change the project follow one order: read the current project, mutate it, pass it through
 * touchProject, hand it to replaceProject, then reload playback with the returned project.
 * Playback therefore always sees the stored copy.
 */
public final class HollywoodCraftOverlayHud {
    private final CameraTrackService cameraTrackService = new CameraTrackService();
    private final CameraPathRecordingSession cameraPathRecording = new CameraPathRecordingSession();
    private final ProjectAssetService assetService = new ProjectAssetService();
    private final TimelineProjectService timelineService = new TimelineProjectService();
    /**
     * Maps a camera track id to an actor id. These links live only in this object and are not
     * written into the project, so they must be pruned whenever tracks are removed. Linking a
     * track again overwrites its previous actor.
     */
    private final Map<String, String> cameraTrackActorLinks = new HashMap<>();
    private final List<CameraSyncLink> cameraSyncLinks = new ArrayList<>();

    private String selectedActorId;
    private String selectedTimelineClipId;
    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    private int timelineScrubFrame;
    private int timelineOffsetFrame;
    private double timelineZoom = 1.0D;
    private boolean timelineWindowVisible = true;
    private boolean timelineContextMenuVisible;
    private String possessedCameraTrackId;
    private boolean cameraAutoRecordingByHold;
    private boolean timelineRenameVisible;
    private String possessedActorId;
    private boolean actorPossessionArmed;

    /**
     * Refuses to start while a camera path is recording. An armed actor possession is finished
     * before the project is read, so the project read comes after that step. If the project read
     * or start throws, possessions and look mode are left as they were.
     */
    private Component playStart(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        if (this.cameraPathRecording.status().recording()) {
            return tr("hollywoodcraft.overlay.status.camera_record_already_running", this.cameraPathRecording.status().trackLabel());
        }
        // Both the armed flag and a non-blank actor id are required. A blank id only gets disarmed
        // below.
        if (this.actorPossessionArmed && this.possessedActorId != null && !this.possessedActorId.isBlank()) {
            finishActorPossession(minecraft);
        }
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        runtime.playbackRuntime().start(minecraft, project);
        disarmCameraPossession();
        disarmActorPossession();
        exitLookMode(minecraft);
        ScenePlaybackRuntime.PlaybackStatus status = runtime.playbackRuntime().status();
        return tr(
                "hollywoodcraft.overlay.status.play_started",
                status.clipCount(),
                status.durationFrames()
        );
    }

    /**
     * Toggles between pause and resume. When nothing is loaded yet it falls back to a full
     * playStart, including the recording check.
     */
    private Component playPause(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        ScenePlaybackRuntime playback = HollywoodCraftClientRuntime.get().playbackRuntime();
        ScenePlaybackRuntime.PlaybackStatus status = playback.status();
        if (!status.loaded()) {
            return playStart(minecraft);
        }
        if (status.playing()) {
            playback.pause();
            return tr("hollywoodcraft.overlay.status.play_paused");
        }
        playback.resume();
        return tr("hollywoodcraft.overlay.status.play_resumed");
    }

    private Component playResume(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        ScenePlaybackRuntime playback = HollywoodCraftClientRuntime.get().playbackRuntime();
        if (!playback.status().loaded()) {
            return playStart(minecraft);
        }
        playback.resume();
        return tr("hollywoodcraft.overlay.status.play_resumed");
    }

    /**
     * Stops playback first, then discards any running camera recording through cancel.
     * cameraRecordStop calls stop instead to obtain keyframes, so a recording interrupted here
     * never reaches the project.
     */
    private Component playStop(Minecraft minecraft) {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        runtime.playbackRuntime().stop(minecraft);
        if (this.cameraPathRecording.status().recording()) {
            this.cameraPathRecording.cancel();
        }
        if (this.actorPossessionArmed && this.possessedActorId != null && !this.possessedActorId.isBlank()) {
            finishActorPossession(minecraft);
        }
        // Cleared even when nothing was recording, so a held record key cannot leave the flag set.
        this.cameraAutoRecordingByHold = false;
        disarmCameraPossession();
        disarmActorPossession();
        exitLookMode(minecraft);
        return tr("hollywoodcraft.overlay.status.play_stopped");
    }

    /**
     * With a camera row selected, the keyframe goes onto that track. Otherwise a new camera track
     * is created with this keyframe. Either way the affected track becomes the selection and any
     * clip selection is dropped.
     */
    private Component cameraAdd(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        // Negative scrub positions are stored at frame 0.
        int frame = Math.max(0, this.timelineScrubFrame);
        Vector3 cameraPlacement = resolveFixedCameraPlacement(player);
        CameraTrackService.CameraTrackMutation mutation;
        if (this.selectedTimelineRowType == TimelineRowType.CAMERA
                && this.selectedTimelineTrackId != null
                && !this.selectedTimelineTrackId.isBlank()) {
            mutation = this.cameraTrackService.addKeyframeToTrack(
                    project,
                    this.selectedTimelineTrackId,
                    frame,
                    cameraPlacement,
                    player.m_146908_(),
                    player.m_146909_(),
                    minecraft.f_91066_.m_231837_().m_231551_()
            );
        } else {
            mutation = this.cameraTrackService.createCameraTrackWithKeyframe(
                    project,
                    frame,
                    cameraPlacement,
                    player.m_146908_(),
                    player.m_146909_(),
                    minecraft.f_91066_.m_231837_().m_231551_()
            );
        }
        SceneProject updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(mutation.project()));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        this.selectedTimelineTrackId = mutation.trackId();
        this.selectedTimelineRowType = TimelineRowType.CAMERA;
        this.selectedTimelineClipId = null;
        if (mutation.createdTrack()) {
            return tr(
                    "hollywoodcraft.overlay.status.camera_created",
                    mutation.trackLabel(),
                    frame,
                    mutation.keyframeCount()
            );
        }
        return tr(
                "hollywoodcraft.overlay.status.camera_keyframe_added",
                mutation.trackLabel(),
                frame,
                mutation.keyframeCount()
        );
    }

    /**
     * With no camera row selected, a new track with one keyframe is created and saved before
     * recording begins. Its duration is recalculated then, so the track id handed to the session
     * already exists in the stored project.
     */
    private Component cameraRecordStart(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        CameraPathRecordingSession.RecordingStatus recordingStatus = this.cameraPathRecording.status();
        if (recordingStatus.recording()) {
            return tr("hollywoodcraft.overlay.status.camera_record_already_running", recordingStatus.trackLabel());
        }

        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        int frame = Math.max(0, this.timelineScrubFrame);

        String trackId;
        String trackLabel;
        if (this.selectedTimelineRowType == TimelineRowType.CAMERA
                && this.selectedTimelineTrackId != null
                && !this.selectedTimelineTrackId.isBlank()) {
            trackId = this.selectedTimelineTrackId;
            trackLabel = cameraTrackLabel(project, trackId).orElse(trackId);
        } else {
            CameraTrackService.CameraTrackMutation created = this.cameraTrackService.createCameraTrackWithKeyframe(
                    project,
                    frame,
                    resolveFixedCameraPlacement(player),
                    player.m_146908_(),
                    player.m_146909_(),
                    minecraft.f_91066_.m_231837_().m_231551_()
            );
            project = this.timelineService.recalculateDuration(created.project());
            project = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(project));
            reloadPlaybackAfterProjectMutation(minecraft, runtime, project);

            trackId = created.trackId();
            trackLabel = created.trackLabel();
            this.selectedTimelineTrackId = trackId;
            this.selectedTimelineRowType = TimelineRowType.CAMERA;
            this.selectedTimelineClipId = null;
        }

        // A timeline fps of 0 or less is passed as 1.
        this.cameraPathRecording.start(player, trackId, trackLabel, frame, Math.max(1, project.settings().timelineFps()),
                minecraft.f_91066_.m_231837_().m_231551_());
        // Look mode is entered only after the session has started. Any earlier throw leaves look
        // mode unchanged.
        enterLookMode(minecraft);
        return tr("hollywoodcraft.overlay.status.camera_record_started", trackLabel, frame);
    }

    /**
     * Without an active recording it still clears the hold flag and reports that nothing was
     * recording.
     */
    private Component cameraRecordStop(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        CameraPathRecordingSession.RecordingStatus status = this.cameraPathRecording.status();
        if (!status.recording()) {
            this.cameraAutoRecordingByHold = false;
            return tr("hollywoodcraft.overlay.status.camera_record_none");
        }
        LocalPlayer player = requirePlayer(minecraft);
        CameraPathRecordingSession.RecordedPath recordedPath = this.cameraPathRecording.stop(player,
                minecraft.f_91066_.m_231837_().m_231551_());
        // Look mode is exited and the session stopped before any project work. If the save below
        // throws, the recorded path is gone and look mode is already off.
        exitLookMode(minecraft);

        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        // The project is read again after stopping because it may have changed while recording.
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        // The recorded keyframes replace the track's whole keyframe list rather than merging with
        // it. Keyframes added earlier with cameraAdd on this track are therefore lost.
        CameraTrackService.CameraTrackMutation replaced = this.cameraTrackService.replaceTrackKeyframes(
                project,
                recordedPath.trackId(),
                recordedPath.keyframes()
        );
        SceneProject updated = replaced.project();
        updated = this.timelineService.recalculateDuration(updated);
        updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        this.selectedTimelineTrackId = recordedPath.trackId();
        this.selectedTimelineRowType = TimelineRowType.CAMERA;
        this.selectedTimelineClipId = null;
        this.cameraAutoRecordingByHold = false;
        return tr(
                "hollywoodcraft.overlay.status.camera_record_stopped",
                recordedPath.trackLabel(),
                recordedPath.keyframes().size()
        );
    }

    /**
     * Needs a selected camera row and a selected actor. The link is stored even when the track id
     * is absent from the project; in that case the message shows the id in place of a label.
     */
    private Component cameraLinkActor(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        if (this.selectedTimelineRowType != TimelineRowType.CAMERA
                || this.selectedTimelineTrackId == null
                || this.selectedTimelineTrackId.isBlank()) {
            return tr("hollywoodcraft.overlay.status.camera_track_select_first");
        }
        if (this.selectedActorId == null || this.selectedActorId.isBlank()) {
            return tr("hollywoodcraft.overlay.status.camera_link_actor_select_actor");
        }

        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        String trackLabel = cameraTrackLabel(project, this.selectedTimelineTrackId).orElse(this.selectedTimelineTrackId);
        this.cameraTrackActorLinks.put(this.selectedTimelineTrackId, this.selectedActorId);
        // Synchronisation runs for all linked tracks, not just this one. A count of 0 picks the
        // plain "linked" message.
        int synced = syncLinkedCameraTracksToMarkers(minecraft);
        if (synced > 0) {
            return tr(
                    "hollywoodcraft.overlay.status.camera_linked_actor_synced",
                    trackLabel,
                    this.selectedActorId,
                    synced
            );
        }
        return tr("hollywoodcraft.overlay.status.camera_linked_actor", trackLabel, this.selectedActorId);
    }

    // Snaps the camera to the centre of the block at the player's eye position.
    private static Vector3 resolveFixedCameraPlacement(LocalPlayer player) {
        Vec3 eye = player.m_146892_();
        BlockPos headBlock = BlockPos.m_274446_(eye);
        // Each integer block coordinate gets 0.5 added, so 10, 64, -3 become 10.5, 64.5, -2.5.
        return new Vector3(headBlock.m_123341_() + 0.5D, headBlock.m_123342_() + 0.5D, headBlock.m_123343_() + 0.5D);
    }

    private static Optional<String> cameraTrackLabel(SceneProject project, String trackId) {
        for (CameraTrack cameraTrack : project.timeline().cameraTracks()) {
            if (cameraTrack.trackId().equals(trackId)) {
                return Optional.of(cameraTrack.label());
            }
        }
        return Optional.empty();
    }

    private Component cameraTransitionCut(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        return updateCameraTransition(minecraft, CameraTransitionType.CUT, 0, tr("hollywoodcraft.overlay.transition.cut").getString());
    }

    /**
     * The fade length is 20 timeline frames; at 24 fps that is about 0.83 s.
     */
    private Component cameraTransitionFade(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        return updateCameraTransition(
                minecraft,
                CameraTransitionType.FADE_TO_BLACK,
                20,
                tr("hollywoodcraft.overlay.transition.fade").getString()
        );
    }

    /**
     * Applies to the selected camera track only. The status message shows the track id, not its
     * label.
     */
    private Component updateCameraTransition(
            Minecraft minecraft,
            CameraTransitionType transitionType,
            int transitionFrames,
            String transitionLabel
    ) throws IOException, ProjectFormatException, ProjectValidationException {
        if (this.selectedTimelineRowType != TimelineRowType.CAMERA
                || this.selectedTimelineTrackId == null
                || this.selectedTimelineTrackId.isBlank()) {
            return tr("hollywoodcraft.overlay.status.camera_track_select_first");
        }
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        SceneProject updated = this.cameraTrackService.updateTrackTransition(
                project,
                this.selectedTimelineTrackId,
                transitionType,
                transitionFrames
        );
        updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        return tr(
                "hollywoodcraft.overlay.status.camera_transition_set",
                this.selectedTimelineTrackId,
                transitionLabel,
                transitionFrames
        );
    }

    /**
     * With a camera row selected, only that track is removed. Otherwise every camera track is
     * cleared.
     */
    private Component cameraClear(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        if (this.selectedTimelineRowType == TimelineRowType.CAMERA
                && this.selectedTimelineTrackId != null
                && !this.selectedTimelineTrackId.isBlank()) {
            String trackId = this.selectedTimelineTrackId;
            SceneProject updated = this.timelineService.removeCameraTrack(project, trackId);
            // An unchanged track count means the id was not found. This reports "empty" and saves
            // nothing.
            if (updated.timeline().cameraTracks().size() == project.timeline().cameraTracks().size()) {
                return tr("hollywoodcraft.overlay.status.camera_empty");
            }
            updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
            reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
            // The in-memory links and possession for the removed track are dropped only after the
            // save succeeded.
            this.cameraTrackActorLinks.remove(trackId);
            this.cameraSyncLinks.removeIf(link -> link.cameraTrackId().equals(trackId));
            if (trackId.equals(this.possessedCameraTrackId)) {
                disarmCameraPossession();
            }
            this.selectedTimelineTrackId = null;
            this.selectedTimelineRowType = null;
            this.selectedTimelineClipId = null;
            return tr("hollywoodcraft.overlay.status.camera_track_removed", trackId);
        }

        // The count taken before clearing is the number reported in the message.
        int previous = project.timeline().cameraTracks().size();
        if (previous <= 0) {
            return tr("hollywoodcraft.overlay.status.camera_empty");
        }
        SceneProject updated = this.cameraTrackService.clearAllTracks(project);
        updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        this.cameraTrackActorLinks.clear();
        this.cameraSyncLinks.clear();
        disarmCameraPossession();
        this.selectedTimelineTrackId = null;
        this.selectedTimelineRowType = null;
        this.selectedTimelineClipId = null;
        return tr("hollywoodcraft.overlay.status.camera_all_cleared", previous);
    }

    private Component openTimeline(Minecraft minecraft) {
        this.timelineWindowVisible = true;
        this.timelineContextMenuVisible = false;
        this.timelineRenameVisible = false;
        return tr("hollywoodcraft.overlay.status.timeline_opened");
    }

    private Component timelineZoomIn(Minecraft minecraft) {
        // Each step multiplies by 1.25, with 0.5 and 8.0 passed as limits. From 1.0, steps give
        // 1.25, then 1.5625, shown as "1.56x". Nine steps reach about 7.45.
        this.timelineZoom = Mth.m_14008_(this.timelineZoom * 1.25D, 0.5D, 8.0D);
        return tr("hollywoodcraft.overlay.status.timeline_zoom", String.format(Locale.ROOT, "%.2f", this.timelineZoom) + "x");
    }

    private Component timelineZoomOut(Minecraft minecraft) {
        // Each step divides by 1.25: 1.0, 0.8, 0.64, 0.512.
        this.timelineZoom = Mth.m_14008_(this.timelineZoom / 1.25D, 0.5D, 8.0D);
        return tr("hollywoodcraft.overlay.status.timeline_zoom", String.format(Locale.ROOT, "%.2f", this.timelineZoom) + "x");
    }

    /**
     * Unlike zoom in or out, this also scrolls the timeline back to frame 0.
     */
    private Component timelineZoomReset(Minecraft minecraft) {
        this.timelineZoom = 1.0D;
        this.timelineOffsetFrame = 0;
        return tr("hollywoodcraft.overlay.status.timeline_zoom", String.format(Locale.ROOT, "%.2f", this.timelineZoom) + "x");
    }

    /**
     * Reports four skin figures: the service's skin count, referenced skin ids, referenced skin
     * assets whose file does not exist, and unreferenced skin ids. Missing files are counted per
     * asset entry, while orphans are counted per distinct asset id.
     */
    private Component assetStatus(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        SceneProject project = HollywoodCraftClientRuntime.get().projectRuntime().currentProject(minecraft.f_91069_.toPath());
        int skinAssetCount = this.assetService.countSkinAssets(project);
        Set<String> referencedSkinAssets = this.assetService.collectReferencedSkinAssetIds(project);
        long missingReferencedSkinFiles = project.assets().stream()
                .filter(asset -> asset.type() == AssetType.SKIN)
                .filter(asset -> referencedSkinAssets.contains(asset.assetId()))
                .filter(asset -> !Files.exists(
                        ProjectAssetService.resolveAssetFilePath(minecraft.f_91069_.toPath(), asset.relativePath())
                ))
                .count();
        // Collecting into a set means duplicate skin asset ids count once as orphans.
        Set<String> existingSkinAssets = new HashSet<>();
        for (ProjectAsset asset : project.assets()) {
            if (asset.type() == AssetType.SKIN) {
                existingSkinAssets.add(asset.assetId());
            }
        }
        int orphanSkins = 0;
        for (String assetId : existingSkinAssets) {
            if (!referencedSkinAssets.contains(assetId)) {
                orphanSkins++;
            }
        }
        return tr(
                "hollywoodcraft.overlay.status.asset_report",
                skinAssetCount,
                referencedSkinAssets.size(),
                missingReferencedSkinFiles,
                orphanSkins
        );
    }

    private Component exportStart(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        ExportProfile profile = resolveExportProfile(project, null);
        // Export starts at the rounded playhead, never below 0. A playhead of 12.6 gives frame 13.
        int start = Math.max(0, (int) Math.round(runtime.playbackRuntime().status().playheadFrame()));
        // The end is never before the start. With a duration of 100, a playhead at 150 yields the
        // empty range 150..150.
        int end = Math.max(start, project.timeline().durationFrames());
        SceneExportRuntime.ExportStatus status = runtime.exportRuntime().start(
                minecraft,
                minecraft.f_91069_.toPath(),
                project,
                runtime.playbackRuntime(),
                start,
                end,
                profile.profileId()
        );
        return tr(
                "hollywoodcraft.overlay.status.export_started",
                status.job().jobId(),
                start,
                end
        );
    }

    private Component exportCancel(Minecraft minecraft) throws IOException {
        HollywoodCraftClientRuntime.get().exportRuntime().cancel(minecraft.f_91069_.toPath());
        return tr("hollywoodcraft.overlay.status.export_cancel");
    }

    /**
     * Kind of the selected timeline row. A null selectedTimelineRowType means no row is selected,
     * and camera actions then treat the selection as absent.
     */
    private enum TimelineRowType {
        MASTER,
        CAMERA,
        ACTOR,
        TRACK
    }
}
