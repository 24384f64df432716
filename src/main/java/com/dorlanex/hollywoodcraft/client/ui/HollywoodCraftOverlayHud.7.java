package com.dorlanex.hollywoodcraft.client.ui;

import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.playback.SceneActorPreviewRuntime;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;
import com.dorlanex.hollywoodcraft.client.project.Timeline;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.TrackType;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * This holds the overlay's timeline selection, the in-progress actor drag and the possession
 * state. Each pose change goes live through the playback or preview runtime, and committed poses
 * are written into the project as anchor takes.
 */
public final class HollywoodCraftOverlayHud {
    private final TimelineProjectService timelineService = new TimelineProjectService();
    private final SceneActorPreviewRuntime actorPreviewRuntime = new SceneActorPreviewRuntime();
    private enum TimelineRowType { MASTER, CAMERA, ACTOR, TRACK }
    private String selectedActorId;
    private String selectedTimelineClipId;
    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    private int timelineScrubFrame;
    private String possessedActorId;
    private boolean actorPossessionArmed;
    private String draggedActorId;
    private Vec3 draggedActorTarget;
    private float draggedActorYaw;
    private float draggedActorPitch;

    private void updateActorDragPlacement(Minecraft minecraft) {
        if (draggedActorId == null || draggedActorId.isBlank()) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        Vec3 target = resolveActorDragTarget(minecraft, player, draggedActorId);
        draggedActorTarget = target;
        draggedActorYaw = player.m_146908_();
        draggedActorPitch = player.m_146909_();
        applyLiveActorPose(minecraft, draggedActorId, target, draggedActorYaw, player.m_6080_(), draggedActorPitch, "minecraft:air", player.m_6144_());
    }

    private void finishActorDragPlacement(Minecraft minecraft) {
        if (draggedActorId == null || draggedActorId.isBlank()) {
            return;
        }
        // The drag fields are cleared before persisting. A failed save then ends the drag anyway,
        // and a second call returns early.
        String actorId = draggedActorId;
        Vec3 target = draggedActorTarget;
        float yaw = draggedActorYaw;
        float pitch = draggedActorPitch;
        draggedActorId = null;
        draggedActorTarget = null;
        draggedActorYaw = 0.0F;
        draggedActorPitch = 0.0F;
        if (target == null) {
            return;
        }
        // The persisted head yaw is the body yaw, and sneaking is stored as false. This differs
        // from the values shown live while dragging.
        persistActorPose(minecraft, actorId, target, yaw, yaw, pitch, false);
    }

    private void updatePossessedActorPreview(Minecraft minecraft) {
        if (!actorPossessionArmed || possessedActorId == null || possessedActorId.isBlank()) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        applyLiveActorPose(minecraft, possessedActorId, player.m_20182_(), player.m_146908_(), player.m_6080_(), player.m_146909_(), "minecraft:air", player.m_6144_());
        // This is re-applied on every update while possession is armed, so the possessed actor
        // stays hidden.
        setActorHiddenState(possessedActorId, true);
    }

    private void finishActorPossession(Minecraft minecraft) {
        if (!actorPossessionArmed || possessedActorId == null || possessedActorId.isBlank()) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        persistActorPose(minecraft, possessedActorId, player.m_20182_(), player.m_146908_(), player.m_6080_(), player.m_146909_(), player.m_6144_());
    }

    private void setActorHiddenState(String actorId, boolean hidden) {
        if (actorId == null || actorId.isBlank()) {
            return;
        }
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        runtime.playbackRuntime().setActorHidden(actorId, hidden);
        actorPreviewRuntime.setActorHidden(actorId, hidden);
    }

    private void applyLiveActorPose(
            Minecraft minecraft,
            String actorId,
            Vec3 position,
            float bodyYaw,
            float headYaw,
            float pitch,
            String heldItemId,
            boolean sneaking
    ) {
        if (actorId == null || actorId.isBlank() || position == null) {
            return;
        }
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        boolean appliedToPlayback = runtime.playbackRuntime().setActorPose(
                actorId,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                bodyYaw,
                headYaw,
                pitch,
                heldItemId,
                sneaking
        );
        // The playback runtime gets the pose first. The preview runtime only receives it when
        // playback reports it did not apply it.
        if (!appliedToPlayback) {
            actorPreviewRuntime.setActorPose(actorId, position.f_82479_, position.f_82480_, position.f_82481_, bodyYaw, headYaw, pitch, heldItemId, sneaking);
        }
    }

