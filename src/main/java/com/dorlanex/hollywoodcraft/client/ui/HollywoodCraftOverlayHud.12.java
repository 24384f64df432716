package com.dorlanex.hollywoodcraft.client.ui;

import com.dorlanex.hollywoodcraft.client.autosave.ProjectAutosaveRuntime;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraPathRecordingSession;
import com.dorlanex.hollywoodcraft.client.export.SceneExportRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.ExportProfile;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectRuntime;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;
import com.dorlanex.hollywoodcraft.client.project.Timeline;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the HUD's per-instance state: the selected actor, the camera path recording, camera links,
 * timeline markers, and the status line with its error flag. Project data itself is always read
 * and written through the client runtime.
 */
public final class HollywoodCraftOverlayHud {
    private final CameraPathRecordingSession cameraPathRecording = new CameraPathRecordingSession();
    private final Map<String, String> cameraTrackActorLinks = new HashMap<>();
    private final List<CameraSyncLink> cameraSyncLinks = new ArrayList<>();
    private boolean showTrajectoryDebug = true;

    private String selectedActorId;

    private Component statusLine = tr("hollywoodcraft.overlay.status.hint");
    private boolean statusError;

    private final List<Integer> timelineMarkers = new ArrayList<>();

    private int renameSequence = 1;

    private Component exportStatus(Minecraft minecraft) {
        SceneExportRuntime.ExportStatus status = HollywoodCraftClientRuntime.get().exportRuntime().status(minecraft.f_91069_.toPath());
        // With no export job, only the idle message is shown and no job fields are read.
        if (status.job() == null) {
            return tr("hollywoodcraft.overlay.status.export_idle");
        }
        return tr(
            "hollywoodcraft.overlay.status.export_report",
            status.job().jobId(),
            status.job().status().name(),
            status.job().nextFrame(),
            status.job().endFrame(),
            String.format(Locale.ROOT, "%.2f", status.progress() * 100.0D)
        );
    }

    private Component autosaveNow(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProjectRuntime.AutosaveStatus autosaveStatus = runtime.projectRuntime().autosave(minecraft.f_91069_.toPath());
        // The autosave runtime is given the same timestamp the project autosave reported.
        runtime.autosaveRuntime().recordManualAutosave(autosaveStatus.lastAutosaveAt());
        return tr("hollywoodcraft.overlay.status.autosave_done", autosaveStatus.lastAutosaveAt().toString());
    }

    private Component autosaveStatus(Minecraft minecraft) {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProjectRuntime.AutosaveStatus projectStatus = runtime.projectRuntime().autosaveStatus(minecraft.f_91069_.toPath());
        ProjectAutosaveRuntime.AutosaveRuntimeStatus runtimeStatus = runtime.autosaveRuntime().status();
        // A project that has never autosaved shows "-" instead of a timestamp.
        String lastAutosave = projectStatus.lastAutosaveAt() == null ? "-" : projectStatus.lastAutosaveAt().toString();
        return tr(
            "hollywoodcraft.overlay.status.autosave_report",
            runtimeStatus.intervalTicks() / 20,
            runtimeStatus.ticksUntilNext(),
            lastAutosave
        );
    }

    private Component recoveryStatus(Minecraft minecraft) {
        SceneProjectRuntime.RecoveryStatus status = HollywoodCraftClientRuntime.get().projectRuntime().recoveryStatus(minecraft.f_91069_.toPath());
        return tr("hollywoodcraft.overlay.status.recovery_report", status.snapshotExists(), status.newerSnapshotAvailable());
    }

    private Component recover(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject recovered = runtime.projectRuntime().recoverFromSnapshot(minecraft.f_91069_.toPath());
        // Playback is reloaded with the recovered project, keeping its frame and play or pause
        // state.
        reloadPlaybackAfterProjectMutation(minecraft, runtime, recovered);
        return tr("hollywoodcraft.overlay.status.recovery_done");
    }

