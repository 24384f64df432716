/*
 * Holds a positive width and height and serializes them as a two-element integer list such as
 * [1920, 1080] rather than as a map.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.List;

public record IntResolution(int width, int height) {
    public static final Codec<IntResolution> CODEC = Codec.list(Codec.INT)
        .comapFlatMap(IntResolution::fromList, IntResolution::toList);

    public IntResolution {
        if (width <= 0) {
            throw new IllegalArgumentException("width must be > 0");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height must be > 0");
        }
    }

    /**
     * Size and positivity are checked before the constructor is called, so bad data such as [1920]
     * or [0, 1080] yields a DataResult error instead of the constructor's
     * IllegalArgumentException.
     */
    private static DataResult<IntResolution> fromList(List<Integer> values) {
        if (values.size() != 2) {
            return DataResult.error(() -> "Resolution must contain exactly 2 integers");
        }
        int width = values.get(0);
        int height = values.get(1);
        if (width <= 0 || height <= 0) {
            return DataResult.error(() -> "Resolution values must be > 0");
        }
        return DataResult.success(new IntResolution(width, height));
    }

    private List<Integer> toList() {
        return List.of(width, height);
    }
}
