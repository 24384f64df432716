/*
 * Holds a project's clip tracks, its separate camera tracks and its total length in frames, with
 * the codec for project files.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

public record Timeline(
    List<TimelineTrack> tracks,
    List<CameraTrack> cameraTracks,
    int durationFrames
) {
    /**
     * Both track lists may be absent and decode as empty lists; durationFrames must be present.
     */
    public static final Codec<Timeline> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        TimelineTrack.CODEC.listOf().optionalFieldOf("tracks", List.of()).forGetter(Timeline::tracks),
        CameraTrack.CODEC.listOf().optionalFieldOf("cameraTracks", List.of()).forGetter(Timeline::cameraTracks),
        Codec.INT.fieldOf("durationFrames").forGetter(Timeline::durationFrames)
    ).apply(instance, Timeline::new));

    /**
     * Copies both lists into immutable lists and rejects a negative length; whether the content
     * fits within durationFrames is checked by SceneProjectValidator.
     */
    public Timeline {
        tracks = List.copyOf(Objects.requireNonNull(tracks, "tracks"));
        cameraTracks = List.copyOf(Objects.requireNonNull(cameraTracks, "cameraTracks"));
        if (durationFrames < 0) {
            throw new IllegalArgumentException("durationFrames must be >= 0");
        }
    }

    /**
     * A timeline with no tracks and zero length.
     */
    public static Timeline empty() {
        return new Timeline(List.of(), List.of(), 0);
    }
}
