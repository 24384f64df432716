/*
 * Boots one client holding a seven-frame take of actor "hero" and two imported 64x64 skins that
 * differ only in their top-left pixel. "red" is the base skin, and a swap to "blue" follows at
 * take tick 4. The first test walks /hc_play from start to stop, checking the spawned entities,
 * the actor's pose and skin texture, and the camera view. The second checks how /hc_camera add
 * stores keyframes in the project. Each test first stops playback and clears the camera track,
 * since both share the client and run in no fixed order.
 */
package com.dorlanex.hollywoodcraft.client.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/** Jobs 2 and 3: /hc_play over a recorded take with skins and a camera track, and /hc_camera. */
class PlaybackCommandsTest {
    @TempDir
    static Path dir;
    static ClientHarness client;
    static String takeId;

    @BeforeAll
    static void boot() throws Exception {
        client = new ClientHarness(dir);
        // Each skin gets a different top-left pixel so the two imports are distinct images; the
        // texture check later looks for "/red" or "/blue".
        for (String name : List.of("red", "blue")) {
            BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            skin.setRGB(0, 0, (name.equals("red") ? Color.RED : Color.BLUE).getRGB());
            ImageIO.write(skin, "png", dir.resolve(name + ".png").toFile());
        }
        // Seven frames: x runs 1..7 and yaw 10..70 over ticks 0..6.
        StringBuilder lines = new StringBuilder("player x=1 y=64 z=0 yaw=10\n/hc_record start hero\n");
        // The player line before /hc_record start sets the tick-0 pose, and each pass moves the
        // player and then ticks once: six ticks in all.
        for (int x = 2; x <= 7; x++) {
            lines.append("player x=").append(x).append(" yaw=").append(10 * x).append("\ntick\n");
        }
        client.run(lines + "/hc_record stop");
        // The take id is read from the saved project because the recorder generates it.
        takeId = client.project().takes().get(0).takeId();
        String out = client.run("/hc_asset import_skin red " + dir.resolve("red.png") + "\n/hc_asset import_skin blue " + dir.resolve("blue.png")
            + "\n/hc_actor set_skin hero red\n/hc_take add_skin_swap " + takeId + " 4 blue");
        // No "[error]" in the output means both imports, the base skin and the swap all succeeded.
        assertFalse(out.contains("[error]"), out);
    }

    private static OptionInstance<Integer> fov() {
        return Minecraft.m_91087_().f_91066_.m_231837_();
    }

