/*
 * Records a player's movement as a take. start captures a first frame and a start marker.
 * onClientTick adds at most one frame per new tick offset while recording. stop takes a final
 * frame, adds a stop marker and packs copies of frames and events into a RecordedTake. Each frame
 * is compared with the previous-state fields to emit transition events, and every public method is
 * synchronized so tick callbacks and start or stop calls share one consistent state. A stopped
 * take stays in unsavedTake until saved() receives that same instance.
 */
package com.dorlanex.hollywoodcraft.client.recording;

import com.google.gson.JsonPrimitive;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.TakeEvent;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;
import com.dorlanex.hollywoodcraft.client.project.Vector3;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;

public final class RecordingSession {
    /**
     * Written into every take as its sample rate, which TimelineProjectService divides tick
     * durations by when sizing clips; capture does not pace itself by it.
     */
    private static final int SAMPLE_RATE_HZ = 20;

    /**
     * Snapshot built by status(); the counts are list sizes at call time, and after stop or cancel
     * actorId and label are null and both counts are 0.
     */
    public record RecordingStatus(boolean recording, String actorId, String label, int frameCount, int eventCount) {
    }

    private boolean recording;
    private String actorId;
    private String label;
    private Instant startedAt;
    private long startGameTick;
    /**
     * -1 means no frame yet in this session; capture uses it both to skip a repeated tick and to
     * suppress transition events on the first frame.
     */
    private int lastCapturedTick;
    /**
     * The previous* fields hold the state of the last captured frame and are overwritten after
     * each comparison in capture.
     */
    private boolean previousOnGround;
    private boolean previousSprinting;
    private boolean previousSneaking;
    private boolean previousSwinging;
    private String previousHeldItemId;
    private final List<TakeFrame> frames = new ArrayList<>();
    private final List<TakeEvent> events = new ArrayList<>();
    /**
     * The last stopped take until its caller reports it stored through saved(). A stop while idle
     * hands it out again, so a take whose save failed can still be saved.
     */
    private RecordedTake unsavedTake;

    public synchronized void start(LocalPlayer player, String actorId, String label) {
        Objects.requireNonNull(player, "player");
        // A second start while recording throws and leaves the running session untouched.
        if (recording) {
            throw new IllegalStateException("Recording already in progress");
        }

        // Example: "  Alex Smith!" becomes "__alex_smith_", collapses to "_alex_smith_" and is
        // trimmed to "alex_smith"; input made only of symbols normalizes to blank and is rejected
        // below.
        String normalizedActorId = normalizeId(actorId);
        if (normalizedActorId.isBlank()) {
            throw new IllegalArgumentException("actorId must not be blank");
        }

        this.recording = true;
        this.actorId = normalizedActorId;
        // A null or blank label falls back to the normalized id, e.g. "Take alex_smith".
        this.label = label == null || label.isBlank() ? "Take " + normalizedActorId : label;
        this.startedAt = Instant.now();
        // Baseline for every frame tick; capture subtracts it, so the first frame lands on tick 0.
        this.startGameTick = player.m_9236_().m_46467_();
        this.lastCapturedTick = -1;
        this.frames.clear();
        this.events.clear();
        // Passing false records the tick-0 frame and primes the previous* fields without emitting
        // transition events, since there is nothing to compare yet.
        this.capture(player, false);
        this.events.add(new TakeEvent(0, "marker", Map.of("label", new JsonPrimitive("recording_start"))));
    }

    /**
     * A true result covers only the time between start and stop or cancel; an unsaved take left
     * after stop does not count.
     */
    public synchronized boolean isRecording() {
        return this.recording;
    }

    public synchronized RecordingStatus status() {
        return new RecordingStatus(this.recording, this.actorId, this.label, this.frames.size(), this.events.size());
    }

    public synchronized void onClientTick(LocalPlayer player) {
        if (!this.recording) {
            return;
        }

        // Repeated calls within the same tick offset add nothing, because capture skips a tick
        // equal to lastCapturedTick.
        this.capture(player, true);
    }

    public synchronized RecordedTake stop(LocalPlayer player) {
        Objects.requireNonNull(player, "player");
        if (!this.recording) {
            if (this.unsavedTake != null) {
                return this.unsavedTake;
            }
            throw new IllegalStateException("No active recording");
        }

        // Final sample; if onClientTick already captured this tick offset, no extra frame is
        // added.
        this.capture(player, true);
        // Duration starts at the last frame's tick, the stop marker is placed there, and the loop
        // raises it to the latest event tick; with no frames it starts at 0.
        int durationTick = this.frames.isEmpty() ? 0 : this.frames.get(this.frames.size() - 1).tick();
        this.events.add(new TakeEvent(durationTick, "marker", Map.of("label", new JsonPrimitive("recording_stop"))));
        for (TakeEvent event : this.events) {
            durationTick = Math.max(durationTick, event.tick());
        }

        // The id joins the normalized actor id and the start instant in epoch milliseconds, so
        // takes of one actor differ by start time.
        String takeId = "take_" + this.actorId + "_" + this.startedAt.toEpochMilli();

        // List.copyOf gives the take its own immutable lists, so reset clearing frames and events
        // below does not empty them.
        RecordedTake take = new RecordedTake(
            takeId,
            this.actorId,
            this.label,
            this.startedAt,
            durationTick,
            SAMPLE_RATE_HZ,
            List.copyOf(this.frames),
            List.copyOf(this.events)
        );

        // reset leaves unsavedTake alone, so the new take is stored after it and replaces any
        // earlier unsaved one.
        this.reset();
        this.unsavedTake = take;
        return take;
    }

