package com.dorlanex.hollywoodcraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Job 3: the side dock (PNJ button at 900 250, skins-folder button at 900 278, handle at y 234)
 * and the skin panel (header at y 100, tree rows at y 114 + 14 i from x 610). The skin folder
 * holds npc/bob.png and the player's own skin.
 */
class OverlaySkinPanelTest {
    @TempDir
    static Path dir;
    static ClientHarness client;
    static Path skins;

    @BeforeAll
    static void boot() throws Exception {
        skins = dir.resolve("game/HollywoodCraft Skin");
        skin("npc/bob.png");
        client = new ClientHarness(dir.resolve("game"));
        client.run("key end\ntick");
    }

    private static void skin(String name) throws Exception {
        Files.createDirectories(skins.resolve(name).getParent());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skins.resolve(name).toFile());
    }

    /** Opens the panel with a fresh scan; the Recording page hides the timeline window that lies over it. */
    private static void openPanel() throws Exception {
        if (Files.exists(client.gameDir.resolve("hollywoodcraft/overlay_layout.json")) && Hud.layout(client).get("pnjPanelVisible").getAsBoolean()) {
            client.run("click 900 250");
        }
        client.run("click 900 250\nclick 150 257\ntick");
    }

    /** Drags tree row i out into the world and returns the actor it placed. */
    private static SceneActor dragOut(int row) throws Exception {
        int y = 120 + 14 * row;
        int before = Hud.project(client).actors().size();
        client.run("click 650 " + y + " left down\nmouse 650 " + (y + 20) + "\ntick");
        // The placement preview shows while dragging.
        assertEquals(Hud.project(client).actors().size() + 1, Hud.actors().size());
        client.run("mouse 600 480\ntick\nclick 600 480 left up");
        SceneProject project = Hud.project(client);
        assertEquals(before + 1, project.actors().size());
        return project.actors().get(before);
    }

    @Test
    void draggingAListedSkinIntoTheWorldPlacesAnActor() throws Exception {
        client.run("player x=0.5 y=64 z=-6.5 yaw=180 pitch=0\ntick");
        openPanel();
        // Row 0 is the folder npc; a click expands it, so row 1 is bob.png.
        client.run("click 650 120");
        SceneActor bob = dragOut(1);
        assertEquals("bob", bob.displayName());
        SceneProject project = Hud.project(client);
        ProjectAsset asset = project.assets().stream().filter(a -> a.assetId().equals(bob.baseSkinRef())).findFirst().orElseThrow();
        assertEquals("HollywoodCraft Skin/npc/bob.png", asset.relativePath());
        // The pose take stands where the crosshair ends: 4 blocks ahead, nothing being hit.
        RecordedTake take = project.takes().stream().filter(t -> t.actorId().equals(bob.actorId())).findFirst().orElseThrow();
        Vector3 at = take.frames().get(0).position();
        assertEquals(-10.5, at.z(), 1e-9);
        assertEquals(0.5, at.x(), 1e-9);

        // A click without moving 8 px only selects.
        client.run("click 650 134");
        assertEquals(project.actors().size(), Hud.project(client).actors().size());

        // Collapsed again, and with a new file seen on the rescan: npc, player_dev.png, zed.png.
        skin("zed.png");
        client.run("click 650 120");
        openPanel();
        assertEquals("zed", dragOut(2).displayName());
    }

    @Test
    void skinsFolderButtonReportsOpenedOrNoDesktop() throws Exception {
        // The status line sits at y 508 of the main panel: green after a page switch, red on error.
        client.run("click 60 257\ntick");
        assertNull(Hud.box(Hud.shot(client), 0xFF9A9A, 16, 506, 264, 520));
        client.run("click 900 278\ntick");
        assertTrue(Files.isDirectory(skins));
        int color = Desktop.isDesktopSupported() ? 0xB5FFB5 : 0xFF9A9A;
        assertNotNull(Hud.box(Hud.shot(client), color, 16, 506, 264, 520));
    }

    @Test
    void dockAndPanelMoveByTheirHandles() throws Exception {
        openPanel();
        // The dock's handle from 900 234 to 700 300 (grabbed 6 above the button); the panel's
        // header from 700 100 to 650 60.
        client.run("click 900 234 left down\nmouse 700 300\ntick\nclick 700 300 left up");
        client.run("click 700 100 left down\nmouse 650 60\ntick\nclick 650 60 left up");
        JsonObject layout = Hud.layout(client);
        assertEquals(652, layout.get("sideButtonsX").getAsInt());
        assertEquals(306, layout.get("sideButtonsY").getAsInt());
        assertEquals(554, layout.get("pnjPanelX").getAsInt());
        assertEquals(50, layout.get("pnjPanelY").getAsInt());
        // Back where they were, for the other tests; the PNJ button moved with the dock.
        client.run("click 650 60 left down\nmouse 700 100\ntick\nclick 700 100 left up\nclick 700 315");
        assertEquals(false, Hud.layout(client).get("pnjPanelVisible").getAsBoolean());
        client.run("click 700 300 left down\nmouse 900 234\ntick\nclick 900 234 left up");
        assertEquals(240, Hud.layout(client).get("sideButtonsY").getAsInt());
        assertEquals(604, Hud.layout(client).get("pnjPanelX").getAsInt());
    }
}
