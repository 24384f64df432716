/*
 * Edits a SceneProject's timeline without mutating it: each operation rebuilds the track and clip
 * lists and returns a new SceneProject, or returns the same instance when nothing matches or
 * changes. ensureTimelineInitialized lays takes out as per-actor clips, converting tick durations
 * to timeline frames at the project's fps, and later adds clips only for takes that lack one. Clip
 * edits share updateClip, and every operation that moves frames or removes content ends in
 * recalculateDuration, which sets durationFrames to the furthest clip end or camera keyframe.
 * Removing clips or tracks also drops the takes that no remaining clip references.
 */
package com.dorlanex.hollywoodcraft.client.timeline;

import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.Timeline;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.TrackType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.UnaryOperator;

public final class TimelineProjectService {

    public SceneProject ensureTimelineInitialized(SceneProject project) {
        Objects.requireNonNull(project, "project");
        // With no takes the project is returned as is, even if it already has tracks, and its
        // duration is not recalculated.
        if (project.takes().isEmpty()) {
            return project;
        }

        // Clamped to at least 1 so a zero or negative fps setting cannot produce zero-length
        // clips.
        int timelineFps = Math.max(1, project.settings().timelineFps());
        // An existing layout is never rebuilt. Takes without a clip get one appended, then the
        // duration is refreshed.
        if (!project.timeline().tracks().isEmpty()) {
            return recalculateDuration(syncMissingTakeClips(project, timelineFps));
        }

        // LinkedHashMap keeps actors in the order of their first take, so track order follows
        // project.takes().
        Map<String, List<RecordedTake>> takesByActor = new LinkedHashMap<>();
        for (RecordedTake take : project.takes()) {
            takesByActor.computeIfAbsent(take.actorId(), ignored -> new ArrayList<>()).add(take);
        }

        List<TimelineTrack> tracks = new ArrayList<>();
        for (Map.Entry<String, List<RecordedTake>> entry : takesByActor.entrySet()) {
            String actorId = entry.getKey();
            int cursor = 0;
            List<TimelineClip> clips = new ArrayList<>();
            for (RecordedTake take : entry.getValue()) {
                // Ticks are converted to timeline frames and rounded up, e.g. 140 ticks at 20 Hz
                // and 24 fps give 168 frames, and 3 ticks give 3.6, rounded to 4; a zero-length
                // take still gets 1 frame.
                int clipFrames = Math.max(1, (int) Math.ceil((double) take.durationTicks() * timelineFps / take.sampleRateHz()));
                int startFrame = cursor;
                // With the 5-frame gap below, a first clip of 168 frames spans 0 to 168 and the
                // next starts at 173.
                int endFrame = startFrame + clipFrames;
                clips.add(new TimelineClip(
                    "clip_" + take.takeId(),
                    "track_actor_" + actorId,
                    take.takeId(),
                    startFrame,
                    endFrame,
                    0,
                    0,
                    true
                ));
                // Clips of the same actor are laid out back to back with a 5-frame gap
                cursor = endFrame + 5;
            }

            // The same "track_actor_" + actorId id is what syncMissingTakeClips looks up when
            // adding later takes.
            tracks.add(new TimelineTrack("track_actor_" + actorId, TrackType.ACTOR, actorId, clips));
        }

        // Camera tracks are carried over; the 0 duration is replaced by recalculateDuration.
        Timeline timeline = new Timeline(tracks, project.timeline().cameraTracks(), 0);
        return recalculateDuration(withTimeline(project, timeline));
    }

