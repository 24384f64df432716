/*
 * Forms the root of a saved project: schema number, name and version strings, timestamps,
 * settings, the timeline, and the lists of assets, actors, takes and export profiles. Decoding
 * goes through a custom apply lambda that fills in missing timestamps before the constructor runs.
 * The constructor then requires a positive schema version and non-null fields, and makes immutable
 * copies of every list.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record SceneProject(
    int schemaVersion,
    String projectId,
    String projectName,
    String minecraftVersion,
    String modVersion,
    Instant createdAt,
    Instant updatedAt,
    ProjectSettings settings,
    List<ProjectAsset> assets,
    List<SceneActor> actors,
    List<RecordedTake> takes,
    Timeline timeline,
    List<ExportProfile> exportProfiles
) {
    /**
     * The timestamps are declared optional, but their getters wrap them in Optional.of, so
     * encoding always writes both while decoding tolerates their absence; settings and timeline
     * are required, and the four lists default to empty.
     */
    public static final Codec<SceneProject> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("schemaVersion").forGetter(SceneProject::schemaVersion),
        Codec.STRING.fieldOf("projectId").forGetter(SceneProject::projectId),
        Codec.STRING.fieldOf("projectName").forGetter(SceneProject::projectName),
        Codec.STRING.fieldOf("minecraftVersion").forGetter(SceneProject::minecraftVersion),
        Codec.STRING.fieldOf("modVersion").forGetter(SceneProject::modVersion),
        ProjectCodecs.INSTANT.optionalFieldOf("createdAt").forGetter(project -> Optional.of(project.createdAt())),
        ProjectCodecs.INSTANT.optionalFieldOf("updatedAt").forGetter(project -> Optional.of(project.updatedAt())),
        ProjectSettings.CODEC.fieldOf("settings").forGetter(SceneProject::settings),
        ProjectAsset.CODEC.listOf().optionalFieldOf("assets", List.of()).forGetter(SceneProject::assets),
        SceneActor.CODEC.listOf().optionalFieldOf("actors", List.of()).forGetter(SceneProject::actors),
        RecordedTake.CODEC.listOf().optionalFieldOf("takes", List.of()).forGetter(SceneProject::takes),
        Timeline.CODEC.fieldOf("timeline").forGetter(SceneProject::timeline),
        ExportProfile.CODEC.listOf().optionalFieldOf("exportProfiles", List.of()).forGetter(SceneProject::exportProfiles)
    ).apply(instance, (
        schemaVersion,
        projectId,
        projectName,
        minecraftVersion,
        modVersion,
        createdAt,
        updatedAt,
        settings,
        assets,
        actors,
        takes,
        timeline,
        exportProfiles
    ) -> {
        // Example: with neither timestamp present, both become Instant.EPOCH; with only createdAt
        // present, updatedAt copies it; with only updatedAt present, createdAt is EPOCH and
        // updatedAt keeps its own value.
        Instant created = createdAt.orElse(Instant.EPOCH);
        // This uses the resolved created instant rather than the raw Optional, so the EPOCH
        // fallback also flows into updatedAt.
        Instant updated = updatedAt.orElse(created);
        return new SceneProject(
            schemaVersion,
            projectId,
            projectName,
            minecraftVersion,
            modVersion,
            created,
            updated,
            settings,
            assets,
            actors,
            takes,
            timeline,
            exportProfiles
        );
    }));

    public SceneProject {
        if (schemaVersion <= 0) {
            throw new IllegalArgumentException("schemaVersion must be > 0");
        }
        projectId = Objects.requireNonNull(projectId, "projectId");
        projectName = Objects.requireNonNull(projectName, "projectName");
        minecraftVersion = Objects.requireNonNull(minecraftVersion, "minecraftVersion");
        modVersion = Objects.requireNonNull(modVersion, "modVersion");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
        settings = Objects.requireNonNull(settings, "settings");
        // Lists are copied with List.copyOf, so the project holds immutable lists that reject null
        // entries and don't change when the caller later edits the lists it passed in.
        assets = List.copyOf(Objects.requireNonNull(assets, "assets"));
        actors = List.copyOf(Objects.requireNonNull(actors, "actors"));
        takes = List.copyOf(Objects.requireNonNull(takes, "takes"));
        timeline = Objects.requireNonNull(timeline, "timeline");
        exportProfiles = List.copyOf(Objects.requireNonNull(exportProfiles, "exportProfiles"));
    }
}
