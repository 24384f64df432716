/*
 * Names how a camera track ends, either a hard cut or a fade to black, each stored by its
 * lowercase serialized name; CameraTrack falls back to CUT when the field is absent.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;

public enum CameraTransitionType {
    CUT("cut"),
    FADE_TO_BLACK("fade_to_black");

    public static final Codec<CameraTransitionType> CODEC = ProjectCodecs.enumCodec(
        CameraTransitionType.class,
        CameraTransitionType::serializedName
    );

    private final String serializedName;

    CameraTransitionType(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }
}
