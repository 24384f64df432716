package com.dorlanex.hollywoodcraft.client.ui;

import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackService;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.TrackType;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.dorlanex.hollywoodcraft.client.recording.RecordingSession;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Vector3d;

/**
 * Per-client HUD state that persists between frames: the current page, selected actor, timeline
 * selection, scroll and zoom, and the camera-to-actor links, which are pruned against the project
 * on every timeline build.
 */
public final class HollywoodCraftOverlayHud {
    private final CameraTrackService cameraTrackService = new CameraTrackService();
    /**
     * Keyed by camera track id with an actor id as the value; entries whose camera or actor is
     * gone are dropped in pruneTimelineSyncReferences.
     */
    private final Map<String, String> cameraTrackActorLinks = new HashMap<>();
    private final List<CameraSyncLink> cameraSyncLinks = new ArrayList<>();
    private String selectedActorId;
    private HudPage currentPage = HudPage.SCENE;

    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    private int timelineOffsetFrame;
    private int timelineRowScroll;

    /**
     * Divides the base frame window, so values above 1 show fewer frames (zoom in); it must stay
     * positive for computeVisibleFrames to make sense.
     */
    private double timelineZoom = 1.0;
    private String possessedCameraTrackId;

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
     * sourceIndex is the position in the project list the row came from (camera tracks or timeline
     * tracks), or -1 for the master row.
     */
    private record TimelineRow(
            TimelineRowType type,
            String rowId,
            String label,
            String actorId,
            TimelineTrack track,
            List<CameraKeyframe> cameraKeyframes,
            int sourceIndex
    ) {
    }

    /**
     * Screen-space pixel box of a clip after clipping to the visible strip.
     */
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

    /**
     * Title and three steps, inset 6 px and spaced 12 px apart below a 14 px title gap.
     */
    private static void renderRecordingGuide(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y, int width, int height) {
        guiGraphics.m_280509_(x, y, x + width, y + height, 0x60303030);
        guiGraphics.m_280430_(minecraft.f_91062_,
                tr("hollywoodcraft.overlay.recording.guide.title"),
                x + 6, y + 6, 0xFFFFFF);
        guiGraphics.m_280430_(minecraft.f_91062_,
                tr("hollywoodcraft.overlay.recording.guide.step1"),
                x + 6, y + 20, 0xD6D6D6);
        guiGraphics.m_280430_(minecraft.f_91062_,
                tr("hollywoodcraft.overlay.recording.guide.step2"),
                x + 6, y + 32, 0xD6D6D6);
        guiGraphics.m_280430_(minecraft.f_91062_,
                tr("hollywoodcraft.overlay.recording.guide.step3"),
                x + 6, y + 44, 0xD6D6D6);
    }