    /**
     * Adds a clip for each take no clip references, appending to the actor's track or creating a
     * new track at the end. Returns the same project, with its old duration, when nothing was
     * added; the caller recalculates.
     */
    private SceneProject syncMissingTakeClips(SceneProject project, int timelineFps) {
        List<TimelineTrack> tracks = new ArrayList<>(project.timeline().tracks());
        Map<String, Integer> trackIndexById = new LinkedHashMap<>();
        for (int i = 0; i < tracks.size(); i++) {
            trackIndexById.put(tracks.get(i).trackId(), i);
        }

        // A take referenced on any track counts as placed, even if the clip sits on another
        // actor's track.
        Set<String> referencedTakeIds = new HashSet<>();
        Set<String> usedClipIds = new HashSet<>();
        for (TimelineTrack track : tracks) {
            for (TimelineClip clip : track.clips()) {
                referencedTakeIds.add(clip.sourceTakeId());
                usedClipIds.add(clip.clipId());
            }
        }

        boolean changed = false;
        for (RecordedTake take : project.takes()) {
            if (referencedTakeIds.contains(take.takeId())) {
                continue;
            }

            changed = true;
            String actorId = take.actorId();
            String trackId = "track_actor_" + actorId;
            int clipFrames = Math.max(1, (int) Math.ceil((double) take.durationTicks() * timelineFps / take.sampleRateHz()));

            int index = trackIndexById.getOrDefault(trackId, -1);
            if (index < 0) {
                // An existing clip may already hold the base id, so uniqueClipId adds a numeric
                // suffix; the result is recorded so later takes do not reuse it.
                String clipId = uniqueClipId("clip_" + take.takeId(), usedClipIds);
                usedClipIds.add(clipId);
                TimelineClip clip = new TimelineClip(clipId, trackId, take.takeId(), 0, clipFrames, 0, 0, true);
                tracks.add(new TimelineTrack(trackId, TrackType.ACTOR, actorId, List.of(clip)));
                // Recording the new index lets a second missing take of the same actor append to
                // this track instead of creating another.
                trackIndexById.put(trackId, tracks.size() - 1);
                continue;
            }

            TimelineTrack track = tracks.get(index);
            List<TimelineClip> clips = new ArrayList<>(track.clips());
            // The new clip starts after the furthest end on the track, not after the last in list
            // order, e.g. ends of 168 and 90 give a start of 173; an empty track starts at 0.
            int start = clips.stream().mapToInt(TimelineClip::endFrame).max().orElse(0) + (clips.isEmpty() ? 0 : 5);
            String clipId = uniqueClipId("clip_" + take.takeId(), usedClipIds);
            usedClipIds.add(clipId);
            clips.add(new TimelineClip(clipId, trackId, take.takeId(), start, start + clipFrames, 0, 0, true));
            tracks.set(index, new TimelineTrack(track.trackId(), track.type(), track.label(), clips));
        }

        if (!changed) {
            return project;
        }

        // The previous duration is kept here; ensureTimelineInitialized recalculates it
        // afterwards.
        Timeline timeline = new Timeline(tracks, project.timeline().cameraTracks(), project.timeline().durationFrames());
        return withTimeline(project, timeline);
    }

    /**
     * Flattens all clips into ClipRef values, in track order and then clip order within each
     * track.
     */
    public List<ClipRef> listClips(SceneProject project) {
        List<ClipRef> refs = new ArrayList<>();
        for (TimelineTrack track : project.timeline().tracks()) {
            for (TimelineClip clip : track.clips()) {
                refs.add(new ClipRef(
                    track.trackId(),
                    clip.clipId(),
                    clip.sourceTakeId(),
                    clip.startFrame(),
                    clip.endFrame(),
                    clip.trimInFrames(),
                    clip.trimOutFrames(),
                    clip.enabled()
                ));
            }
        }
        return refs;
    }

    public SceneProject moveClip(SceneProject project, String clipId, int deltaFrames) {
        // Keeps the clip's length (at least 1 frame) and shifts both ends; the start is clamped at
        // 0, so a clip at 3 moved by -10 starts at 0 with its length unchanged.
        return updateClip(project, clipId, clip -> {
            int duration = Math.max(1, clip.durationFrames());
            int newStart = Math.max(0, clip.startFrame() + deltaFrames);
            int newEnd = newStart + duration;
            return new TimelineClip(
                clip.clipId(),
                clip.trackId(),
                clip.sourceTakeId(),
                newStart,
                newEnd,
                clip.trimInFrames(),
                clip.trimOutFrames(),
                clip.enabled()
            );
        });
    }

