/*
 * Holds one named export preset: frame size in pixels, frame rate, output format and the
 * subdirectory to write into. The constructor rejects null references and non-positive width,
 * height or fps.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record ExportProfile(
    String profileId,
    String label,
    int width,
    int height,
    int fps,
    ExportFormat format,
    String outputSubdir
) {
    /**
     * Each key uses fieldOf, so a profile missing any of them fails to decode rather than taking a
     * default, unlike the optional keys in CameraTrack.
     */
    public static final Codec<ExportProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("profileId").forGetter(ExportProfile::profileId),
        Codec.STRING.fieldOf("label").forGetter(ExportProfile::label),
        Codec.INT.fieldOf("width").forGetter(ExportProfile::width),
        Codec.INT.fieldOf("height").forGetter(ExportProfile::height),
        Codec.INT.fieldOf("fps").forGetter(ExportProfile::fps),
        ExportFormat.CODEC.fieldOf("format").forGetter(ExportProfile::format),
        Codec.STRING.fieldOf("outputSubdir").forGetter(ExportProfile::outputSubdir)
    ).apply(instance, ExportProfile::new));

    /**
     * The numeric checks run before the null checks on format and outputSubdir, so a profile with
     * both a zero width and a null format reports the width.
     */
    public ExportProfile {
        profileId = Objects.requireNonNull(profileId, "profileId");
        label = Objects.requireNonNull(label, "label");
        if (width <= 0) {
            throw new IllegalArgumentException("width must be > 0");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0");
        }
        if (fps <= 0) {
            throw new IllegalArgumentException("fps must be > 0");
        }
        format = Objects.requireNonNull(format, "format");
        outputSubdir = Objects.requireNonNull(outputSubdir, "outputSubdir");
    }
}
