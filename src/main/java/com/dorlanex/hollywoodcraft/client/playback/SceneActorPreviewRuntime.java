/*
 * Keeps client-side preview actor entities in step with a scene project at a given timeline frame.
 * sync builds one pose per actor from the actor tracks by sampling the covering or latest-ending
 * enabled clip's take through TakeInterpolator. Actors still without a pose take the last frame of
 * their take. sync then discards entities whose actor got no pose and spawns or updates the rest.
 * The skin catalog must be loaded before spawning so appearances resolve. Handles, skin refs,
 * hidden actors and the current level are shared state that clear resets together, and every
 * public method synchronizes on the instance.
 */
package com.dorlanex.hollywoodcraft.client.playback;

import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.TrackType;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

public final class SceneActorPreviewRuntime {
    /**
     * Actor id to spawned entity; an entry survives a sync only if that actor received a pose in
     * it.
     */
    private final Map<String, PreviewActorHandle> actorHandles = new HashMap<>();
    /**
     * Actor id to base skin asset id, rebuilt from the project on every sync and read whenever an
     * appearance is resolved.
     */
    private final Map<String, String> actorBaseSkinRefs = new HashMap<>();
    /**
     * Texture cache whose registered texture keys all begin with this prefix; it is cleared
     * together with the actor handles.
     */
    private final SkinActorRuntimeSupport.SkinTextureCatalog skinCatalog = new SkinActorRuntimeSupport.SkinTextureCatalog("hollywoodcraft/preview");
    /**
     * Actor ids to hide, kept across syncs so spawned or re-posed entities get the flag again;
     * only clear empties it.
     */
    private final Set<String> hiddenActors = new HashSet<>();
    /**
     * Level the current entities were added to; seeing a different client level makes sync clear
     * everything first.
     */
    private ClientLevel level;

    /**
     * Each spawn takes the current value and counts down by one, so preview actors get distinct
     * negative ids; clear does not reset it.
     */
    private int nextEntityId = -760_000;

    /**
     * A null Minecraft, null project or missing client level tears everything down instead of
     * syncing.
     */
    public synchronized void sync(Minecraft minecraft, SceneProject project, double timelineFrame) {
        if (minecraft == null || project == null) {
            clear(minecraft);
            return;
        }

        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel == null) {
            clear(minecraft);
            return;
        }

        // Entities and textures belong to the old level, so a level switch removes them before the
        // new level is recorded.
        if (level != null && level != clientLevel) {
            clear(minecraft);
        }
        this.level = clientLevel;
        // Rebuilt from scratch so actors deleted from the project lose their skin mapping.
        actorBaseSkinRefs.clear();
        for (SceneActor actor : project.actors()) {
            actorBaseSkinRefs.put(actor.actorId(), actor.baseSkinRef());
        }
        // Null and blank refs are left out, so the catalog only loads real asset ids and those
        // actors get the fallback appearance.
        Set<String> requiredSkinAssets = new HashSet<>();
        for (String assetId : actorBaseSkinRefs.values()) {
            if (assetId != null && !assetId.isBlank()) {
                requiredSkinAssets.add(assetId);
            }
        }
        Path gameDirectory = minecraft.f_91069_ == null ? null : minecraft.f_91069_.toPath();
        // Must run before the spawn loop, otherwise resolveAppearance finds no entry, logs a
        // warning and falls back.
        skinCatalog.ensureLoaded(minecraft, gameDirectory, project, requiredSkinAssets);

        Map<String, ActorPose> poses = buildActorPoses(project, timelineFrame);
        Set<String> activeActors = new HashSet<>(poses.keySet());

        // Ids are collected into a list first so the handle map is not modified while its key set
        // is streamed.
        List<String> toRemove = actorHandles.keySet().stream()
                .filter(id -> !activeActors.contains(id))
                .toList();
        for (String actorId : toRemove) {
            PreviewActorHandle handle = actorHandles.remove(actorId);
            if (handle != null && level != null) {
                level.m_171642_(handle.entityId(), Entity.RemovalReason.DISCARDED);
            }
        }

