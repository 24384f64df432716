package com.dorlanex.hollywoodcraft.client.ui;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackService;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectRuntime;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;

/** What the HUD tests share: the client's frame read back in GUI units, the saved layout, and project set-ups. */
final class Hud {
    private Hud() {
    }

    /** The last rendered frame (pixels are GUI units times 2). */
    static BufferedImage shot(ClientHarness client) throws Exception {
        Path file = client.gameDir.resolve("frame.png");
        client.run("screenshot " + file);
        return ImageIO.read(file.toFile());
    }

    /** GUI box {minX, minY, maxX, maxY} of the pixels of this RGB colour inside the GUI rectangle, or null. */
    static int[] box(BufferedImage frame, int rgb, int x0, int y0, int x1, int y1) {
        int[] box = null;
        for (int y = y0 * 2; y < y1 * 2; y++) {
            for (int x = x0 * 2; x < x1 * 2; x++) {
                if ((frame.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    box = box == null ? new int[] {x, y, x, y} : new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box == null ? null : new int[] {box[0] / 2, box[1] / 2, box[2] / 2, box[3] / 2};
    }

    static JsonObject layout(ClientHarness client) throws Exception {
        return JsonParser.parseString(Files.readString(client.gameDir.resolve("hollywoodcraft/overlay_layout.json"))).getAsJsonObject();
    }

    static SceneProjectRuntime projects() {
        return HollywoodCraftClientRuntime.get().projectRuntime();
    }

    static SceneProject project(ClientHarness client) throws Exception {
        return projects().currentProject(client.gameDir);
    }

    /** Stores the project as the client's current one. */
    static SceneProject store(ClientHarness client, SceneProject project) throws Exception {
        return projects().replaceProject(client.gameDir, project);
    }

    /** Appends a take of actorId walking in a straight line from a to b over ticks (20 Hz). */
    static SceneProject walk(ClientHarness client, String actorId, int ticks, Vector3 a, Vector3 b) throws Exception {
        RecordedTake take = new RecordedTake("take_" + actorId, actorId, actorId, Instant.now(), ticks, 20, List.of(
                new TakeFrame(0, a, 0, 0, 0, "standing", false, false, true, "minecraft:air"),
                new TakeFrame(ticks, b, 0, 0, 0, "standing", false, false, true, "minecraft:air")), List.of());
        return projects().appendTake(client.gameDir, take, actorId);
    }

    /** Adds a camera track with a keyframe at each frame, all at pos. */
    static SceneProject camera(ClientHarness client, Vector3 pos, int... frames) throws Exception {
        CameraTrackService cameras = new CameraTrackService();
        CameraTrackService.CameraTrackMutation made = cameras.createCameraTrackWithKeyframe(project(client), frames[0], pos, 0, 0, 70);
        for (int i = 1; i < frames.length; i++) {
            made = cameras.addKeyframeToTrack(made.project(), made.trackId(), frames[i], pos, 0, 0, 70);
        }
        return store(client, made.project());
    }

    /** The level's actor entities (remote players), the local player left out. */
    static List<Entity> actors() {
        return Minecraft.m_91087_().f_91073_.entities().stream().filter(e -> e instanceof RemotePlayer).toList();
    }
}
