/*
 * Tests CameraTrackService, whose methods take a SceneProject and hand back a new one, either
 * directly or inside a mutation or sync-result record. assertSame checks that a call with nothing
 * to do returns the very same project instance. The tests cover keyframes on the main track,
 * naming and layering of new tracks, clamping and no-op edits, and retiming a track's keyframes to
 * the frame range of an actor's clip and optional markers.
 */
package com.dorlanex.hollywoodcraft.client.camera;

import static com.dorlanex.hollywoodcraft.client.project.TestProjects.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.client.project.CameraInterpolation;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.CameraTransitionType;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TestProjects;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

class CameraTrackServiceTest {
    /**
     * Two distinct positions, so a replaced keyframe can be told apart by its position.
     */
    private static final Vector3 A = new Vector3(0, 64, 0);
    private static final Vector3 B = new Vector3(5, 70, 5);

    private final CameraTrackService service = new CameraTrackService();
    /**
     * A project with no takes and no camera tracks; each test builds on it without changing it.
     */
    private final SceneProject empty = TestProjects.withTakes();

    /**
     * All helper keyframes share position, angles, fov 70 and LINEAR interpolation; only the frame
     * differs.
     */
    private static CameraKeyframe keyframe(int frame) {
        return new CameraKeyframe(frame, A, 0, 0, 70, CameraInterpolation.LINEAR);
    }

    private static CameraTrack track(SceneProject project, String trackId) {
        return project.timeline().cameraTracks().stream().filter(t -> t.trackId().equals(trackId)).findFirst().orElseThrow();
    }

    private static List<Integer> frames(CameraTrack track) {
        return track.keyframes().stream().map(CameraKeyframe::frame).toList();
    }

    @Test
    void keyframesGoOnTheMainTrackSortedAndReplacedByFrame() {
        // The first keyframe creates "camera_main", and the timeline's duration grows to the
        // keyframe's frame, 40.
        SceneProject first = service.addKeyframe(empty, 40, A, 10, 0, 70);
        CameraTrack main = track(first, "camera_main");
        assertEquals("Main camera", main.label());
        assertEquals(100, main.layerOrder());
        assertEquals(40, first.timeline().durationFrames());

        // A negative frame is clamped to 0 and sorted first; a keyframe on an existing frame replaces it.
        SceneProject second = service.addKeyframe(first, -5, A, 0, 0, 70);
        // Frame 40 already holds a keyframe, so it is replaced: the count stays 2 and no track is
        // created.
        CameraTrackService.CameraTrackMutation replaced = service.addKeyframeToTrack(second, "camera_main", 40, B, 20, 0, 70);
        assertEquals(List.of(0, 40), frames(track(replaced.project(), "camera_main")));
        assertEquals(B, track(replaced.project(), "camera_main").keyframes().get(1).position());
        assertEquals(2, replaced.keyframeCount());
        assertFalse(replaced.createdTrack());

        // Clearing the main track keeps the duration.
        SceneProject cleared = service.clearMainTrack(replaced.project());
        // The main track is removed entirely, not just emptied, so the list is empty.
        assertEquals(List.of(), cleared.timeline().cameraTracks());
        assertEquals(40, cleared.timeline().durationFrames());
    }

    @Test
    void newTracksTakeTheLowestFreeIdAFreeLabelAndTheNextLayer() {
        // With no tracks at all, the first created track gets number 1 in both its id and its
        // label.
        CameraTrackService.CameraTrackMutation first = service.createCameraTrackWithKeyframe(empty, 10, A, 0, 0, 70);
        assertEquals(List.of("camera_1", "Camera 1"), List.of(first.trackId(), first.trackLabel()));
        assertTrue(first.createdTrack());
        SceneProject withMain = service.addKeyframe(first.project(), 0, A, 0, 0, 70);
        SceneProject second = service.createCameraTrackWithKeyframe(withMain, 10, A, 0, 0, 70).project();
        // The first created track gets layer 100, the main track always 100, and the next new
        // track 110, 10 above the highest.
        assertEquals(List.of(100, 100, 110), second.timeline().cameraTracks().stream().map(CameraTrack::layerOrder).toList());

        // camera_1 is free again, but its label number clashes (ignoring case) with camera_2's new label.
        SceneProject relabelled = service.renameTrackLabel(
            new TimelineProjectService().removeCameraTrack(second, "camera_1"), "camera_2", "  camera 1 ");
        assertEquals("camera 1", track(relabelled, "camera_2").label());
        CameraTrackService.CameraTrackMutation third = service.createCameraTrackWithKeyframe(relabelled, 10, A, 0, 0, 70);
        // The id takes the lowest free number, 1. "Camera 1" matches "camera 1" ignoring case, so
        // the label moves on to "Camera 2".
        assertEquals(List.of("camera_1", "Camera 2"), List.of(third.trackId(), third.trackLabel()));
        // Layers left are 100 and 110, so the new track gets 120.
        assertEquals(120, track(third.project(), "camera_1").layerOrder());
    }