    /**
     * Row order is fixed: master, then camera tracks in project order, then timeline tracks. Side
     * effects are pruning stale links and clamping the stored offset and row scroll.
     */
    private TimelineSurface buildTimelineSurface(SceneProject project, int x, int y, int width, int height) {
        // Prune first so links to deleted cameras or actors never outlive the project state shown.
        pruneTimelineSyncReferences(project);
        // At least 1, so an empty timeline still yields a valid window and offset range.
        int duration = Math.max(1, project.timeline().durationFrames());
        clampTimelineOffset(duration);

        List<TimelineRow> allRows = new ArrayList<>();

        allRows.add(new TimelineRow(TimelineRowType.MASTER,
            "master",
            tr("hollywoodcraft.overlay.timeline.row_master").getString(), null, null, List.of(), -1));

        for (int cameraIndex = 0; cameraIndex < project.timeline().cameraTracks().size(); cameraIndex++) {
            CameraTrack cameraTrack = project.timeline().cameraTracks().get(cameraIndex);
            // Sorting a copy leaves the track's own keyframe order untouched.
            List<CameraKeyframe> keyframes = new ArrayList<>(cameraTrack.keyframes());
            keyframes.sort(Comparator.comparingInt(CameraKeyframe::frame));
            allRows.add(new TimelineRow(TimelineRowType.CAMERA,
                cameraTrack.trackId(),
                tr("hollywoodcraft.overlay.timeline.row_camera", cameraTrack.label()).getString(),
                    null, null, keyframes, cameraIndex));
        }

        for (int trackIndex = 0; trackIndex < project.timeline().tracks().size(); trackIndex++) {
            TimelineTrack track = project.timeline().tracks().get(trackIndex);

            TimelineRowType type;
            String actorId;
            String label;
            if (track.type() == TrackType.ACTOR) {
                type = TimelineRowType.ACTOR;
                actorId = actorIdForTrack(track);
                label = actorDisplayName(project, actorId);
            } else {
                type = TimelineRowType.TRACK;
                actorId = null;
                label = track.label();
            }
                allRows.add(new TimelineRow(type, track.trackId(), label, actorId, track, List.of(), trackIndex));
        }

        // A 10 px left pad plus a 68 px label column, with a 4 px right margin; the strip is never
        // narrower than 30 px.
        int timelineX = x + 10 + 68;
        int timelineWidth = Math.max(30, width - 10 - 68 - 4);
        int rulerY = y + 20;
        int tracksY = rulerY + 16 + 4;
        // Rows are 14 px tall after reserving 56 px; for example, a height of 200 gives 144 / 14 =
        // 10 rows, and there is always at least one.
        int usableRows = Math.max(1, (height - 56) / 14);

        int totalRows = allRows.size();
        int rowWindow = Math.min(totalRows, usableRows);
        // subList below requires timelineRowScroll + rowWindow <= totalRows, so scroll is bounded
        // by maxRowScroll.
        int maxRowScroll = Math.max(0, totalRows - rowWindow);
        timelineRowScroll = Mth.m_14045_(timelineRowScroll, 0, maxRowScroll);

        // A view of allRows, not a copy.
        List<TimelineRow> visibleRows = allRows.subList(timelineRowScroll, timelineRowScroll + rowWindow);

        int visibleFrames = computeVisibleFrames(duration);
        int firstFrame = timelineOffsetFrame;
        List<TimelineClipBounds> clips = new ArrayList<>();
        for (int row = 0; row < visibleRows.size(); row++) {
            TimelineRow trackRow = visibleRows.get(row);
            TimelineTrack track = trackRow.track();
            // Master and camera rows carry no TimelineTrack, so they contribute no clip bounds.
            if (track == null) {
                continue;
            }

            int rowY = tracksY + row * 14;
            for (TimelineClip clip : track.clips()) {
                // Frame to pixel: with width 300, 150 visible frames, offset 0 and start 30, x is
                // timelineX + 60.
                int cx0 = timelineX + (int) Math.round((double) (clip.startFrame() - firstFrame) * timelineWidth / Math.max(1, visibleFrames));
                int ex = timelineX + (int) Math.round((double) (clip.endFrame() - firstFrame) * timelineWidth / Math.max(1, visibleFrames));
                // Clips entirely left or right of the strip get no bounds.
                if (ex < timelineX || cx0 > timelineX + timelineWidth) {
                    continue;
                }

                int drawX0 = Math.max(timelineX, cx0);
                // Clipped to the strip but kept at least 2 px wide, so zero-length or tiny clips
                // still get a box.
                int drawX1 = Math.max(drawX0 + 2, Math.min(timelineX + timelineWidth, ex));
                clips.add(new TimelineClipBounds(track.trackId(),
                        clip.clipId(),
                        trackRow.type(),
                        drawX0,
                        drawX1,
                        rowY + 2,
                        rowY + 14 - 3));
            }
        }

        return new TimelineSurface(x, y, width, height,
                timelineX,
                timelineWidth,
                16,
                rulerY,
                tracksY,
                    14,
                firstFrame,
                visibleFrames,
                duration,
                    timelineRowScroll,
                totalRows,
                visibleRows,
                clips);
    }

