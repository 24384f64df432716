/*
 * Turns the player's eye position, yaw and pitch, plus a caller-supplied field of view, into
 * camera keyframes, keeping at most one per timeline frame. start resets state and captures a
 * first keyframe, onClientTick adds one per call while recording, and stop captures a last one,
 * smooths the list and returns it before clearing everything. cancel clears the same state without
 * returning anything. Every public method is synchronized on the instance, and the private helpers
 * are only called from them.
 */
package com.dorlanex.hollywoodcraft.client.camera;

import com.dorlanex.hollywoodcraft.client.project.CameraInterpolation;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Records the player's view motion into camera keyframes.
 */
public final class CameraPathRecordingSession {
    /**
     * Ticks per second assumed when converting elapsed ticks into timeline frames.
     */
    private static final int RECORD_TICK_RATE = 20;

    private boolean recording;
    private String trackId;
    private String trackLabel;
    private int startFrame;
    private int timelineFps;
    private long startGameTick;
    /**
     * Frame of the most recently stored keyframe; MIN_VALUE means nothing has been captured yet.
     */
    private int lastCapturedFrame = Integer.MIN_VALUE;
    private final List<CameraKeyframe> keyframes = new ArrayList<>();

    public synchronized void start(
            LocalPlayer player,
            String trackId,
            String trackLabel,
            int startFrame,
            int timelineFps,
            double fov
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(trackId, "trackId");
        Objects.requireNonNull(trackLabel, "trackLabel");
        if (timelineFps <= 0) {
            throw new IllegalArgumentException("timelineFps must be > 0");
        }

        this.recording = true;
        this.trackId = trackId;
        this.trackLabel = trackLabel;
        this.startFrame = Math.max(0, startFrame);
        this.timelineFps = timelineFps;
        this.startGameTick = player.m_9236_().m_46467_();
        this.lastCapturedFrame = Integer.MIN_VALUE;
        this.keyframes.clear();
        capture(player, fov);
    }

    public synchronized RecordingStatus status() {
        return new RecordingStatus(recording, trackId, trackLabel, keyframes.size(), startFrame);
    }

    public synchronized void onClientTick(LocalPlayer player, double fov) {
        if (!recording) {
            return;
        }
        capture(player, fov);
    }

    public synchronized RecordedPath stop(LocalPlayer player, double fov) {
        Objects.requireNonNull(player, "player");
        if (!recording) {
            throw new IllegalStateException("No active camera path recording");
        }
        capture(player, fov);

        // Smoothing runs once, on the finished list. List.copyOf gives an unmodifiable result that
        // stays intact when the internal list is cleared below.
        List<CameraKeyframe> result = List.copyOf(smoothKeyframes(keyframes));
        RecordedPath recordedPath = new RecordedPath(trackId, trackLabel, result, startFrame);

        recording = false;
        trackId = null;
        trackLabel = null;
        startFrame = 0;
        timelineFps = 0;
        startGameTick = 0L;
        lastCapturedFrame = Integer.MIN_VALUE;
        keyframes.clear();
        return recordedPath;
    }

    public synchronized void cancel() {
        recording = false;
        trackId = null;
        trackLabel = null;
        startFrame = 0;
        timelineFps = 0;
        startGameTick = 0L;
        lastCapturedFrame = Integer.MIN_VALUE;
        keyframes.clear();
    }

    private void capture(LocalPlayer player, double fov) {
        // Clamped at zero so that a tick value lower than the one stored at start cannot place a
        // frame before startFrame.
        long elapsedTicks = Math.max(0L, player.m_9236_().m_46467_() - startGameTick);
        // Example: startFrame 5, timelineFps 24 and 10 elapsed ticks give 5 + round(10 * 24 / 20)
        // = 17. At 10 fps, ticks 1 and 2 both land on frame 1.
        int frame = startFrame + (int) Math.round(elapsedTicks * (double) timelineFps / RECORD_TICK_RATE);

        Vec3 eye = player.m_146892_();
        CameraKeyframe keyframe = new CameraKeyframe(
                frame,
                new Vector3(eye.f_82479_, eye.f_82480_, eye.f_82481_),
                player.m_146908_(),
                player.m_146909_(),
                fov,
                CameraInterpolation.LINEAR
        );

        // Several ticks map to the same frame when fps is below 20 or the tick value has not
        // advanced. The newest sample then replaces the last keyframe, so each frame appears once.
        if (!keyframes.isEmpty() && frame == lastCapturedFrame) {
            keyframes.set(keyframes.size() - 1, keyframe);
            return;
        }

        keyframes.add(keyframe);
        lastCapturedFrame = frame;
    }

    /**
     * Moving average with radius 2, clipped at the ends, so index 1 averages indices 0 to 3. The
     * first and last keyframes stay unchanged, and lists of two or fewer are returned as a plain
     * copy.
     */
    private static List<CameraKeyframe> smoothKeyframes(List<CameraKeyframe> source) {
        if (source.size() <= 2) {
            return new ArrayList<>(source);
        }
        int radius = 2;
        List<CameraKeyframe> smoothed = new ArrayList<>(source.size());
        smoothed.add(source.get(0));

        for (int i = 1; i < source.size() - 1; i++) {
            int from = Math.max(0, i - radius);
            int to = Math.min(source.size() - 1, i + radius);
            double x = 0.0D;
            double y = 0.0D;
            double z = 0.0D;
            double sinYaw = 0.0D;
            double cosYaw = 0.0D;
            double pitch = 0.0D;
            double fov = 0.0D;
            int count = 0;

            for (int sample = from; sample <= to; sample++) {
                CameraKeyframe keyframe = source.get(sample);
                x += keyframe.position().x();
                y += keyframe.position().y();
                z += keyframe.position().z();
                // Yaw is averaged as unit vectors, so 350 and 10 degrees average to 0 rather than
                // the plain mean of 180.
                double yawRad = Math.toRadians(keyframe.yaw());
                sinYaw += Math.sin(yawRad);
                cosYaw += Math.cos(yawRad);
                pitch += keyframe.pitch();
                fov += keyframe.fov();
                count++;
            }

            if (count <= 0) {
                smoothed.add(source.get(i));
                continue;
            }

            // The frame number and interpolation come from the centre keyframe; only pose and fov
            // are averaged.
            CameraKeyframe original = source.get(i);
            double averagedYaw = Math.toDegrees(Math.atan2(sinYaw / count, cosYaw / count));
            smoothed.add(new CameraKeyframe(
                    original.frame(),
                    new Vector3(x / count, y / count, z / count),
                    averagedYaw,
                    pitch / count,
                    fov / count,
                    original.interpolation()
            ));
        }

        smoothed.add(source.get(source.size() - 1));
        return smoothed;
    }

    /**
     * Snapshot returned by status; trackId and trackLabel are null whenever no recording is
     * active.
     */
    public record RecordingStatus(
            boolean recording,
            String trackId,
            String trackLabel,
            int keyframeCount,
            int startFrame
    ) {
    }

    public record RecordedPath(
            String trackId,
            String trackLabel,
            List<CameraKeyframe> keyframes,
            int startFrame
    ) {
    }
}
