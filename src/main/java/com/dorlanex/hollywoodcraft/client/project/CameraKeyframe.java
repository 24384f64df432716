/*
 * Holds one camera pose at a timeline frame, with position, yaw, pitch and field of view, plus how
 * to interpolate toward it, and a codec that reads and writes it as a map.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record CameraKeyframe(
    int frame,
    Vector3 position,
    double yaw,
    double pitch,
    double fov,
    CameraInterpolation interpolation
) {
    /**
     * A missing interpolation key decodes as LINEAR, so keyframes saved without it still load.
     */
    public static final Codec<CameraKeyframe> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("frame").forGetter(CameraKeyframe::frame),
        Vector3.CODEC.fieldOf("position").forGetter(CameraKeyframe::position),
        Codec.DOUBLE.fieldOf("yaw").forGetter(CameraKeyframe::yaw),
        Codec.DOUBLE.fieldOf("pitch").forGetter(CameraKeyframe::pitch),
        Codec.DOUBLE.fieldOf("fov").forGetter(CameraKeyframe::fov),
        CameraInterpolation.CODEC.optionalFieldOf("interpolation", CameraInterpolation.LINEAR)
            .forGetter(CameraKeyframe::interpolation)
    ).apply(instance, CameraKeyframe::new));

    /**
     * The frame must be zero or more; yaw, pitch and fov accept any double; a null position or
     * interpolation throws NullPointerException.
     */
    public CameraKeyframe {
        if (frame < 0) {
            throw new IllegalArgumentException("frame must be >= 0");
        }
        position = Objects.requireNonNull(position, "position");
        interpolation = Objects.requireNonNull(interpolation, "interpolation");
    }
}
