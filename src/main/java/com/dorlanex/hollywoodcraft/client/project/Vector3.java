/*
 * Three-component double vector stored in project files as a list of three numbers.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

public record Vector3(double x, double y, double z) {
    /**
     * comapFlatMap lets decoding fail with a DataResult error for a list of the wrong length,
     * while encoding always succeeds.
     */
    public static final Codec<Vector3> CODEC = Codec.list(Codec.DOUBLE)
        .comapFlatMap(Vector3::fromList, Vector3::toList);

    private static DataResult<Vector3> fromList(List<Double> values) {
        if (values.size() != 3) {
            return DataResult.error(() -> "Vector3 must contain exactly 3 numbers");
        }
        return DataResult.success(new Vector3(values.get(0), values.get(1), values.get(2)));
    }

    /**
     * The order x, y, z matches fromList's indexes 0, 1 and 2, so a vector round-trips unchanged.
     */
    private List<Double> toList() {
        return List.of(this.x, this.y, this.z);
    }
}
