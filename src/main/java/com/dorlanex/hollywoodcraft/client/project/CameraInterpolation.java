/*
 * Lists the ways a camera keyframe can be interpolated; only linear exists, so decoding any other
 * string fails with an "Unsupported CameraInterpolation" error.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;

public enum CameraInterpolation {
    LINEAR("linear");

    public static final Codec<CameraInterpolation> CODEC = ProjectCodecs.enumCodec(
        CameraInterpolation.class,
        CameraInterpolation::serializedName
    );

    private final String serializedName;

    CameraInterpolation(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }
}
