/*
 * Plays a recorded scene back in the client world by turning timeline clips, or whole takes if the
 * timeline yields none, into per-actor playback clips and spawning one client-side entity per
 * actor plus an optional camera rig. start must run first: until it succeeds, pause, resume, seek
 * and onClientTick do nothing or throw. Each client tick advances a fractional playhead, poses
 * every actor from an interpolated take sample and fires the take events crossed since the
 * previous tick. Camera tracks form a priority stack: the first track covering the playhead drives
 * the rig position and FOV and sets a fade-to-black alpha for rendering. stop undoes all of this
 * and is also the first step of start, and every public method is synchronized because they share
 * the maps below.
 */
package com.dorlanex.hollywoodcraft.client.playback;

import com.google.gson.JsonElement;
import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackInterpolator;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.CameraTransitionType;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TakeEvent;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * All mutable state is reset by stop; a new start always begins from that cleared state.
 */
public final class ScenePlaybackRuntime {
    /**
     * Keyed by actorId; holds exactly the actors that have at least one playback clip, because
     * start spawns one entity per key of clipsByActor.
     */
    private final Map<String, ActorHandle> actorHandles = new HashMap<>();
    /**
     * Per-actor cursor used to fire each take event once and to avoid reapplying an unchanged
     * skin.
     */
    private final Map<String, ActorPlaybackState> actorStates = new HashMap<>();
    /**
     * Each list is sorted by startFrame in start, which decides which clip findActiveClip picks
     * when clips overlap.
     */
    private final Map<String, List<PlaybackClip>> clipsByActor = new HashMap<>();
    /**
     * Actors with clips but no SceneActor entry are stored with a null base skin so
     * applyActorBaseSkin still has a value to compare and resolve.
     */
    private final Map<String, String> actorBaseSkinRefs = new HashMap<>();
    private final SkinActorRuntimeSupport.SkinTextureCatalog skinCatalog =
            new SkinActorRuntimeSupport.SkinTextureCatalog("hollywoodcraft/playback");
    /**
     * Hidden flags set through setActorHidden; applyFrame and setActorPose reapply them after
     * posing, so they survive frame updates until start or stop clears them.
     */
    private final Set<String> hiddenActors = new HashSet<>();

    private ClientLevel level;
    private boolean loaded;
    private boolean playing;
    /**
     * Fractional timeline frame; ticks advance it by timelineFps / 20 so it can fall between
     * frames, and it stays within 0..durationFrames.
     */
    private double playheadFrame;
    private int durationFrames;
    private int timelineFps;
    /**
     * Spawned entities get ids counting down from here; stop does not reset it, so ids keep
     * decreasing across playback sessions.
     */
    private int nextEntityId = -710000;
    /**
     * Sorted highest layerOrder first; index 0 has top priority in findActiveCamera and
     * computeCameraFadeAlpha.
     */
    private List<CameraTrack> cameraTrackStack = List.of();
    private CameraHandle cameraHandle;
    /**
     * FOV captured when the camera rig takes over, so restoreCamera can put it back; null means
     * there is nothing to restore.
     */
    private Integer previousFov;
    /**
     * Read by rendering code through cameraFadeBlackAlpha(); 0 means no black overlay and 1 means
     * fully black.
     */
    private float cameraFadeBlackAlpha;

    public synchronized void start(Minecraft minecraft, SceneProject project) {
        // Removes entities and restores the camera from any previous session before reusing the
        // shared maps.
        stop(minecraft);

        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel == null) {
            throw new IllegalStateException("No loaded client level for playback");
        }
        this.level = clientLevel;
        this.playheadFrame = 0.0;
        // Clamped to at least 1 because it divides tick and frame conversions.
        this.timelineFps = Math.max(1, project.settings().timelineFps());
        this.hiddenActors.clear();

        List<PlaybackClip> allClips = buildPlaybackClips(project, this.timelineFps);
        if (allClips.isEmpty()) {
            throw new IllegalStateException("No clips or takes available for playback");
        }

        for (PlaybackClip clip : allClips) {
            clipsByActor.computeIfAbsent(clip.actorId(), ignored -> new ArrayList<>()).add(clip);
        }
        for (List<PlaybackClip> clips : clipsByActor.values()) {
            clips.sort(Comparator.comparingInt(PlaybackClip::startFrame));
        }

