package com.dorlanex.hollywoodcraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Jobs 4, 5 and 7: the mouse in the world, camera to actor sync, and the debug paths. Each test
 * starts from the project the HUD made on opening: actor Dev standing at 0.5 64 0.5 (clip [0,30)).
 * The cursor rests at 640 640, below the timeline window, outside every HUD window.
 */
class OverlayWorldMouseTest {
    @TempDir
    static Path dir;
    static ClientHarness client;
    static SceneProject opened;
    /** The timeline strip's top-left (default window, centred but never left of x 276) and the main panel's top (311 high, at the bottom). */
    static int X, Y, panel;

    @BeforeAll
    static void boot() throws Exception {
        client = new ClientHarness(dir.resolve("game"));
        int height = Minecraft.m_91087_().m_91268_().m_85446_();
        X = Math.max(276, Minecraft.m_91087_().m_91268_().m_85445_() / 2 - 380) + 84;
        Y = Math.max(8, height / 2 - 150) + 44;
        panel = height - 311 - 8;
        client.run("key end\ntick");
        opened = Hud.project(client);
    }

    @BeforeEach
    void reset() throws Exception {
        // Buttons up and any possession ended (X), then the project as it was.
        client.run("click 640 640 left up\nclick 640 640 right up\nkey x");
        Hud.store(client, opened);
        // Facing Dev from 3 blocks south.
        client.run("player x=0.5 y=64 z=-2.5 yaw=0 pitch=0\ntick");
    }

    private static boolean looking() {
        return Minecraft.m_91087_().f_91067_.m_91600_();
    }

    private static Entity dev() {
        return Hud.actors().get(0);
    }

    private static Optional<Vector3> pose() throws Exception {
        return Hud.project(client).takes().stream().filter(t -> t.takeId().equals("take_pose_anchor_player_dev"))
                .findFirst().map(t -> t.frames().get(0).position());
    }

    private static CameraTrack camera() throws Exception {
        return Hud.project(client).timeline().cameraTracks().get(0);
    }

    @Test
    void rightPressOnAnActorPossessesItUntilX() throws Exception {
        client.run("click 640 640 right down");
        // The player takes the actor's place and looks around with the mouse.
        Vec3 player = Minecraft.m_91087_().f_91074_.m_20182_();
        assertEquals(0.5, player.f_82481_, 1e-9);
        assertTrue(looking());
        client.run("player x=3 z=1\ntick 2\nclick 640 640 right up\ntick");
        assertEquals(3.0, dev().m_20185_(), 1e-9);
        assertEquals(1.0, dev().m_20189_(), 1e-9);
        assertTrue(looking());
        assertTrue(pose().isEmpty());
        client.run("key x");
        assertEquals(new Vector3(3, 64, 1), pose().orElseThrow());
        assertFalse(looking());
    }

    @Test
    void leftDragMovesAnActorAndSavesItsPoseOnRelease() throws Exception {
        // Turned 30 degrees, the actor follows 4 blocks ahead of the eye (y 65.62).
        client.run("click 640 640 left down\nplayer yaw=-30\ntick 2");
        assertEquals(2.5, dev().m_20185_(), 1e-6);
        assertTrue(pose().isEmpty());
        client.run("click 640 640 left up");
        Vector3 saved = pose().orElseThrow();
        assertEquals(2.5, saved.x(), 1e-6);
        assertEquals(-2.5 + 4 * Math.cos(Math.toRadians(30)), saved.z(), 1e-6);
        // In look mode (a right press on nothing, then turned to the actor) a left press starts no drag.
        client.run("player yaw=180\ntick\nclick 640 640 right down\nplayer yaw=0\ntick\nclick 640 640 left down\n"
                + "player yaw=30\ntick\nclick 640 640 left up\nclick 640 640 right up");
        assertEquals(saved, pose().orElseThrow());
    }

    @Test
    void rightPressNearACameraKeyframeRecordsItsPathWhileHeld() throws Exception {
        // The keyframe sits 4 blocks ahead of the eye, where the crosshair ends.
        Hud.camera(client, new Vector3(0.5, 65.5, -2.5), 0);
        client.run("player z=-6.5\ntick\nclick 640 640 right down");
        assertTrue(looking());
        client.run("tick 2");
        assertEquals(1, camera().keyframes().size());
        client.run("player yaw=20\ntick 3\nplayer yaw=40 pitch=10\ntick 3\nclick 640 640 right up\ntick");
        assertFalse(looking());
        List<CameraKeyframe> path = camera().keyframes();
        assertTrue(path.size() > 2, path.toString());
        assertEquals(new Vector3(0.5, 64 + 1.62, -6.5), path.get(0).position());
        assertEquals(40.0, path.get(path.size() - 1).yaw(), 1e-6);
    }

    @Test
    void rightPressElsewhereLooksUntilRelease() throws Exception {
        client.run("player yaw=180\ntick\nclick 640 640 right down");
        assertTrue(looking());
        client.run("tick\nclick 640 640 right up");
        assertFalse(looking());
        assertTrue(pose().isEmpty());
    }

    @Test
    void linkingACameraRowToAnActorRetimesItToTheMarkers() throws Exception {
        Hud.camera(client, new Vector3(0, 70, 0), 0, 4, 8);
        // Ruler at Y, rows: master Y + 20, camera Y + 34, Dev Y + 48; 120 frames shown, frame f at
        // x X + 5.55 f. Markers at frames 10 and 20, Dev's row then the camera row selected.
        client.run("key ctrl down\nclick " + (X + 56) + " " + (Y + 6) + "\nclick " + (X + 111) + " " + (Y + 6) + "\nkey ctrl up\nclick "
                + (X + 24) + " " + (Y + 55) + "\nclick " + (X + 24) + " " + (Y + 41));
        assertEquals(List.of(0, 4, 8), frames());
        // Advanced mode, the button list scrolled by 6: the link button is the 10th shown.
        client.run("click 196 " + (panel + 34) + "\nmouse 100 " + (panel + 79) + "\n" + "scroll -1\n".repeat(6) + "click 100 " + (panel + 229));
        // The track's span now runs over Dev's clip [0,30) through the anchors 0, 10, 20, 30.
        assertEquals(List.of(0, 15, 30), frames());
        // A marker added later retimes the linked track again: anchors 0, 5, 10, 20, 30.
        client.run("key ctrl down\nclick " + (X + 28) + " " + (Y + 6) + "\nkey ctrl up");
        assertEquals(List.of(0, 10, 30), frames());
    }

    private static List<Integer> frames() throws Exception {
        return camera().keyframes().stream().map(CameraKeyframe::frame).toList();
    }

    @Test
    void debugPathsDrawOverCameraAndActorTrajectories() throws Exception {
        // Paths are on from the start; a failure while drawing would end the tick with an error.
        Hud.camera(client, new Vector3(0, 70, 0), 0, 20);
        Hud.walk(client, "runner", 40, new Vector3(0, 64, 5), new Vector3(4, 64, 5));
        assertEquals("", client.run("tick 3\nclick " + (X + 24) + " " + (Y + 41) + "\nplayer yaw=90\ntick 3"));
    }
}
