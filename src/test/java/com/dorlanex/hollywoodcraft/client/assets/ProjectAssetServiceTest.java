/*
 * Exercises the skin-asset service against a temporary game directory. Importing a PNG copies it
 * to "HollywoodCraft Skin/<assetId>.png" and records a SHA-256 of the stored bytes, an actor can
 * take an imported skin as its base, and takes gain skin_swap events. Each service call returns a
 * new SceneProject that the next call takes as input, so the tests chain calls and check the final
 * value. One test then hands the result to SceneProjectRuntime and reads it back through a fresh
 * runtime. Refusals are IllegalArgumentExceptions whose message starts with a fixed reason.
 */
package com.dorlanex.hollywoodcraft.client.assets;

import static com.dorlanex.hollywoodcraft.client.project.TestProjects.take;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.client.project.AssetType;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectRuntime;
import com.dorlanex.hollywoodcraft.client.project.TakeEvent;
import com.dorlanex.hollywoodcraft.client.project.TestProjects;
import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

class ProjectAssetServiceTest {
    @TempDir
    Path game;

    private final ProjectAssetService service = new ProjectAssetService();

    /**
     * Writes a blank, fully transparent square PNG with the given side length at a path relative
     * to the game directory. The parent folders are created first so that the write has a folder
     * to go into.
     */
    private Path writePng(String relativePath, int size) throws Exception {
        Path file = game.resolve(relativePath);
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        return file;
    }

    @Test
    void importAssignAndSwapSkinsThenPersistThroughTheRuntime() throws Exception {
        SceneProjectRuntime runtime = new SceneProjectRuntime();
        // The project built here already holds one skin asset, skin_alex. That is why the import
        // is expected at index 1, why skin_alex can be a swap target, and why two skins are
        // counted below.
        SceneProject project = runtime.appendTake(game, take("take1", "alex", 40), "Alex");
        Path png = writePng("downloads/hero.png", 64);

        // The source is given relative to the game directory here, while the second test passes an
        // absolute path, so both forms are accepted.
        SceneProject imported = service.importSkinAsset(game, project, "hero", "downloads/hero.png", "Hero");
        byte[] bytes = Files.readAllBytes(png);
        assertArrayEquals(bytes, Files.readAllBytes(game.resolve("HollywoodCraft Skin/hero.png")));
        // The expected checksum is the lowercase hex SHA-256 of the copied file, which for a PNG
        // source is byte-for-byte the source, as the line above checks.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        assertEquals(new ProjectAsset("hero", AssetType.SKIN, "HollywoodCraft Skin/hero.png", Optional.of(sha256), "Hero"),
            imported.assets().get(1));

        SceneProject assigned = service.assignActorBaseSkin(imported, "alex", "hero");
        assertEquals("hero", assigned.actors().get(0).baseSkinRef());
        SceneProject swapped = service.addSkinSwapEvent(assigned, "take1", 10, "skin_alex");
        assertEquals(List.of(new TakeEvent(10, "skin_swap", Map.of("assetId", new JsonPrimitive("skin_alex")))),
            swapped.takes().get(0).events());
        // The referenced set merges the actor's base skin ("hero") with the assetId in the swap
        // event payload ("skin_alex").
        assertEquals(Set.of("hero", "skin_alex"), service.collectReferencedSkinAssetIds(swapped));
        assertEquals(2, service.countSkinAssets(swapped));

