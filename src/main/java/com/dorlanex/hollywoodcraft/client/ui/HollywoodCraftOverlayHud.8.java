package com.dorlanex.hollywoodcraft.client.ui;

import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackService;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Mouse-driven overlay with a main panel, a draggable side dock, a movable and resizable timeline
 * window and a PNJ skin panel. Every window position starts at -1 and is set by ensureUiAnchors
 * before a click is hit-tested.
 */
public final class HollywoodCraftOverlayHud {
    private final CameraTrackService cameraTrackService = new CameraTrackService();
    private final TimelineProjectService timelineService = new TimelineProjectService();
    private final List<OverlayButton> buttons = new ArrayList<>();
    private String selectedActorId;
    private HudPage currentPage = HudPage.SCENE;
    private boolean advancedMode;
    private String selectedTimelineClipId;
    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    private int timelineScrubFrame;
    private TimelineDragMode timelineDragMode = TimelineDragMode.NONE;
    private String dragClipId;
    private int dragAnchorFrame;
    private String dragRowId;
    private TimelineRowType dragRowType;
    private String syncDragCameraTrackId;
    private boolean timelineWindowVisible = true;
    private int timelineWindowX = -1;
    private int timelineWindowY = -1;
    private int timelineWindowWidth = 760;
    private int timelineWindowHeight = 300;
    private WindowDragMode timelineWindowDragMode = WindowDragMode.NONE;
    private int timelineWindowGrabX;
    private int timelineWindowGrabY;
    private WindowDragMode mainPanelDragMode = WindowDragMode.NONE;
    private int mainPanelGrabX;
    private int mainPanelGrabY;
    private boolean pnjPanelVisible;
    private int sideButtonsX = -1;
    private int sideButtonsY = -1;
    private WindowDragMode sideButtonsDragMode = WindowDragMode.NONE;
    private int sideButtonsGrabX;
    private int sideButtonsGrabY;
    private int pnjPanelX = -1;
    private int pnjPanelY = -1;
    private int pnjPanelWidth = 340;
    private int pnjPanelHeight = 360;
    private WindowDragMode pnjWindowDragMode = WindowDragMode.NONE;
    private int pnjWindowGrabX;
    private int pnjWindowGrabY;
    private int pnjScrollRows;
    private List<SkinTreeRow> skinRows = List.of();
    private final Set<Path> expandedSkinFolders = new HashSet<>();
    private Path selectedSkinPath;
    private Path draggingSkinPath;
    private CursorPos skinDragStartPos;
    private boolean skinDragMoved;
    private boolean timelineContextMenuVisible;
    private boolean timelineRenameVisible;

    private enum HudPage {
        SCENE,
        RECORDING
    }

    private enum TimelineDragMode {
        NONE,
        SCRUB,
        MOVE,
        TRIM_START,
        TRIM_END,
        ROW_REORDER,
        SYNC_LINK
    }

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

    private record OverlayButton(
            String labelKey,
            HudPage page,
            boolean advanced,
            OverlayAction action) {
    }

    private record HudLayout(int x0, int y0, int panelWidth, int panelHeight, int navY, int tabWidth, int sceneTabX,
            int recordingTabX, int modeToggleX, int buttonsY, int statusY) {
    }

    /**
     * sourceIndex is the index passed to moveTrackToIndex when a row is dropped onto this one.
     * Rows with a negative value are refused as drop targets.
     */
    private record TimelineRow(
            TimelineRowType type,
            String rowId,
            String label,
            String actorId,
            TimelineTrack track,
            List<CameraKeyframe> cameraKeyframes,
            int sourceIndex) {
    }

    private record SkinTreeRow(Path path, String name, boolean directory, int depth) {
    }

