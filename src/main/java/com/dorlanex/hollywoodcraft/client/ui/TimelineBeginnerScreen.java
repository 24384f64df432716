/*
 * Shows a text timeline editor for the current scene project. It loads the project through the
 * client runtime, lists its clips, and lets the user move a selection through them, shift or trim
 * the selected clip, and drive playback. Every edit goes through applyTimelineMutation, which
 * applies a TimelineProjectService change, recalculates the duration, saves with replaceProject,
 * rebuilds the clip list and restarts playback at the old playhead if playback was loaded. The
 * fields project, clips and selectedClipIndex are shared by all button handlers. Load, save and
 * playback errors are caught and shown through status instead of being thrown.
 */
package com.dorlanex.hollywoodcraft.client.ui;

import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TimelineBeginnerScreen extends Screen {
    private final Path gameDirectory;
    private final HollywoodCraftClientRuntime runtime;
    private final TimelineProjectService timelineService = new TimelineProjectService();

    /**
     * Stays null until a load succeeds, and both rendering and togglePlayback check for that
     * before using it.
     */
    private SceneProject project;
    /**
     * A snapshot taken from the project, rebuilt after every successful load or edit; it is empty
     * until the first load.
     */
    private List<TimelineProjectService.ClipRef> clips = List.of();
    /**
     * A value of -1 means no selection. It starts at 0, so the first load with clips selects the
     * first clip.
     */
    private int selectedClipIndex;
    /**
     * Holds the last outcome message, which render draws at y=140.
     */
    private String status = "Ready";

    public TimelineBeginnerScreen(Path gameDirectory) {
        super(Component.m_237113_("HollywoodCraft Timeline"));
        this.gameDirectory = gameDirectory;
        this.runtime = HollywoodCraftClientRuntime.get();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> m_7379_())
                .m_252987_(this.f_96543_ - 90, 8, 80, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), button -> loadProject())
                .m_252987_(10, 32, 70, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Play/Pause"), button -> togglePlayback())
                .m_252987_(88, 32, 90, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Stop"), button -> stopPlayback())
                .m_252987_(184, 32, 60, 20)
                .m_253136_());

        // Prev and Next wrap around the ends of the list (see selectClip).
        m_142416_(Button.m_253074_(Component.m_237113_("Prev Clip"), button -> selectClip(-1))
                .m_252987_(10, 58, 90, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Next Clip"), button -> selectClip(1))
                .m_252987_(106, 58, 90, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Move -10"), button -> moveSelectedClip(-10))
                .m_252987_(10, 84, 90, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Move +10"), button -> moveSelectedClip(10))
                .m_252987_(106, 84, 90, 20)
                .m_253136_());

        // The deltas are passed unchanged to trimClip, which decides what a positive or negative
        // trim means.
        m_142416_(Button.m_253074_(Component.m_237113_("TrimIn +1"), button -> trimSelectedClip(1, 0))
                .m_252987_(10, 110, 90, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("TrimIn -1"), button -> trimSelectedClip(-1, 0))
                .m_252987_(106, 110, 90, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("TrimOut +1"), button -> trimSelectedClip(0, 1))
                .m_252987_(202, 110, 100, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("TrimOut -1"), button -> trimSelectedClip(0, -1))
                .m_252987_(308, 110, 100, 20)
                .m_253136_());

        // Loading runs each time the buttons are built. Because selectedClipIndex is kept on the
        // instance, a rebuild keeps the selection, clamped to the new list.
        loadProject();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.m_280430_(this.f_96547_, this.f_96539_, 10, 10, 0xFFFFFF);
        guiGraphics.m_280488_(this.f_96547_, "Status: " + status, 10, 140, 0xB0B0B0);

        // Without a project only the title and status are drawn. The early return skips the
        // playback and timeline queries.
        if (project == null) {
            guiGraphics.m_280488_(this.f_96547_, "No project loaded", 10, 160, 0xFF8080);
            return;
        }

        ScenePlaybackRuntime.PlaybackStatus playbackStatus = runtime.playbackRuntime().status();
        guiGraphics.m_280488_(
                this.f_96547_,
                "Playback loaded=" + playbackStatus.loaded()
                        + " playing=" + playbackStatus.playing()
                        + " frame=" + String.format(Locale.ROOT, "%.2f", playbackStatus.playheadFrame()) + "/" + playbackStatus.durationFrames()
                        + " camera=" + playbackStatus.cameraActive(),
                10,
                160,
                0x80FF80
        );

        guiGraphics.m_280488_(
                this.f_96547_,
                "Tracks=" + project.timeline().tracks().size()
                        + " Clips=" + clips.size()
                        + " DurationFrames=" + project.timeline().durationFrames(),
                10,
                172,
                0x80FFFF
        );

        int y = 190;
        // At most 14 rows are drawn, 12 pixels apart from y=190, so the last row sits at 346.
        // Clips past the 14th can still be selected with Prev and Next but are not shown.
        for (int i = 0; i < clips.size() && i < 14; i++) {
            TimelineProjectService.ClipRef clip = clips.get(i);
            String marker = (i == selectedClipIndex) ? ">" : " ";
            String line = marker
                    + " " + clip.trackId()
                    + " | " + clip.clipId()
                    + " [" + clip.startFrame() + "-" + clip.endFrame() + "]"
                    + " trim(" + clip.trimInFrames() + "," + clip.trimOutFrames() + ")"
                    + " take=" + clip.sourceTakeId();
            guiGraphics.m_280488_(this.f_96547_, line, 10, y, (i == selectedClipIndex) ? 0xFFFFFF : 0xC0C0C0);
            y += 12;
        }
    }

    private void loadProject() {
        try {
            SceneProject loaded = runtime.projectRuntime().currentProject(gameDirectory);
            // If the project had to gain a timeline, the new version is saved, and the equality
            // check skips the write when nothing changed. The recalculated duration on the next
            // line is kept only in memory.
            SceneProject ensuredTimeline = timelineService.ensureTimelineInitialized(loaded);
            if (!ensuredTimeline.equals(loaded)) {
                loaded = runtime.projectRuntime().replaceProject(gameDirectory, ensuredTimeline);
            }
            project = timelineService.recalculateDuration(loaded);
            clips = timelineService.listClips(project);
            // Clamps the old selection to the new list: index 5 with 3 clips becomes 2. An index
            // of -1 stays -1 because min(-1, n) is -1.
            selectedClipIndex = clips.isEmpty() ? -1 : Math.min(selectedClipIndex, clips.size() - 1);
            status = "Project loaded";
        } catch (IOException | ProjectFormatException | ProjectValidationException exception) {
            status = "Load failed: " + exception.getMessage();
        }
    }

    private void togglePlayback() {
        if (project == null) {
            status = "Load a project first";
            return;
        }

        ScenePlaybackRuntime playback = runtime.playbackRuntime();
        ScenePlaybackRuntime.PlaybackStatus playbackStatus = playback.status();
        try {
            // When nothing is loaded yet, playback is started from the current project instead of
            // resumed.
            if (!playbackStatus.loaded()) {
                playback.start(Minecraft.m_91087_(), project);
                status = "Playback started";
                return;
            }

            if (playbackStatus.playing()) {
                playback.pause();
                status = "Playback paused";
            } else {
                playback.resume();
                status = "Playback resumed";
            }
        } catch (IllegalStateException exception) {
            status = "Playback error: " + exception.getMessage();
        }
    }

    /**
     * Stopping does not need a loaded project, so no null check is made.
     */
    private void stopPlayback() {
        runtime.playbackRuntime().stop(Minecraft.m_91087_());
        status = "Playback stopped";
    }

    private void selectClip(int direction) {
        if (clips.isEmpty()) {
            selectedClipIndex = -1;
            status = "No clip available";
            return;
        }

        // From no selection, the first press of either button selects index 0 without stepping.
        if (selectedClipIndex < 0) {
            selectedClipIndex = 0;
            return;
        }

        // With 3 clips, index 0 minus 1 gives -1 and wraps to 2, and index 2 plus 1 gives 3 and
        // wraps to 0.
        selectedClipIndex += direction;
        if (selectedClipIndex < 0) {
            selectedClipIndex = clips.size() - 1;
        }
        if (selectedClipIndex >= clips.size()) {
            selectedClipIndex = 0;
        }
    }

    private void moveSelectedClip(int deltaFrames) {
        TimelineProjectService.ClipRef clip = selectedClip();
        if (clip == null) {
            status = "No selected clip";
            return;
        }

        // The clip id is captured, so the mutation targets the clip by id, not by its position in
        // the list.
        applyTimelineMutation(
                current -> timelineService.moveClip(current, clip.clipId(), deltaFrames),
                "Clip moved by " + deltaFrames + " frames"
        );
    }

    private void trimSelectedClip(int trimInDelta, int trimOutDelta) {
        TimelineProjectService.ClipRef clip = selectedClip();
        if (clip == null) {
            status = "No selected clip";
            return;
        }

        applyTimelineMutation(
                current -> timelineService.trimClip(current, clip.clipId(), trimInDelta, trimOutDelta),
                "Clip trimmed"
        );
    }

    /**
     * The playback state is read before editing so it can be restored afterwards. The screen
     * fields change only after replaceProject returns, so a failed save leaves the previous
     * project and clips on screen.
     */
    private void applyTimelineMutation(UnaryOperator<SceneProject> mutation, String successMessage) {
        if (project == null) {
            status = "No project loaded";
            return;
        }

        try {
            ScenePlaybackRuntime playback = runtime.playbackRuntime();
            ScenePlaybackRuntime.PlaybackStatus playbackStatus = playback.status();
            // The playhead is rounded to a whole frame before the edit: 12.5 becomes 13 and 12.4
            // becomes 12.
            int frame = (int) Math.round(playbackStatus.playheadFrame());
            boolean wasPlaying = playbackStatus.playing();
            boolean wasLoaded = playbackStatus.loaded();

            SceneProject updated = mutation.apply(project);
            updated = timelineService.recalculateDuration(updated);
            // The saved project returned here is the one kept, and it is the one playback is
            // restarted with.
            updated = runtime.projectRuntime().replaceProject(gameDirectory, updated);
            project = updated;
            clips = timelineService.listClips(updated);
            // The index is only pulled back when it falls outside the list. Otherwise it keeps its
            // position even if the clips were reordered.
            if (selectedClipIndex >= clips.size()) {
                selectedClipIndex = clips.isEmpty() ? -1 : clips.size() - 1;
            }

            // Reload playback on the edited project, keeping the playhead and paused state.
            if (wasLoaded) {
                // Starting reloads the edited project. The seek then restores the saved frame, and
                // the pause restores the paused state when playback was not running.
                playback.start(Minecraft.m_91087_(), updated);
                playback.seek(frame);
                if (!wasPlaying) {
                    playback.pause();
                }
            }

            status = successMessage;
        } catch (IOException | ProjectFormatException | ProjectValidationException exception) {
            status = "Save failed: " + exception.getMessage();
        } catch (IllegalStateException exception) {
            // This error can only come from the playback reload, by which point the edit is
            // already saved and the screen fields are updated.
            status = "Playback reload failed: " + exception.getMessage();
        }
    }

    /**
     * Returns null for -1 or any index past the current list, and the callers report "No selected
     * clip" in that case.
     */
    private TimelineProjectService.ClipRef selectedClip() {
        if (selectedClipIndex < 0 || selectedClipIndex >= clips.size()) {
            return null;
        }
        return clips.get(selectedClipIndex);
    }
}
