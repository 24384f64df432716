package com.dorlanex.hollywoodcraft.client.ui;

import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackService;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class HollywoodCraftOverlayHud {
    private static final int CONTEXT_MENU_W = 116;

    private final CameraTrackService cameraTrackService = new CameraTrackService();
    private final TimelineProjectService timelineService = new TimelineProjectService();
    /**
     * Maps a camera track id to one actor id. A later drag onto another actor replaces the earlier
     * actor for that track.
     */
    private final Map<String, String> cameraTrackActorLinks = new HashMap<>();
    private final List<CameraSyncLink> cameraSyncLinks = new ArrayList<>();
    private String selectedTimelineClipId;
    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    private int timelineScrubFrame;
    /**
     * Kept non-negative, free of duplicates and in ascending order by addTimelineMarker.
     */
    private final List<Integer> timelineMarkers = new ArrayList<>();
    private int timelineWindowX = -1;
    private int timelineWindowY = -1;
    private int timelineWindowWidth = 760;
    private int timelineWindowHeight = 300;
    private WindowDragMode timelineWindowDragMode = WindowDragMode.NONE;
    private int timelineWindowGrabX;
    private int timelineWindowGrabY;
    private int mainPanelX = -1;
    private int mainPanelY = -1;
    private int mainPanelGrabX;
    private int mainPanelGrabY;
    private int sideButtonsX = -1;
    private int sideButtonsY = -1;
    private int sideButtonsGrabX;
    private int sideButtonsGrabY;
    private int pnjPanelX = -1;
    private int pnjPanelY = -1;
    private int pnjPanelWidth = 340;
    private int pnjPanelHeight = 360;
    private WindowDragMode pnjWindowDragMode = WindowDragMode.NONE;
    private int pnjWindowGrabX;
    private int pnjWindowGrabY;
    private boolean timelineContextMenuVisible;
    private int timelineContextX;
    private int timelineContextY;
    private String timelineContextRowId;
    private TimelineRowType timelineContextRowType;
    private boolean timelineRenameVisible;
    private int timelineRenameX;
    private int timelineRenameY;
    private String timelineRenameRowId;
    private TimelineRowType timelineRenameRowType;
    private String timelineRenameValue = "";

    private enum WindowDragMode {
        NONE,
        MOVE,
        RESIZE
    }

    private enum TimelineRowType {
        MASTER,
        CAMERA,
        ACTOR,
        TRACK
    }

    private record HudLayout(
        int x0,
        int y0,
        int panelWidth,
        int panelHeight,
        int navY,
        int tabWidth,
        int sceneTabX,
        int recordingTabX,
        int modeToggleX,
        int buttonsY,
        int statusY
    ) {
    }

    private record TimelineRow(
        TimelineRowType type,
        String rowId,
        String label,
        String actorId,
        TimelineTrack track,
        List<CameraKeyframe> cameraKeyframes,
        int sourceIndex
    ) {
    }

    private record CameraSyncLink(String cameraTrackId, String actorId, int sourceFrame, int targetFrame) {
    }

    private record CursorPos(int x, int y) {
    }

    /**
     * The drop must land on an ACTOR row that has an actor id. The surface is rebuilt from the
     * window's content bounds so the cursor is tested against the current window geometry.
     */
    private void finishTimelineSyncLinkDrag(Minecraft minecraft, String cameraTrackId, int sourceFrame) {
        if (cameraTrackId == null || cameraTrackId.isBlank()) {
            return;
        }
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        TimelineSurface surface = buildTimelineSurface(
            project,
            timelineWindowContentX(),
            timelineWindowContentY(),
            timelineWindowContentW(),
            timelineWindowContentH()
        );
        CursorPos cursor = cursorPos(minecraft);
        Optional<TimelineRow> targetRowOpt = surface.rowAt(cursor.y());
        if (targetRowOpt.isEmpty()) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_sync_drag_invalid"));
            return;
        }
        TimelineRow targetRow = targetRowOpt.get();
        if (targetRow.type() != TimelineRowType.ACTOR || targetRow.actorId() == null || targetRow.actorId().isBlank()) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_sync_drag_actor_required"));
            return;
        }
        int targetFrame = surface.xToFrame(cursor.x());
        // The link and marker are stored before syncing. If the sync throws, both stay registered
        // and only the status reports the failure.
        cameraTrackActorLinks.put(cameraTrackId, targetRow.actorId());
        // Re-dragging the same source frame of a camera track onto the same actor replaces the
        // earlier target frame instead of adding a second link.
        cameraSyncLinks.removeIf(
            link -> link.cameraTrackId().equals(cameraTrackId)
                && link.actorId().equals(targetRow.actorId())
                && link.sourceFrame() == sourceFrame
        );
        cameraSyncLinks.add(new CameraSyncLink(cameraTrackId, targetRow.actorId(), sourceFrame, targetFrame));
        // The target frame becomes a marker so that the sync below can retime the linked camera
        // track to it.
        addTimelineMarker(targetFrame);
        try {
            // A count of 0 means no camera track changed, so the link is reported as registered
            // rather than applied.
            int synced = syncLinkedCameraTracksToMarkers(minecraft);
            if (synced > 0) {
                setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.timeline_sync_drag_applied", targetFrame, synced));
            } else {
                setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.timeline_sync_drag_registered", targetFrame));
            }
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_mutation_failed", exception.getMessage()));
        }
    }

    /**
     * Returns true whenever the click lands inside the timeline surface, even if no menu opens. It
     * returns false when no project loads or the click is outside. The menu opens only over the
     * label column left of surface.timelineX and never for the MASTER row.
     */
    private boolean handleTimelineRightClick(
        Minecraft minecraft,
        CursorPos cursor,
        int timelineX,
        int timelineY,
        int timelineWidth,
        int timelineHeight
    ) {
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return false;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        TimelineSurface surface = buildTimelineSurface(project, timelineX, timelineY, timelineWidth, timelineHeight);
        if (!surface.contains(cursor.x(), cursor.y())) {
            return false;
        }

        Optional<TimelineRow> rowHit = surface.rowAt(cursor.y());
        if (rowHit.isPresent() && cursor.x() < surface.timelineX() && rowHit.get().type() != TimelineRowType.MASTER) {
            // Keeps the menu inside the window, 6 px from the sides, below the top 26 px and above
            // the bottom 40 px. For example, with the window at x=100 and width 760, maxX = 100 +
            // 760 - 116 - 6 = 738.
            int minX = timelineWindowX + 6;
            int maxX = timelineWindowX + timelineWindowWidth - CONTEXT_MENU_W - 6;
            int minY = timelineWindowY + 20 + 6;
            int maxY = timelineWindowY + timelineWindowHeight - 32 - 8;
            timelineContextMenuVisible = true;
            // Math.max keeps the upper bound no lower than the lower bound when the window is too
            // small for the menu.
            timelineContextX = Mth.m_14045_(cursor.x(), minX, Math.max(minX, maxX));
            timelineContextY = Mth.m_14045_(cursor.y(), minY, Math.max(minY, maxY));
            timelineContextRowId = rowHit.get().rowId();
            timelineContextRowType = rowHit.get().type();
            // Opening the menu hides the rename dialog so only one popup is shown at a time.
            timelineRenameVisible = false;
            return true;
        }

        // A right-click elsewhere on the surface closes the menu but still counts as handled.
        timelineContextMenuVisible = false;
        return true;
    }

    /**
     * The menu has two 16 px rows: rename on top and delete below. A click outside the menu
     * returns false and leaves the menu visible.
     */
    private boolean handleTimelineContextMenuClick(Minecraft minecraft, CursorPos cursor) {
        if (!timelineContextMenuVisible) {
            return false;
        }
        int menuHeight = 16 * 2;
        if (!contains(cursor, timelineContextX, timelineContextY, CONTEXT_MENU_W, menuHeight)) {
            return false;
        }
        int renameY = timelineContextY;
        int deleteY = timelineContextY + 16;
        if (contains(cursor, timelineContextX, renameY, CONTEXT_MENU_W, 16)) {
            openTimelineRenameDialog(minecraft, timelineContextRowId, timelineContextRowType);
            timelineContextMenuVisible = false;
            return true;
        }
        if (contains(cursor, timelineContextX, deleteY, CONTEXT_MENU_W, 16)) {
            deleteTimelineRowByContext(minecraft, timelineContextRowId, timelineContextRowType);
            timelineContextMenuVisible = false;
            return true;
        }
        return true;
    }

    /**
     * Deletion reuses the selected-clip path by selecting the row with no clip. This replaces the
     * current timeline selection.
     */
    private void deleteTimelineRowByContext(Minecraft minecraft, String rowId, TimelineRowType rowType) {
        if (rowId == null || rowId.isBlank() || rowType == null || rowType == TimelineRowType.MASTER) {
            return;
        }
        selectedTimelineTrackId = rowId;
        selectedTimelineRowType = rowType;
        selectedTimelineClipId = null;
        deleteSelectedTimelineClip(minecraft);
    }

    /**
     * The stored dialog position is bounded against sw and sh with 8 px margins on every click.
     * The 72x14 OK and Cancel buttons sit 20 px above the box bottom. Any other click inside the
     * box is handled with no effect.
     */
    private boolean handleTimelineRenameClick(Minecraft minecraft, CursorPos cursor) {
        if (!timelineRenameVisible) {
            return false;
        }
        int boxW = 268;
        int boxH = 78;
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        timelineRenameX = Mth.m_14045_(timelineRenameX, 8, Math.max(8, sw - boxW - 8));
        timelineRenameY = Mth.m_14045_(timelineRenameY, 8, Math.max(8, sh - boxH - 8));
        int x = timelineRenameX;
        int y = timelineRenameY;

        if (!contains(cursor, x, y, boxW, boxH)) {
            return false;
        }

        int btnY = y + boxH - 20;
        int okX = x + 10;
        int cancelX = x + boxW - 82;
        if (contains(cursor, okX, btnY, 72, 14)) {
            applyTimelineRename(minecraft);
            return true;
        }
        if (contains(cursor, cancelX, btnY, 72, 14)) {
            timelineRenameVisible = false;
            return true;
        }
        return true;
    }

    /**
     * The label falls back to rowId when no track matches. Actor rows show the actor's display
     * name rather than the track label.
     */
    private void openTimelineRenameDialog(Minecraft minecraft, String rowId, TimelineRowType rowType) {
        if (rowId == null || rowId.isBlank() || rowType == null || rowType == TimelineRowType.MASTER) {
            return;
        }
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        String label = rowId;
        if (rowType == TimelineRowType.CAMERA) {
            for (CameraTrack track : project.timeline().cameraTracks()) {
                if (track.trackId().equals(rowId)) {
                    label = track.label();
                    break;
                }
            }
        } else if (rowType == TimelineRowType.ACTOR || rowType == TimelineRowType.TRACK) {
            for (TimelineTrack track : project.timeline().tracks()) {
                if (!track.trackId().equals(rowId)) {
                    continue;
                }
                if (rowType == TimelineRowType.ACTOR) {
                    String actorId = actorIdForTrack(track);
                    label = actorDisplayName(project, actorId);
                } else {
                    label = track.label();
                }
                break;
            }
        }
        timelineRenameVisible = true;
        timelineRenameRowId = rowId;
        timelineRenameRowType = rowType;
        timelineRenameValue = label == null ? "" : label;
        // The dialog opens where the context menu was.
        timelineRenameX = timelineContextX;
        timelineRenameY = timelineContextY;
    }

    /**
     * Input that is null or only whitespace is ignored entirely. Control characters are skipped,
     * and the value stops growing at 40 characters, so the rest of the input is dropped.
     */
    private void appendTimelineRenameText(String raw) {
        if (raw == null || raw.isBlank()) {
            return;
        }
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isISOControl(c)) {
                continue;
            }
            if (timelineRenameValue.length() >= 40) {
                return;
            }
            timelineRenameValue += c;
        }
    }

    /**
     * The dialog is hidden before any check, so an empty name or an invalid row closes it without
     * changing anything. The new name is trimmed first.
     */
    private void applyTimelineRename(Minecraft minecraft) {
        if (!timelineRenameVisible) {
            return;
        }
        String rowId = timelineRenameRowId;
        TimelineRowType rowType = timelineRenameRowType;
        String newLabel = timelineRenameValue == null ? "" : timelineRenameValue.trim();
        timelineRenameVisible = false;
        if (rowId == null || rowId.isBlank() || rowType == null || rowType == TimelineRowType.MASTER) {
            return;
        }
        if (newLabel.isBlank()) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_rename_empty"));
            return;
        }
        if (rowType == TimelineRowType.CAMERA) {
            applyTimelineMutation(
                minecraft,
                project -> cameraTrackService.renameTrackLabel(project, rowId, newLabel),
                tr("hollywoodcraft.overlay.status.timeline_renamed", rowId, newLabel)
            );
            return;
        }
        if (rowType == TimelineRowType.ACTOR) {
            applyTimelineMutation(
                minecraft,
                project -> renameActorAndTrack(project, rowId, newLabel),
                tr("hollywoodcraft.overlay.status.timeline_renamed", rowId, newLabel)
            );
            return;
        }
        if (rowType == TimelineRowType.TRACK) {
            applyTimelineMutation(
                minecraft,
                project -> timelineService.renameTrackLabel(project, rowId, newLabel),
                tr("hollywoodcraft.overlay.status.timeline_renamed", rowId, newLabel)
            );
        }
    }

    /**
     * Renames both the actor's display name and the track label. The SceneActor and SceneProject
     * records are rebuilt with every other field carried over, so argument order must follow their
     * constructors. When the track has no actor id, or no actor matches it, only the track label
     * changes.
     */
    private SceneProject renameActorAndTrack(SceneProject project, String trackId, String displayName) {
        String actorId = actorIdForTrackId(trackId);
        if (actorId == null) {
            return timelineService.renameTrackLabel(project, trackId, displayName);
        }
        List<SceneActor> actors = new ArrayList<>(project.actors());
        boolean actorChanged = false;
        for (int i = 0; i < actors.size(); i++) {
            SceneActor actor = actors.get(i);
            if (actor.actorId().equals(actorId)) {
                actors.set(
                    i,
                    new SceneActor(
                        actor.actorId(),
                        displayName,
                        actor.baseSkinRef(),
                        actor.defaultHeldItem(),
                        actor.notes(),
                        actor.colorTag()
                    )
                );
                actorChanged = true;
                break;
            }
        }
        SceneProject updated = project;
        if (actorChanged) {
            updated = new SceneProject(
                project.schemaVersion(),
                project.projectId(),
                project.projectName(),
                project.minecraftVersion(),
                project.modVersion(),
                project.createdAt(),
                project.updatedAt(),
                project.settings(),
                project.assets(),
                actors,
                project.takes(),
                project.timeline(),
                project.exportProfiles()
            );
        }
        return timelineService.renameTrackLabel(updated, trackId, displayName);
    }

    /**
     * The grab offsets set when the drag starts keep the window from jumping to the cursor. A
     * resize keeps at least 420x190 and stops 8 px short of the screen edge.
     */
    private void updateTimelineWindowDrag(Minecraft minecraft) {
        CursorPos cursor = cursorPos(minecraft);
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        if (timelineWindowDragMode == WindowDragMode.MOVE) {
            timelineWindowX = Mth.m_14045_(cursor.x() - timelineWindowGrabX, 8, sw - timelineWindowWidth - 8);
            timelineWindowY = Mth.m_14045_(cursor.y() - timelineWindowGrabY, 8, sh - timelineWindowHeight - 8);
        } else if (timelineWindowDragMode == WindowDragMode.RESIZE) {
            timelineWindowWidth = Mth.m_14045_(cursor.x() - timelineWindowX - timelineWindowGrabX, 420, sw - timelineWindowX - 8);
            timelineWindowHeight = Mth.m_14045_(cursor.y() - timelineWindowY - timelineWindowGrabY, 190, sh - timelineWindowY - 8);
        }
    }

    private void updateMainPanelDrag(Minecraft minecraft) {
        CursorPos cursor = cursorPos(minecraft);
        HudLayout layout = computeLayout(minecraft);
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        // The horizontal bound assumes a 256 px wide panel. The vertical bound uses the computed
        // panel height.
        mainPanelX = Mth.m_14045_(cursor.x() - mainPanelGrabX, 8, Math.max(8, sw - 256 - 8));
        mainPanelY = Mth.m_14045_(cursor.y() - mainPanelGrabY, 8, Math.max(8, sh - layout.panelHeight() - 8));
    }

    private void updateSideButtonsDrag(Minecraft minecraft) {
        CursorPos cursor = cursorPos(minecraft);
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        sideButtonsX = Mth.m_14045_(cursor.x() - sideButtonsGrabX, 8, sw - 100 - 8);
        // The top bound is 20 px rather than the usual 8.
        sideButtonsY = Mth.m_14045_(cursor.y() - sideButtonsGrabY, 8 + 12, sh - 52 - 8);
    }

    private void updatePnjWindowDrag(Minecraft minecraft) {
        CursorPos cursor = cursorPos(minecraft);
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        if (pnjWindowDragMode == WindowDragMode.MOVE) {
            pnjPanelX = Mth.m_14045_(cursor.x() - pnjWindowGrabX, 8, sw - pnjPanelWidth - 8);
            pnjPanelY = Mth.m_14045_(cursor.y() - pnjWindowGrabY, 8, sh - pnjPanelHeight - 8);
        }
    }

    private void addTimelineMarker() {
        addTimelineMarker(timelineScrubFrame);
    }

    /**
     * Negative frames are stored as 0, and a frame already present is ignored. Sorting after each
     * insert keeps the list ascending. For example, adding 25 to [10, 40] gives [10, 25, 40], and
     * adding -5 puts 0 at the front.
     */
    private void addTimelineMarker(int frame) {
        int marker = Math.max(0, frame);
        if (!timelineMarkers.contains(marker)) {
            timelineMarkers.add(marker);
            Collections.sort(timelineMarkers);
        }
    }

    private void handleTimelineMarkerAdded(Minecraft minecraft, int frame) {
        addTimelineMarker(frame);
        try {
            int synced = syncLinkedCameraTracksToMarkers(minecraft);
            if (synced > 0) {
                setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.marker_added_synced", frame, synced));
            } else {
                setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.marker_added", frame));
            }
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_mutation_failed", exception.getMessage()));
        }
    }

    /**
     * Returns how many camera tracks were retimed. It returns 0 without touching the project when
     * there are no links or no markers. Links whose camera track no longer exists are pruned
     * first, so stale ids never reach the retime call. Each retime starts from the previous
     * result, so several tracks changed in one pass are all kept. The project is saved, with its
     * duration recalculated and playback reloaded, only when at least one track changed.
     */
    private int syncLinkedCameraTracksToMarkers(Minecraft minecraft)
        throws IOException, ProjectFormatException, ProjectValidationException {
        if (cameraTrackActorLinks.isEmpty() || timelineMarkers.isEmpty()) {
            return 0;
        }
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = timelineService.ensureTimelineInitialized(project);

        Set<String> existingCameraTrackIds = new HashSet<>();
        for (CameraTrack cameraTrack : project.timeline().cameraTracks()) {
            existingCameraTrackIds.add(cameraTrack.trackId());
        }
        cameraTrackActorLinks.keySet().removeIf(trackId -> !existingCameraTrackIds.contains(trackId));
        if (cameraTrackActorLinks.isEmpty()) {
            return 0;
        }

        int syncedTracks = 0;
        SceneProject updated = project;
        for (Map.Entry<String, String> entry : cameraTrackActorLinks.entrySet()) {
            CameraTrackService.CameraMarkerSyncResult result = cameraTrackService.retimeTrackByActorMarkers(
                updated,
                entry.getKey(),
                entry.getValue(),
                timelineMarkers
            );
            if (!result.changed()) {
                continue;
            }
            syncedTracks++;
            updated = result.project();
        }
        if (syncedTracks <= 0) {
            return 0;
        }

        updated = timelineService.recalculateDuration(updated);
        updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        return syncedTracks;
    }

    /**
     * The skins folder is created first so opening it cannot fail because it is missing. If the
     * desktop API is unavailable or throws, explorer.exe is started instead. A process that starts
     * counts as opened.
     */
    private void openSkinsFolder(Minecraft minecraft) {
        try {
            Path folder = ProjectAssetService.resolveSkinStorageDirectory(minecraft.f_91069_.toPath());
            Files.createDirectories(folder);
            boolean opened = false;
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().open(folder.toFile());
                    opened = true;
                } catch (Exception ignored) {
                    opened = false;
                }
            }
            if (!opened) {
                try {
                    new ProcessBuilder("explorer.exe", folder.toString()).start();
                    opened = true;
                } catch (Exception ignored) {
                    opened = false;
                }
            }
            if (opened) {
                setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.skins_folder_opened", folder.toString()));
            } else {
                setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.skins_folder_unsupported"));
            }
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.skins_folder_failed", exception.getMessage()));
        }
    }

}
