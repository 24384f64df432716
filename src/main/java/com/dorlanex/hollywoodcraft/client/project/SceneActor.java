/*
 * Describes one actor in a scene by id, display name and skin reference, plus a default held item,
 * notes and a colour tag.
 */
package com.dorlanex.hollywoodcraft.client.project;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record SceneActor(
    String actorId,
    String displayName,
    String baseSkinRef,
    String defaultHeldItem,
    String notes,
    String colorTag
) {
    /**
     * Only the first three keys are required; a missing defaultHeldItem becomes "minecraft:air",
     * missing notes become an empty string, and a missing colorTag becomes "#FFFFFF".
     */
    public static final Codec<SceneActor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("actorId").forGetter(SceneActor::actorId),
        Codec.STRING.fieldOf("displayName").forGetter(SceneActor::displayName),
        Codec.STRING.fieldOf("baseSkinRef").forGetter(SceneActor::baseSkinRef),
        Codec.STRING.optionalFieldOf("defaultHeldItem", "minecraft:air").forGetter(SceneActor::defaultHeldItem),
        Codec.STRING.optionalFieldOf("notes", "").forGetter(SceneActor::notes),
        Codec.STRING.optionalFieldOf("colorTag", "#FFFFFF").forGetter(SceneActor::colorTag)
    ).apply(instance, SceneActor::new));

    /**
     * The constructor only rejects nulls and fills in no defaults, so direct callers must pass
     * every string, as the codec does after supplying the missing ones.
     */
    public SceneActor {
        actorId = Objects.requireNonNull(actorId, "actorId");
        displayName = Objects.requireNonNull(displayName, "displayName");
        baseSkinRef = Objects.requireNonNull(baseSkinRef, "baseSkinRef");
        defaultHeldItem = Objects.requireNonNull(defaultHeldItem, "defaultHeldItem");
        notes = Objects.requireNonNull(notes, "notes");
        colorTag = Objects.requireNonNull(colorTag, "colorTag");
    }
}