    public synchronized void saved(RecordedTake take) {
        // Identity check: only the exact instance returned by stop clears it; an equal but
        // separate take leaves it set.
        if (this.unsavedTake == take) {
            this.unsavedTake = null;
        }
    }

    public synchronized void cancel() {
        this.reset();
    }

    /**
     * Returns every field but unsavedTake to its state before start. cancel uses this to discard a
     * take without producing anything.
     */
    private void reset() {
        this.recording = false;
        this.actorId = null;
        this.label = null;
        this.startedAt = null;
        this.startGameTick = 0;
        this.lastCapturedTick = -1;
        this.previousOnGround = false;
        this.previousSprinting = false;
        this.previousSneaking = false;
        this.previousSwinging = false;
        this.previousHeldItemId = null;
        this.frames.clear();
        this.events.clear();
    }

    private void capture(LocalPlayer player, boolean detectTransitions) {
        // The offset is clamped at 0 if the value drops below startGameTick, then cast to int.
        int tick = (int) Math.max(0, player.m_9236_().m_46467_() - this.startGameTick);
        // Two captures in the same tick, e.g. onClientTick then stop, yield one frame and no
        // duplicate events.
        if (tick == this.lastCapturedTick) {
            return;
        }

        TakeFrame frame = createFrame(player, tick);
        this.frames.add(frame);

        // Transition events are only emitted once a previous frame exists to compare against
        if (detectTransitions && this.lastCapturedTick >= 0) {
            // A jump is the edge from on-ground in the last frame to off-ground in this one;
            // landing emits nothing.
            if (this.previousOnGround && !frame.onGround()) {
                this.events.add(new TakeEvent(tick, "jump_start", Map.of()));
            }

            // Fires only on the rising edge of player.f_20911_, which is read from the player here
            // rather than from the frame.
            if (!this.previousSwinging && player.f_20911_) {
                this.events.add(new TakeEvent(tick, "swing_main_hand", Map.of()));
            }

            // Sprint and sneak emit on both edges, with the new state in "enabled".
            if (this.previousSprinting != frame.sprinting()) {
                this.events.add(new TakeEvent(tick, "sprint_toggle", Map.of("enabled", new JsonPrimitive(frame.sprinting()))));
            }

            if (this.previousSneaking != frame.sneaking()) {
                this.events.add(new TakeEvent(tick, "sneak_toggle", Map.of("enabled", new JsonPrimitive(frame.sneaking()))));
            }

            // Objects.equals compares ids by value, so any change of the held item id emits one
            // event with the old and new ids.
            if (!Objects.equals(this.previousHeldItemId, frame.heldItemId())) {
                this.events.add(new TakeEvent(tick, "held_item_change", Map.of(
                    "from", new JsonPrimitive(this.previousHeldItemId == null ? "" : this.previousHeldItemId),
                    "to", new JsonPrimitive(frame.heldItemId())
                )));
            }
        }

        // Updated for every frame, including the first one from start, so the next capture
        // compares against this frame.
        this.previousOnGround = frame.onGround();
        this.previousSprinting = frame.sprinting();
        this.previousSneaking = frame.sneaking();
        this.previousSwinging = player.f_20911_;
        this.previousHeldItemId = frame.heldItemId();
        this.lastCapturedTick = tick;
    }

    private static TakeFrame createFrame(LocalPlayer player, int tick) {
        String heldItemId = BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_()).toString();

        return new TakeFrame(
            tick,
            new Vector3(player.m_20185_(), player.m_20186_(), player.m_20189_()),
            player.f_20883_,
            player.m_146908_(),
            player.m_146909_(),
            player.m_20089_().name().toLowerCase(Locale.ROOT),
            player.m_20142_(),
            player.m_6047_(),
            player.m_20096_(),
            heldItemId
        );
    }

    // Lowercases and collapses anything outside [a-z0-9_-] into single underscores, trimming them at the ends
    private static String normalizeId(String raw) {
        // Null yields an empty id, which start rejects as blank.
        if (raw == null) {
            return "";
        }

        return raw.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_-]", "_")
            .replaceAll("_+", "_")
            .replaceAll("^_", "")
            .replaceAll("_$", "");
    }
}
