/*
 * Describes one named camera track: a list of keyframes, a layer order and how the track hands off
 * at its end. The codec makes every field except the id and label optional. A minimal object with
 * only trackId and label decodes to a track with no keyframes, layer 0, a CUT transition and zero
 * transition frames.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

public record CameraTrack(
    String trackId,
    String label,
    List<CameraKeyframe> keyframes,
    int layerOrder,
    CameraTransitionType transitionOut,
    int transitionOutFrames
) {
    public static final Codec<CameraTrack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("trackId").forGetter(CameraTrack::trackId),
        Codec.STRING.fieldOf("label").forGetter(CameraTrack::label),
        CameraKeyframe.CODEC.listOf().optionalFieldOf("keyframes", List.of()).forGetter(CameraTrack::keyframes),
        Codec.INT.optionalFieldOf("layerOrder", 0).forGetter(CameraTrack::layerOrder),
        CameraTransitionType.CODEC.optionalFieldOf("transitionOut", CameraTransitionType.CUT)
            .forGetter(CameraTrack::transitionOut),
        Codec.INT.optionalFieldOf("transitionOutFrames", 0).forGetter(CameraTrack::transitionOutFrames)
    ).apply(instance, CameraTrack::new));

    /**
     * Keyframes are copied with List.copyOf, which gives an immutable list that rejects null
     * elements, so later changes to the caller's list don't reach the track.
     */
    public CameraTrack {
        trackId = Objects.requireNonNull(trackId, "trackId");
        label = Objects.requireNonNull(label, "label");
        keyframes = List.copyOf(Objects.requireNonNull(keyframes, "keyframes"));
        transitionOut = Objects.requireNonNull(transitionOut, "transitionOut");
        if (transitionOutFrames < 0) {
            throw new IllegalArgumentException("transitionOutFrames must be >= 0");
        }
    }
}