    /**
     * Hit tests run in priority order and the first match consumes the click: rename box, context
     * menu, side dock, main header, timeline window, PNJ panel, nav tabs, action buttons. Only a
     * click that nothing consumed starts actor drag placement.
     */
    private void handleLeftClick(Minecraft minecraft) {
        ensureUiAnchors(minecraft);
        CursorPos cursor = cursorPos(minecraft);
        List<OverlayButton> pageButtons = visibleButtons(currentPage);

        HudLayout layout = computeLayout(minecraft);
        // A click outside the rename box or the context menu closes it, then falls through to
        // normal handling in the same click.
        if (timelineRenameVisible) {
            if (handleTimelineRenameClick(minecraft, cursor)) {
                return;
            }
            timelineRenameVisible = false;
        }
        if (timelineContextMenuVisible) {
            if (handleTimelineContextMenuClick(minecraft, cursor)) {
                return;
            }
            timelineContextMenuVisible = false;
        }

        // Side dock handles:
        // - pan dock by dragging the title zone;
        // - toggle PNJ panel;
        // - open skins folder.
        if (contains(cursor, sideButtonsX, sideButtonsY - 10, 100, 8)) {
            sideButtonsDragMode = WindowDragMode.MOVE;
            // The grab offset keeps the point under the cursor fixed while the dock moves, so the
            // dock does not jump to the cursor.
            sideButtonsGrabX = cursor.x() - sideButtonsX;
            sideButtonsGrabY = cursor.y() - sideButtonsY;
            return;
        }
        if (contains(cursor, sideButtonsX, sideButtonsY, 100, 22)) {
            pnjPanelVisible = !pnjPanelVisible;
            if (pnjPanelVisible) {
                refreshSkinTreeIfNeeded(minecraft, true);
            }
            saveUiLayout(minecraft);
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.pnjs_panel", pnjPanelVisible));
            return;
        }
        // The second dock button sits 28 px below the first: 22 px of button plus a 6 px gap.
        if (contains(cursor, sideButtonsX, sideButtonsY + 28, 100, 22)) {
            openSkinsFolder(minecraft);
            return;
        }

        // Main panel dragging: header starts move mode.
        if (contains(cursor, layout.x0(), layout.y0(), layout.panelWidth(), 24)) {
            mainPanelDragMode = WindowDragMode.MOVE;
            mainPanelGrabX = cursor.x() - layout.x0();
            mainPanelGrabY = cursor.y() - layout.y0();
            return;
        }
        if (currentPage == HudPage.SCENE && timelineWindowVisible) {
            int tx = timelineWindowX;
            int ty = timelineWindowY;
            int tw = timelineWindowWidth;
            int th = timelineWindowHeight;

            // Marker button
            int markerBtnW = 68, markerBtnX = tx + tw - markerBtnW - 8;
            // The marker button is 68 px wide and right-aligned 8 px from the edge (tw 760 puts it
            // at tx + 684). It lies inside the 20 px header strip, so it must be tested before the
            // header drag or it could never be clicked.
            if (contains(cursor, markerBtnX, ty + 2, markerBtnW, 16)) {
                handleTimelineMarkerAdded(minecraft, timelineScrubFrame);
                return;
            }

            // Resize handle
            if (contains(cursor, tx + tw - 12, ty + th - 12, 12, 12)) {
                timelineWindowDragMode = WindowDragMode.RESIZE;
                // For resize the offset is taken from the bottom-right corner, not the top-left,
                // so the size follows the cursor without a jump. These values are usually
                // negative.
                timelineWindowGrabX = cursor.x() - (timelineWindowX + timelineWindowWidth);
                timelineWindowGrabY = cursor.y() - (timelineWindowY + timelineWindowHeight);
                return;
            }
            // Header drag
            if (contains(cursor, tx, ty, tw, 20)) {
                timelineWindowDragMode = WindowDragMode.MOVE;
                timelineWindowGrabX = cursor.x() - timelineWindowX;
                timelineWindowGrabY = cursor.y() - timelineWindowY;
                return;
            }
            int contentX = timelineWindowContentX();
            int contentY = timelineWindowContentY();
            int contentW = timelineWindowContentW();
            int contentH = timelineWindowContentH();
            // If handleTimelinePress declines (no project, or outside the drawn surface), the
            // click keeps falling through to the PNJ panel and the tabs.
            if (contains(cursor, contentX, contentY, contentW, contentH)) {
                if (handleTimelinePress(minecraft, cursor, contentX, contentY, contentW, contentH)) {
                    return;
                }
            }
        }
        if (pnjPanelVisible && contains(cursor, pnjPanelX, pnjPanelY, pnjPanelWidth, pnjPanelHeight)) {
            if (contains(cursor, pnjPanelX, pnjPanelY, pnjPanelWidth, 20)) {
                pnjWindowDragMode = WindowDragMode.MOVE;
                pnjWindowGrabX = cursor.x() - pnjPanelX;
                pnjWindowGrabY = cursor.y() - pnjPanelY;
                return;
            }
            // The tree sits below the 20 px header plus a 4 px gap and leaves room for a 104 px
            // preview column, but never drops under 80 px wide. With a 340 x 360 panel it is 220
            // wide and 330 high.
            int treeX = pnjPanelX + 6, treeY = pnjPanelY + 20 + 4, previewW = 104;
            int treeW = Math.max(80, pnjPanelWidth - previewW - 10 - 6), treeH = pnjPanelHeight - 20 - 10;
            if (contains(cursor, treeX, treeY, treeW, treeH)) {
                // Rows are 14 px tall. With scroll 5, a click 30 px below treeY hits row 5 + 2 =
                // 7, and 330 px shows 23 rows.
                int visibleRows = Math.max(1, treeH / 14), rowIndex = pnjScrollRows + (cursor.y() - treeY) / 14;
                // This guard ignores clicks below the last row and in the partial strip under the
                // last fully visible row.
                if (rowIndex >= 0 && rowIndex < skinRows.size() && rowIndex < pnjScrollRows + visibleRows) {
                    SkinTreeRow row = skinRows.get(rowIndex);
                    if (row.directory()) {
                        // Set.add returns false when the folder is already expanded, so a second
                        // click collapses it.
                        if (!expandedSkinFolders.add(row.path()))
                            expandedSkinFolders.remove(row.path());
                        refreshSkinTreeIfNeeded(minecraft, true);
                    } else {
                        selectedSkinPath = row.path();
                        draggingSkinPath = row.path();
                        skinDragStartPos = cursor;
                        skinDragMoved = false;
                        setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.skin_selected", row.name()));
                    }
                }
                // Any click inside the tree area is consumed, even on an empty row. Clicks on the
                // preview part of the panel fall through.
                return;
            }
        }
        if (contains(cursor, layout.sceneTabX(), layout.navY(), layout.tabWidth(), 20)) {
            currentPage = HudPage.SCENE;
            buttons.clear();
            rebuildButtonsIfNeeded();
            setStatus(minecraft, false,
                    tr("hollywoodcraft.overlay.status.page_switched",
                            tr("hollywoodcraft.overlay.nav.scene").getString()));
            return;
        }
        if (contains(cursor, layout.recordingTabX(), layout.navY(), layout.tabWidth(), 20)) {
            currentPage = HudPage.RECORDING;
            buttons.clear();
            rebuildButtonsIfNeeded();
            setStatus(minecraft, false,
                    tr("hollywoodcraft.overlay.status.page_switched",
                            tr("hollywoodcraft.overlay.nav.recording").getString()));
            return;
        }
        if (contains(cursor, layout.modeToggleX(), layout.navY(), 60, 20)) {
            advancedMode = !advancedMode;
            setStatus(minecraft, false,
                    tr("hollywoodcraft.overlay.status.mode_switched",
                            advancedMode ? tr("hollywoodcraft.overlay.mode.advanced").getString()
                                    : tr("hollywoodcraft.overlay.mode.basic").getString()));
            return;
        }

        // At most 10 buttons are hit-tested, starting at the clamped scroll. Rows are 19 px apart
        // but 16 px high, so the 3 px gaps hit nothing (i = 2 starts at buttonsY + 38).
        int maxButtonRows = 10;
        int buttonScroll = clampButtonScrollForPage(currentPage, pageButtons.size());
        List<OverlayButton> displayedButtons = pageButtons.subList(buttonScroll,
                Math.min(pageButtons.size(), buttonScroll + maxButtonRows));
        for (int i = 0; i < displayedButtons.size(); i++) {
            OverlayButton button = displayedButtons.get(i);
            int bx = layout.x0() + 8;
            int by = layout.buttonsY() + i * 19;
            if (!contains(cursor, bx, by, 240, 16)) {
                continue;
            }

            // A failing action is logged and shown as an error status instead of escaping the
            // click handler.
            try {
                Component result = button.action().execute(minecraft);
                setStatus(minecraft, false, result);
            } catch (Exception exception) {
                HollywoodCraftMod.LOGGER.error("Overlay action failed for '{}'", button.labelKey(), exception);
                setStatus(minecraft, true,
                        tr("hollywoodcraft.overlay.status.action_failed", tr(button.labelKey()).getString(),
                                exception.getMessage()));
            }
            // Only the first button under the cursor runs, whether it succeeded or failed.
            return;
        }

        tryStartActorDragPlacement(minecraft);
    }