    /**
     * Removes links whose camera track or actor no longer exists in the project; both collections
     * follow the same rule.
     */
    private void pruneTimelineSyncReferences(SceneProject project) {
        Set<String> cameraIds = new HashSet<>();
        for (CameraTrack track : project.timeline().cameraTracks()) {
            cameraIds.add(track.trackId());
        }
        Set<String> actorIds = new HashSet<>();
        for (SceneActor actor : project.actors()) {
            actorIds.add(actor.actorId());
        }
        cameraTrackActorLinks.entrySet().removeIf(entry -> !cameraIds.contains(entry.getKey())
            || !actorIds.contains(entry.getValue()));
        cameraSyncLinks.removeIf(link -> !cameraIds.contains(link.cameraTrackId())
            || !actorIds.contains(link.actorId()));
    }

    /**
     * Window is the duration plus 30 frames of padding, but at least 120, divided by zoom and
     * floored at 30. For example, 300 frames at zoom 2 gives 330 / 2 = 165.
     */
    private int computeVisibleFrames(int durationFrames) {
        int baseWindowFrames = Math.max(120, durationFrames + 30);
        return Math.max(30, (int) Math.round(baseWindowFrames / timelineZoom));
    }

    private void clampTimelineOffset(int durationFrames) {
        int visibleFrames = computeVisibleFrames(durationFrames);
        // Allows scrolling up to 20 frames past the end; for example, duration 600 with 200
        // visible gives a max offset of 420. When the window covers everything, the offset is 0.
        int maxOffset = Math.max(0, durationFrames - visibleFrames + 20);
        timelineOffsetFrame = Mth.m_14045_(timelineOffsetFrame, 0, maxOffset);
    }

    /**
     * Scrolls minimally so the frame sits at least 3 frames inside either edge. Clamping before
     * makes the comparisons use a valid offset; clamping after keeps the moved offset in range.
     */
    private void ensureTimelineFrameVisible(int frame, int durationFrames) {
        int visibleFrames = computeVisibleFrames(durationFrames);
        clampTimelineOffset(durationFrames);
        if (frame < timelineOffsetFrame + 3) {
            timelineOffsetFrame = Math.max(0, frame - 3);
        } else if (frame > timelineOffsetFrame + visibleFrames - 3) {
            timelineOffsetFrame = Math.max(0, frame - visibleFrames + 3);
        }
        clampTimelineOffset(durationFrames);
    }

    /**
     * Picks the smallest step whose spacing reaches max(28, width / 9) px. For example, width 300
     * and 330 frames gives a target of 33 px: 30 frames is 27.3 px, so 60 is chosen. Falls back to
     * 960.
     */
    private static int chooseTimelineTickStep(int visibleFrames, int width) {
        int[] candidates = {1, 2, 5, 10, 15, 30, 60, 120, 240, 480, 960};
        int targetPixels = Math.max(28, width / 9);
        for (int candidate : candidates) {
            double pixels = (candidate / (double) Math.max(1, visibleFrames)) * width;
            if (pixels >= targetPixels) {
                return candidate;
            }
        }
        return candidates[candidates.length - 1];
    }