    private void persistActorPose(Minecraft minecraft, String actorId, Vec3 position, float bodyYaw, float headYaw, float pitch, boolean sneaking) {
        if (actorId == null || actorId.isBlank() || position == null) {
            return;
        }
        try {
            HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            Path gameDir = minecraft.f_91069_.toPath();
            SceneProject project = runtime.projectRuntime().currentProject(gameDir);
            // This runs before the upsert because the upsert reads the timeline's track list.
            project = timelineService.ensureTimelineInitialized(project);
            // The take id is fixed per actor, so repeated saves replace one anchor take instead of
            // adding more.
            String takeId = "take_pose_anchor_" + actorId;
            String heldItemId = resolveActorDefaultHeldItem(project, actorId);
            project = upsertActorPoseTake(project, actorId, takeId, "Pose " + actorId, position, bodyYaw, headYaw, pitch, heldItemId, sneaking);
            project = timelineService.ensureTimelineInitialized(project);
            project = timelineService.recalculateDuration(project);
            project = runtime.projectRuntime().replaceProject(gameDir, touchProject(project));
            reloadPlaybackAfterProjectMutation(minecraft, runtime, project);
            if (!runtime.playbackRuntime().status().loaded()) {
                // The preview runtime is only synced when playback has no project loaded, which
                // matches the fallback order in applyLiveActorPose.
                actorPreviewRuntime.sync(minecraft, project, timelineScrubFrame);
            }
            // The selection changes only after the project was replaced successfully. Any
            // exception skips this and is only reported as a status message.
            selectedActorId = actorId;
            selectedTimelineTrackId = "track_actor_" + actorId;
            selectedTimelineRowType = TimelineRowType.ACTOR;
            selectedTimelineClipId = null;
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.actor_pose_added", actorId, takeId));
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_mutation_failed", exception.getMessage()));
        }
    }

