/*
 * A clip track's id, kind, label and clips, with its codec and null checks.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;

/**
 * Timeline track containing explicit clips.
 *
 * <p>Camera tracks are represented separately by {@link CameraTrack}.</p>
 */
public record TimelineTrack(
    String trackId,
    TrackType type,
    String label,
    List<TimelineClip> clips
) {
    /**
     * clips may be absent from the file and decode as an empty list; the other three fields are
     * required.
     */
    public static final Codec<TimelineTrack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("trackId").forGetter(TimelineTrack::trackId),
        TrackType.CODEC.fieldOf("type").forGetter(TimelineTrack::type),
        Codec.STRING.fieldOf("label").forGetter(TimelineTrack::label),
        TimelineClip.CODEC.listOf().optionalFieldOf("clips", List.of()).forGetter(TimelineTrack::clips)
    ).apply(instance, TimelineTrack::new));

    /**
     * Copies clips into an immutable list but does not check that each clip's trackId matches this
     * track; SceneProjectValidator reports that.
     */
    public TimelineTrack {
        trackId = Objects.requireNonNull(trackId, "trackId");
        type = Objects.requireNonNull(type, "type");
        label = Objects.requireNonNull(label, "label");
        clips = List.copyOf(Objects.requireNonNull(clips, "clips"));
    }
}