    /**
     * Lists every entity in f_91073_ except f_91074_: the entities playback has spawned.
     */
    private static List<Entity> spawned() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_.entities().stream().filter(entity -> entity != minecraft.f_91074_).toList();
    }

    /**
     * The actor is the AbstractClientPlayer among the spawned entities; the other one is the
     * ArmorStand camera rig.
     */
    private static AbstractClientPlayer actor() {
        return (AbstractClientPlayer) spawned().stream().filter(AbstractClientPlayer.class::isInstance).findFirst().orElseThrow();
    }

    /**
     * Extracts the frame= token from the /hc_play status line.
     */
    private static String playhead() {
        return client.run("/hc_play status").replaceAll(".* frame=(\\S+) .*\n", "$1");
    }

    @Test
    void playbackSpawnsTheActorAdvancesTheHeadSwapsSkinsAndHandsTheViewToTheCamera() {
        Minecraft minecraft = Minecraft.m_91087_();
        client.run("/hc_play stop");
        assertEquals("[error] Playback is not loaded\n", client.run("/hc_play seek 2"));
        // A camera track over frames 0..3, shot at FOV 90.
        fov().m_231514_(90);
        client.run("/hc_camera clear\nplayer x=10 z=0 yaw=45 pitch=10\n/hc_camera add 0\nplayer x=13 yaw=90 pitch=0\n/hc_camera add 3");
        fov().m_231514_(70);

        // durationFrames=9 comes from 6 ticks × 1.5 frames per tick.
        assertEquals("Playback started: actors=1 clips=1 durationFrames=9 cameraActive=true\n", client.run("/hc_play start"));
        assertEquals(2, spawned().size());
        ArmorStand rig = (ArmorStand) spawned().stream().filter(ArmorStand.class::isInstance).findFirst().orElseThrow();
        // 30 fps: 1.5 frames a tick; frame 1.5 is take tick 1.
        client.run("tick");
        assertEquals("1.50", playhead());
        AbstractClientPlayer actor = actor();
        // Frame 1.5 is take tick 1, where x=2 and yaw=10×2=20.
        assertEquals(List.of(2.0, 20.0f, 20.0f), List.of(actor.m_20185_(), actor.m_146908_(), actor.m_6080_()));
        assertTrue(actor.m_108560_().toString().contains("/red"), actor.m_108560_().toString());
        assertSame(rig, minecraft.getCameraEntity());
        assertEquals(90, fov().m_231551_());

        // The swap to blue lands at take tick 4 (frame 6), not before.
        client.run("tick 2");
        // Two more ticks reach frame 4.5, which is take tick 3 (x=4); the skin is still red
        // because the swap is at tick 4.
        assertEquals(4.0, actor.m_20185_());
        assertTrue(actor.m_108560_().toString().contains("/red"));
        // One more tick reaches frame 6.0, which is take tick 4, so the blue skin is now shown.
        client.run("tick");
        assertTrue(actor.m_108560_().toString().contains("/blue"), actor.m_108560_().toString());
        client.run("/hc_play pause\ntick 3");
        // While paused, the three ticks leave the head at frame 6.
        assertEquals("6.00", playhead());

        // Seeking back rebuilds the skin; the camera sits on the frame-3 keyframe.
        assertEquals("Playback seek -> frame 3\n", client.run("/hc_play seek 3"));
        // Frame 3 is take tick 2 (x=3), which is before the swap, so the skin is rebuilt back to
        // red.
        assertEquals(3.0, actor.m_20185_());
        assertTrue(actor.m_108560_().toString().contains("/red"));
        // The rig stands at the frame-3 keyframe: the block centre of the eye position (x 13 →
        // 13.5, y 64 → 65.5, z 0 → 0.5) with yaw 90.
        assertEquals(List.of(13.5, 65.5, 0.5, 90.0f), List.of(rig.m_20185_(), rig.m_20186_(), rig.m_20189_(), rig.m_146908_()));

        // The head stops at the end with the last pose applied.
        client.run("/hc_play resume\ntick 10");
        // Resuming from frame 3, ten ticks would add 15 frames. The head stops at the 9-frame end
        // instead and playback turns itself off.
        assertEquals("Playback status: loaded=true playing=false frame=9.00 / 9 actors=1 clips=1 cameraActive=true\n", client.run("/hc_play status"));
        // The last pose is take tick 6: x=7, yaw=70.
        assertEquals(List.of(7.0, 70.0f), List.of(actor.m_20185_(), actor.m_146908_()));

        // A project change reloads playback in place (same frame, still paused); without a camera track the view and FOV are back.
        client.run("/hc_camera clear");
        // The frame and the paused state survive the reload, while cameraActive turns false.
        assertEquals("Playback status: loaded=true playing=false frame=9.00 / 9 actors=1 clips=1 cameraActive=false\n", client.run("/hc_play status"));
        assertSame(minecraft.f_91074_, minecraft.getCameraEntity());
        assertEquals(70, fov().m_231551_());
        assertEquals("Playback stopped.\n", client.run("/hc_play stop"));
        // After stop, the level holds no spawned entities.
        assertEquals(List.of(), spawned());
    }

    @Test
    void cameraKeyframesGoOnTheMainTrackAtThePlayersEyeBlock() throws Exception {
        client.run("/hc_play stop\n/hc_camera clear");
        assertEquals("Camera status: keyframes=0 playbackCameraActive=false\n", client.run("/hc_camera status"));
        // The keyframe stores the centre of the eye block, not the raw position: x 3.7 → 3.5 and z
        // -2.2 → -2.5, seen in the list below.
        assertEquals("Camera keyframe added at frame 20 (keyframes=1).\n", client.run("player x=3.7 y=64 z=-2.2 yaw=30 pitch=15\n/hc_camera add 20"));
        assertEquals("Camera keyframe added at frame 5 (keyframes=2).\n", client.run("player y=70.5\n/hc_camera add 5"));
        // The keyframes are kept in frame order, so the one added second (frame 5) comes first.
        assertEquals("Camera status: keyframes=2 firstFrame=5 lastFrame=20 playbackCameraActive=false\n", client.run("/hc_camera status"));

        SceneProject project = client.project();
        assertEquals("camera_main", project.timeline().cameraTracks().get(0).trackId());
        // With y raised to 70.5, the frame-5 keyframe sits in eye block 72, hence 72.5; the
        // frame-20 keyframe keeps 65.5 from y=64.
        assertEquals(List.of("5 3.5,72.5,-2.5 30.0/15.0 70.0", "20 3.5,65.5,-2.5 30.0/15.0 70.0"),
            project.timeline().cameraTracks().get(0).keyframes().stream().map(PlaybackCommandsTest::describe).toList());

        assertEquals("Camera track cleared (removed 2 keyframes).\n", client.run("/hc_camera clear"));
        // A second clear finds nothing to remove and says so instead of reporting zero removed.
        assertEquals("Camera track is already empty.\n", client.run("/hc_camera clear"));
        assertTrue(client.project().timeline().cameraTracks().stream().allMatch(track -> track.keyframes().isEmpty()));
    }

    /**
     * Formats a keyframe as "frame x,y,z yaw/pitch fov" so that a whole track compares as a list
     * of strings.
     */
    private static String describe(CameraKeyframe keyframe) {
        return keyframe.frame() + " " + keyframe.position().x() + "," + keyframe.position().y() + "," + keyframe.position().z()
            + " " + keyframe.yaw() + "/" + keyframe.pitch() + " " + keyframe.fov();
    }
}
