/*
 * Edits the camera tracks of a scene project's timeline and returns a new SceneProject instead of
 * changing the one passed in. Each public edit copies the camera track list, rebuilds only the
 * affected CameraTrack, wraps the result in a new Timeline, and swaps that Timeline in through
 * withTimeline. Every other project field is carried over unchanged. Paths that add keyframes keep
 * a track's keyframes ordered by frame and grow the timeline duration to reach the last keyframe;
 * no path here ever lowers the duration. retimeTrackByActorMarkers re-spaces a camera track's
 * keyframe frames piecewise-linearly over anchor frames taken from an actor's clip range plus
 * marker frames. Callers get the new project back inside a CameraTrackMutation or
 * CameraMarkerSyncResult, together with what changed.
 */
package com.dorlanex.hollywoodcraft.client.camera;

import com.dorlanex.hollywoodcraft.client.project.CameraInterpolation;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.CameraTransitionType;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.Timeline;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.TrackType;
import com.dorlanex.hollywoodcraft.client.project.Vector3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no instance state; every method reads only its arguments, so one instance can serve any
 * number of projects.
 */
public final class CameraTrackService {
    /**
     * Track targeted by addKeyframe, clearMainTrack and countMainTrackKeyframes; when created it
     * gets the label "Main camera" and the fixed layer DEFAULT_TRACK_LAYER, and nextCameraTrackId
     * never hands it out.
     */
    public static final String DEFAULT_TRACK_ID = "camera_main";
    /**
     * nextLayerOrder starts from this value minus the step, so the first created track lands
     * exactly on 100 when no track has a higher layer.
     */
    private static final int DEFAULT_TRACK_LAYER = 100;
    private static final int CREATED_TRACK_LAYER_STEP = 10;
    private static final String CAMERA_TRACK_ID_PREFIX = "camera_";
    private static final String CAMERA_TRACK_LABEL_PREFIX = "Camera ";

    public SceneProject addKeyframe(
            SceneProject sceneProject,
            int frame,
            Vector3 position,
            double yaw,
            double pitch,
            double fov
    ) {
        // Delegates to the track-aware variant and keeps only the resulting project, dropping the
        // mutation details.
        return this.addKeyframeToTrack(sceneProject, DEFAULT_TRACK_ID, frame, position, yaw, pitch, fov).project();
    }

    public CameraTrackMutation addKeyframeToTrack(
            SceneProject sceneProject,
            String trackId,
            int frame,
            Vector3 position,
            double yaw,
            double pitch,
            double fov
    ) {
        // frame is not validated here; negative values are clamped to zero when the keyframe is
        // built below.
        Objects.requireNonNull(sceneProject, "project");
        Objects.requireNonNull(trackId, "trackId");
        Objects.requireNonNull(position, "position");

        // New keyframes always use LINEAR interpolation; a requested frame of -5 is stored as
        // frame 0.
        CameraKeyframe keyframe = new CameraKeyframe(
                Math.max(0, frame),
                position,
                yaw,
                pitch,
                fov,
                CameraInterpolation.LINEAR
        );

        // Works on a copy so the list held by the input project's timeline is never modified.
        List<CameraTrack> cameraTracks = new ArrayList<>(sceneProject.timeline().cameraTracks());
        int trackIndex = findTrackIndex(cameraTracks, trackId);
        // Unknown id: a new track is created holding only this keyframe; the default id always
        // gets layer 100, and any other id gets the next layer above the current maximum, with
        // label "Camera".
        if (trackIndex < 0) {
            CameraTrack createdTrack = new CameraTrack(
                    trackId,
                    defaultLabelForTrackId(trackId),
                    List.of(keyframe),
                    trackId.equals(DEFAULT_TRACK_ID) ? DEFAULT_TRACK_LAYER : nextLayerOrder(cameraTracks),
                    CameraTransitionType.CUT,
                    0
            );
            cameraTracks.add(createdTrack);

            // Duration only grows: with 200 frames, a keyframe at 240 gives 240, while a keyframe
            // at 50 leaves 200.
            int duration = Math.max(sceneProject.timeline().durationFrames(), keyframe.frame());
            Timeline updatedTimeline = new Timeline(sceneProject.timeline().tracks(), cameraTracks, duration);
            return new CameraTrackMutation(
                    withTimeline(sceneProject, updatedTimeline),
                    createdTrack.trackId(),
                    createdTrack.label(),
                    1,
                    true
            );
        }

        CameraTrack currentTrack = cameraTracks.get(trackIndex);
        List<CameraKeyframe> keyframes = new ArrayList<>(currentTrack.keyframes());
        // A keyframe already at the same frame is replaced instead of duplicated, and the sort
        // then moves an appended keyframe into frame order.
        upsertKeyframe(keyframes, keyframe);
        keyframes.sort(Comparator.comparingInt(CameraKeyframe::frame));

        // Only the keyframe list changes; label, layer and outgoing transition are copied from the
        // current track.
        CameraTrack updatedTrack = new CameraTrack(
                currentTrack.trackId(),
                currentTrack.label(),
                keyframes,
                currentTrack.layerOrder(),
                currentTrack.transitionOut(),
                currentTrack.transitionOutFrames()
        );
        cameraTracks.set(trackIndex, updatedTrack);

        int duration = Math.max(sceneProject.timeline().durationFrames(), keyframe.frame());
        Timeline updatedTimeline = new Timeline(sceneProject.timeline().tracks(), cameraTracks, duration);
        return new CameraTrackMutation(
                withTimeline(sceneProject, updatedTimeline),
                updatedTrack.trackId(),
                updatedTrack.label(),
                updatedTrack.keyframes().size(),
                false
        );
    }