    /**
     * Checks run in workflow order, so the first unmet step is the hint shown.
     */
    private Component buildGuidance(Minecraft minecraft) {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();

        if (currentPage == HudPage.SCENE) {
            if (selectedActorId == null || selectedActorId.isBlank()) {
                return tr("hollywoodcraft.overlay.guide.scene.select_actor");
            }

            // Check if the selected actor has a recorded take
            Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
            // If the project cannot be loaded, the take and keyframe checks are skipped and the
            // hint falls through to the preview state.
            if (projectOpt.isPresent()) {
                SceneProject project = projectOpt.get();
                boolean hasTake = project.takes().stream()
                    .anyMatch(t -> t.actorId().equals(selectedActorId));
                
                if (!hasTake) {
                    return tr("hollywoodcraft.overlay.guide.scene.pose_actor");
                }

                // Check if any camera keyframe exists
                if (!cameraTrackService.hasAnyCameraKeyframe(project)) {
                    return tr("hollywoodcraft.overlay.guide.scene.add_camera");
                }
            }

            // Also reached when the project failed to load.
            if (!runtime.playbackRuntime().status().loaded()) {
                return tr("hollywoodcraft.overlay.guide.scene.preview");
            }
            return tr("hollywoodcraft.overlay.guide.scene.ready");
        }

        // On the recording page, an active recording outranks every other hint, including a
        // missing actor selection.
        RecordingSession.RecordingStatus recordStatus = runtime.recordingSession().status();
        if (recordStatus.recording()) {
            return tr("hollywoodcraft.overlay.guide.recording.stop");
        }

        if (selectedActorId == null || selectedActorId.isBlank()) {
            return tr("hollywoodcraft.overlay.guide.recording.select_actor");
        }

        return tr("hollywoodcraft.overlay.guide.recording.start");
    }

    /**
     * Empty when f_91069_ is null or on read, format and validation errors; any other exception
     * propagates.
     */
    private Optional<SceneProject> loadProjectQuietly(Minecraft minecraft) {
        if (minecraft.f_91069_ == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(HollywoodCraftClientRuntime.get().projectRuntime().currentProject(minecraft.f_91069_.toPath()));
        } catch (IOException | ProjectFormatException | ProjectValidationException exception) {
            return Optional.empty();
        }
    }

    /**
     * Output is mm:ss:ff, and fps must not be zero. For example, frame 1234 at 24 fps is 51 s plus
     * 10 frames, giving 00:51:10. Minutes do not wrap into hours.
     */
    private static String formatTimecode(int frame, int fps) {
        int totalSeconds = frame / fps;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int ff = Math.floorMod(frame, fps);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", minutes, seconds, ff);
    }

    /**
     * Falls back to the label when the id lacks the prefix, unlike actorIdForTrackId, which
     * returns null.
     */
    private static String actorIdForTrack(TimelineTrack track) {
        if (track.trackId().startsWith("track_actor_")) {
            return track.trackId().substring("track_actor_".length());
        }
        return track.label();
    }

