/*
 * Holds one process-wide instance that owns the project, recording, playback, export, autosave and
 * overlay HUD components, handing each out through a getter so that all callers share the same
 * objects. onClientTick runs the per-tick work in a fixed order: HUD, then recording, then
 * playback, then export and autosave. Recording is skipped while there is no local player. Export
 * and autosave are skipped while minecraft.f_91069_ is null, because both need its path as the
 * game directory. Export receives the playback runtime and autosave receives the project runtime,
 * so these components reach each other only through this object.
 */
package com.dorlanex.hollywoodcraft.client.bootstrap;

import com.dorlanex.hollywoodcraft.client.autosave.ProjectAutosaveRuntime;
import com.dorlanex.hollywoodcraft.client.export.SceneExportRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectRuntime;
import com.dorlanex.hollywoodcraft.client.recording.RecordingSession;
import com.dorlanex.hollywoodcraft.client.ui.HollywoodCraftOverlayHud;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class HollywoodCraftClientRuntime {
    /**
     * Created when the class loads, and the private constructor keeps it the only instance.
     */
    private static final HollywoodCraftClientRuntime INSTANCE = new HollywoodCraftClientRuntime();

    private final SceneProjectRuntime projectRuntime = new SceneProjectRuntime();
    private final RecordingSession recordingSession = new RecordingSession();
    private final ScenePlaybackRuntime playbackRuntime = new ScenePlaybackRuntime();
    private final SceneExportRuntime exportRuntime = new SceneExportRuntime();
    private final ProjectAutosaveRuntime autosaveRuntime = new ProjectAutosaveRuntime();
    private final HollywoodCraftOverlayHud overlayHud = new HollywoodCraftOverlayHud();

    private HollywoodCraftClientRuntime() {
    }

    public static HollywoodCraftClientRuntime get() {
        return INSTANCE;
    }

    public SceneProjectRuntime projectRuntime() {
        return projectRuntime;
    }

    public RecordingSession recordingSession() {
        return recordingSession;
    }

    public ScenePlaybackRuntime playbackRuntime() {
        return playbackRuntime;
    }

    public SceneExportRuntime exportRuntime() {
        return exportRuntime;
    }

    public ProjectAutosaveRuntime autosaveRuntime() {
        return autosaveRuntime;
    }

    public HollywoodCraftOverlayHud overlayHud() {
        return overlayHud;
    }

    public void onClientTick(Minecraft minecraft) {
        overlayHud.onClientTick(minecraft);

        LocalPlayer player = minecraft.f_91074_;
        if (player != null) {
            recordingSession.onClientTick(player);
        }

        playbackRuntime.onClientTick(minecraft);

        if (minecraft.f_91069_ != null) {
            Path gameDirectory = minecraft.f_91069_.toPath();
            exportRuntime.onClientTick(minecraft, gameDirectory, playbackRuntime);
            autosaveRuntime.onClientTick(gameDirectory, projectRuntime);
        }
    }
}