    /**
     * Always appends a brand-new track and leaves existing tracks untouched; for example, with
     * camera_main and camera_1 present, the new track gets id camera_2 and label "Camera 2",
     * unless that label is already taken.
     */
    public CameraTrackMutation createCameraTrackWithKeyframe(
            SceneProject sceneProject,
            int frame,
            Vector3 position,
            double yaw,
            double pitch,
            double fov
    ) {
        Objects.requireNonNull(sceneProject, "project");
        Objects.requireNonNull(position, "position");

        CameraKeyframe keyframe = new CameraKeyframe(
                Math.max(0, frame),
                position,
                yaw,
                pitch,
                fov,
                CameraInterpolation.LINEAR
        );

        List<CameraTrack> cameraTracks = new ArrayList<>(sceneProject.timeline().cameraTracks());
        String trackId = nextCameraTrackId(cameraTracks);
        String trackLabel = nextCameraTrackLabel(cameraTracks, trackId);
        // Computed before the new track is added, so the result sits one step above every existing
        // layer, including the main track's 100.
        int layerOrder = nextLayerOrder(cameraTracks);
        CameraTrack createdTrack = new CameraTrack(
                trackId,
                trackLabel,
                List.of(keyframe),
                layerOrder,
                CameraTransitionType.CUT,
                0
        );
        cameraTracks.add(createdTrack);

        int duration = Math.max(sceneProject.timeline().durationFrames(), keyframe.frame());
        Timeline updatedTimeline = new Timeline(sceneProject.timeline().tracks(), cameraTracks, duration);
        return new CameraTrackMutation(
                withTimeline(sceneProject, updatedTimeline),
                trackId,
                trackLabel,
                1,
                true
        );
    }

    /**
     * removeIf drops every track carrying the default id, not just the first; the duration is kept
     * even if the removed track held the last keyframe.
     */
    public SceneProject clearMainTrack(SceneProject sceneProject) {
        Objects.requireNonNull(sceneProject, "project");

        List<CameraTrack> cameraTracks = new ArrayList<>(sceneProject.timeline().cameraTracks());
        cameraTracks.removeIf(track -> track.trackId().equals(DEFAULT_TRACK_ID));
        Timeline updatedTimeline = new Timeline(
                sceneProject.timeline().tracks(),
                cameraTracks,
                sceneProject.timeline().durationFrames()
        );
        return withTimeline(sceneProject, updatedTimeline);
    }

    public SceneProject clearAllTracks(SceneProject sceneProject) {
        Objects.requireNonNull(sceneProject, "project");

        // Removes every camera track but keeps the non-camera timeline tracks and the current
        // duration.
        Timeline updatedTimeline = new Timeline(
                sceneProject.timeline().tracks(),
                List.of(),
                sceneProject.timeline().durationFrames()
        );
        return withTimeline(sceneProject, updatedTimeline);
    }