        Map<String, String> actorNames = new HashMap<>();
        for (SceneActor actor : project.actors()) {
            actorNames.put(actor.actorId(), actor.displayName());
            actorBaseSkinRefs.put(actor.actorId(), actor.baseSkinRef());
        }

        Set<String> requiredSkinAssets = collectRequiredSkinAssetIds(project);
        // Skins are loaded before actors spawn, because spawnActor resolves each base skin from
        // the catalog.
        this.skinCatalog.ensureLoaded(minecraft, minecraft.f_91069_.toPath(), project, requiredSkinAssets);

        for (String actorId : clipsByActor.keySet()) {
            if (!actorBaseSkinRefs.containsKey(actorId)) {
                actorBaseSkinRefs.put(actorId, null);
            }
        }

        for (String actorId : clipsByActor.keySet()) {
            String actorName = actorNames.getOrDefault(actorId, actorId);
            actorHandles.put(actorId, spawnActor(clientLevel, actorId, actorName));
            actorStates.put(actorId, new ActorPlaybackState());
            applyActorBaseSkin(actorId);
        }

        // Duration is the latest clip end across all clips, enabled or not; an actor idles hidden
        // after its own clips end.
        this.durationFrames = allClips.stream()
                .mapToInt(PlaybackClip::endFrame)
                .max()
                .orElse(0);
        this.cameraTrackStack = selectCameraTracks(project);
        this.cameraFadeBlackAlpha = 0.0f;
        if (!this.cameraTrackStack.isEmpty()) {
            this.cameraHandle = new CameraHandle(spawnCameraRig(clientLevel, "camera_rig"));
            // Saved before applyCamera first changes the FOV.
            this.previousFov = minecraft.f_91066_.m_231837_().m_231551_();
            // The view entity is switched only when f_91074_ is present, the same condition
            // restoreCamera uses to switch it back.
            if (minecraft.f_91074_ != null) {
                minecraft.m_91118_(this.cameraHandle.rig());
            }
        }
        this.loaded = true;
        this.playing = true;