    private Component saveScene(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        // The project is stored again unchanged apart from a fresh updated timestamp.
        runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(project));
        return tr("hollywoodcraft.overlay.status.scene_saved", project.projectName());
    }

    private Component renameScene(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        // The post-increment gives names ending in 1, 2, 3 and so on. The counter lives only in
        // this instance and is not read back from the project.
        String renamed = tr("hollywoodcraft.overlay.scene.default_name").getString() + " " + (renameSequence++);
        SceneProject updated = new SceneProject(
            project.schemaVersion(),
            project.projectId(),
            renamed,
            project.minecraftVersion(),
            project.modVersion(),
            project.createdAt(),
            Instant.now(),
            project.settings(),
            project.assets(),
            project.actors(),
            project.takes(),
            project.timeline(),
            project.exportProfiles()
        );
        runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
        return tr("hollywoodcraft.overlay.status.scene_renamed", renamed);
    }

    private Component clearScene(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        // Clearing keeps the id, name, creation time, settings and export profiles. It empties
        // assets, actors and takes, and resets the timeline.
        SceneProject updated = new SceneProject(
            project.schemaVersion(),
            project.projectId(),
            project.projectName(),
            project.minecraftVersion(),
            project.modVersion(),
            project.createdAt(),
            Instant.now(),
            project.settings(),
            List.of(),
            List.of(),
            List.of(),
            Timeline.empty(),
            project.exportProfiles()
        );
        // The project is replaced before any local state is reset. If replaceProject throws,
        // playback, recording, links, markers and selection are left as they were.
        runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
        runtime.playbackRuntime().stop(minecraft);
        cameraPathRecording.cancel();
        cameraTrackActorLinks.clear();
        cameraSyncLinks.clear();
        timelineMarkers.clear();
        disarmCameraPossession();
        // With no selection, the next actor selection starts at the first actor.
        selectedActorId = null;
        return tr("hollywoodcraft.overlay.status.scene_cleared");
    }

    private static SceneProject touchProject(SceneProject project) {
        return new SceneProject(
            project.schemaVersion(),
            project.projectId(),
            project.projectName(),
            project.minecraftVersion(),
            project.modVersion(),
            project.createdAt(),
            Instant.now(),
            project.settings(),
            project.assets(),
            project.actors(),
            project.takes(),
            project.timeline(),
            project.exportProfiles()
        );
    }

    private Component toggleDebugPaths(Minecraft minecraft) {
        showTrajectoryDebug = !showTrajectoryDebug;
        return showTrajectoryDebug ? tr("hollywoodcraft.overlay.status.debug_paths_enabled") : tr("hollywoodcraft.overlay.status.debug_paths_disabled");
    }

    private Component selectPreviousActor(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        return selectActor(minecraft, -1);
    }

    private Component selectNextActor(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        return selectActor(minecraft, 1);
    }

    private Component selectActor(Minecraft minecraft, int direction) throws IOException, ProjectFormatException, ProjectValidationException {
        SceneProject project = HollywoodCraftClientRuntime.get().projectRuntime().currentProject(minecraft.f_91069_.toPath());
        List<String> actorIds = project.actors().stream().map(SceneActor::actorId).toList();
        if (actorIds.isEmpty()) {
            // With no actors defined, the selection becomes an id that is not in the project: the
            // sanitized player name, or "actor_local" when there is no player.
            String fallback = minecraft.f_91074_ != null ? sanitizeActorId(minecraft.f_91074_) : "actor_local";
            selectedActorId = fallback;
            return tr("hollywoodcraft.overlay.status.actor_none_defined", fallback);
        }

        // A selection that is missing or no longer in the project restarts at the first actor
        // instead of stepping from it.
        if (selectedActorId == null || !actorIds.contains(selectedActorId)) {
            selectedActorId = actorIds.get(0);
        } else {
            int current = actorIds.indexOf(selectedActorId);
            // floorMod wraps in both directions. For example, index 0 with direction -1 over 3
            // actors gives 2, and index 2 with direction +1 gives 0.
            int next = Math.floorMod(current + direction, actorIds.size());
            selectedActorId = actorIds.get(next);
        }

        return tr("hollywoodcraft.overlay.status.actor_selected", actorDisplayName(project, selectedActorId));
    }

    private Component placeActorPose(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());

        String actorId = resolveActorForPlacement(project, player);
        selectedActorId = actorId;

        Instant now = Instant.now();
        // The take id joins the actor id with the epoch milliseconds of this placement.
        String takeId = "take_pose_" + actorId + "_" + now.toEpochMilli();
        // Both frames, at tick 0 and tick 20, capture the same current player state, so the take
        // holds one still pose.
        RecordedTake take = new RecordedTake(
            takeId,
            actorId,
            "Pose " + actorId,
            now,
            20,
            20,
            List.of(
                createPoseFrame(player, 0),
                createPoseFrame(player, 20)
            ),
            List.of()
        );

        SceneProject updated = runtime.projectRuntime().appendTake(minecraft.f_91069_.toPath(), take, player.m_36316_().getName());
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        return tr("hollywoodcraft.overlay.status.actor_pose_added", actorId, takeId);
    }

    private static TakeFrame createPoseFrame(LocalPlayer player, int tick) {
        ResourceLocation itemKey = BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_());
        // A null registry key is stored as "minecraft:air", so the held-item field is never null.
        String heldItem = itemKey == null ? "minecraft:air" : itemKey.toString();

        return new TakeFrame(
            tick,
            new Vector3(player.m_20185_(), player.m_20186_(), player.m_20189_()),
            player.m_146908_(),
            player.m_6080_(),
            player.m_146909_(),
            "standing",
            player.m_20142_(),
            player.m_6144_(),
            player.m_20096_(),
            heldItem
        );
    }

    private String resolveActorForPlacement(SceneProject project, LocalPlayer player) {
        // Any non-blank selection is used as is, even if the project has no actor with that id.
        // Only selectActor checks membership.
        if (selectedActorId != null && !selectedActorId.isBlank()) {
            return selectedActorId;
        }

        if (!project.actors().isEmpty()) {
            selectedActorId = project.actors().get(0).actorId();
            return selectedActorId;
        }

        selectedActorId = sanitizeActorId(player);
        return selectedActorId;
    }

    private static void reloadPlaybackAfterProjectMutation(
        Minecraft minecraft,
        HollywoodCraftClientRuntime runtime,
        SceneProject updatedProject
    ) {
        ScenePlaybackRuntime playback = runtime.playbackRuntime();
        ScenePlaybackRuntime.PlaybackStatus playbackStatus = playback.status();
        // When nothing is loaded, playback is left untouched, so an edit never starts playback by
        // itself.
        if (!playbackStatus.loaded()) {
            return;
        }

        // Round the fractional playhead to a whole frame, e.g. 41.6 becomes 42, because seek takes
        // an int. The project must be started before seeking, since start reloads the updated
        // project. Pausing afterwards restores a paused state that start would otherwise lose.
        int frame = (int) Math.round(playbackStatus.playheadFrame());
        boolean wasPlaying = playbackStatus.playing();
        playback.start(minecraft, updatedProject);
        playback.seek(frame);
        if (!wasPlaying) {
            playback.pause();
        }
    }

    private static ExportProfile resolveExportProfile(SceneProject project, String profileId) {
        // A null or blank id falls back to the project's default profile id. An id with no
        // matching profile throws IllegalArgumentException.
        String targetId = profileId == null || profileId.isBlank() ? project.settings().defaultExportProfileId() : profileId;
        return project.exportProfiles().stream()
            .filter(it -> it.profileId().equals(targetId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown export profile: " + targetId));
    }

    private static String sanitizeActorId(Player player) {
        // Lowercase, turn each run of other characters into one underscore, then trim edge
        // underscores. For example, "Steve-01 X" becomes "steve_01_x" and "__Bob__" becomes "bob".
        // A name like "---" ends up empty and falls back to "actor_local".
        String value = player.m_36316_().getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        return value.isBlank() ? "actor_local" : value;
    }

    private static LocalPlayer requirePlayer(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) {
            // The error message is the resolved text of the translation key, not the key itself.
            throw new IllegalStateException(tr("hollywoodcraft.overlay.error.no_player").getString());
        }
        return minecraft.f_91074_;
    }

    private static CursorPos cursorPos(Minecraft minecraft) {
        double rawX = minecraft.f_91067_.m_91589_();
        double rawY = minecraft.f_91067_.m_91594_();
        // Raw cursor coordinates are scaled by the ratio of the two window sizes read here, then
        // rounded. For example, a raw x of 960 with a ratio of 480/1920 gives 240.
        double scaledX = rawX * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
        double scaledY = rawY * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
        return new CursorPos((int) Math.round(scaledX), (int) Math.round(scaledY));
    }

    private void setStatus(Minecraft minecraft, boolean error, Component message) {
        this.statusError = error;
        this.statusLine = message;
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_(key, args);
    }

    @FunctionalInterface
    private interface OverlayAction {
        /**
         * Actions may throw any exception, so callers have to catch Exception.
         */
        Component execute(Minecraft minecraft) throws Exception;
    }

    private enum HudPage {
        SCENE,
        RECORDING
    }

    private enum TimelineDragMode {
        NONE,
        SCRUB,
        MOVE,
        TRIM_START,
        TRIM_END,
        ROW_REORDER,
        SYNC_LINK
    }

    private enum WindowDragMode {
        NONE,
        MOVE,
        RESIZE
    }

    private enum TimelineRowType {
        MASTER,
        CAMERA,
        ACTOR,
        TRACK
    }

    private record OverlayButton(String labelKey, HudPage page, boolean advanced, OverlayAction action) {
    }

    private record HudLayout(int x0, int y0, int panelWidth, int panelHeight, int navY, int tabWidth, int sceneTabX, int recordingTabX,
                             int modeToggleX, int buttonsY, int statusY) {
    }

    private record TimelineRow(TimelineRowType type, String rowId, String label, String actorId, TimelineTrack track, List<CameraKeyframe> cameraKeyframes, int sourceIndex) {
    }

    private record SkinTreeNode(Path path, String name, boolean directory, List<SkinTreeNode> children) {
    }

    private record SkinTreeRow(Path path, String name, boolean directory, int depth) {
    }

    private record TimelineSurface(
        int x,
        int y,
        int width,
        int height,
        int timelineX,
        int timelineWidth,
        int rulerHeight,
        int rulerY,
        int tracksY,
        int rowHeight,
        int firstFrame,
        int visibleFrames,
        int durationFrames,
        int rowScroll,
        int totalRows,
        List<TimelineRow> rows,
        List<TimelineClipBounds> clips
    ) {
        /**
         * The frame is clamped to 0..durationFrames first, then mapped relative to firstFrame.
         * With timelineX 100, width 400, firstFrame 0 and 200 visible frames, frame 50 maps to x
         * 200. Frames before firstFrame land left of timelineX. Math.max(1, ...) avoids dividing
         * by zero when no frames are visible.
         */
        int frameToX(int frame) {
            int clamped = Mth.m_14045_(frame, 0, durationFrames);
            return timelineX + (int) Math.round((clamped - firstFrame) * (double) timelineWidth / Math.max(1, visibleFrames));
        }

        /**
         * This is the inverse of frameToX: x is clamped to the timeline first and the result to
         * 0..durationFrames. With the same numbers, x 200 gives frame 50.
         */
        int xToFrame(int xValue) {
            int clampedX = Mth.m_14045_(xValue, timelineX, timelineX + timelineWidth);
            int frame = firstFrame + (int) Math.round((clampedX - timelineX) * (double) visibleFrames / Math.max(1, timelineWidth));
            return Mth.m_14045_(frame, 0, durationFrames);
        }

        /**
         * All bounds are inclusive, so a point on the edge counts as inside.
         */
        boolean contains(int xValue, int yValue) {
            return xValue >= x && xValue <= x + width && yValue >= y && yValue <= y + height;
        }

        boolean isOnRuler(int xValue, int yValue) {
            return xValue >= timelineX && xValue <= timelineX + timelineWidth
                && yValue >= rulerY && yValue <= rulerY + rulerHeight;
        }

        /**
         * An empty row list still reserves one row height, so the axis area never has zero height.
         */
        int tracksBottomY() {
            return tracksY + Math.max(1, rows.size()) * rowHeight;
        }

        boolean isOnTimelineAxis(int xValue, int yValue) {
            return xValue >= timelineX && xValue <= timelineX + timelineWidth
                && yValue >= rulerY && yValue <= tracksBottomY();
        }

        Optional<TimelineRow> rowAt(int yValue) {
            if (yValue < tracksY || rows.isEmpty()) {
                return Optional.empty();
            }
            // The index is taken straight into rows, with no offset for rowScroll.
            int idx = (yValue - tracksY) / Math.max(1, rowHeight);
            if (idx < 0 || idx >= rows.size()) {
                return Optional.empty();
            }
            return Optional.of(rows.get(idx));
        }

        Optional<String> actorIdAt(int yValue) {
            Optional<TimelineRow> row = rowAt(yValue);
            if (row.isEmpty()) {
                return Optional.empty();
            }
            TimelineRow value = row.get();
            // Only ACTOR rows with a non-blank actor id produce a result. All other row types give
            // empty.
            if (value.type() == TimelineRowType.ACTOR && value.actorId() != null && !value.actorId().isBlank()) {
                return Optional.of(value.actorId());
            }
            return Optional.empty();
        }

        Optional<TimelineClipBounds> clipAt(int xValue, int yValue) {
            // Clips are checked in list order, so where clips overlap, the first one listed wins.
            for (TimelineClipBounds clip : clips) {
                if (xValue >= clip.x0() && xValue <= clip.x1() && yValue >= clip.y0() && yValue <= clip.y1()) {
                    return Optional.of(clip);
                }
            }
            return Optional.empty();
        }
    }

    private record TimelineClipBounds(
        String trackId,
        String clipId,
        TimelineRowType rowType,
        int x0,
        int x1,
        int y0,
        int y1
    ) {
    }

    private record CameraSyncLink(String cameraTrackId, String actorId, int sourceFrame, int targetFrame) {
    }

    private record CameraTrackHit(String trackId, String label, Vec3 position, double yaw, double pitch) {
    }

    private record SkinTextureInfo(ResourceLocation texture, long modifiedAtMs, long sizeBytes, boolean slim) {
    }

    private static final class SkinPreviewPlayer extends RemotePlayer {
        private ResourceLocation skinTexture;
        private String modelName;

        private SkinPreviewPlayer(ClientLevel level, GameProfile profile, ResourceLocation skinTexture, String modelName) {
            super(level, profile);
            setSkinTexture(skinTexture, modelName);
        }

        private void setSkinTexture(ResourceLocation skinTexture, String modelName) {
            this.skinTexture = skinTexture;
            // A null or blank model name is stored as "default", so the model name accessor never
            // returns null.
            this.modelName = modelName == null || modelName.isBlank() ? "default" : modelName;
        }

        public boolean m_108559_() {
            return true;
        }

        @Override
        public ResourceLocation m_108560_() {
            // With no texture set, the superclass texture is used.
            return skinTexture == null ? super.m_108560_() : skinTexture;
        }

        public String m_108564_() {
            return modelName;
        }
    }

    private record CursorPos(int x, int y) {
    }
}