    public int countMainTrackKeyframes(SceneProject sceneProject) {
        return countTrackKeyframes(sceneProject, DEFAULT_TRACK_ID);
    }

    /**
     * Returns 0 when no track has this id; if ids repeat, only the first match is counted.
     */
    public int countTrackKeyframes(SceneProject sceneProject, String trackId) {
        Objects.requireNonNull(sceneProject, "project");
        Objects.requireNonNull(trackId, "trackId");
        int trackIndex = findTrackIndex(sceneProject.timeline().cameraTracks(), trackId);
        if (trackIndex < 0) {
            return 0;
        }
        CameraTrack track = sceneProject.timeline().cameraTracks().get(trackIndex);
        return track.keyframes().size();
    }

    /**
     * Sums keyframes over every camera track; a timeline with no camera tracks gives 0.
     */
    public int countAllKeyframes(SceneProject sceneProject) {
        Objects.requireNonNull(sceneProject, "project");
        return sceneProject.timeline().cameraTracks().stream()
                .mapToInt(track -> track.keyframes().size())
                .sum();
    }

    public boolean hasAnyCameraKeyframe(SceneProject sceneProject) {
        return this.countAllKeyframes(sceneProject) > 0;
    }

    /**
     * Returns the very same project instance when the track id is unknown, so callers can compare
     * references to detect a no-op.
     */
    public SceneProject updateTrackTransition(
            SceneProject sceneProject,
            String trackId,
            CameraTransitionType transitionOut,
            int transitionOutFrames
    ) {
        Objects.requireNonNull(sceneProject, "project");
        Objects.requireNonNull(trackId, "trackId");
        Objects.requireNonNull(transitionOut, "transitionType");

        List<CameraTrack> cameraTracks = new ArrayList<>(sceneProject.timeline().cameraTracks());
        int trackIndex = findTrackIndex(cameraTracks, trackId);
        if (trackIndex < 0) {
            return sceneProject;
        }

        CameraTrack current = cameraTracks.get(trackIndex);
        // Negative transition lengths are clamped, so -3 is stored as 0.
        CameraTrack updated = new CameraTrack(
                current.trackId(),
                current.label(),
                current.keyframes(),
                current.layerOrder(),
                transitionOut,
                Math.max(0, transitionOutFrames)
        );
        cameraTracks.set(trackIndex, updated);

        Timeline updatedTimeline = new Timeline(
                sceneProject.timeline().tracks(),
                cameraTracks,
                sceneProject.timeline().durationFrames()
        );
        return withTimeline(sceneProject, updatedTimeline);
    }

    public SceneProject renameTrackLabel(SceneProject sceneProject, String trackId, String label) {
        Objects.requireNonNull(sceneProject, "project");
        Objects.requireNonNull(trackId, "trackId");
        Objects.requireNonNull(label, "newLabel");

        // Surrounding whitespace is stripped before storing, so "  Wide  " becomes "Wide"; an
        // empty or all-whitespace label leaves the project unchanged.
        String trimmed = label.trim();
        if (trimmed.isBlank()) {
            return sceneProject;
        }

        List<CameraTrack> cameraTracks = new ArrayList<>(sceneProject.timeline().cameraTracks());
        int trackIndex = findTrackIndex(cameraTracks, trackId);
        if (trackIndex < 0) {
            return sceneProject;
        }

        CameraTrack current = cameraTracks.get(trackIndex);
        CameraTrack renamed = new CameraTrack(
                current.trackId(),
                trimmed,
                current.keyframes(),
                current.layerOrder(),
                current.transitionOut(),
                current.transitionOutFrames()
        );
        cameraTracks.set(trackIndex, renamed);

        Timeline updatedTimeline = new Timeline(
                sceneProject.timeline().tracks(),
                cameraTracks,
                sceneProject.timeline().durationFrames()
        );
        return withTimeline(sceneProject, updatedTimeline);
    }

