package com.dorlanex.hollywoodcraft.client.project;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Shared fixtures: fixed instants, a small take, and projects built from takes.
 */
public final class TestProjects {
    public static final Instant T0 = Instant.parse("2024-01-01T00:00:00Z");
    public static final Instant T1 = T0.plusSeconds(60);

    private TestProjects() {
    }

    public static Clock clock(Instant at) {
        return Clock.fixed(at, ZoneOffset.UTC);
    }

    /** A runtime whose new project is stamped T0 and whose appended takes are stamped T1. */
    public static SceneProjectRuntime runtime() {
        return new SceneProjectRuntime(new SceneProjectStore(), new SceneProjectFactory(clock(T0)), clock(T1));
    }

    /** A take sampled at 20 Hz with one frame at tick 0. */
    public static RecordedTake take(String takeId, String actorId, int durationTicks) {
        TakeFrame frame = new TakeFrame(0, new Vector3(1, 2, 3), 0, 0, 0, "standing", false, false, true, "minecraft:air");
        return new RecordedTake(takeId, actorId, "Take " + takeId, T0, durationTicks, 20, List.of(frame), List.of());
    }

    /** An empty project holding these takes, with a skin and an actor per actor id, and no timeline layout. */
    public static SceneProject withTakes(RecordedTake... takes) {
        SceneProject empty = new SceneProjectFactory(clock(T0)).createEmptyProject("p", "P");
        List<String> actorIds = Stream.of(takes).map(RecordedTake::actorId).distinct().toList();
        List<ProjectAsset> skins = actorIds.stream()
            .map(id -> new ProjectAsset("skin_" + id, AssetType.SKIN, "HollywoodCraft Skin/" + id + ".png", Optional.empty(), id))
            .toList();
        List<SceneActor> actors = actorIds.stream()
            .map(id -> new SceneActor(id, id, "skin_" + id, "minecraft:air", "", "#FFFFFF"))
            .toList();
        return new SceneProject(1, "p", "P", "1.20.1", "0.1.0-alpha", T0, T0, empty.settings(), skins, actors,
            List.of(takes), Timeline.empty(), empty.exportProfiles());
    }

    public static SceneProject with(SceneProject p, List<ProjectAsset> assets, Timeline timeline) {
        return new SceneProject(p.schemaVersion(), p.projectId(), p.projectName(), p.minecraftVersion(), p.modVersion(),
            p.createdAt(), p.updatedAt(), p.settings(), assets, p.actors(), p.takes(), timeline, p.exportProfiles());
    }
}
