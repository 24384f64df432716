package com.dorlanex.hollywoodcraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Job 1's window handling (header moves, corner resizes down to 420x190) and job 6 (positions,
 * sizes and visibility kept in overlay_layout.json across closing and reopening). The game starts
 * with a saved layout: timeline window at 300,20 sized 600x250, skin panel shown at 620,290.
 * The timeline window's bottom-right corner is marked by an opaque 0x9A9A9A L.
 */
class OverlayLayoutTest {
    private static final int CORNER = 0x9A9A9A;
    @TempDir
    static Path dir;
    static ClientHarness client;

    @BeforeAll
    static void boot() throws Exception {
        Path layout = dir.resolve("game/hollywoodcraft/overlay_layout.json");
        Files.createDirectories(layout.getParent());
        Files.writeString(layout, "{\"timelineWindowX\":300,\"timelineWindowY\":20,\"timelineWindowWidth\":600,"
                + "\"timelineWindowHeight\":250,\"pnjPanelX\":620,\"pnjPanelY\":290,\"pnjPanelWidth\":240,"
                + "\"pnjPanelHeight\":220,\"pnjPanelVisible\":true,\"sideButtonsX\":8,\"sideButtonsY\":30}");
        client = new ClientHarness(dir.resolve("game"));
    }

    private static int[] corner() throws Exception {
        BufferedImage frame = Hud.shot(client);
        return Hud.box(frame, CORNER, 0, 0, frame.getWidth() / 2, frame.getHeight() / 2);
    }

    @Test
    void windowsMoveResizeAndComeBackWhereTheyWereLeft() throws Exception {
        client.run("key end\ntick");
        assertArrayEquals(new int[] {888, 258, 899, 269}, corner());
        // The skin panel is shown as saved: its header colour at 630,295 (black without it).
        assertNotEquals(0, Hud.shot(client).getRGB(1260, 590) & 0xFFFFFF);

        // The header moves the window (grabbed 100,10 from its corner); the corner resizes it,
        // never below 420x190.
        client.run("click 400 30 left down\nmouse 350 60\ntick\nclick 350 60 left up");
        client.run("click 844 294 left down\nmouse 300 100\ntick\nclick 300 100 left up\ntick");
        assertArrayEquals(new int[] {658, 228, 669, 239}, corner());
        // Dragged past the screen's edge it stops 8 inside.
        client.run("click 400 60 left down\nmouse -500 -500\ntick\nclick -500 -500 left up");

        client.run("key end\ntick");
        JsonObject saved = Hud.layout(client);
        assertEquals(8, saved.get("timelineWindowX").getAsInt());
        assertEquals(8, saved.get("timelineWindowY").getAsInt());
        assertEquals(420, saved.get("timelineWindowWidth").getAsInt());
        assertEquals(190, saved.get("timelineWindowHeight").getAsInt());
        assertTrue(saved.get("pnjPanelVisible").getAsBoolean());
        client.run("key end\ntick");
        assertArrayEquals(new int[] {416, 186, 427, 197}, corner());
    }
}