    /**
     * Changes only the position of the track in the list; its layerOrder value is left as it was.
     */
    public SceneProject moveTrackToIndex(SceneProject sceneProject, String trackId, int newIndex) {
        Objects.requireNonNull(sceneProject, "project");
        Objects.requireNonNull(trackId, "trackId");

        List<CameraTrack> cameraTracks = new ArrayList<>(sceneProject.timeline().cameraTracks());
        int currentIndex = findTrackIndex(cameraTracks, trackId);
        if (currentIndex < 0) {
            return sceneProject;
        }

        // The target is clamped into the valid index range, so with three tracks 9 becomes 2 and
        // -1 becomes 0; this is safe because the track was found, so the list has at least one
        // element.
        int clampedTarget = Math.max(0, Math.min(newIndex, cameraTracks.size() - 1));
        if (clampedTarget == currentIndex) {
            return sceneProject;
        }

        // Removal shrinks the list by one, so clampedTarget is at most the new size and the insert
        // is always valid; moving A to index 2 in [A,B,C] goes [B,C] and then [B,C,A].
        CameraTrack moved = cameraTracks.remove(currentIndex);
        int insertIndex = Math.max(0, Math.min(clampedTarget, cameraTracks.size()));
        cameraTracks.add(insertIndex, moved);

        Timeline updatedTimeline = new Timeline(
                sceneProject.timeline().tracks(),
                cameraTracks,
                sceneProject.timeline().durationFrames()
        );
        return withTimeline(sceneProject, updatedTimeline);
    }

    public CameraTrackMutation replaceTrackKeyframes(
            SceneProject sceneProject,
            String trackId,
            List<CameraKeyframe> keyframes
    ) {
        Objects.requireNonNull(sceneProject, "project");
        Objects.requireNonNull(trackId, "trackId");
        Objects.requireNonNull(keyframes, "keyframes");

        // The sort is stable, so keyframes sharing a frame keep their input order; unlike the
        // upsert path, duplicate frames are not merged, and frames are stored as given without
        // clamping.
        List<CameraKeyframe> normalized = new ArrayList<>(keyframes);
        normalized.sort(Comparator.comparingInt(CameraKeyframe::frame));
        // An empty list changes nothing and reports count 0 and createdTrack false; the reported
        // label is the default one for the id, not the existing track's label.
        if (normalized.isEmpty()) {
            return new CameraTrackMutation(sceneProject, trackId, defaultLabelForTrackId(trackId), 0, false);
        }

        List<CameraTrack> cameraTracks = new ArrayList<>(sceneProject.timeline().cameraTracks());
        int trackIndex = findTrackIndex(cameraTracks, trackId);
        boolean createdTrack = false;
        CameraTrack updatedTrack;
        // Missing track: it is created with the same default label and layer rules as
        // addKeyframeToTrack.
        if (trackIndex < 0) {
            createdTrack = true;
            updatedTrack = new CameraTrack(
                    trackId,
                    defaultLabelForTrackId(trackId),
                    normalized,
                    trackId.equals(DEFAULT_TRACK_ID) ? DEFAULT_TRACK_LAYER : nextLayerOrder(cameraTracks),
                    CameraTransitionType.CUT,
                    0
            );
            cameraTracks.add(updatedTrack);
        } else {
            CameraTrack current = cameraTracks.get(trackIndex);
            updatedTrack = new CameraTrack(
                    current.trackId(),
                    current.label(),
                    normalized,
                    current.layerOrder(),
                    current.transitionOut(),
                    current.transitionOutFrames()
            );
            cameraTracks.set(trackIndex, updatedTrack);
        }

        // After the ascending sort the last keyframe has the highest frame, which sets the new
        // minimum duration.
        int endFrame = normalized.get(normalized.size() - 1).frame();
        int duration = Math.max(sceneProject.timeline().durationFrames(), endFrame);
        Timeline updatedTimeline = new Timeline(sceneProject.timeline().tracks(), cameraTracks, duration);
        return new CameraTrackMutation(
                withTimeline(sceneProject, updatedTimeline),
                updatedTrack.trackId(),
                updatedTrack.label(),
                normalized.size(),
                createdTrack
        );
    }

