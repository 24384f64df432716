/*
 * Kinds a timeline track can have, each carrying the lowercase name written in project files.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;

public enum TrackType {
    ACTOR("actor"),
    EVENT("event"),
    CAMERA("camera");

    /**
     * Built by ProjectCodecs.enumCodec from each constant's serializedName.
     */
    public static final Codec<TrackType> CODEC = ProjectCodecs.enumCodec(TrackType.class, TrackType::serializedName);

    private final String serializedName;

    TrackType(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return this.serializedName;
    }
}
