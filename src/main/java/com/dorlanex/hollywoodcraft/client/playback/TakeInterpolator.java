/*
 * Samples a recorded take at a fractional tick by blending the two recorded frames around it.
 * Ticks at or beyond the first or last frame return that frame unchanged. Position is blended
 * linearly and the three angles go through a float blend with the same factor. Held item and
 * sneaking switch from the left to the right frame at the halfway point. The scan treats the frame
 * list as sorted by ascending tick.
 */
package com.dorlanex.hollywoodcraft.client.playback;

import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.Mth;

public final class TakeInterpolator {
    private TakeInterpolator() {
    }

    /**
     * Returns empty only when the take has no frames.
     */
    public static Optional<InterpolatedFrame> sample(RecordedTake take, double tick) {
        List<TakeFrame> frames = take.frames();
        if (frames.isEmpty()) {
            return Optional.empty();
        }
        if (tick <= frames.get(0).tick()) {
            return Optional.of(fromExactFrame(frames.get(0)));
        }

        TakeFrame last = frames.get(frames.size() - 1);
        if (tick >= last.tick()) {
            return Optional.of(fromExactFrame(last));
        }

        // Linear scan for the first frame at or past the tick, with the frame before it as the
        // left bound. E.g. with ticks 0, 10 and 20, tick 12 picks the frames at 10 and 20.
        TakeFrame left = frames.get(0);
        TakeFrame right = last;
        for (int i = 1; i < frames.size(); i++) {
            TakeFrame candidate = frames.get(i);
            if (candidate.tick() >= tick) {
                right = candidate;
                left = frames.get(i - 1);
                break;
            }
        }

        double span = right.tick() - left.tick();
        // Frames sharing a tick would divide by almost zero, so the left frame is returned as is.
        if (span <= 1.0e-6D) {
            return Optional.of(fromExactFrame(left));
        }
        // E.g. left 10, right 20, tick 12 gives alpha 0.2, so position moves 20% toward the right
        // frame, and item and sneaking come from the left frame.
        float alpha = (float) ((tick - left.tick()) / span);

        return Optional.of(new InterpolatedFrame(
                Mth.m_14139_(alpha, left.position().x(), right.position().x()),
                Mth.m_14139_(alpha, left.position().y(), right.position().y()),
                Mth.m_14139_(alpha, left.position().z(), right.position().z()),
                Mth.m_14189_(alpha, (float) left.bodyYaw(), (float) right.bodyYaw()),
                Mth.m_14189_(alpha, (float) left.headYaw(), (float) right.headYaw()),
                Mth.m_14189_(alpha, (float) left.pitch(), (float) right.pitch()),
                alpha < 0.5F ? left.heldItemId() : right.heldItemId(),
                alpha < 0.5F ? left.sneaking() : right.sneaking()
        ));
    }

    /**
     * Copies one frame with angles narrowed to float, without blending.
     */
    private static InterpolatedFrame fromExactFrame(TakeFrame frame) {
        return new InterpolatedFrame(
                frame.position().x(),
                frame.position().y(),
                frame.position().z(),
                (float) frame.bodyYaw(),
                (float) frame.headYaw(),
                (float) frame.pitch(),
                frame.heldItemId(),
                frame.sneaking()
        );
    }

    /**
     * Flattened pose of one sample, with float angles, as consumed by the preview runtime.
     */
    public record InterpolatedFrame(
            double x,
            double y,
            double z,
            float bodyYaw,
            float headYaw,
            float pitch,
            String heldItemId,
            boolean sneaking
    ) {
    }
}
