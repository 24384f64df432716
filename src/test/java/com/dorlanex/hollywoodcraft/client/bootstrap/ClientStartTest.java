package com.dorlanex.hollywoodcraft.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.ui.TimelineBeginnerScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/** Jobs 7 and 8: the start on a fresh game directory, and the timeline screen. */
class ClientStartTest {
    @TempDir
    static Path dir;
    static ClientHarness client;
    static String bootLog;

    @BeforeAll
    static void boot() throws Exception {
        // The mod logs through slf4j-simple, which writes to System.err.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            client = new ClientHarness(dir.resolve("game"));
        } finally {
            System.setErr(err);
        }
        bootLog = log.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theStartLogsTheBootstrapAndRegistersAllNineCommands() {
        int initialized = bootLog.indexOf("hollywoodcraft bootstrap initialized");
        assertTrue(initialized >= 0 && bootLog.indexOf("Client bootstrap ready") > initialized, bootLog);
        assertTrue(Files.isDirectory(client.gameDir));

        // Each root with a subcommand that parses: a handler's own reply, never a syntax error.
        String[] commands = {"hc_record status", "hc_play status", "hc_timeline open", "hc_camera status", "hc_asset status",
            "hc_actor set_skin nobody noskin", "hc_take add_skin_swap notake 0 noskin", "hc_export status", "hc_project autosave_status"};
        for (String command : commands) {
            String out = client.run("/" + command);
            assertFalse(out.isBlank() || out.contains("<--[HERE]"), command + " -> " + out);
        }
        assertEquals("[error] Unknown assetId: noskin\n", client.run("/hc_actor set_skin nobody noskin"));
        assertTrue(Files.isRegularFile(client.gameDir.resolve("hollywoodcraft/session_project.scene.json")));

        // Syntax errors print their message; unknown input is reported, not fatal.
        assertTrue(client.run("/hc_play seek -1").startsWith("[error] "));
        assertTrue(client.run("/hc_nothing").contains("Unknown or incomplete command"));
        assertTrue(client.run("walk").startsWith("Unknown input"));
    }

    @Test
    void timelineOpenShowsTheBeginnerScreen() throws Exception {
        assertEquals("Timeline screen opened.\n", client.run("/hc_timeline open"));
        assertInstanceOf(TimelineBeginnerScreen.class, Minecraft.m_91087_().f_91080_);
        // The screen renders in the next frame.
        Path shot = dir.resolve("screen.png");
        client.run("tick\nscreenshot " + shot);
        BufferedImage image = ImageIO.read(shot.toFile());
        // Frames start black; the screen paints its background over them (probed at the centre).
        assertTrue(image.getRGB(image.getWidth() / 2, image.getHeight() / 2) != 0xFF000000);
    }
}