        for (Map.Entry<String, ActorPose> entry : poses.entrySet()) {
            String actorId = entry.getKey();
            ActorPose pose = entry.getValue();
            // A new entity is spawned only the first time an actor id has a pose; later syncs
            // reuse it and only update its state below.
            PreviewActorHandle handle = actorHandles.computeIfAbsent(actorId, ignored -> {
                SkinActorRuntimeSupport.SkinAppearance resolvedAppearance = skinCatalog.resolveAppearance(actorBaseSkinRefs.get(actorId));
                SkinActorRuntimeSupport.SkinnedActorEntity spawnedActor = SkinActorRuntimeSupport.spawnSkinnedActor(
                        clientLevel,
                        actorId,
                        pose.displayName(),
                        resolvedAppearance,
                        nextEntityId--
                );
                spawnedActor.m_20340_(true);
                spawnedActor.m_6593_(Component.m_237113_(pose.displayName()));
                return new PreviewActorHandle(spawnedActor.m_19879_(), spawnedActor);
            });

            SkinActorRuntimeSupport.SkinnedActorEntity actor = handle.actor();
            // The hidden flag is reapplied on every sync so hiding survives pose updates.
            actor.m_6842_(hiddenActors.contains(actorId));
            actor.m_6034_(pose.x(), pose.y(), pose.z());
            actor.m_146922_(pose.bodyYaw());
            actor.m_5616_(pose.headYaw());
            actor.f_20883_ = pose.bodyYaw();
            actor.m_146926_(pose.pitch());
            actor.m_20260_(pose.sneaking());
            actor.m_6593_(Component.m_237113_(pose.displayName()));
            actor.m_21008_(InteractionHand.MAIN_HAND, resolveHeldItem(pose.heldItemId()));
            // Resolved again each sync so a changed base skin ref or a newly loaded texture
            // replaces the appearance chosen at spawn time.
            SkinActorRuntimeSupport.SkinAppearance appearance = skinCatalog.resolveAppearance(actorBaseSkinRefs.get(actorId));
            actor.setSkinTexture(appearance.texture(), appearance.slim() ? "slim" : "default");
        }
    }

    /**
     * Removes entities from the remembered level, or from the client's current level when none is
     * remembered. The maps, catalog and hidden set are emptied even when no level is available.
     */
    public synchronized void clear(Minecraft minecraft) {
        ClientLevel currentLevel = level != null ? level : (minecraft == null ? null : minecraft.f_91073_);
        if (currentLevel != null) {
            for (PreviewActorHandle handle : actorHandles.values()) {
                currentLevel.m_171642_(handle.entityId(), Entity.RemovalReason.DISCARDED);
            }
        }
        actorHandles.clear();
        actorBaseSkinRefs.clear();
        skinCatalog.clear(minecraft);
        hiddenActors.clear();
        level = null;
    }

    /**
     * Linear scan over the handles; ids of entities this runtime did not spawn give an empty
     * result.
     */
    public synchronized Optional<String> actorIdByEntityId(int entityId) {
        for (Map.Entry<String, PreviewActorHandle> entry : actorHandles.entrySet()) {
            if (entry.getValue().entityId() == entityId) {
                return Optional.of(entry.getKey());
            }
        }
        return Optional.empty();
    }

    /**
     * Overrides the pose of an already spawned actor without touching the timeline. It returns
     * false when the actor has no entity, and the next sync replaces this pose.
     */
    public synchronized boolean setActorPose(String actorId, double x, double y, double z, float bodyYaw, float headYaw, float pitch, String heldItemId, boolean sneaking) {
        PreviewActorHandle handle = actorHandles.get(actorId);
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
        actor.m_21008_(InteractionHand.MAIN_HAND, resolveHeldItem(heldItemId));
        return true;
    }

    /**
     * The hidden state is recorded even when no entity exists yet, so a later spawn picks it up.
     * The return value only reports whether an entity was updated now.
     */
    public synchronized boolean setActorHidden(String actorId, boolean hidden) {
        if (actorId == null || actorId.isBlank()) {
            return false;
        }
        if (hidden) {
            hiddenActors.add(actorId);
        } else {
            hiddenActors.remove(actorId);
        }
        PreviewActorHandle handle = actorHandles.get(actorId);
        if (handle != null) {
            handle.actor().m_6842_(hidden);
            return true;
        }
        return false;
    }

    private Map<String, ActorPose> buildActorPoses(SceneProject project, double timelineFrame) {
        // Floored at 1 so the frame-to-tick conversion never divides by zero.
        int fps = Math.max(1, project.settings().timelineFps());
        Map<String, RecordedTake> takesById = new HashMap<>();
        for (RecordedTake take : project.takes()) {
            // Later takes sharing an id replace earlier ones.
            takesById.put(take.takeId(), take);
        }
        Map<String, SceneActor> actorMeta = new HashMap<>();
        for (SceneActor actor : project.actors()) {
            actorMeta.put(actor.actorId(), actor);
        }

        Map<String, ActorPose> poses = new HashMap<>();
        // Tracks are read in order, so a later track for the same actor overwrites an earlier
        // track's pose.
        for (TimelineTrack track : project.timeline().tracks()) {
            if (track.type() != TrackType.ACTOR) {
                continue;
            }
            String actorId = actorIdForTrack(track);
            if (actorId == null || actorId.isBlank()) {
                continue;
            }

            // The first enabled clip in list order whose range contains the frame wins; both ends
            // are inclusive.
            Optional<TimelineClip> active = track.clips().stream()
                    .filter(TimelineClip::enabled)
                    .filter(candidate -> timelineFrame >= candidate.startFrame() && timelineFrame <= candidate.endFrame())
                    .findFirst();

            // When no clip covers the frame, the latest-ending enabled clip is used. Because the
            // tick is clamped to that clip's trimmed range, a frame before it gets the trim-in
            // pose and one after it gets the trim-out pose.
            TimelineClip clip = active.orElseGet(() -> track.clips().stream()
                    .filter(TimelineClip::enabled)
                    .max(Comparator.comparingInt(TimelineClip::endFrame))
                    .orElse(null));
            if (clip == null) {
                continue;
            }

            // A clip naming an unknown take gives no pose here, but the actor can still get one
            // from the loop below.
            RecordedTake take = takesById.get(clip.sourceTakeId());
            if (take == null) {
                continue;
            }

            double takeTick = timelineFrameToTakeTick(clip, take, timelineFrame, fps);
            Optional<TakeInterpolator.InterpolatedFrame> sample = TakeInterpolator.sample(take, takeTick);
            if (sample.isEmpty()) {
                continue;
            }

            SceneActor meta = actorMeta.get(actorId);
            poses.put(actorId, fromSample(actorId, meta, sample.get()));
        }

        // Actors with recorded takes but no pose from the timeline hold the last recorded frame.
        for (RecordedTake take : project.takes()) {
            // Skipping posed actors means the first take in project order with frames decides the
            // pose for each actor.
            if (poses.containsKey(take.actorId())) {
                continue;
            }
            if (take.frames().isEmpty()) {
                continue;
            }
            // The last list entry is used as is, whatever its tick value.
            TakeFrame frame = take.frames().get(take.frames().size() - 1);
            SceneActor meta = actorMeta.get(take.actorId());
            poses.put(take.actorId(), new ActorPose(
                    frame.position().x(),
                    frame.position().y(),
                    frame.position().z(),
                    (float) frame.bodyYaw(),
                    (float) frame.headYaw(),
                    (float) frame.pitch(),
                    frame.heldItemId(),
                    frame.sneaking(),
                    displayName(take.actorId(), meta)
            ));
        }

        return poses;
    }

    /**
     * A prefixed id yields its remainder, e.g. "track_actor_hero" gives "hero"; otherwise the
     * label is used, and a null or blank label makes the caller skip the track.
     */
    private static String actorIdForTrack(TimelineTrack track) {
        if (track.trackId().startsWith("track_actor_")) {
            return track.trackId().substring("track_actor_".length());
        }
        return track.label();
    }

    /**
     * Converts timeline frames to take ticks via sampleRate / fps. Example: fps 30, sample rate
     * 20, clip start 100, trim-in 15, trim-out 30, duration 400, frame 160. Then local frame is
     * 60, trim-in is 10 ticks, the maximum is 400 - 20 = 380, and the tick is 10 + 60 * 20 / 30 =
     * 50.
     */
    private static double timelineFrameToTakeTick(TimelineClip clip, RecordedTake take, double globalFrame, int timelineFps) {
        // Frames before the clip start count as local frame 0, which maps to the trim-in point.
        double localFrame = Math.max(0D, globalFrame - clip.startFrame());
        double trimInTicks = (double) clip.trimInFrames() * take.sampleRateHz() / timelineFps;
        double trimOutTicks = (double) clip.trimOutFrames() * take.sampleRateHz() / timelineFps;
        double maxTick = Math.max(0D, take.durationTicks() - trimOutTicks);
        double tick = trimInTicks + localFrame * take.sampleRateHz() / timelineFps;
        return clamp(tick, trimInTicks, maxTick);
    }

    private static ActorPose fromSample(String actorId, SceneActor meta, TakeInterpolator.InterpolatedFrame sample) {
        return new ActorPose(
                sample.x(),
                sample.y(),
                sample.z(),
                sample.bodyYaw(),
                sample.headYaw(),
                sample.pitch(),
                sample.heldItemId(),
                sample.sneaking(),
                displayName(actorId, meta)
        );
    }

    /**
     * Uses the actor id when metadata is missing or its display name is null or blank.
     */
    private static String displayName(String actorId, SceneActor meta) {
        if (meta != null && meta.displayName() != null && !meta.displayName().isBlank()) {
            return meta.displayName();
        }
        return actorId;
    }

    /**
     * Null or blank ids, ids that fail to parse, and ids whose registry lookup ends at the orElse
     * default item all give the empty stack.
     */
    private static ItemStack resolveHeldItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return ItemStack.f_41583_;
        }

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
     * The lower bound is tested first, then the value is capped at max.
     */
    private static double clamp(double value, double min, double max) {
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    /**
     * Keeps the entity id beside the entity so removal and lookup by id work from the handle
     * alone.
     */
    private record PreviewActorHandle(int entityId, SkinActorRuntimeSupport.SkinnedActorEntity actor) {
    }

    /**
     * Pose of one actor at one timeline frame, with angles already narrowed to float.
     */
    private record ActorPose(
            double x,
            double y,
            double z,
            float bodyYaw,
            float headYaw,
            float pitch,
            String heldItemId,
            boolean sneaking,
            String displayName
    ) {
    }
}