    private SceneProject upsertActorPoseTake(
            SceneProject project,
            String actorId,
            String takeId,
            String takeLabel,
            Vec3 position,
            float bodyYaw,
            float headYaw,
            float pitch,
            String heldItemId,
            boolean sneaking
    ) {
        // The pose is two identical frames 20 ticks apart at 20 Hz, so the take holds one static
        // pose for one second of recorded time.
        int poseDurationTicks = 20;
        int poseSampleRateHz = 20;
        Instant now = Instant.now();
        RecordedTake poseTake = new RecordedTake(
                takeId,
                actorId,
                takeLabel,
                now,
                poseDurationTicks,
                poseSampleRateHz,
                List.of(
                        new TakeFrame(0, new Vector3(position.f_82479_, position.f_82480_, position.f_82481_), bodyYaw, headYaw, pitch, "standing", false, sneaking, true, heldItemId),
                        new TakeFrame(poseDurationTicks, new Vector3(position.f_82479_, position.f_82480_, position.f_82481_), bodyYaw, headYaw, pitch, "standing", false, sneaking, true, heldItemId)
                ),
                List.of()
        );
        // Only the first take with a matching id is replaced. If none matches, the new take is
        // appended.
        List<RecordedTake> takes = new ArrayList<>(project.takes());
        int takeIndex = -1;
        for (int i = 0; i < takes.size(); i++) {
            if (takes.get(i).takeId().equals(takeId)) {
                takeIndex = i;
                break;
            }
        }
        if (takeIndex >= 0) {
            takes.set(takeIndex, poseTake);
        } else {
            takes.add(poseTake);
        }

        int timelineFps = Math.max(1, project.settings().timelineFps());
        // Clip length converts the take's ticks to timeline frames, rounded up and never below 1.
        // At 24 fps this is ceil(20 * 24 / 20) = 24 frames, at 30 fps it is 30, and a stored fps
        // of 0 is clamped to 1, giving 1 frame.
        int clipFrames = Math.max(1, (int) Math.ceil((poseDurationTicks * (double) timelineFps) / poseSampleRateHz));
        String trackId = "track_actor_" + actorId;
        List<TimelineTrack> tracks = new ArrayList<>(project.timeline().tracks());
        int trackIndex = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).trackId().equals(trackId)) {
                trackIndex = i;
                break;
            }
        }
        if (trackIndex >= 0) {
            TimelineTrack track = tracks.get(trackIndex);
            List<TimelineClip> clips = new ArrayList<>(track.clips());
            int clipIndex = -1;
            for (int i = 0; i < clips.size(); i++) {
                if (takeId.equals(clips.get(i).sourceTakeId())) {
                    clipIndex = i;
                    break;
                }
            }
            if (clipIndex >= 0) {
                TimelineClip clip = clips.get(clipIndex);
                // Re-saving a pose keeps the existing clip's id and start frame (clamped to 0 or
                // later) and only resets its length, so the clip stays where it was placed.
                int start = Math.max(0, clip.startFrame());
                clips.set(clipIndex, new TimelineClip(clip.clipId(), clip.trackId(), takeId, start, start + clipFrames, 0, 0, true));
            } else {
                // A new clip on an existing track goes after the latest end frame plus a 5-frame
                // gap, or at frame 0 on an empty track. For example, clips ending at 40 and 100
                // put the new one at 105.
                int start = clips.stream().mapToInt(TimelineClip::endFrame).max().orElse(0) + (clips.isEmpty() ? 0 : 5);
                String clipId = uniqueTimelineClipId(tracks, "clip_" + takeId);
                clips.add(new TimelineClip(clipId, trackId, takeId, start, start + clipFrames, 0, 0, true));
            }
            String label = actorDisplayName(project, actorId);
            // The track label follows the actor's current display name. The old label is kept when
            // that name is null or blank.
            tracks.set(trackIndex, new TimelineTrack(track.trackId(), track.type(), label == null || label.isBlank() ? track.label() : label, clips));
        } else {
            String label = actorDisplayName(project, actorId);
            String clipId = uniqueTimelineClipId(tracks, "clip_" + takeId);
            TimelineClip clip = new TimelineClip(clipId, trackId, takeId, 0, clipFrames, 0, 0, true);
            tracks.add(new TimelineTrack(trackId, TrackType.ACTOR, label == null || label.isBlank() ? actorId : label, List.of(clip)));
        }

        // The duration is copied unchanged even though the new clip may extend past it. The caller
        // runs recalculateDuration afterwards.
        Timeline updatedTimeline = new Timeline(tracks, project.timeline().cameraTracks(), project.timeline().durationFrames());
        return new SceneProject(
                project.schemaVersion(),
                project.projectId(),
                project.projectName(),
                project.minecraftVersion(),
                project.modVersion(),
                project.createdAt(),
                project.updatedAt(),
                project.settings(),
                project.assets(),
                project.actors(),
                takes,
                updatedTimeline,
                project.exportProfiles()
        );
    }

    /**
     * This tries the base id, then base_2, base_3 and so on. For example, if clip_x and clip_x_2
     * exist, it returns clip_x_3. Ids are checked across every track, not just the target track.
     */
    private static String uniqueTimelineClipId(List<TimelineTrack> tracks, String baseId) {
        String candidate = baseId;
        int suffix = 2;
        while (timelineContainsClipId(tracks, candidate)) {
            candidate = baseId + "_" + suffix++;
        }
        return candidate;
    }

    private static boolean timelineContainsClipId(List<TimelineTrack> tracks, String clipId) {
        for (TimelineTrack track : tracks) {
            for (TimelineClip clip : track.clips()) {
                if (clip.clipId().equals(clipId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first actor with a matching id decides the item. An unknown actor or a blank default
     * gives "minecraft:air".
     */
    private static String resolveActorDefaultHeldItem(SceneProject project, String actorId) {
        for (SceneActor actor : project.actors()) {
            if (!actor.actorId().equals(actorId)) {
                continue;
            }
            if (actor.defaultHeldItem() == null || actor.defaultHeldItem().isBlank()) {
                return "minecraft:air";
            }
            return actor.defaultHeldItem();
        }
        return "minecraft:air";
    }

    private Vec3 resolveActorDragTarget(Minecraft minecraft, LocalPlayer player, String activeActorId) {
        Object hit = minecraft.f_91077_;
        if (hit instanceof EntityHitResult entityHitResult) {
            Optional<String> actorId = actorIdForEntityId(entityHitResult.m_82443_().m_19879_());
            if (actorId.isPresent() && actorId.get().equals(activeActorId)) {
                // When the crosshair is on the actor being dragged, its own position would just
                // feed back into the target. A point 4 blocks ahead of the eye is used instead.
                return player.m_146892_().m_82549_(player.m_20154_().m_82490_(4.0));
            }
            return entityHitResult.m_82443_().m_20182_();
        }
        if (hit instanceof HitResult hitResult && hitResult.m_6662_() == HitResult.Type.BLOCK) {
            return hitResult.m_82450_();
        }
        return player.m_146892_().m_82549_(player.m_20154_().m_82490_(4.0));
    }

    /**
     * Entity ids are looked up in the playback runtime first, then in the preview runtime.
     */
    private Optional<String> actorIdForEntityId(int entityId) {
        Optional<String> actorId = HollywoodCraftClientRuntime.get().playbackRuntime().actorIdByEntityId(entityId);
        if (actorId.isPresent()) {
            return actorId;
        }
        return actorPreviewRuntime.actorIdByEntityId(entityId);
    }

    private boolean trySelectCameraTrackFromCrosshair(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return false;
        }
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return false;
        }
        // If no project can be loaded or no camera tracks exist, this returns false and the
        // selection is left unchanged.
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        if (project.timeline().cameraTracks().isEmpty()) {
            return false;
        }
        Vec3 probe;
        // The probe is the crosshair hit location. On a miss or no hit, it falls back to 4 blocks
        // ahead of the eye.
        if (minecraft.f_91077_ != null && minecraft.f_91077_.m_6662_() != HitResult.Type.MISS) {
            probe = minecraft.f_91077_.m_82450_();
        } else {
            probe = player.m_146892_().m_82549_(player.m_20154_().m_82490_(4.0));
        }
        // This searches only keyframes within 3 blocks of the probe (9 is the squared radius).
        // Because of <=, a later keyframe at equal distance wins.
        double bestDistanceSq = 9.0;
        CameraTrackHit bestHit = null;
        for (CameraTrack track : project.timeline().cameraTracks()) {
            for (CameraKeyframe keyframe : track.keyframes()) {
                Vector3 pos = keyframe.position();
                Vec3 keyframePos = new Vec3(pos.x(), pos.y(), pos.z());
                double distanceSq = keyframePos.m_82557_(probe);
                if (distanceSq <= bestDistanceSq) {
                    bestDistanceSq = distanceSq;
                    bestHit = new CameraTrackHit(track.trackId(), track.label(), keyframePos, keyframe.yaw(), keyframe.pitch());
                }
            }
        }
        if (bestHit == null) {
            return false;
        }
        selectedTimelineTrackId = bestHit.trackId();
        selectedTimelineRowType = TimelineRowType.CAMERA;
        selectedTimelineClipId = null;
        setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.camera_selected_click", bestHit.label()));
        return true;
    }

    private boolean trySelectActorFromCrosshair(Minecraft minecraft) {
        Object hitResult = minecraft.f_91077_;
        if (hitResult instanceof EntityHitResult entityHitResult) {
            Optional<String> actorId = actorIdForEntityId(entityHitResult.m_82443_().m_19879_());
            if (actorId.isEmpty()) {
                return false;
            }
            selectedActorId = actorId.get();
            // The selection and status update even without a local player. Only the copying of the
            // entity's values onto the player depends on one being present.
            if (minecraft.f_91074_ != null) {
                Entity entity = entityHitResult.m_82443_();
                minecraft.f_91074_.m_6021_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                minecraft.f_91074_.m_146922_(entity.m_146908_());
                minecraft.f_91074_.m_146926_(entity.m_146909_());
                minecraft.f_91074_.m_5616_(entity.m_146908_());
                minecraft.f_91074_.f_20883_ = entity.m_146908_();
            }
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.actor_selected_click", selectedActorId));
            return true;
        }
        return false;
    }

    private record CameraTrackHit(String trackId, String label, Vec3 position, double yaw, double pitch) {}

}
