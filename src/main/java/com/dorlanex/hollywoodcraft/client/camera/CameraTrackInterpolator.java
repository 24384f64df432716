/*
 * Turns a camera track's keyframes into a camera sample for any fractional frame. A frame at or
 * beyond the first or last keyframe returns that keyframe unchanged. Between them, a linear scan
 * finds the surrounding pair and each value is blended by the fraction of the span covered. The
 * scan relies on the keyframes being in ascending frame order.
 */
package com.dorlanex.hollywoodcraft.client.camera;

import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.Mth;

/**
 * Interpolates camera keyframes into continuous camera samples.
 */
public final class CameraTrackInterpolator {
    private CameraTrackInterpolator() {
    }

    /**
     * Returns empty only when the track has no keyframes.
     */
    public static Optional<CameraSample> sample(CameraTrack track, double frame) {
        List<CameraKeyframe> keyframes = track.keyframes();
        if (keyframes.isEmpty()) {
            return Optional.empty();
        }

        if (frame <= keyframes.get(0).frame()) {
            return Optional.of(fromExact(keyframes.get(0)));
        }

        CameraKeyframe last = keyframes.get(keyframes.size() - 1);
        if (frame >= last.frame()) {
            return Optional.of(fromExact(last));
        }

        CameraKeyframe left = keyframes.get(0);
        CameraKeyframe right = last;
        // Finds the first keyframe at or past the requested frame and pairs it with the keyframe
        // before it.
        for (int i = 1; i < keyframes.size(); i++) {
            CameraKeyframe candidate = keyframes.get(i);
            if (candidate.frame() >= frame) {
                right = candidate;
                left = keyframes.get(i - 1);
                break;
            }
        }

        double span = right.frame() - left.frame();
        // A span of zero or less cannot be divided by, so the left keyframe is returned as it is.
        if (span <= 1.0E-6D) {
            return Optional.of(fromExact(left));
        }

        // Example: a left frame of 10, a right frame of 20 and a requested frame of 12.5 give
        // alpha 0.25, the share of the span already covered.
        float alpha = (float) ((frame - left.frame()) / span);
        return Optional.of(new CameraSample(
                Mth.m_14139_(alpha, left.position().x(), right.position().x()),
                Mth.m_14139_(alpha, left.position().y(), right.position().y()),
                Mth.m_14139_(alpha, left.position().z(), right.position().z()),
                Mth.m_14189_(alpha, (float) left.yaw(), (float) right.yaw()),
                Mth.m_14189_(alpha, (float) left.pitch(), (float) right.pitch()),
                Mth.m_14139_(alpha, left.fov(), right.fov())
        ));
    }

    private static CameraSample fromExact(CameraKeyframe keyframe) {
        return new CameraSample(
                keyframe.position().x(),
                keyframe.position().y(),
                keyframe.position().z(),
                (float) keyframe.yaw(),
                (float) keyframe.pitch(),
                keyframe.fov()
        );
    }

    public record CameraSample(double x, double y, double z, float yaw, float pitch, double fov) {
    }
}