    @Test
    void trackEditsClampValuesAndLeaveUnknownTracksAlone() {
        SceneProject project = service.createCameraTrackWithKeyframe(empty, 10, A, 0, 0, 70).project();
        // A negative transition length is clamped to 0.
        CameraTrack faded = track(service.updateTrackTransition(project, "camera_1", CameraTransitionType.FADE_TO_BLACK, -3), "camera_1");
        assertEquals(List.of(CameraTransitionType.FADE_TO_BLACK, 0), List.of(faded.transitionOut(), faded.transitionOutFrames()));
        // An unknown track id changes nothing and returns the same instance.
        assertSame(project, service.updateTrackTransition(project, "nope", CameraTransitionType.CUT, 5));
        // A blank label is refused the same way, leaving the project untouched.
        assertSame(project, service.renameTrackLabel(project, "camera_1", " "));

        // Replacing keyframes sorts them and creates the track if needed; an empty list changes nothing.
        CameraTrackService.CameraTrackMutation replaced = service.replaceTrackKeyframes(project, "cam", List.of(keyframe(30), keyframe(5)));
        assertTrue(replaced.createdTrack());
        assertEquals(List.of(5, 30), frames(track(replaced.project(), "cam")));
        assertEquals(30, replaced.project().timeline().durationFrames());
        // An empty keyframe list returns the input project unchanged.
        assertSame(project, service.replaceTrackKeyframes(project, "camera_1", List.of()).project());

        // Index 9 is past the end of the two tracks, so camera_1 ends up last.
        SceneProject reordered = service.moveTrackToIndex(replaced.project(), "camera_1", 9);
        assertEquals(List.of("cam", "camera_1"), reordered.timeline().cameraTracks().stream().map(CameraTrack::trackId).toList());
        SceneProject cleared = service.clearAllTracks(reordered);
        assertEquals(List.of(), cleared.timeline().cameraTracks());
        // Clearing every track still keeps the duration of 30.
        assertEquals(30, cleared.timeline().durationFrames());
    }

    /** alex's clip covers frames 0..60; the camera track "cam" has keyframes at 10, 30 and 50. */
    private SceneProject syncable() {
        // ensureTimelineInitialized gives alex a track. His 40-tick take becomes a clip over
        // frames 0..60 (40 × 30 / 20).
        SceneProject project = new TimelineProjectService().ensureTimelineInitialized(TestProjects.withTakes(take("t1", "alex", 40)));
        return service.replaceTrackKeyframes(project, "cam", List.of(keyframe(10), keyframe(30), keyframe(50))).project();
    }

    @Test
    void retimeStretchesKeyframesOverTheActorRangeAndItsMarkers() {
        SceneProject project = syncable();
        // With no markers, the first and last keyframes go to the range ends and the middle is
        // stretched in proportion. 10, 30, 50 over 0..60 becomes 0, 30, 60.
        CameraTrackService.CameraMarkerSyncResult plain = service.retimeTrackByActorMarkers(project, "cam", "alex", List.of());
        assertEquals(List.of(true, "ok"), List.of(plain.changed(), plain.reason()));
        assertEquals(List.of(0, 30, 60), frames(track(plain.project(), "cam")));
        assertEquals(60, plain.project().timeline().durationFrames());

        // Markers on or outside the range ends and nulls are ignored; 20 becomes the middle anchor.
        CameraTrackService.CameraMarkerSyncResult marked = service.retimeTrackByActorMarkers(
            project, "cam", "alex", Arrays.asList(20, null, 0, 60, 100));
        assertEquals(List.of(0, 20, 60), frames(track(marked.project(), "cam")));

        // A track already on its anchors is reported as unchanged, with the same project instance.
        CameraTrackService.CameraMarkerSyncResult again = service.retimeTrackByActorMarkers(plain.project(), "cam", "alex", List.of());
        assertEquals(List.of(false, "already_synced"), List.of(again.changed(), again.reason()));
        assertSame(plain.project(), again.project());
    }

    @Test
    void retimeRefusesWhatItCannotAnchor() {
        SceneProject project = syncable();
        // One keyframe cannot be stretched between two anchors.
        SceneProject single = service.replaceTrackKeyframes(project, "cam", List.of(keyframe(10))).project();
        // Two keyframes on the same frame give no span to scale.
        SceneProject degenerate = service.replaceTrackKeyframes(project, "cam", List.of(keyframe(10), keyframe(10))).project();

        // The four refusals: an unknown track, a single keyframe, an actor with no timeline, and a
        // zero span.
        assertRefused("camera_track_missing", project, "nope", "alex");
        assertRefused("camera_track_not_mobile", single, "cam", "alex");
        assertRefused("actor_timeline_missing", project, "cam", "bob");
        assertRefused("camera_track_degenerate", degenerate, "cam", "alex");
    }

    private void assertRefused(String reason, SceneProject project, String trackId, String actorId) {
        // Marker 20 is passed so that markers are not the reason for the refusal; every refusal
        // must return the same project.
        CameraTrackService.CameraMarkerSyncResult result = service.retimeTrackByActorMarkers(project, trackId, actorId, List.of(20));
        assertEquals(List.of(false, reason), List.of(result.changed(), result.reason()));
        assertSame(project, result.project());
    }
}
