/*
 * Describes one file the project refers to, with an id, its kind, a relative path, a label and an
 * optional checksum.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;

public record ProjectAsset(
    String assetId,
    AssetType type,
    String relativePath,
    Optional<String> checksum,
    String label
) {
    /**
     * The checksum key may be absent, and then it decodes to Optional.empty(); an empty checksum
     * is left out again when encoding.
     */
    public static final Codec<ProjectAsset> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("assetId").forGetter(ProjectAsset::assetId),
        AssetType.CODEC.fieldOf("type").forGetter(ProjectAsset::type),
        Codec.STRING.fieldOf("relativePath").forGetter(ProjectAsset::relativePath),
        Codec.STRING.optionalFieldOf("checksum").forGetter(ProjectAsset::checksum),
        Codec.STRING.fieldOf("label").forGetter(ProjectAsset::label)
    ).apply(instance, ProjectAsset::new));

    public ProjectAsset {
        assetId = Objects.requireNonNull(assetId, "assetId");
        type = Objects.requireNonNull(type, "type");
        relativePath = Objects.requireNonNull(relativePath, "relativePath");
        // The Optional itself must be non-null; a missing checksum is expressed as
        // Optional.empty(), never as null.
        checksum = Objects.requireNonNull(checksum, "checksum");
        label = Objects.requireNonNull(label, "label");
    }
}
