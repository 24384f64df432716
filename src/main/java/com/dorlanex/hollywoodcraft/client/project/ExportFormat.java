/*
 * Lists the export output formats; only the PNG image sequence exists, serialized as
 * "png-sequence", so any other string fails decoding.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;

public enum ExportFormat {
    PNG_SEQUENCE("png-sequence");

    public static final Codec<ExportFormat> CODEC = ProjectCodecs.enumCodec(ExportFormat.class, ExportFormat::serializedName);

    private final String serializedName;

    ExportFormat(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }
}