    /**
     * Returns true when the timeline consumed the press. Returns false only when no project loads
     * or the cursor is outside the built surface.
     */
    private boolean handleTimelinePress(
            Minecraft minecraft,
            CursorPos cursor,
            int timelineX,
            int timelineY,
            int timelineWidth,
            int timelineHeight) {
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return false;
        }
        // The initialized project from the service is used for layout, not the raw loaded one.
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        TimelineSurface surface = buildTimelineSurface(project, timelineX, timelineY, timelineWidth, timelineHeight);
        if (!surface.contains(cursor.x(), cursor.y())) {
            return false;
        }

        // Ctrl+click on the ruler adds a marker
        if (surface.isOnRuler(cursor.x(), cursor.y()) && Screen.m_96637_()) {
            int markerFrame = surface.xToFrame(cursor.x());
            handleTimelineMarkerAdded(minecraft, markerFrame);
            // The playhead also jumps to the new marker.
            seekTimelineFrame(minecraft, markerFrame);
            return true;
        }

        Optional<TimelineRow> rowHit = surface.rowAt(cursor.y());
        // Clicking a row selects it even when a clip is hit below. Actor rows also become the
        // selected actor when their id is not blank.
        rowHit.ifPresent(row -> {
            selectedTimelineTrackId = row.rowId();
            selectedTimelineRowType = row.type();
            if (row.type() == TimelineRowType.ACTOR && row.actorId() != null && !row.actorId().isBlank()) {
                selectedActorId = row.actorId();
            }
        });

