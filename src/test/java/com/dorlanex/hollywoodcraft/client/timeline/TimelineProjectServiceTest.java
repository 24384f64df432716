/*
 * Checks TimelineProjectService's edits to a SceneProject: the first layout of takes into actor
 * tracks, adding clips for new takes, moving, trimming and nudging clips, and removing clips and
 * tracks together with takes no clip still uses. It also covers renaming and reordering tracks and
 * recalculating the duration. assertSame checks that an unknown id, a blank label or an edit that
 * changes nothing hands back the very same instance, and assertValid confirms that edited projects
 * still pass SceneProjectValidator.
 */
package com.dorlanex.hollywoodcraft.client.timeline;

import static com.dorlanex.hollywoodcraft.client.project.TestProjects.take;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorlanex.hollywoodcraft.client.project.CameraInterpolation;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.CameraTransitionType;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectValidator;
import com.dorlanex.hollywoodcraft.client.project.TestProjects;
import com.dorlanex.hollywoodcraft.client.project.Timeline;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.TrackType;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import org.junit.jupiter.api.Test;

import java.util.List;

class TimelineProjectServiceTest {
    /**
     * JUnit makes a new test instance per test method by default, so service and the laidOut
     * fixture are rebuilt for each test. The expected clip lengths are tick counts times 1.5: 40
     * ticks give 60 frames, 20 give 30, and t2's single tick gives 1.5, rounded up to 2.
     */
    private final TimelineProjectService service = new TimelineProjectService();

    /** alex: t1 (40 ticks, 60 frames) and t3 (20 ticks, 30 frames); bob: t2 (1 tick, 2 frames). */
    private final SceneProject laidOut = service.ensureTimelineInitialized(
        TestProjects.withTakes(take("t1", "alex", 40), take("t2", "bob", 1), take("t3", "alex", 20)));

    /**
     * Searches every track. orElseThrow makes a missing clip fail the test rather than return
     * null.
     */
    private static TimelineClip clip(SceneProject project, String clipId) {
        return project.timeline().tracks().stream().flatMap(track -> track.clips().stream())
            .filter(clip -> clip.clipId().equals(clipId)).findFirst().orElseThrow();
    }

    private static void assertValid(SceneProject project) {
        assertEquals(List.of(), new SceneProjectValidator().validate(project));
    }

    @Test
    void ensureTimelineInitializedLaysOutTakesOnceThenAppendsClipsForNewTakes() {
        // A project without takes has nothing to lay out, so the same instance comes back.
        SceneProject empty = TestProjects.withTakes();
        assertSame(empty, service.ensureTimelineInitialized(empty));

        // One track per actor in recording order; an actor's clips follow each other with a 5-frame gap.
        assertEquals(List.of(
            new TimelineTrack("track_actor_alex", TrackType.ACTOR, "alex", List.of(
                new TimelineClip("clip_t1", "track_actor_alex", "t1", 0, 60, 0, 0, true),
                new TimelineClip("clip_t3", "track_actor_alex", "t3", 65, 95, 0, 0, true))),
            new TimelineTrack("track_actor_bob", TrackType.ACTOR, "bob", List.of(
                new TimelineClip("clip_t2", "track_actor_bob", "t2", 0, 2, 0, 0, true)))), laidOut.timeline().tracks());
        // The duration is the latest clip end: clip_t3 ends at 65 + 30 = 95, after t1's 60 and
        // t2's 2.
        assertEquals(95, laidOut.timeline().durationFrames());
        assertValid(laidOut);

        // A timeline that already has clips is not laid out again. Only its duration, set to a
        // wrong 500 here, is brought back to 95.
        SceneProject stale = TestProjects.with(laidOut, laidOut.assets(), new Timeline(laidOut.timeline().tracks(), List.of(), 500));
        assertEquals(laidOut.timeline(), service.ensureTimelineInitialized(stale).timeline());

        // Takes without a clip are appended: 5 frames after the actor's last clip, or on a new track.
        SceneProject grown = TestProjects.withTakes(take("t1", "alex", 40), take("t2", "bob", 1), take("t3", "alex", 20),
            take("t4", "alex", 10), take("t5", "carl", 2));
        SceneProject synced = service.ensureTimelineInitialized(TestProjects.with(grown, grown.assets(), laidOut.timeline()));
        // t4's 10 ticks give 15 frames, starting 5 after alex's last end of 95, so it runs from
        // 100 to 115. carl has no track yet, so a third track is added after the existing ones.
        assertEquals(new TimelineClip("clip_t4", "track_actor_alex", "t4", 100, 115, 0, 0, true), clip(synced, "clip_t4"));
        assertEquals(new TimelineTrack("track_actor_carl", TrackType.ACTOR, "carl", List.of(
            new TimelineClip("clip_t5", "track_actor_carl", "t5", 0, 3, 0, 0, true))), synced.timeline().tracks().get(2));
        assertEquals(115, synced.timeline().durationFrames());
    }