    public SceneProject trimClip(SceneProject project, String clipId, int trimInDelta, int trimOutDelta) {
        // Trims only the trim values, never start or end; each trim is clamped to 0 through
        // duration-1 so at least one frame remains visible.
        return updateClip(project, clipId, clip -> {
            int duration = Math.max(1, clip.durationFrames());
            int maxTrimTotal = Math.max(0, duration - 1);
            int trimIn = Math.max(0, clip.trimInFrames() + trimInDelta);
            int trimOut = Math.max(0, clip.trimOutFrames() + trimOutDelta);

            trimIn = Math.min(trimIn, maxTrimTotal);
            trimOut = Math.min(trimOut, maxTrimTotal);
            // Keep at least one frame visible, giving way on the side that was just adjusted
            if (trimIn + trimOut > maxTrimTotal) {
                if (trimInDelta != 0 && trimOutDelta == 0) {
                    trimIn = Math.max(0, maxTrimTotal - trimOut);
                } else if (trimOutDelta != 0 && trimInDelta == 0) {
                    trimOut = Math.max(0, maxTrimTotal - trimIn);
                } else {
                    trimIn = Math.min(trimIn, maxTrimTotal);
                    trimOut = Math.max(0, maxTrimTotal - trimIn);
                }
            }

            return new TimelineClip(
                clip.clipId(),
                clip.trackId(),
                clip.sourceTakeId(),
                clip.startFrame(),
                clip.endFrame(),
                trimIn,
                trimOut,
                clip.enabled()
            );
        });
    }

    public SceneProject nudgeClipStart(SceneProject project, String clipId, int deltaFrames) {
        // Moves only the start, clamped at 0; the end stays unless that would leave under one
        // frame, e.g. start 10, end 20 and delta +15 give start 25 and end 26.
        return updateClip(project, clipId, clip -> {
            int newStart = Math.max(0, clip.startFrame() + deltaFrames);
            int end = Math.max(newStart + 1, clip.endFrame());
            return new TimelineClip(
                clip.clipId(),
                clip.trackId(),
                clip.sourceTakeId(),
                newStart,
                end,
                clip.trimInFrames(),
                clip.trimOutFrames(),
                clip.enabled()
            );
        });
    }

    public SceneProject nudgeClipEnd(SceneProject project, String clipId, int deltaFrames) {
        // Moves only the end, never closer than one frame after the start, e.g. start 10, end 20
        // and delta -15 give end 11.
        return updateClip(project, clipId, clip -> {
            int newEnd = Math.max(clip.startFrame() + 1, clip.endFrame() + deltaFrames);
            return new TimelineClip(
                clip.clipId(),
                clip.trackId(),
                clip.sourceTakeId(),
                clip.startFrame(),
                newEnd,
                clip.trimInFrames(),
                clip.trimOutFrames(),
                clip.enabled()
            );
        });
    }

    /**
     * Removes every clip with this id on any track; a track left without clips is still kept.
     */
    public SceneProject removeClip(SceneProject project, String clipId) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(clipId, "clipId");

        List<TimelineTrack> tracks = new ArrayList<>();
        boolean removed = false;
        Set<String> removedSourceTakeIds = new HashSet<>();

        for (TimelineTrack track : project.timeline().tracks()) {
            List<TimelineClip> clips = new ArrayList<>();
            for (TimelineClip clip : track.clips()) {
                if (clip.clipId().equals(clipId)) {
                    removed = true;
                    removedSourceTakeIds.add(clip.sourceTakeId());
                    continue;
                }

                clips.add(clip);
            }

            tracks.add(new TimelineTrack(track.trackId(), track.type(), track.label(), clips));
        }

        if (!removed) {
            return project;
        }

        // Collected after removal, so a take still used by another clip survives.
        Set<String> stillReferencedTakeIds = new HashSet<>();
        for (TimelineTrack track : tracks) {
            for (TimelineClip clip : track.clips()) {
                stillReferencedTakeIds.add(clip.sourceTakeId());
            }
        }