        // Clicks left of the frame axis, in the row header, start a reorder. The master row cannot
        // be dragged, so its header click goes on to the clip and scrub checks.
        if (rowHit.isPresent() && cursor.x() < surface.timelineX()) {
            TimelineRow row = rowHit.get();
            selectedTimelineClipId = null;
            if (row.type() != TimelineRowType.MASTER) {
                timelineDragMode = TimelineDragMode.ROW_REORDER;
                dragRowId = row.rowId();
                dragRowType = row.type();
                return true;
            }
        }
        Optional<TimelineClipBounds> clipHit = surface.clipAt(cursor.x(), cursor.y());
        if (clipHit.isPresent()) {
            TimelineClipBounds clip = clipHit.get();
            selectedTimelineClipId = clip.clipId();
            dragClipId = clip.clipId();
            // Only the anchor frame is stored. Move and trim are applied once, on release, as a
            // frame delta.
            dragAnchorFrame = surface.xToFrame(cursor.x());
            // The edge zones are 5 px each and the start edge wins. On a clip from x 100 to 108, a
            // press at 104 trims the start.
            if (Math.abs(cursor.x() - clip.x0()) <= 5) {
                timelineDragMode = TimelineDragMode.TRIM_START;
            } else if (Math.abs(cursor.x() - clip.x1()) <= 5) {
                timelineDragMode = TimelineDragMode.TRIM_END;
            } else {
                timelineDragMode = TimelineDragMode.MOVE;
            }
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.timeline_clip_selected", clip.clipId()));
            return true;
        }