    /**
     * Checks run in order, and the first one that fails returns the unchanged project with a
     * reason code: track missing, fewer than two keyframes, no usable actor range, too few
     * anchors, or all keyframes on one frame.
     */
    public CameraMarkerSyncResult retimeTrackByActorMarkers(
            SceneProject sceneProject,
            String trackId,
            String actorId,
            List<Integer> markerFrames
    ) {
        Objects.requireNonNull(sceneProject, "project");
        Objects.requireNonNull(trackId, "trackId");
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(markerFrames, "markerFrames");

        List<CameraTrack> cameraTracks = new ArrayList<>(sceneProject.timeline().cameraTracks());
        int trackIndex = findTrackIndex(cameraTracks, trackId);
        if (trackIndex < 0) {
            return new CameraMarkerSyncResult(sceneProject, trackId, actorId, false, "camera_track_missing");
        }

        CameraTrack cameraTrack = cameraTracks.get(trackIndex);
        // A track with a single keyframe has no span to stretch, so retiming needs at least two.
        if (cameraTrack.keyframes().size() < 2) {
            return new CameraMarkerSyncResult(sceneProject, trackId, actorId, false, "camera_track_not_mobile");
        }

        TimelineRange actorRange = actorTimelineRange(sceneProject, actorId);
        // The range must cover at least one frame; a null range means the actor has no takes or no
        // enabled clips.
        if (actorRange == null || actorRange.endFrame() <= actorRange.startFrame()) {
            return new CameraMarkerSyncResult(sceneProject, trackId, actorId, false, "actor_timeline_missing");
        }

        List<Integer> anchors = markerAnchors(actorRange, markerFrames);
        if (anchors.size() < 2) {
            return new CameraMarkerSyncResult(sceneProject, trackId, actorId, false, "not_enough_anchors");
        }

        List<CameraKeyframe> source = new ArrayList<>(cameraTrack.keyframes());
        // The track's own keyframe order is not relied on; sorting ensures the first and last
        // entries give the source span.
        source.sort(Comparator.comparingInt(CameraKeyframe::frame));
        int sourceStart = source.get(0).frame();
        int sourceEnd = source.get(source.size() - 1).frame();
        // True when all keyframes share one frame, even if there are several of them.
        if (sourceEnd <= sourceStart) {
            return new CameraMarkerSyncResult(sceneProject, trackId, actorId, false, "camera_track_degenerate");
        }

        // Map each keyframe's relative position in the track onto the anchor segments,
        // keeping frames non-decreasing.
        List<CameraKeyframe> remapped = new ArrayList<>(source.size());
        int previousFrame = Integer.MIN_VALUE;
        for (CameraKeyframe keyframe : source) {
            // Normalises each keyframe's frame into the source span: with a span of 10..50, a
            // keyframe at 30 gets progress 0.5.
            double progress = clamp01((keyframe.frame() - sourceStart) / (double) Math.max(1, (sourceEnd - sourceStart)));
            // With anchors [100,120,200], progress 0.5 maps to 120 and progress 0.75 maps halfway
            // through the second segment, to 160.
            int mappedFrame = mapProgressToAnchors(progress, anchors);
            int monotonicFrame = Math.max(mappedFrame, previousFrame);
            previousFrame = monotonicFrame;
            remapped.add(new CameraKeyframe(
                    monotonicFrame,
                    keyframe.position(),
                    keyframe.yaw(),
                    keyframe.pitch(),
                    keyframe.fov(),
                    keyframe.interpolation()
            ));
        }

        // Record equality compares frames and every other keyframe field, so a remap that moves no
        // frame reports already_synced and returns the input project.
        if (source.equals(remapped)) {
            return new CameraMarkerSyncResult(sceneProject, trackId, actorId, false, "already_synced");
        }

        CameraTrack updatedTrack = new CameraTrack(
                cameraTrack.trackId(),
                cameraTrack.label(),
                remapped,
                cameraTrack.layerOrder(),
                cameraTrack.transitionOut(),
                cameraTrack.transitionOutFrames()
        );
        cameraTracks.set(trackIndex, updatedTrack);

        // Same grow-only rule as the keyframe adders, using the last remapped frame.
        int duration = Math.max(sceneProject.timeline().durationFrames(), remapped.get(remapped.size() - 1).frame());
        Timeline updatedTimeline = new Timeline(sceneProject.timeline().tracks(), cameraTracks, duration);
        return new CameraMarkerSyncResult(
                withTimeline(sceneProject, updatedTimeline),
                trackId,
                actorId,
                true,
                "ok"
        );
    }

