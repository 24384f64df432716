/*
 * Tests skin handling: importing a PNG into the game's "HollywoodCraft Skin" folder, reporting
 * asset status, assigning an actor's base skin and adding a skin-swap event to a take. The
 * harness's game directory is a "game" subfolder of the temp dir, so source files can be created
 * outside it. boot records one short take for "hero", which gives the project an actor and the
 * skin_hero reference the tests use, and keeps the take id for swap commands. The second test
 * compares the whole project before and after, so each refused command must leave it unchanged.
 */
package com.dorlanex.hollywoodcraft.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.project.AssetType;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TakeEvent;
import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

/** Job 4: /hc_asset import_skin|status, /hc_actor set_skin and /hc_take add_skin_swap. */
class SkinCommandsTest {
    @TempDir
    static Path dir;
    static ClientHarness client;
    static String takeId;

    @BeforeAll
    static void boot() throws Exception {
        // Using a subfolder keeps the "my skins" and "notes.png" source files outside the game
        // directory.
        client = new ClientHarness(dir.resolve("game"));
        // Recording a take creates actor hero, whose own skin reference is skin_hero.
        client.run("/hc_record start hero\ntick 5\n/hc_record stop");
        // The only take recorded so far, used as the target of skin-swap commands.
        takeId = client.project().takes().get(0).takeId();
    }

    @Test
    void aSkinIsImportedAssignedAndSwappedIn() throws Exception {
        // A folder name with a space checks that a quoted path is read as one argument.
        Path source = Files.createDirectories(dir.resolve("my skins")).resolve("red.png");
        // A blank 64x64 ARGB image is still a real PNG, so it passes the image check.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", source.toFile());
        // A path with a space has to be quoted.
        assertEquals("Skin imported: assetId=red path=HollywoodCraft Skin/red.png\n",
            client.run("/hc_asset import_skin red \"" + source + "\" Red Cape"));
        byte[] bytes = Files.readAllBytes(source);
        // The import is a byte-for-byte copy inside the game directory.
        assertArrayEquals(bytes, Files.readAllBytes(client.gameDir.resolve("HollywoodCraft Skin/red.png")));
        // The stored checksum is the SHA-256 of the file bytes as lowercase hex, which
        // HexFormat.of() produces.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        SceneProject project = client.project();
        // Words after the path become the asset label "Red Cape".
        assertEquals(new ProjectAsset("red", AssetType.SKIN, "HollywoodCraft Skin/red.png", Optional.of(sha256), "Red Cape"),
            project.assets().stream().filter(asset -> asset.assetId().equals("red")).findFirst().orElseThrow());

        // The recorded actor's own skin reference has no file yet; red is not used.
        client.run("/hc_actor set_skin hero skin_hero");
        // total=2 is skin_hero plus red. skin_hero is referenced by the actor but has no file. red
        // is referenced by nothing, so it is the one orphan.
        assertEquals("Asset status: total=2 skins=2 referencedSkins=1 missingReferencedSkinFiles=1 orphanSkins=1\n", client.run("/hc_asset status"));
        assertEquals("Actor skin updated: actorId=hero baseSkinRef=red\n", client.run("/hc_actor set_skin hero red"));
        assertEquals("Skin swap event added: takeId=" + takeId + " tick=3 assetId=skin_hero\n",
            client.run("/hc_take add_skin_swap " + takeId + " 3 skin_hero"));
        // Now red is referenced by the actor and skin_hero by the swap event, so there are no
        // orphans. skin_hero's file is still missing.
        assertEquals("Asset status: total=2 skins=2 referencedSkins=2 missingReferencedSkinFiles=1 orphanSkins=0\n", client.run("/hc_asset status"));

        project = client.project();
        assertEquals("red", project.actors().get(0).baseSkinRef());
        // The swap is stored as a "skin_swap" event whose payload holds the asset id as a JSON
        // string.
        assertTrue(project.takes().get(0).events().contains(new TakeEvent(3, "skin_swap", Map.of("assetId", new JsonPrimitive("skin_hero")))));
    }

    @Test
    void missingFilesNonImagesAndUnknownIdsAreRefused() throws Exception {
        // A text file named .png checks that the content, not the extension, is checked.
        Path notes = Files.writeString(dir.resolve("notes.png"), "not an image");
        SceneProject before = client.project();
        assertTrue(client.run("/hc_asset import_skin ghost " + dir.resolve("missing.png")).startsWith("[error] Asset source file not found: "));
        assertTrue(client.run("/hc_asset import_skin ghost " + notes).startsWith("[error] Invalid PNG image: "));
        assertEquals("[error] Unknown assetId: ghost\n", client.run("/hc_actor set_skin hero ghost"));
        assertEquals("[error] Unknown actorId: nobody\n", client.run("/hc_actor set_skin nobody skin_hero"));
        assertEquals("[error] Unknown takeId: take_none\n", client.run("/hc_take add_skin_swap take_none 1 skin_hero"));
        assertEquals("[error] Unknown assetId: ghost\n", client.run("/hc_take add_skin_swap " + takeId + " 1 ghost"));
        // None of the refused commands above changed the project.
        assertEquals(before, client.project());
        // A failed import leaves no copied file behind.
        assertTrue(Files.notExists(client.gameDir.resolve("HollywoodCraft Skin/ghost.png")));
    }
}