        // replaceProject writes the project under the game directory; a second runtime that reads
        // the same directory returns an equal value, so the whole chain survives a round trip to
        // disk.
        runtime.replaceProject(game, swapped);
        assertEquals(swapped, new SceneProjectRuntime().currentProject(game));
    }

    @Test
    void reimportReplacesTheSkinAndSwapEventsStretchTheTake() throws Exception {
        SceneProject project = TestProjects.withTakes(take("take1", "alex", 40));
        writePng("a.png", 8);
        writePng("b.png", 16);
        SceneProject first = service.importSkinAsset(game, project, "hero", game.resolve("a.png").toString(), "Hero");
        // Importing again under the same id replaces the entry in place: the list size and index 1
        // stay the same, while the label, checksum and stored file change.
        SceneProject second = service.importSkinAsset(game, first, "hero", "b.png", "Hero 2");
        assertEquals(first.assets().size(), second.assets().size());
        assertEquals("Hero 2", second.assets().get(1).label());
        assertNotEquals(first.assets().get(1).checksum(), second.assets().get(1).checksum());
        assertArrayEquals(Files.readAllBytes(game.resolve("b.png")), Files.readAllBytes(game.resolve("HollywoodCraft Skin/hero.png")));
        // A JPEG is stored as PNG data under the .png name; the checksum covers the stored bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", game.resolve("c.jpg").toFile());
        SceneProject fromJpeg = service.importSkinAsset(game, second, "hero", "c.jpg", "Hero 3");
        byte[] stored = Files.readAllBytes(game.resolve("HollywoodCraft Skin/hero.png"));
        // Bytes 1 to 3 of every PNG file are the ASCII signature "PNG", so this proves the JPEG
        // source was re-encoded rather than copied.
        assertEquals("PNG", new String(stored, 1, 3, StandardCharsets.US_ASCII));
        assertEquals(Optional.of(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(stored))),
            fromJpeg.assets().get(1).checksum());

        // A swap past the end lengthens the take; events stay in tick order, later ones after earlier ones at the same tick.
        SceneProject swapped = service.addSkinSwapEvent(service.addSkinSwapEvent(service.addSkinSwapEvent(
            second, "take1", 150, "hero"), "take1", 150, "skin_alex"), "take1", 5, "hero");
        // The innermost call runs first: hero at 150, then skin_alex at 150, then hero at 5. The
        // take was 40 ticks, and the tick-150 swap stretches it to 150.
        RecordedTake take = swapped.takes().get(0);
        assertEquals(150, take.durationTicks());
        assertEquals(List.of("hero", "hero", "skin_alex"),
            take.events().stream().map(event -> event.payload().get("assetId").getAsString()).toList());
        assertEquals(List.of(5, 150, 150), take.events().stream().map(TakeEvent::tick).toList());
    }

    @Test
    void badInputIsRefusedWithAReason() throws Exception {
        // This file exists but is not an image, so the "Invalid PNG image" case gets past the
        // not-found check and fails when decoded.
        Files.writeString(game.resolve("notes.txt"), "not an image");
        SceneProject base = TestProjects.withTakes(take("take1", "alex", 40));
        List<ProjectAsset> assets = new ArrayList<>(base.assets());
        // An IMAGE asset gives assignActorBaseSkin an id that exists but is not a skin.
        assets.add(new ProjectAsset("pic", AssetType.IMAGE, "pic.png", Optional.empty(), "Pic"));
        SceneProject project = TestProjects.with(base, assets, base.timeline());

        // The source "notes.txt" would also be refused, so the blank-id reason must win: " "
        // counts as blank and is checked before the file is read.
        assertRefused("assetId must not be blank", () -> service.importSkinAsset(game, project, " ", "notes.txt", "X"));
        assertRefused("Asset source file not found", () -> service.importSkinAsset(game, project, "x", "missing.png", "X"));
        assertRefused("Invalid PNG image", () -> service.importSkinAsset(game, project, "x", "notes.txt", "X"));
        assertRefused("Unknown assetId: nope", () -> service.assignActorBaseSkin(project, "alex", "nope"));
        assertRefused("Asset is not a skin: pic", () -> service.assignActorBaseSkin(project, "alex", "pic"));
        assertRefused("Unknown actorId: bob", () -> service.assignActorBaseSkin(project, "bob", "skin_alex"));
        assertRefused("Unknown takeId: nope", () -> service.addSkinSwapEvent(project, "nope", 0, "skin_alex"));
        assertRefused("tick must be >= 0", () -> service.addSkinSwapEvent(project, "take1", -1, "skin_alex"));
        // None of the refused imports leaves a stored file behind for id "x".
        assertTrue(Files.notExists(game.resolve("HollywoodCraft Skin/x.png")));
    }

    /**
     * The check uses startsWith, so a message may add detail after the reason; the actual message
     * is shown if the assertion fails.
     */
    private static void assertRefused(String expected, Executable call) {
        IllegalArgumentException exception = assertThrows(IllegalArgumentException.class, call);
        assertTrue(exception.getMessage().startsWith(expected), exception.getMessage());
    }
}