    @Test
    void clipEditsKeepLengthTrimsAndAtLeastOneFrame() {
        SceneProject moved = service.moveClip(laidOut, "clip_t3", -100);
        // Moving 65 back by 100 stops at frame 0 and keeps the 30-frame length. With clip_t3 now
        // ending at 30, the duration falls to t1's end of 60.
        assertEquals(new TimelineClip("clip_t3", "track_actor_alex", "t3", 0, 30, 0, 0, true), clip(moved, "clip_t3"));
        assertEquals(60, moved.timeline().durationFrames());
        assertSame(laidOut, service.moveClip(laidOut, "nope", 5));

        // clip_t1 is 60 frames long, so trims may total 59; the side just adjusted gives way.
        SceneProject trimmedIn = service.trimClip(laidOut, "clip_t1", 50, 0);
        // The trim arguments change the current trims rather than set new totals. This call passes
        // 0 for trim-in, and the clip keeps its 50.
        SceneProject outGivesWay = service.trimClip(trimmedIn, "clip_t1", 0, 20);
        SceneProject inGivesWay = service.trimClip(service.trimClip(laidOut, "clip_t1", 0, 20), "clip_t1", 50, 0);
        SceneProject both = service.trimClip(laidOut, "clip_t1", 40, 40);
        // Traced: 50 in plus 20 out would total 70, so out is cut to 59 - 50 = 9. 20 out and then
        // 50 in cuts in to 39. When both change in one call, in keeps its 40 and out is cut to 19.
        assertEquals(List.of(50, 9), trims(clip(outGivesWay, "clip_t1")));
        assertEquals(List.of(39, 20), trims(clip(inGivesWay, "clip_t1")));
        assertEquals(List.of(40, 19), trims(clip(both, "clip_t1")));
        // A negative change that would take a trim below zero stops at 0.
        assertEquals(List.of(0, 0), trims(clip(service.trimClip(laidOut, "clip_t1", -5, 0), "clip_t1")));
        assertValid(both);
        // Moving shifts the clip's frames but leaves its trims as they were.
        assertEquals(List.of(50, 0), trims(clip(service.moveClip(trimmedIn, "clip_t1", 7), "clip_t1")));

        // Nudging moves only the given edge. When the start passes the end, as 5 does past
        // clip_t2's end of 2, the end is pushed to start + 1 so one frame remains, and an end
        // pulled to -98 stops at start + 1.
        TimelineClip nudgedStart = clip(service.nudgeClipStart(laidOut, "clip_t2", 5), "clip_t2");
        assertEquals(List.of(5, 6), List.of(nudgedStart.startFrame(), nudgedStart.endFrame()));
        TimelineClip nudgedEnd = clip(service.nudgeClipEnd(laidOut, "clip_t2", -100), "clip_t2");
        assertEquals(List.of(0, 1), List.of(nudgedEnd.startFrame(), nudgedEnd.endFrame()));
    }

    private static List<Integer> trims(TimelineClip clip) {
        return List.of(clip.trimInFrames(), clip.trimOutFrames());
    }

    @Test
    void removingClipsOrTracksDropsOnlyTakesNoLongerUsed() {
        // Only clip_t3 refers to t3, so removing that clip drops the take as well.
        SceneProject withoutT3 = service.removeClip(laidOut, "clip_t3");
        assertEquals(List.of("t1", "t2"), takeIds(withoutT3));
        assertEquals(60, withoutT3.timeline().durationFrames());

        SceneProject withoutT2 = service.removeClip(laidOut, "clip_t2");
        // Removing bob's only clip leaves his track in place with no clips.
        assertEquals(List.of(), withoutT2.timeline().tracks().get(1).clips());
        assertEquals(List.of("t1", "t3"), takeIds(withoutT2));

        // Removing alex's track drops both t1 and t3, so bob's 2-frame clip alone sets the
        // duration.
        SceneProject withoutAlex = service.removeTrack(laidOut, "track_actor_alex");
        assertEquals(List.of("track_actor_bob"), withoutAlex.timeline().tracks().stream().map(TimelineTrack::trackId).toList());
        assertEquals(List.of("t2"), takeIds(withoutAlex));
        assertEquals(2, withoutAlex.timeline().durationFrames());
        assertValid(withoutAlex);

        assertSame(laidOut, service.removeClip(laidOut, "nope"));
        assertSame(laidOut, service.removeTrack(laidOut, "nope"));
    }

    private static List<String> takeIds(SceneProject project) {
        return project.takes().stream().map(RecordedTake::takeId).toList();
    }

    @Test
    void trackLabelsOrderAndCameraTracksFeedTheTimeline() {
        // Labels are trimmed before being stored, and a label that is blank after trimming leaves
        // the project unchanged.
        assertEquals("Bob", service.renameTrackLabel(laidOut, "track_actor_bob", "  Bob ").timeline().tracks().get(1).label());
        assertSame(laidOut, service.renameTrackLabel(laidOut, "track_actor_bob", "  "));

        // An index past the end puts the track last. alex is already first, so moving it to -3
        // changes nothing and returns the same instance.
        SceneProject reordered = service.moveTrackToIndex(laidOut, "track_actor_alex", 9);
        assertEquals(List.of("track_actor_bob", "track_actor_alex"),
            reordered.timeline().tracks().stream().map(TimelineTrack::trackId).toList());
        assertSame(laidOut, service.moveTrackToIndex(laidOut, "track_actor_alex", -3));

        // Camera keyframes count toward the duration.
        CameraTrack camera = new CameraTrack("cam", "Cam", List.of(
            new CameraKeyframe(200, new Vector3(0, 0, 0), 0, 0, 70, CameraInterpolation.LINEAR)), 0, CameraTransitionType.CUT, 0);
        // The duration is the latest of the clip ends and the camera keyframe frames, so the
        // keyframe at 200 outlasts the clips' 95. Removing the camera brings the duration back to
        // 95.
        SceneProject withCamera = service.recalculateDuration(
            TestProjects.with(laidOut, laidOut.assets(), new Timeline(laidOut.timeline().tracks(), List.of(camera), 95)));
        assertEquals(200, withCamera.timeline().durationFrames());
        assertEquals(95, service.removeCameraTrack(withCamera, "cam").timeline().durationFrames());
    }
}