        selectedTimelineClipId = null;
        // A press inside the surface but off the axis and off any clip is consumed. Its only
        // effect is clearing the clip selection.
        if (!surface.isOnTimelineAxis(cursor.x(), cursor.y())) {
            return true;
        }
        timelineDragMode = TimelineDragMode.SCRUB;
        dragClipId = null;
        dragAnchorFrame = surface.xToFrame(cursor.x());
        seekTimelineFrame(minecraft, dragAnchorFrame);
        return true;
    }

    /**
     * Only scrubbing updates live. The surface is rebuilt from the current window geometry on
     * every call, so moving or resizing the window is followed.
     */
    private void updateTimelineDrag(Minecraft minecraft) {
        if (timelineDragMode == TimelineDragMode.NONE || currentPage != HudPage.SCENE) {
            return;
        }
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        TimelineSurface surface = buildTimelineSurface(project, timelineWindowContentX(), timelineWindowContentY(),
                timelineWindowContentW(), timelineWindowContentH());
        CursorPos cursor = cursorPos(minecraft);
        if (timelineDragMode == TimelineDragMode.SCRUB) {
            seekTimelineFrame(minecraft, surface.xToFrame(cursor.x()));
        }
    }

    private void finishTimelineDrag(Minecraft minecraft) {
        if (timelineDragMode == TimelineDragMode.NONE) {
            return;
        }
        // The drag state is copied and reset before any early return, so the next press always
        // starts from NONE.
        TimelineDragMode mode = timelineDragMode;
        String clipId = dragClipId;
        int anchorFrame = dragAnchorFrame;
        String rowId = dragRowId;
        TimelineRowType rowType = dragRowType;
        String syncCameraTrackId = syncDragCameraTrackId;
        timelineDragMode = TimelineDragMode.NONE;
        dragClipId = null;
        dragRowId = null;
        dragRowType = null;
        syncDragCameraTrackId = null;
        // Scrubbing already seeked while dragging, so release has nothing more to apply.
        if (mode == TimelineDragMode.SCRUB) {
            return;
        }
        if (mode == TimelineDragMode.ROW_REORDER) {
            finishTimelineRowReorder(minecraft, rowId, rowType);
            return;
        }
        if (mode == TimelineDragMode.SYNC_LINK) {
            finishTimelineSyncLinkDrag(minecraft, syncCameraTrackId, anchorFrame);
            return;
        }
        if (clipId == null || clipId.isBlank() || currentPage != HudPage.SCENE) {
            return;
        }
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        TimelineSurface surface = buildTimelineSurface(project, timelineWindowContentX(), timelineWindowContentY(),
                timelineWindowContentW(), timelineWindowContentH());
        CursorPos cursor = cursorPos(minecraft);
        // The delta is in frames from press to release: anchor 40 released over frame 52 gives
        // +12. A zero delta changes nothing and sets no status.
        int delta = surface.xToFrame(cursor.x()) - anchorFrame;
        if (delta == 0) {
            return;
        }
        if (mode == TimelineDragMode.MOVE) {
            applyTimelineMutation(minecraft, p -> timelineService.moveClip(p, clipId, delta),
                    tr("hollywoodcraft.overlay.status.timeline_clip_moved", clipId, delta));
        } else if (mode == TimelineDragMode.TRIM_START) {
            applyTimelineMutation(minecraft, p -> timelineService.nudgeClipStart(p, clipId, delta),
                    tr("hollywoodcraft.overlay.status.timeline_clip_trim_start", clipId, delta));
        } else if (mode == TimelineDragMode.TRIM_END) {
            applyTimelineMutation(minecraft, p -> timelineService.nudgeClipEnd(p, clipId, delta),
                    tr("hollywoodcraft.overlay.status.timeline_clip_trim_end", clipId, delta));
        }
    }

    /**
     * Rows only reorder within their kind. Camera rows go onto camera rows, and actor and track
     * rows are interchangeable. A drop onto the dragged row itself, or onto a row with a negative
     * source index, does nothing.
     */
    private void finishTimelineRowReorder(Minecraft minecraft, String rowId, TimelineRowType rowType) {
        if (rowId == null || rowId.isBlank() || rowType == null || rowType == TimelineRowType.MASTER) {
            return;
        }
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        TimelineSurface surface = buildTimelineSurface(project, timelineWindowContentX(), timelineWindowContentY(),
                timelineWindowContentW(), timelineWindowContentH());
        Optional<TimelineRow> targetRowOpt = surface.rowAt(cursorPos(minecraft).y());
        if (targetRowOpt.isEmpty()) {
            return;
        }
        TimelineRow targetRow = targetRowOpt.get();
        if (targetRow.rowId().equals(rowId) || targetRow.sourceIndex() < 0) {
            return;
        }
        if (rowType == TimelineRowType.CAMERA) {
            if (targetRow.type() != TimelineRowType.CAMERA) {
                return;
            }
            applyTimelineMutation(minecraft,
                    p -> cameraTrackService.moveTrackToIndex(p, rowId, targetRow.sourceIndex()),
                    tr("hollywoodcraft.overlay.status.timeline_row_reordered", rowId, targetRow.label()));
            return;
        }
        if (rowType == TimelineRowType.ACTOR || rowType == TimelineRowType.TRACK) {
            if (targetRow.type() != TimelineRowType.ACTOR && targetRow.type() != TimelineRowType.TRACK) {
                return;
            }
            applyTimelineMutation(minecraft, p -> timelineService.moveTrackToIndex(p, rowId, targetRow.sourceIndex()),
                    tr("hollywoodcraft.overlay.status.timeline_row_reordered", rowId, targetRow.label()));
        }
    }

    private record TimelineClipBounds(
            String trackId,
            String clipId,
            TimelineRowType rowType,
            int x0,
            int x1,
            int y0,
            int y1) {
    }

    private record CursorPos(int x, int y) {
    }

}
