/*
 * Holds project-wide defaults: timeline frame rate, simulation tick rate, default output
 * resolution, auto-save interval in seconds, and the id of the default export profile. Every key
 * is required when decoding.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record ProjectSettings(
    int timelineFps,
    int simulationTickRate,
    IntResolution defaultResolution,
    int autoSaveSeconds,
    String defaultExportProfileId
) {
    /**
     * defaultResolution decodes from a two-element list such as [1920, 1080] through
     * IntResolution.CODEC, so a wrong length or a non-positive value is reported as a codec error.
     */
    public static final Codec<ProjectSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("timelineFps").forGetter(ProjectSettings::timelineFps),
        Codec.INT.fieldOf("simulationTickRate").forGetter(ProjectSettings::simulationTickRate),
        IntResolution.CODEC.fieldOf("defaultResolution").forGetter(ProjectSettings::defaultResolution),
        Codec.INT.fieldOf("autoSaveSeconds").forGetter(ProjectSettings::autoSaveSeconds),
        Codec.STRING.fieldOf("defaultExportProfileId").forGetter(ProjectSettings::defaultExportProfileId)
    ).apply(instance, ProjectSettings::new));

    /**
     * A zero or negative rate or save interval throws IllegalArgumentException. The checks run in
     * field order, so a bad timelineFps is reported before a bad tick rate, and the null checks
     * come last.
     */
    public ProjectSettings {
        if (timelineFps <= 0) {
            throw new IllegalArgumentException("timelineFps must be > 0");
        }
        if (simulationTickRate <= 0) {
            throw new IllegalArgumentException("simulationTickRate must be > 0");
        }
        if (autoSaveSeconds <= 0) {
            throw new IllegalArgumentException("autoSaveSeconds must be > 0");
        }
        defaultResolution = Objects.requireNonNull(defaultResolution, "defaultResolution");
        defaultExportProfileId = Objects.requireNonNull(defaultExportProfileId, "defaultExportProfileId");
    }
}
