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

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;

/**
 * Job 3: the side dock at its default place (at the right edge, half way down less 30; PNJ button
 * 10 below its top, skins-folder button 38 below, handle 6 above) and the skin panel at its
 * default place (340x360, 16 from the right edge, centred vertically; header 20 high, tree rows at
 * y 24 + 14 i from x 6). The skin folder holds npc/bob.png and the player's own skin. The cursor
 * rests in the world at 640 640.
 */
class OverlaySkinPanelTest {
    @TempDir
    static Path dir;
    static ClientHarness client;
    static Path skins;
    /** The dock's and the skin panel's default top-left, the main panel's top (311 high, at the bottom). */
    static int dockX, dockY, panelX, panelY, main;

    @BeforeAll
    static void boot() throws Exception {
        skins = dir.resolve("game/HollywoodCraft Skin");
        skin("npc/bob.png");
        client = new ClientHarness(dir.resolve("game"));
        int width = Minecraft.m_91087_().m_91268_().m_85445_(), height = Minecraft.m_91087_().m_91268_().m_85446_();
        dockX = width - 108;
        dockY = Math.max(28, height / 2 - 30);
        panelX = Math.max(width - 356, 284);
        panelY = Math.max(48, height / 2 - 180);
        main = height - 319;
        client.run("key end\ntick");
    }

    private static void skin(String name) throws Exception {
        Files.createDirectories(skins.resolve(name).getParent());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", skins.resolve(name).toFile());
    }

    /** Opens the panel with a fresh scan; the Recording page hides the timeline window, which takes clicks first where it meets the panel's left part. */
    private static void openPanel() throws Exception {
        if (Files.exists(client.gameDir.resolve("hollywoodcraft/overlay_layout.json")) && Hud.layout(client).get("pnjPanelVisible").getAsBoolean()) {
            client.run("click " + (dockX + 48) + " " + (dockY + 10));
        }
        client.run("click " + (dockX + 48) + " " + (dockY + 10) + "\nclick 150 " + (main + 36) + "\ntick");
    }

    /** Drags tree row i out into the world and returns the actor it placed. */
    private static SceneActor dragOut(int row) throws Exception {
        int x = panelX + 46, y = panelY + 30 + 14 * row;
        int before = Hud.project(client).actors().size();
        client.run("click " + x + " " + y + " left down\nmouse " + x + " " + (y + 20) + "\ntick");
        // The placement preview shows while dragging.
        assertEquals(Hud.project(client).actors().size() + 1, Hud.actors().size());
        client.run("mouse 640 640\ntick\nclick 640 640 left up");
        SceneProject project = Hud.project(client);
        assertEquals(before + 1, project.actors().size());
        return project.actors().get(before);
    }

    @Test
    void draggingAListedSkinIntoTheWorldPlacesAnActor() throws Exception {
        client.run("player x=0.5 y=64 z=-6.5 yaw=180 pitch=0\ntick");
        openPanel();
        // Row 0 is the folder npc; a click expands it, so row 1 is bob.png.
        client.run("click " + (panelX + 46) + " " + (panelY + 30));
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
        // The take gets a clip on the timeline, so the preview shows the actor standing there.
        assertTrue(project.timeline().tracks().stream().flatMap(t -> t.clips().stream()).anyMatch(c -> c.sourceTakeId().equals(take.takeId())));
        assertTrue(Minecraft.m_91087_().f_91073_.entities().stream()
            .anyMatch(e -> e instanceof RemotePlayer && Math.abs(e.m_20185_() - 0.5) < 1e-9 && e.m_20189_() == -10.5));

        // A click without moving 8 px only selects.
        client.run("click " + (panelX + 46) + " " + (panelY + 44));
        assertEquals(project.actors().size(), Hud.project(client).actors().size());

        // Collapsed again, and with a new file seen on the rescan: npc, player_dev.png, zed.png.
        skin("zed.png");
        client.run("click " + (panelX + 46) + " " + (panelY + 30));
        openPanel();
        assertEquals("zed", dragOut(2).displayName());
    }

    @Test
    void skinsFolderButtonReportsOpenedOrNoDesktop() throws Exception {
        // The status line sits 287 below the main panel's top: green after a page switch, red on error.
        client.run("click 60 " + (main + 36) + "\ntick");
        assertNull(Hud.box(Hud.shot(client), 0xFF9A9A, 16, main + 285, 264, main + 299));
        client.run("click " + (dockX + 48) + " " + (dockY + 38) + "\ntick");
        assertTrue(Files.isDirectory(skins));
        int color = Desktop.isDesktopSupported() ? 0xB5FFB5 : 0xFF9A9A;
        assertNotNull(Hud.box(Hud.shot(client), color, 16, main + 285, 264, main + 299));
    }

    @Test
    void dockAndPanelMoveByTheirHandles() throws Exception {
        openPanel();
        // The dock's handle (6 above the PNJ button) moved by -200, 66; the panel's header by -50, -40.
        String handle = (dockX + 48) + " " + (dockY - 6), moved = (dockX - 152) + " " + (dockY + 60);
        String header = (panelX + 96) + " " + (panelY + 10), dropped = (panelX + 46) + " " + (panelY - 30);
        client.run("click " + handle + " left down\nmouse " + moved + "\ntick\nclick " + moved + " left up");
        client.run("click " + header + " left down\nmouse " + dropped + "\ntick\nclick " + dropped + " left up");
        JsonObject layout = Hud.layout(client);
        assertEquals(dockX - 200, layout.get("sideButtonsX").getAsInt());
        assertEquals(dockY + 66, layout.get("sideButtonsY").getAsInt());
        assertEquals(panelX - 50, layout.get("pnjPanelX").getAsInt());
        assertEquals(panelY - 40, layout.get("pnjPanelY").getAsInt());
        // Back where they were, for the other tests; the PNJ button moved with the dock.
        client.run("click " + dropped + " left down\nmouse " + header + "\ntick\nclick " + header + " left up\nclick " + (dockX - 152) + " " + (dockY + 75));
        assertEquals(false, Hud.layout(client).get("pnjPanelVisible").getAsBoolean());
        client.run("click " + moved + " left down\nmouse " + handle + "\ntick\nclick " + handle + " left up");
        assertEquals(dockY, Hud.layout(client).get("sideButtonsY").getAsInt());
        assertEquals(panelX, Hud.layout(client).get("pnjPanelX").getAsInt());
    }
}