    /**
     * Replaces the first keyframe at the same frame, otherwise appends; callers must sort
     * afterwards because appends go to the end.
     */
    private static void upsertKeyframe(List<CameraKeyframe> keyframes, CameraKeyframe keyframe) {
        for (int index = 0; index < keyframes.size(); index++) {
            if (keyframes.get(index).frame() == keyframe.frame()) {
                keyframes.set(index, keyframe);
                return;
            }
        }
        keyframes.add(keyframe);
    }

    /**
     * Linear scan that returns the first matching index or -1; all lookups in this class go
     * through it.
     */
    private static int findTrackIndex(List<CameraTrack> tracks, String trackId) {
        for (int index = 0; index < tracks.size(); index++) {
            if (tracks.get(index).trackId().equals(trackId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Every non-default id gets the plain label "Camera"; the numbered labels are produced only by
     * nextCameraTrackLabel.
     */
    private static String defaultLabelForTrackId(String trackId) {
        if (DEFAULT_TRACK_ID.equals(trackId)) {
            return "Main camera";
        }
        return "Camera";
    }

    /**
     * Returns the highest existing layer plus 10, but never less than 100: no tracks gives 100,
     * and layers 100 and 130 give 140.
     */
    private static int nextLayerOrder(List<CameraTrack> tracks) {
        int maxLayer = DEFAULT_TRACK_LAYER - CREATED_TRACK_LAYER_STEP;
        for (CameraTrack track : tracks) {
            maxLayer = Math.max(maxLayer, track.layerOrder());
        }
        return maxLayer + CREATED_TRACK_LAYER_STEP;
    }

    /**
     * Returns the lowest free camera_<n> counting up from 1, so existing camera_1 and camera_3
     * give camera_2; the loop ends because the set of taken ids is finite.
     */
    private static String nextCameraTrackId(List<CameraTrack> tracks) {
        Set<String> ids = new HashSet<>();
        for (CameraTrack track : tracks) {
            ids.add(track.trackId());
        }

        int index = 1;
        while (true) {
            String candidate = CAMERA_TRACK_ID_PREFIX + index;
            if (!ids.contains(candidate) && !DEFAULT_TRACK_ID.equals(candidate)) {
                return candidate;
            }
            index++;
        }
    }

    /**
     * The label number starts from the id's suffix and climbs past any clash, ignoring case: for
     * id camera_2, if some track is already labelled "camera 2", the result is "Camera 3".
     */
    private static String nextCameraTrackLabel(List<CameraTrack> tracks, String trackId) {
        int number = extractTrailingNumber(trackId);
        if (number <= 0) {
            number = 1;
        }

        Set<String> labels = new HashSet<>();
        for (CameraTrack track : tracks) {
            labels.add(track.label().toLowerCase());
        }

        String candidate = CAMERA_TRACK_LABEL_PREFIX + number;
        while (labels.contains(candidate.toLowerCase())) {
            number++;
            candidate = CAMERA_TRACK_LABEL_PREFIX + number;
        }
        return candidate;
    }

    /**
     * Parses the text after the last underscore: "camera_12" gives 12, while "camera_main",
     * "camera_" and strings with no underscore give -1.
     */
    private static int extractTrailingNumber(String value) {
        if (value == null || value.isBlank()) {
            return -1;
        }
        int separator = value.lastIndexOf('_');
        if (separator < 0 || separator + 1 >= value.length()) {
            return -1;
        }
        String suffix = value.substring(separator + 1);
        try {
            return Integer.parseInt(suffix);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    // Frame range covered by the enabled clips of the first actor track that uses one of the actor's takes.
    private static TimelineRange actorTimelineRange(SceneProject sceneProject, String actorId) {
        // An actor with no recorded takes has no clips to measure, so null is returned straight
        // away.
        Set<String> actorTakeIds = new HashSet<>();
        for (RecordedTake take : sceneProject.takes()) {
            if (actorId.equals(take.actorId())) {
                actorTakeIds.add(take.takeId());
            }
        }
        if (actorTakeIds.isEmpty()) {
            return null;
        }

        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        // start and end accumulate across tracks, so an actor track whose matching clips are all
        // disabled does not stop the scan; enabled clips at 20-80 and 100-150 give the range
        // 20..150, including the gap.
        for (TimelineTrack track : sceneProject.timeline().tracks()) {
            if (track.type() != TrackType.ACTOR) {
                continue;
            }
            boolean trackMatchesActor = false;
            for (TimelineClip clip : track.clips()) {
                if (actorTakeIds.contains(clip.sourceTakeId())) {
                    trackMatchesActor = true;
                    if (clip.enabled()) {
                        start = Math.min(start, clip.startFrame());
                        end = Math.max(end, clip.endFrame());
                    }
                }
            }
            if (trackMatchesActor && start != Integer.MAX_VALUE && end != Integer.MIN_VALUE) {
                break;
            }
        }

        // Null when none of the matching clips is enabled.
        if (start == Integer.MAX_VALUE || end == Integer.MIN_VALUE) {
            return null;
        }
        return new TimelineRange(start, end);
    }

    /**
     * The set removes duplicates, and only markers strictly inside the range are kept: for a range
     * of 0..200 and markers [50, 50, 250, null], the result is [0, 50, 200].
     */
    private static List<Integer> markerAnchors(TimelineRange actorRange, List<Integer> markerFrames) {
        Set<Integer> anchors = new HashSet<>();
        anchors.add(actorRange.startFrame());
        anchors.add(actorRange.endFrame());
        for (Integer marker : markerFrames) {
            if (marker == null) {
                continue;
            }
            if (marker <= actorRange.startFrame() || marker >= actorRange.endFrame()) {
                continue;
            }
            anchors.add(marker);
        }

        List<Integer> sorted = new ArrayList<>(anchors);
        sorted.sort(Integer::compareTo);
        return sorted;
    }

    /**
     * Every segment gets an equal share of the progress whatever its length in frames; the min
     * keeps progress 1.0 in the last segment, so it maps exactly onto the final anchor.
     */
    private static int mapProgressToAnchors(double progress, List<Integer> anchors) {
        if (anchors.size() == 2) {
            return lerpInt(anchors.get(0), anchors.get(1), progress);
        }

        int segments = anchors.size() - 1;
        double scaled = clamp01(progress) * segments;
        int segmentIndex = Math.min(segments - 1, (int) Math.floor(scaled));
        double segmentProgress = scaled - segmentIndex;
        return lerpInt(anchors.get(segmentIndex), anchors.get(segmentIndex + 1), segmentProgress);
    }

    /**
     * Math.round rounds halves upward, so a value halfway between 10 and 15 (12.5) gives 13.
     */
    private static int lerpInt(int start, int end, double progress) {
        double clamped = clamp01(progress);
        return (int) Math.round(start + (end - start) * clamped);
    }

    /**
     * Clamps values into the range 0 to 1; every progress value used for interpolation passes
     * through here.
     */
    private static double clamp01(double value) {
        if (value < 0.0d) {
            return 0.0d;
        }
        return Math.min(1.0d, value);
    }

    /**
     * Copies every project field except the timeline verbatim, including updatedAt, which is not
     * refreshed here.
     */
    private static SceneProject withTimeline(SceneProject sceneProject, Timeline timeline) {
        return new SceneProject(
                sceneProject.schemaVersion(),
                sceneProject.projectId(),
                sceneProject.projectName(),
                sceneProject.minecraftVersion(),
                sceneProject.modVersion(),
                sceneProject.createdAt(),
                sceneProject.updatedAt(),
                sceneProject.settings(),
                sceneProject.assets(),
                sceneProject.actors(),
                sceneProject.takes(),
                timeline,
                sceneProject.exportProfiles()
        );
    }

    /**
     * Inclusive start and end frames of an actor's enabled clips, used only to build retiming
     * anchors.
     */
    private record TimelineRange(int startFrame, int endFrame) {}

    /**
     * changed is true only together with reason "ok"; every other reason comes with the unchanged
     * input project.
     */
    public record CameraMarkerSyncResult(
            SceneProject project,
            String trackId,
            String actorId,
            boolean changed,
            String reason
    ) {
    }

    /**
     * keyframeCount is the track's keyframe count after the edit, and createdTrack is true only
     * when the track did not exist before.
     */
    public record CameraTrackMutation(
            SceneProject project,
            String trackId,
            String trackLabel,
            int keyframeCount,
            boolean createdTrack
    ) {
    }
}