        // Drop takes that are no longer referenced by any clip
        List<RecordedTake> takes = new ArrayList<>();
        for (RecordedTake take : project.takes()) {
            // Only takes of the removed clips can be dropped; other unreferenced takes are left in
            // place.
            if (removedSourceTakeIds.contains(take.takeId()) && !stillReferencedTakeIds.contains(take.takeId())) {
                continue;
            }

            takes.add(take);
        }

        Timeline timeline = new Timeline(tracks, project.timeline().cameraTracks(), project.timeline().durationFrames());
        SceneProject updated = new SceneProject(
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
            timeline,
            project.exportProfiles()
        );
        return recalculateDuration(updated);
    }

    /**
     * Same take cleanup as removeClip, applied to all clips of the removed track; camera tracks
     * are untouched.
     */
    public SceneProject removeTrack(SceneProject project, String trackId) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(trackId, "trackId");

        List<TimelineTrack> tracks = new ArrayList<>();
        boolean removed = false;
        Set<String> removedSourceTakeIds = new HashSet<>();

        for (TimelineTrack track : project.timeline().tracks()) {
            if (track.trackId().equals(trackId)) {
                removed = true;
                for (TimelineClip clip : track.clips()) {
                    removedSourceTakeIds.add(clip.sourceTakeId());
                }
                continue;
            }

            tracks.add(track);
        }

        if (!removed) {
            return project;
        }

        Set<String> stillReferencedTakeIds = new HashSet<>();
        for (TimelineTrack track : tracks) {
            for (TimelineClip clip : track.clips()) {
                stillReferencedTakeIds.add(clip.sourceTakeId());
            }
        }

        List<RecordedTake> takes = new ArrayList<>();
        for (RecordedTake take : project.takes()) {
            if (removedSourceTakeIds.contains(take.takeId()) && !stillReferencedTakeIds.contains(take.takeId())) {
                continue;
            }

            takes.add(take);
        }

        Timeline timeline = new Timeline(tracks, project.timeline().cameraTracks(), project.timeline().durationFrames());
        SceneProject updated = new SceneProject(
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
            timeline,
            project.exportProfiles()
        );

        return recalculateDuration(updated);
    }

    public SceneProject renameTrackLabel(SceneProject project, String trackId, String newLabel) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(trackId, "trackId");
        Objects.requireNonNull(newLabel, "newLabel");

        // The label is trimmed; a blank result leaves the project unchanged, and the track keeps
        // its id, type and clips.
        String sanitized = newLabel.trim();
        if (sanitized.isBlank()) {
            return project;
        }

        List<TimelineTrack> tracks = new ArrayList<>();
        boolean changed = false;

        for (TimelineTrack track : project.timeline().tracks()) {
            if (!track.trackId().equals(trackId)) {
                tracks.add(track);
                continue;
            }

            changed = true;
            tracks.add(new TimelineTrack(track.trackId(), track.type(), sanitized, track.clips()));
        }

        if (!changed) {
            return project;
        }

        // Renaming changes no frames, so the stored duration is reused without recalculation.
        Timeline timeline = new Timeline(tracks, project.timeline().cameraTracks(), project.timeline().durationFrames());
        return withTimeline(project, timeline);
    }

    public SceneProject moveTrackToIndex(SceneProject project, String trackId, int targetIndex) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(trackId, "trackId");

        List<TimelineTrack> tracks = new ArrayList<>(project.timeline().tracks());
        int currentIndex = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).trackId().equals(trackId)) {
                currentIndex = i;
                break;
            }
        }

        if (currentIndex < 0) {
            return project;
        }

        // Out-of-range targets are clamped, e.g. with 3 tracks a target of 99 becomes 2 and -4
        // becomes 0.
        int clampedTarget = Math.max(0, Math.min(targetIndex, tracks.size() - 1));
        if (clampedTarget == currentIndex) {
            return project;
        }

        // After removal the list is one shorter, so inserting at the clamped target puts the track
        // at that final index, e.g. moving A in A,B,C to 2 gives B,C,A.
        TimelineTrack moved = tracks.remove(currentIndex);
        int insertIndex = Math.max(0, Math.min(clampedTarget, tracks.size()));
        tracks.add(insertIndex, moved);

        Timeline timeline = new Timeline(tracks, project.timeline().cameraTracks(), project.timeline().durationFrames());
        return withTimeline(project, timeline);
    }

    public SceneProject removeCameraTrack(SceneProject project, String cameraTrackId) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(cameraTrackId, "cameraTrackId");

        List<CameraTrack> cameraTracks = new ArrayList<>();
        boolean removed = false;

        for (CameraTrack track : project.timeline().cameraTracks()) {
            if (track.trackId().equals(cameraTrackId)) {
                removed = true;
                continue;
            }

            cameraTracks.add(track);
        }

        if (!removed) {
            return project;
        }

        Timeline timeline = new Timeline(project.timeline().tracks(), cameraTracks, project.timeline().durationFrames());
        // Recalculated because the removed track's keyframes may have set the duration.
        return recalculateDuration(withTimeline(project, timeline));
    }

    /**
     * The duration is the largest clip endFrame or keyframe frame, 0 for an empty timeline; trims
     * do not shorten it.
     */
    public SceneProject recalculateDuration(SceneProject project) {
        int maxFrame = 0;
        for (TimelineTrack track : project.timeline().tracks()) {
            for (TimelineClip clip : track.clips()) {
                maxFrame = Math.max(maxFrame, clip.endFrame());
            }
        }

        for (CameraTrack cameraTrack : project.timeline().cameraTracks()) {
            for (CameraKeyframe keyframe : cameraTrack.keyframes()) {
                maxFrame = Math.max(maxFrame, keyframe.frame());
            }
        }

        Timeline timeline = new Timeline(project.timeline().tracks(), project.timeline().cameraTracks(), maxFrame);
        return withTimeline(project, timeline);
    }

    /**
     * Applies updater to every clip with this id and rebuilds each track around it; returns the
     * unchanged project if no clip matched.
     */
    private SceneProject updateClip(
        SceneProject project,
        String clipId,
        UnaryOperator<TimelineClip> updater
    ) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(clipId, "clipId");

        List<TimelineTrack> tracks = new ArrayList<>();
        boolean found = false;

        for (TimelineTrack track : project.timeline().tracks()) {
            List<TimelineClip> clips = new ArrayList<>();
            for (TimelineClip clip : track.clips()) {
                if (clip.clipId().equals(clipId)) {
                    clips.add(updater.apply(clip));
                    found = true;
                } else {
                    clips.add(clip);
                }
            }

            tracks.add(new TimelineTrack(track.trackId(), track.type(), track.label(), clips));
        }

        if (!found) {
            return project;
        }

        Timeline timeline = new Timeline(tracks, project.timeline().cameraTracks(), project.timeline().durationFrames());
        return recalculateDuration(withTimeline(project, timeline));
    }

    /**
     * Copies every field but the timeline; updatedAt and the takes list are passed through
     * unchanged.
     */
    private static SceneProject withTimeline(SceneProject project, Timeline timeline) {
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
            project.takes(),
            timeline,
            project.exportProfiles()
        );
    }

    /**
     * Tries the base id, then suffixes from 2 upward, e.g. "clip_x" taken gives "clip_x_2", then
     * "clip_x_3"; callers add the result to usedClipIds themselves.
     */
    private static String uniqueClipId(String base, Set<String> usedClipIds) {
        String candidate = base;
        int suffix = 2;
        while (usedClipIds.contains(candidate)) {
            candidate = base + "_" + suffix;
            suffix++;
        }
        return candidate;
    }

    /**
     * Flattened view of one clip together with its track's id, as produced by listClips.
     */
    public record ClipRef(
        String trackId,
        String clipId,
        String sourceTakeId,
        int startFrame,
        int endFrame,
        int trimInFrames,
        int trimOutFrames,
        boolean enabled
    ) {
    }
}
