/*
 * Names the kinds of project asset and maps each one to the lowercase string that the shared enum
 * codec stores in project files.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;

public enum AssetType {
    SKIN("skin"),
    IMAGE("image"),
    FUTURE("future");

    public static final Codec<AssetType> CODEC = ProjectCodecs.enumCodec(AssetType.class, AssetType::serializedName);

    private final String serializedName;

    AssetType(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }
}