    private static String actorIdForTrackId(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return null;
        }
        if (!trackId.startsWith("track_actor_")) {
            return null;
        }
        return trackId.substring("track_actor_".length());
    }

    /**
     * Null gives "", while a blank or unknown id is returned unchanged.
     */
    private static String actorDisplayName(SceneProject project, String actorId) {
        if (project == null || actorId == null || actorId.isBlank()) {
            return actorId == null ? "" : actorId;
        }
        for (SceneActor actor : project.actors()) {
            if (actor.actorId().equals(actorId)) {
                return actor.displayName();
            }
        }
        return actorId;
    }

    private void drawCameraTrajectory(SceneProject project, PoseStack.Pose pose, VertexConsumer consumer) {
        // Selecting a camera row takes focus; otherwise focus follows the possessed camera track.
        String focusedTrackId = selectedTimelineRowType == TimelineRowType.CAMERA
            ? selectedTimelineTrackId
            : possessedCameraTrackId;
        for (CameraTrack track : project.timeline().cameraTracks()) {
            List<CameraKeyframe> keyframes = new ArrayList<>(track.keyframes());
            keyframes.sort(Comparator.comparingInt(CameraKeyframe::frame));
            if (keyframes.isEmpty()) {
                continue;
            }

            boolean focused = focusedTrackId != null && focusedTrackId.equals(track.trackId());
            int rigAlpha = focused ? 190 : 70;
            int pathAlpha = focused ? 170 : 62;
            int rayAlpha = focused ? 150 : 58;
            // Unfocused tracks draw about 18 rigs: 90 keyframes gives step 5. The first and last
            // are always drawn, and path segments join every keyframe regardless.
            int sampleStep = focused ? 1 : Math.max(1, keyframes.size() / 18);

            CameraKeyframe previous = null;
            for (int i = 0; i < keyframes.size(); i++) {
                CameraKeyframe keyframe = keyframes.get(i);
                Vector3 p = keyframe.position();
                boolean renderRig = focused
                        || i == 0
                        || i == keyframes.size() - 1
                        || (i % sampleStep == 0);
                if (renderRig) {
                    drawCameraRigModel(consumer, pose, p.x(), p.y(), p.z(), keyframe.yaw(), keyframe.pitch(), focused ? 0.18 : 0.13, 80, 200, 255, rigAlpha);
                }

                Vector3d direction = cameraDirection(keyframe.yaw(), keyframe.pitch());
                if (renderRig) {
                    drawLine(consumer, pose,
                            p.x(), p.y(), p.z(),
                            p.x() + direction.x * 0.45,
                            p.y() + direction.y * 0.45,
                            p.z() + direction.z * 0.45,
                            120, 240, 255, rayAlpha);
                }

                if (previous != null) {
                    Vector3 prev = previous.position();
                    drawLine(consumer, pose, prev.x(), prev.y(), prev.z(), p.x(), p.y(), p.z(), 80, 200, 255, pathAlpha);
                }
                previous = keyframe;
            }
        }
    }

    private static void drawCameraRigModel(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            double x,
            double y,
            double z,
            double yaw,
            double pitch,
            double scale,
            int r,
            int g,
            int b,
            int a
    ) {
        // Builds a right/up/forward basis from yaw and pitch.
        Vector3d forward = cameraDirection(yaw, pitch).normalize();
        Vector3d worldUp = new Vector3d(0.0, 1.0, 0.0);
        Vector3d right = new Vector3d(forward).cross(worldUp);
        // Looking straight up or down makes forward parallel to world up, and the cross product
        // vanishes; a fixed +X right keeps the basis usable.
        if (right.lengthSquared() < 1.0e-6) {
            right.set(1.0, 0.0, 0.0);
        } else {
            right.normalize();
        }
        Vector3d up = new Vector3d(right).cross(forward).normalize();

        // Local box spans ±0.7 right, ±0.5 up and -0.6 to 0.4 forward, with the lens tip 1.0
        // forward, all times scale.
        Vector3d p000 = cameraPoint(x, y, z, right, up, forward, -0.7 * scale, -0.5 * scale, -0.6 * scale);
        Vector3d p100 = cameraPoint(x, y, z, right, up, forward, 0.7 * scale, -0.5 * scale, -0.6 * scale);
        Vector3d p010 = cameraPoint(x, y, z, right, up, forward, -0.7 * scale, 0.5 * scale, -0.6 * scale);
        Vector3d p110 = cameraPoint(x, y, z, right, up, forward, 0.7 * scale, 0.5 * scale, -0.6 * scale);
        Vector3d p001 = cameraPoint(x, y, z, right, up, forward, -0.7 * scale, -0.5 * scale, 0.4 * scale);
        Vector3d p101 = cameraPoint(x, y, z, right, up, forward, 0.7 * scale, -0.5 * scale, 0.4 * scale);
        Vector3d p011 = cameraPoint(x, y, z, right, up, forward, -0.7 * scale, 0.5 * scale, 0.4 * scale);
        Vector3d p111 = cameraPoint(x, y, z, right, up, forward, 0.7 * scale, 0.5 * scale, 0.4 * scale);
        Vector3d lens = cameraPoint(x, y, z, right, up, forward, 0.0, 0.0, 1.0 * scale);

        drawEdge(consumer, pose, p000, p100, r, g, b, a);
        drawEdge(consumer, pose, p100, p110, r, g, b, a);
        drawEdge(consumer, pose, p110, p010, r, g, b, a);
        drawEdge(consumer, pose, p010, p000, r, g, b, a);
        drawEdge(consumer, pose, p001, p101, r, g, b, a);
        drawEdge(consumer, pose, p101, p111, r, g, b, a);
        drawEdge(consumer, pose, p111, p011, r, g, b, a);
        drawEdge(consumer, pose, p011, p001, r, g, b, a);
        drawEdge(consumer, pose, p000, p001, r, g, b, a);
        drawEdge(consumer, pose, p100, p101, r, g, b, a);
        drawEdge(consumer, pose, p010, p011, r, g, b, a);
        drawEdge(consumer, pose, p110, p111, r, g, b, a);

        // Four edges from the front face to the lens tip form the pyramid showing view direction.
        drawEdge(consumer, pose, p001, lens, 120, 240, 255, a);
        drawEdge(consumer, pose, p101, lens, 120, 240, 255, a);
        drawEdge(consumer, pose, p011, lens, 120, 240, 255, a);
        drawEdge(consumer, pose, p111, lens, 120, 240, 255, a);
    }

    /**
     * Maps local (lx, ly, lz) along the right, up and forward axes onto the world, offset by the
     * origin.
     */
    private static Vector3d cameraPoint(
            double ox,
            double oy,
            double oz,
            Vector3d right,
            Vector3d up,
            Vector3d forward,
            double lx,
            double ly,
            double lz
    ) {
        return new Vector3d(
                ox + right.x * lx + up.x * ly + forward.x * lz,
                oy + right.y * lx + up.y * ly + forward.y * lz,
                oz + right.z * lx + up.z * ly + forward.z * lz
        );
    }

    private static void drawEdge(VertexConsumer consumer, PoseStack.Pose pose, Vector3d a, Vector3d b, int r, int g, int bl, int al) {
        drawLine(consumer, pose, a.x, a.y, a.z, b.x, b.y, b.z, r, g, bl, al);
    }

    private void drawActorTrajectories(SceneProject project, PoseStack.Pose pose, VertexConsumer consumer) {
        for (RecordedTake take : project.takes()) {
            if (take.frames().isEmpty()) {
                continue;
            }

            // Caps the path near 150 segments: 1000 frames gives step 6.
            int sampleStep = Math.max(1, take.frames().size() / 150);
            TakeFrame previous = take.frames().get(0);
            drawCross(consumer, pose, previous.position().x(), previous.position().y(), previous.position().z(), 0.12, 255, 175, 72, 255);

            // The polyline ends at the last sampled frame, up to step - 1 frames before the real
            // end, which the closing cross marks.
            for (int i = sampleStep; i < take.frames().size(); i += sampleStep) {
                TakeFrame current = take.frames().get(i);
                drawLine(consumer, pose,
                        previous.position().x(), previous.position().y(), previous.position().z(),
                        current.position().x(), current.position().y(), current.position().z(),
                        255, 155, 72, 255);
                previous = current;
            }

            TakeFrame last = take.frames().get(take.frames().size() - 1);
            drawCross(consumer, pose, last.position().x(), last.position().y(), last.position().z(), 0.12, 255, 120, 70, 255);
        }
    }

    private static void drawCross(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, double radius, int r, int g, int b, int a) {
        drawLine(consumer, pose, x - radius, y, z, x + radius, y, z, r, g, b, a);
        drawLine(consumer, pose, x, y - radius, z, x, y + radius, z, r, g, b, a);
        drawLine(consumer, pose, x, y, z - radius, x, y, z + radius, r, g, b, a);
    }

    /**
     * Each call adds one vertex per endpoint in order, both with the same colour and the same 0,
     * 1, 0 triple.
     */
    private static void drawLine(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            int r,
            int g,
            int b,
            int a
    ) {
        consumer.m_252986_(pose.m_252922_(), (float) x1, (float) y1, (float) z1)
                .m_6122_(r, g, b, a)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), (float) x2, (float) y2, (float) z2)
                .m_6122_(r, g, b, a)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

}
