/*
 * Counts client ticks and asks the project runtime to autosave once the count reaches an interval
 * taken from the project's autoSaveSeconds setting. It also keeps the last save time and last
 * error for status(). Every method is synchronized on the instance, so status() never sees the
 * counter and interval mid-update.
 */
package com.dorlanex.hollywoodcraft.client.autosave;

import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectRuntime;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;

public final class ProjectAutosaveRuntime {
    private int tickCounter;
    /**
     * At 20 ticks per second this is 60 seconds. status() reports it until the first tick replaces
     * it.
     */
    private int intervalTicks = 20 * 60;
    /**
     * Null until the first successful autosave.
     */
    private Instant lastAutosaveAt;
    private String lastError = "";

    public synchronized void onClientTick(Path gameDirectory, SceneProjectRuntime projectRuntime) {
        Objects.requireNonNull(gameDirectory, "gameDirectory");
        Objects.requireNonNull(projectRuntime, "projectRuntime");

        try {
            SceneProject project = projectRuntime.currentProject(gameDirectory);
            // The interval is recomputed on every tick, so setting changes apply at once. It has a
            // floor of 20: autoSaveSeconds 30 gives 600, while 0 or a negative value gives 20.
            intervalTicks = Math.max(20, project.settings().autoSaveSeconds() * 20);
            tickCounter++;
            if (tickCounter < intervalTicks) {
                return;
            }

            lastAutosaveAt = projectRuntime.autosave(gameDirectory).lastAutosaveAt();
            lastError = "";
            tickCounter = 0;
        } catch (IOException | ProjectFormatException | ProjectValidationException exception) {
            lastError = exception.getMessage();
            HollywoodCraftMod.LOGGER.error("Autosave failed", exception);
            // The counter resets on failure too, so a failing save waits a full interval instead
            // of retrying on every tick.
            tickCounter = 0;
        }
    }

    public synchronized AutosaveRuntimeStatus status() {
        int ticksUntilNext = Math.max(0, intervalTicks - tickCounter);
        return new AutosaveRuntimeStatus(intervalTicks, ticksUntilNext, lastAutosaveAt, lastError);
    }

    /**
     * A manual save restarts the countdown and clears any earlier error.
     */
    public synchronized void recordManualAutosave(Instant autosavedAt) {
        lastAutosaveAt = Objects.requireNonNull(autosavedAt, "autosavedAt");
        tickCounter = 0;
        lastError = "";
    }

    public record AutosaveRuntimeStatus(int intervalTicks, int ticksUntilNext, Instant lastAutosaveAt, String lastError) {
    }
}
