/*
 * Defines a clip's frame span and trims on a track, with the codec and constructor checks for
 * them.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

/**
 * Clip placed on a timeline track referencing a source take.
 */
public record TimelineClip(
    String clipId,
    String trackId,
    String sourceTakeId,
    int startFrame,
    int endFrame,
    int trimInFrames,
    int trimOutFrames,
    boolean enabled
) {
    /**
     * Only the two trims and enabled are optional, defaulting to 0, 0 and true.
     */
    public static final Codec<TimelineClip> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("clipId").forGetter(TimelineClip::clipId),
        Codec.STRING.fieldOf("trackId").forGetter(TimelineClip::trackId),
        Codec.STRING.fieldOf("sourceTakeId").forGetter(TimelineClip::sourceTakeId),
        Codec.INT.fieldOf("startFrame").forGetter(TimelineClip::startFrame),
        Codec.INT.fieldOf("endFrame").forGetter(TimelineClip::endFrame),
        Codec.INT.optionalFieldOf("trimInFrames", 0).forGetter(TimelineClip::trimInFrames),
        Codec.INT.optionalFieldOf("trimOutFrames", 0).forGetter(TimelineClip::trimOutFrames),
        Codec.BOOL.optionalFieldOf("enabled", true).forGetter(TimelineClip::enabled)
    ).apply(instance, TimelineClip::new));

    /**
     * Guarantees non-null ids, a non-negative start, an endFrame not before startFrame and
     * non-negative trims; it does not compare trims with the clip length or resolve the track and
     * take ids, which SceneProjectValidator does.
     */
    public TimelineClip {
        clipId = Objects.requireNonNull(clipId, "clipId");
        trackId = Objects.requireNonNull(trackId, "trackId");
        sourceTakeId = Objects.requireNonNull(sourceTakeId, "sourceTakeId");
        if (startFrame < 0) {
            throw new IllegalArgumentException("startFrame must be >= 0");
        }
        if (endFrame < startFrame) {
            throw new IllegalArgumentException("endFrame must be >= startFrame");
        }
        if (trimInFrames < 0 || trimOutFrames < 0) {
            throw new IllegalArgumentException("trim values must be >= 0");
        }
    }

    /**
     * Counts frames as end minus start: startFrame 10 and endFrame 20 give 10, and equal frames
     * give 0.
     */
    public int durationFrames() {
        return endFrame - startFrame;
    }
}