        HollywoodCraftMod.LOGGER.info(
                "Playback started: actors={} clips={} durationFrames={} timelineFps={}",
                actorHandles.size(),
                allClips.size(),
                durationFrames,
                timelineFps
        );
    }

    public synchronized void pause() {
        if (loaded) {
            playing = false;
        }
    }

    public synchronized void resume() {
        if (loaded) {
            playing = true;
        }
    }

    /**
     * Unlike onClientTick, seeking passes triggerEvents false, so events between the old and new
     * positions are not fired; skins are rebuilt from the take instead.
     */
    public synchronized void seek(int frame) {
        if (!loaded) {
            throw new IllegalStateException("Playback is not loaded");
        }
        // The int overload is used, so a seek lands on a whole frame; for example seek(-5) gives 0
        // and seek(900) on a 600-frame scene gives 600.
        playheadFrame = Clamp.clamp(frame, 0, durationFrames);
        applyFrame(Minecraft.m_91087_(), false);
    }

    public synchronized void stop(Minecraft minecraft) {
        // Falls back to the current client level when no session is loaded, so a stop before any
        // start still restores the camera.
        ClientLevel currentLevel = level != null ? level : minecraft.f_91073_;
        restoreCamera(minecraft);
        if (currentLevel != null) {
            for (ActorHandle handle : actorHandles.values()) {
                currentLevel.m_171642_(handle.entityId(), Entity.RemovalReason.DISCARDED);
            }
            if (cameraHandle != null) {
                currentLevel.m_171642_(cameraHandle.rig().m_19879_(), Entity.RemovalReason.DISCARDED);
            }
        }
        actorHandles.clear();
        actorStates.clear();
        clipsByActor.clear();
        actorBaseSkinRefs.clear();
        skinCatalog.clear(minecraft);
        hiddenActors.clear();
        level = null;
        loaded = false;
        playing = false;
        playheadFrame = 0.0;
        durationFrames = 0;
        // 30 is only a resting value; start always replaces it with the project's timelineFps.
        timelineFps = 30;
        cameraTrackStack = List.of();
        cameraHandle = null;
        cameraFadeBlackAlpha = 0.0f;
    }

    public synchronized void onClientTick(Minecraft minecraft) {
        if (!loaded) {
            return;
        }
        // A world change or disconnect leaves the spawned entities in a level that is no longer
        // current, so the session is ended instead of animating them.
        if (minecraft.f_91073_ == null || minecraft.f_91073_ != level) {
            stop(minecraft);
            return;
        }

        if (playing) {
            // Assumes 20 client ticks per second: at 30 fps the playhead moves 1.5 frames per
            // tick, at 24 fps 1.2 frames.
            playheadFrame += timelineFps / 20.0;
            // Reaching the end pauses on the last frame rather than stopping, so the final pose
            // stays visible and seek or resume still work.
            if (playheadFrame > durationFrames) {
                playheadFrame = durationFrames;
                playing = false;
            }
        }

        applyFrame(minecraft, true);
    }

    public synchronized PlaybackStatus status() {
        return new PlaybackStatus(
                loaded,
                playing,
                playheadFrame,
                durationFrames,
                actorHandles.size(),
                clipsByActor.values().stream().mapToInt(List::size).sum(),
                !cameraTrackStack.isEmpty()
        );
    }

    public synchronized float cameraFadeBlackAlpha() {
        return cameraFadeBlackAlpha;
    }

    /**
     * Linear scan over the spawned actors; returns empty for any entity this session did not
     * spawn.
     */
    public synchronized Optional<String> actorIdByEntityId(int entityId) {
        for (Map.Entry<String, ActorHandle> entry : actorHandles.entrySet()) {
            if (entry.getValue().entityId() == entityId) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns false without effect when the actor was never spawned. The next applyFrame
     * overwrites these values whenever the actor has an active clip with a sample, so a manual
     * pose lasts only while the actor has no active clip.
     */
    public synchronized boolean setActorPose(
            String actorId,
            double x,
            double y,
            double z,
            float bodyYaw,
            float headYaw,
            float pitch,
            String heldItemId,
            boolean sneaking
    ) {
        ActorHandle handle = actorHandles.get(actorId);
        if (handle == null) {
            return false;
        }
        SkinActorRuntimeSupport.SkinnedActorEntity actor = handle.actor();
        actor.m_6842_(hiddenActors.contains(actorId));
        actor.m_6034_(x, y, z);
        actor.m_146922_(bodyYaw);
        actor.m_5616_(headYaw);
        actor.f_20883_ = bodyYaw;
        actor.m_146926_(pitch);
        actor.m_20260_(sneaking);
        actor.m_21008_(InteractionHand.MAIN_HAND, resolveItemStack(heldItemId));
        return true;
    }

    public synchronized boolean setActorHidden(String actorId, boolean hidden) {
        // The flag is stored even when the actor has no entity, and the method then returns false;
        // start and stop clear all flags.
        if (actorId == null || actorId.isBlank()) {
            return false;
        }
        if (hidden) {
            hiddenActors.add(actorId);
        } else {
            hiddenActors.remove(actorId);
        }

        ActorHandle handle = actorHandles.get(actorId);
        if (handle != null) {
            handle.actor().m_6842_(hidden);
            return true;
        }
        return false;
    }

    /**
     * For each actor, either poses it from its active clip or hides it and resets its event cursor
     * when there is no clip, no active clip at the playhead or no sample for the tick. Then the
     * camera is updated.
     */
    private void applyFrame(Minecraft minecraft, boolean triggerEvents) {
        for (Map.Entry<String, ActorHandle> entry : actorHandles.entrySet()) {
            String actorId = entry.getKey();
            ActorHandle handle = entry.getValue();
            List<PlaybackClip> clips = clipsByActor.get(actorId);
            if (clips == null || clips.isEmpty()) {
                handle.actor().m_6842_(true);
                // Clearing lastClipId makes the next active clip count as changed, so its base
                // skin is reapplied and its events replay from the trim-in point.
                resetActorState(actorId);
                continue;
            }

            PlaybackClip activeClip = findActiveClip(clips, playheadFrame);
            if (activeClip == null) {
                handle.actor().m_6842_(true);
                resetActorState(actorId);
                continue;
            }

            double takeTick = activeClip.timelineFrameToTakeTick(playheadFrame, timelineFps);
            Optional<TakeInterpolator.InterpolatedFrame> sample = TakeInterpolator.sample(activeClip.take(), takeTick);
            if (sample.isEmpty()) {
                handle.actor().m_6842_(true);
                resetActorState(actorId);
                continue;
            }

            applySample(handle.actor(), sample.get());
            // applySample always passes false, so the hidden flag is applied afterwards to keep
            // manually hidden actors out of view.
            handle.actor().m_6842_(hiddenActors.contains(actorId));

            if (triggerEvents) {
                triggerTakeEvents(actorId, activeClip, takeTick);
            } else {
                // Without the ticking cursor, skin state is rebuilt from the base skin plus every
                // skin_swap up to the tick, and syncActorState then stores the position so the
                // next tick does not fire those events again.
                applySkinForTakePosition(actorId, activeClip, takeTick);
                syncActorState(actorId, activeClip, takeTick);
            }
        }

        applyCamera(minecraft);
    }

    private void applyCamera(Minecraft minecraft) {
        // Any branch that leaves the camera untouched also clears the fade, so a stale black
        // overlay cannot remain.
        if (cameraTrackStack.isEmpty() || cameraHandle == null) {
            cameraFadeBlackAlpha = 0.0f;
            return;
        }

        ActiveCameraState active = findActiveCamera(playheadFrame);
        if (active == null) {
            cameraFadeBlackAlpha = 0.0f;
            return;
        }

        Optional<CameraTrackInterpolator.CameraSample> cameraSample = CameraTrackInterpolator.sample(active.track(), playheadFrame);
        if (cameraSample.isEmpty()) {
            cameraFadeBlackAlpha = 0.0f;
            return;
        }

        SkinActorRuntimeSupport.ArmorStandCameraRig cameraRig = cameraHandle.rig();
        CameraTrackInterpolator.CameraSample sample = cameraSample.get();
        cameraRig.m_6034_(sample.x(), sample.y(), sample.z());
        cameraRig.m_146922_(sample.yaw());
        cameraRig.m_146926_(sample.pitch());
        cameraRig.m_5616_(sample.yaw());
        // Re-applied every frame so the view stays on the rig even if something else changed the
        // view entity.
        minecraft.m_91118_(cameraRig);
        // The sampled FOV is rounded to a whole number; 72.5 becomes 73, because Math.round rounds
        // halves up.
        minecraft.f_91066_.m_231837_().m_231514_((int) Math.round(sample.fov()));
        cameraFadeBlackAlpha = computeCameraFadeAlpha(playheadFrame, active.index());
    }

    private void restoreCamera(Minecraft minecraft) {
        if (cameraHandle != null && minecraft.f_91074_ != null) {
            minecraft.m_91118_(minecraft.f_91074_);
        }
        if (previousFov != null) {
            minecraft.f_91066_.m_231837_().m_231514_(previousFov);
            previousFov = null;
        }
    }

    /**
     * Fires the events in the half-open window (lastTakeTick, currentTakeTick]. A clip change or a
     * backward jump restarts the window at the clip's trim-in and resets the skin, so events
     * before trim-in never fire. For example, last tick 40.0 and current tick 41.5 fire events at
     * ticks 40.5, 41 and 41.5 but not 40.
     */
    private void triggerTakeEvents(String actorId, PlaybackClip clip, double currentTakeTick) {
        ActorPlaybackState state = actorStates.computeIfAbsent(actorId, ignored -> new ActorPlaybackState());
        boolean clipChanged = !clip.clipId().equals(state.lastClipId);
        boolean seekBackward = currentTakeTick < state.lastTakeTick;
        if (clipChanged || seekBackward) {
            applyActorBaseSkin(actorId);
            state.lastClipId = clip.clipId();
            // Start just before the trim-in point so events at the clip start still fire.
            state.lastTakeTick = clip.trimInTakeTicks(timelineFps) - 1.0e-6;
        }

        for (TakeEvent event : clip.take().events()) {
            if (event.tick() <= state.lastTakeTick || event.tick() > currentTakeTick) {
                continue;
            }
            // Non-skin events are only logged; an invalid skin_swap is warned about inside
            // handleSkinSwapEvent and is not logged again here.
            if (!handleSkinSwapEvent(actorId, clip, event, true)) {
                HollywoodCraftMod.LOGGER.info(
                        "Playback event actor={} clip={} type={} tick={} payloadKeys={}",
                        actorId,
                        clip.clipId(),
                        event.type(),
                        event.tick(),
                        event.payload().keySet()
                );
            }
        }
        state.lastClipId = clip.clipId();
        state.lastTakeTick = currentTakeTick;
    }

    /**
     * Applies the base skin and then each skin_swap at or before the tick in event-list order, so
     * the last one applied wins. Unlike triggerTakeEvents, this also includes events before
     * trim-in.
     */
    private void applySkinForTakePosition(String actorId, PlaybackClip clip, double currentTakeTick) {
        applyActorBaseSkin(actorId);
        for (TakeEvent event : clip.take().events()) {
            if (event.tick() <= currentTakeTick) {
                handleSkinSwapEvent(actorId, clip, event, false);
            }
        }
    }

    private void syncActorState(String actorId, PlaybackClip clip, double currentTakeTick) {
        ActorPlaybackState state = actorStates.computeIfAbsent(actorId, ignored -> new ActorPlaybackState());
        state.lastClipId = clip.clipId();
        state.lastTakeTick = currentTakeTick;
    }

    /**
     * Returns true for every skin_swap event, valid or not, so callers know it was consumed. The
     * log flag is false during seeks, where events are replayed in bulk.
     */
    private boolean handleSkinSwapEvent(String actorId, PlaybackClip clip, TakeEvent event, boolean log) {
        if (!"skin_swap".equals(event.type())) {
            return false;
        }

        JsonElement assetIdValue = event.payload().get("assetId");
        // A payload without a string assetId is skipped and the current skin stays unchanged.
        if (assetIdValue == null || !assetIdValue.isJsonPrimitive() || !assetIdValue.getAsJsonPrimitive().isString()) {
            if (log) {
                HollywoodCraftMod.LOGGER.warn(
                        "Invalid skin_swap payload for actor={} clip={} tick={}",
                        actorId,
                        clip.clipId(),
                        event.tick()
                );
            }
            return true;
        }

        String assetId = assetIdValue.getAsString();
        applyActorSkin(actorId, assetId);

        if (log) {
            HollywoodCraftMod.LOGGER.info(
                    "Playback skin swap actor={} clip={} tick={} assetId={}",
                    actorId,
                    clip.clipId(),
                    event.tick(),
                    assetId
            );
        }
        return true;
    }

    private void applyActorBaseSkin(String actorId) {
        applyActorSkin(actorId, actorBaseSkinRefs.get(actorId));
    }

    private void applyActorSkin(String actorId, String assetId) {
        ActorHandle handle = actorHandles.get(actorId);
        if (handle == null) {
            return;
        }

        ActorPlaybackState state = actorStates.computeIfAbsent(actorId, ignored -> new ActorPlaybackState());
        // Objects.equals also matches two nulls, so an actor with no base skin is not re-textured
        // each time its clip restarts.
        if (Objects.equals(state.currentSkinAssetId, assetId)) {
            return;
        }

        SkinActorRuntimeSupport.SkinAppearance appearance = skinCatalog.resolveAppearance(assetId);
        SkinActorRuntimeSupport.SkinnedActorEntity actor = handle.actor();
        actor.setSkinTexture(appearance.texture(), appearance.slim() ? "slim" : "default");
        state.currentSkinAssetId = assetId;
    }

    /**
     * Gathers every non-blank base skin and skin_swap assetId in the project, including takes not
     * used by any clip, so the catalog can load them before playback.
     */
    private Set<String> collectRequiredSkinAssetIds(SceneProject project) {
        Set<String> required = new HashSet<>();
        for (SceneActor actor : project.actors()) {
            if (actor.baseSkinRef() != null && !actor.baseSkinRef().isBlank()) {
                required.add(actor.baseSkinRef());
            }
        }
        for (RecordedTake take : project.takes()) {
            for (TakeEvent event : take.events()) {
                if (!"skin_swap".equals(event.type())) {
                    continue;
                }
                JsonElement assetId = event.payload().get("assetId");
                if (assetId != null && assetId.isJsonPrimitive() && assetId.getAsJsonPrimitive().isString()) {
                    String value = assetId.getAsString();
                    if (!value.isBlank()) {
                        required.add(value);
                    }
                }
            }
        }
        return required;
    }

    private void resetActorState(String actorId) {
        ActorPlaybackState state = actorStates.get(actorId);
        if (state != null) {
            state.lastClipId = null;
            // Below any non-negative take tick, so a tick of 0 counts as moving forward.
            state.lastTakeTick = -1.0;
        }
    }

    private static void applySample(SkinActorRuntimeSupport.SkinnedActorEntity actor, TakeInterpolator.InterpolatedFrame sample) {
        // Receives false on every call; applyFrame reapplies the hidden flag afterwards.
        actor.m_6842_(false);
        actor.m_6034_(sample.x(), sample.y(), sample.z());
        actor.m_146922_(sample.bodyYaw());
        actor.m_5616_(sample.headYaw());
        actor.f_20883_ = sample.bodyYaw();
        actor.m_146926_(sample.pitch());
        actor.m_20260_(sample.sneaking());
        actor.m_21008_(InteractionHand.MAIN_HAND, resolveItemStack(sample.heldItemId()));
    }

    /**
     * An unparsable id gives ItemStack.f_41583_, and so does Items.f_41852_, whether it was found
     * or used as the registry lookup's default.
     */
    private static ItemStack resolveItemStack(String itemId) {
        ResourceLocation key = ResourceLocation.m_135820_(itemId);
        if (key == null) {
            return ItemStack.f_41583_;
        }
        Item item = BuiltInRegistries.f_257033_.m_6612_(key).orElse(Items.f_41852_);
        if (item == Items.f_41852_) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(item);
    }

    /**
     * Returns the first enabled clip whose inclusive range contains the frame. Clips are sorted by
     * start, so where one ends on frame 100 and the next starts there, the earlier one wins at
     * frame 100.
     */
    private static PlaybackClip findActiveClip(List<PlaybackClip> clips, double frame) {
        for (PlaybackClip clip : clips) {
            if (!clip.enabled()) {
                continue;
            }
            if (frame >= clip.startFrame() && frame <= clip.endFrame()) {
                return clip;
            }
        }
        return null;
    }

    /**
     * The stack is ordered from top priority down, so the first covering track hides any lower
     * tracks at the same frame.
     */
    private ActiveCameraState findActiveCamera(double frame) {
        for (int index = 0; index < cameraTrackStack.size(); index++) {
            CameraTrack track = cameraTrackStack.get(index);
            if (isFrameWithinTrack(track, frame)) {
                return new ActiveCameraState(index, track);
            }
        }
        return null;
    }

    private float computeCameraFadeAlpha(double frame, int activeIndex) {
        float alpha = 0.0f;

        // Fade the active track out to black when a lower track takes over after it.
        CameraTrack activeTrack = cameraTrackStack.get(activeIndex);
        // Tracks in the stack are never empty: selectCameraTracks drops empty ones, and
        // findActiveCamera only returns a track that contains the frame.
        int activeLastFrame = activeTrack.keyframes().get(activeTrack.keyframes().size() - 1).frame();
        int activeTransitionFrames = Math.max(0, activeTrack.transitionOutFrames());
        boolean hasBlendTargetInWindow = hasUnderlyingTrackInRange(
                activeIndex,
                frame,
                activeLastFrame + activeTransitionFrames
        );
        // With last keyframe 200 and 20 transition frames, the fade runs from frame 180 to 200;
        // frame 190 gives progress 0.5 and alpha 0.5. It runs only if a lower track covers some
        // frame between the playhead and frame 220.
        if (activeTrack.transitionOut() == CameraTransitionType.FADE_TO_BLACK
                && activeTransitionFrames > 0
                && hasBlendTargetInWindow) {
            double start = activeLastFrame - activeTransitionFrames;
            if (frame >= start && frame <= activeLastFrame) {
                double progress = (frame - start) / Math.max(1.0, activeTransitionFrames);
                alpha = Math.max(alpha, (float) Clamp.clamp(progress, 0.0, 1.0));
            }
        }

        // Higher tracks that just faded to black reveal the active track by fading back in.
        for (int higherIndex = 0; higherIndex < activeIndex; higherIndex++) {
            CameraTrack higherTrack = cameraTrackStack.get(higherIndex);
            if (higherTrack.transitionOut() != CameraTransitionType.FADE_TO_BLACK) {
                continue;
            }
            int transitionFrames = Math.max(0, higherTrack.transitionOutFrames());
            if (transitionFrames <= 0) {
                continue;
            }

            if (!isFrameWithinTrack(activeTrack, frame)) {
                continue;
            }

            int higherLastFrame = higherTrack.keyframes().get(higherTrack.keyframes().size() - 1).frame();
            // Only frames after the higher track's last keyframe, up to the end of its transition,
            // count; with last frame 200 and 20 frames, frame 205 gives progress 0.25 and alpha
            // 0.75.
            if (frame <= higherLastFrame || frame > higherLastFrame + transitionFrames) {
                continue;
            }

            double progress = (frame - higherLastFrame) / Math.max(1.0, transitionFrames);
            float fadeInFromBlack = (float) (1.0 - Clamp.clamp(progress, 0.0, 1.0));
            // Taking the maximum keeps the darkest of the overlapping fades, so a fade-out and a
            // fade-in never cancel each other.
            alpha = Math.max(alpha, fadeInFromBlack);
        }
        return alpha;
    }

    /**
     * Checks only tracks below the active one, higher indexes, for any keyframe span that overlaps
     * the range, with both ends inclusive. The bounds are swapped when given in reverse order.
     */
    private boolean hasUnderlyingTrackInRange(int activeIndex, double rangeStart, double rangeEnd) {
        double min = Math.min(rangeStart, rangeEnd);
        double max = Math.max(rangeStart, rangeEnd);
        for (int index = activeIndex + 1; index < cameraTrackStack.size(); index++) {
            CameraTrack track = cameraTrackStack.get(index);
            if (track.keyframes().isEmpty()) {
                continue;
            }
            int firstFrame = track.keyframes().get(0).frame();
            int lastFrame = track.keyframes().get(track.keyframes().size() - 1).frame();
            if (lastFrame >= min && firstFrame <= max) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFrameWithinTrack(CameraTrack track, double frame) {
        if (track.keyframes().isEmpty()) {
            return false;
        }
        if (track.keyframes().size() == 1) {
            // A one-keyframe track has no end, so it covers every frame from its keyframe onward
            // and can hide lower tracks for the rest of the scene.
            return frame >= track.keyframes().get(0).frame();
        }
        int firstFrame = track.keyframes().get(0).frame();
        int lastFrame = track.keyframes().get(track.keyframes().size() - 1).frame();
        return frame >= firstFrame && frame <= lastFrame;
    }

    private static List<CameraTrack> selectCameraTracks(SceneProject project) {
        List<CameraTrack> tracks = new ArrayList<>();
        for (CameraTrack track : project.timeline().cameraTracks()) {
            if (track.keyframes().isEmpty()) {
                continue;
            }
            // Keyframes are copied and sorted, so the first and last keyframes used here are the
            // earliest and latest frames. The project's own track lists are not reordered.
            List<CameraKeyframe> sorted = new ArrayList<>(track.keyframes());
            sorted.sort(Comparator.comparingInt(CameraKeyframe::frame));
            tracks.add(new CameraTrack(
                    track.trackId(),
                    track.label(),
                    sorted,
                    track.layerOrder(),
                    track.transitionOut(),
                    track.transitionOutFrames()
            ));
        }
        // Equal layerOrder values are ordered by trackId so the priority order does not depend on
        // project order.
        tracks.sort(Comparator.comparingInt(CameraTrack::layerOrder).reversed().thenComparing(CameraTrack::trackId));
        return tracks;
    }

    private List<PlaybackClip> buildPlaybackClips(SceneProject project, int fps) {
        List<PlaybackClip> clips = new ArrayList<>();
        Map<String, RecordedTake> takesById = new HashMap<>();
        for (RecordedTake take : project.takes()) {
            takesById.put(take.takeId(), take);
        }

        for (TimelineTrack track : project.timeline().tracks()) {
            for (TimelineClip clip : track.clips()) {
                RecordedTake take = takesById.get(clip.sourceTakeId());
                // Clips whose source take is missing are dropped; if all are dropped, the fallback
                // below plays every take.
                if (take == null) {
                    continue;
                }
                clips.add(new PlaybackClip(
                        clip.clipId(),
                        take.actorId(),
                        clip.startFrame(),
                        clip.endFrame(),
                        clip.trimInFrames(),
                        clip.trimOutFrames(),
                        clip.enabled(),
                        take
                ));
            }
        }

        if (!clips.isEmpty()) {
            return clips;
        }

        for (RecordedTake take : project.takes()) {
            // Converts the take length from ticks to timeline frames, rounding up: 100 ticks at 20
            // Hz on a 30 fps timeline gives 150 frames. The result is at least 1, so the clip is
            // never empty.
            int clipFrames = Math.max(1, (int) Math.ceil((double) take.durationTicks() * fps / take.sampleRateHz()));
            // Every fallback clip starts at frame 0, so all takes play at the same time.
            clips.add(new PlaybackClip(
                    "auto_" + take.takeId(),
                    take.actorId(),
                    0,
                    clipFrames,
                    0,
                    0,
                    true,
                    take
            ));
        }

        return clips;
    }

    private ActorHandle spawnActor(ClientLevel level, String actorId, String actorName) {
        SkinActorRuntimeSupport.SkinAppearance appearance = skinCatalog.resolveAppearance(actorBaseSkinRefs.get(actorId));
        SkinActorRuntimeSupport.SkinnedActorEntity actor = SkinActorRuntimeSupport.spawnSkinnedActor(
                level,
                actorId,
                actorName,
                appearance,
                nextEntityId--
        );
        actor.m_20340_(true);
        actor.m_6593_(Component.m_237113_(actorName));
        actor.m_6842_(false);

        return new ActorHandle(actor.m_19879_(), actor);
    }

    private SkinActorRuntimeSupport.ArmorStandCameraRig spawnCameraRig(ClientLevel level, String label) {
        // The rig uses the same decreasing id counter as actors, so its id never collides with
        // theirs within a session.
        return SkinActorRuntimeSupport.spawnCameraRig(level, label, nextEntityId--);
    }

    private record ActorHandle(int entityId, SkinActorRuntimeSupport.SkinnedActorEntity actor) {
    }

    private record CameraHandle(SkinActorRuntimeSupport.ArmorStandCameraRig rig) {
    }

    private record ActiveCameraState(int index, CameraTrack track) {
    }

    private static final class ActorPlaybackState {
        private String lastClipId;
        private double lastTakeTick = -1.0;
        private String currentSkinAssetId;
    }

    private record PlaybackClip(
            String clipId,
            String actorId,
            int startFrame,
            int endFrame,
            int trimInFrames,
            int trimOutFrames,
            boolean enabled,
            RecordedTake take
    ) {
        /**
         * Maps a timeline frame to a take tick, clamped between the trim points. For example, with
         * startFrame 100, 30 fps, 20 Hz, trim-in 15 frames and trim-out 30 frames on a 200-tick
         * take, frame 130 gives 10 + 30*20/30 = 30 ticks, within 10..180.
         */
        private double timelineFrameToTakeTick(double globalFrame, int timelineFps) {
            // Frames before the clip start map to the trim-in tick rather than to negative ticks.
            double localFrame = Math.max(0.0, globalFrame - startFrame);
            double trimInTicks = trimInTakeTicks(timelineFps);
            double trimOutTicks = trimOutTakeTicks(timelineFps);
            double maxTick = Math.max(0.0, take.durationTicks() - trimOutTicks);
            double tick = trimInTicks + (localFrame * take.sampleRateHz() / timelineFps);
            return Clamp.clamp(tick, trimInTicks, maxTick);
        }

        private double trimInTakeTicks(int timelineFps) {
            // Frames are scaled by sampleRateHz / timelineFps: 15 frames at 30 fps on a 20 Hz take
            // gives 10 ticks.
            return trimInFrames * (double) take.sampleRateHz() / timelineFps;
        }

        private double trimOutTakeTicks(int timelineFps) {
            return trimOutFrames * (double) take.sampleRateHz() / timelineFps;
        }
    }

    public record PlaybackStatus(
            boolean loaded,
            boolean playing,
            double playheadFrame,
            int durationFrames,
            int actorCount,
            int clipCount,
            boolean cameraActive
    ) {
    }

    /**
     * The lower bound is checked first, so if min exceeds max a value below min gives min and any
     * other gives max. timelineFrameToTakeTick returns that max when the trims add up to more than
     * the take length.
     */
    private static final class Clamp {
        private static int clamp(int value, int min, int max) {
            if (value < min) {
                return min;
            }
            return Math.min(value, max);
        }

        private static double clamp(double value, double min, double max) {
            if (value < min) {
                return min;
            }
            return Math.min(value, max);
        }
    }
}
