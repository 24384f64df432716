// Stand-in for Minecraft's Mth math helpers (net.minecraft.util, part of the host game).
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** Clamps a double to [min, max]. */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Clamps an int to [min, max]. */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Linear interpolation from start (delta 0) to end (delta 1). */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** An angle in degrees wrapped to [-180, 180). */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** Interpolates between two angles in degrees the short way round (350 to 10 passes 0). */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }
}
