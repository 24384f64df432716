package com.dorlanex.hollywoodcraft.client.ui;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class HollywoodCraftOverlayHud {

    private final TimelineProjectService timelineService = new TimelineProjectService();
    private final List<CameraSyncLink> cameraSyncLinks = new ArrayList<>();

    private String selectedActorId;
    private Component hoverTooltip;

    private String selectedTimelineClipId;
    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    private int timelineScrubFrame;
    private TimelineDragMode timelineDragMode = TimelineDragMode.NONE;
    private int dragAnchorFrame;
    private String syncDragCameraTrackId;
    private final List<Integer> timelineMarkers = new ArrayList<>();

    private SkinPreviewPlayer skinPlacementEntity;
    private Path skinPlacementSkinPath;
    /**
     * Preview ids count down from this negative start, so each new preview gets an id this overlay
     * has not handed out before.
     */
    private int nextPreviewEntityId = -780000;
    private boolean timelineContextMenuVisible;
    private int timelineContextX;
    private int timelineContextY;
    private boolean timelineRenameVisible;
    private int timelineRenameX;
    private int timelineRenameY;
    private String timelineRenameValue = "";

    private enum TimelineDragMode {
        NONE,
        SCRUB,
        MOVE,
        TRIM_START,
        TRIM_END,
        ROW_REORDER,
        SYNC_LINK
    }

    private enum TimelineRowType {
        MASTER,
        CAMERA,
        ACTOR,
        TRACK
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

    private record TimelineClipBounds(String trackId, String clipId, TimelineRowType rowType, int x0, int x1, int y0, int y1) {
    }

    private record CameraSyncLink(String cameraTrackId, String actorId, int sourceFrame, int targetFrame) {
    }

    private record SkinTextureInfo(ResourceLocation texture, long modifiedAtMs, long sizeBytes, boolean slim) {
    }

    private record CursorPos(int x, int y) {
    }

    private void updateSkinPlacementPreview(Minecraft mc, Path skinPath) {
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || skinPath == null) {
            clearSkinPlacementPreview(mc);
            return;
        }

        // Normalized so the equality test below treats different spellings of the same file as the
        // same skin and keeps the existing preview.
        Path normalizedSkin = skinPath.toAbsolutePath().normalize();
        Optional<SkinTextureInfo> skinInfoOpt = resolveSkinTextureInfo(mc, normalizedSkin);
        if (skinInfoOpt.isEmpty()) {
            clearSkinPlacementPreview(mc);
            return;
        }

        SkinTextureInfo skinInfo = skinInfoOpt.get();
        // A new preview is built when none exists, when the old one belongs to a different level,
        // or when the skin path changed. Otherwise only its texture and model type are refreshed
        // in place.
        if (skinPlacementEntity == null
            || skinPlacementEntity.m_9236_() != mc.f_91073_
            || skinPlacementSkinPath == null
            || !skinPlacementSkinPath.equals(normalizedSkin)) {
            // The old preview is removed from its level before the new one is added, so at most
            // one preview exists at a time.
            clearSkinPlacementPreview(mc);
            skinPlacementEntity = createSkinPreviewPlayer(mc, normalizedSkin, skinInfo);
            // The id is assigned before the entity is added to the level, and the counter moves on
            // every time.
            skinPlacementEntity.m_20234_(nextPreviewEntityId--);
            mc.f_91073_.m_104627_(skinPlacementEntity.m_19879_(), skinPlacementEntity);
            skinPlacementSkinPath = normalizedSkin;
        } else {
            // The texture is reapplied each call even for the same path, so a changed file on disk
            // shows up without rebuilding the entity.
            skinPlacementEntity.setSkinTexture(skinInfo.texture(), skinInfo.slim() ? "slim" : "default");
        }

        // The same yaw goes to three setters and the body field so body and head face the player's
        // direction together.
        Vec3 target = resolvePlacementPosition(mc, mc.f_91074_);
        float yaw = mc.f_91074_.m_146908_();
        skinPlacementEntity.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        skinPlacementEntity.m_146922_(yaw);
        skinPlacementEntity.m_5616_(yaw);
        skinPlacementEntity.f_20883_ = yaw;
        skinPlacementEntity.m_146926_(mc.f_91074_.m_146909_());
    }

    private void clearSkinPlacementPreview(Minecraft mc) {
        // Removal only happens when the entity's level is a ClientLevel. The fields are reset
        // either way.
        if (skinPlacementEntity != null && skinPlacementEntity.m_9236_() instanceof ClientLevel level) {
            level.m_171642_(skinPlacementEntity.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
        skinPlacementEntity = null;
        skinPlacementSkinPath = null;
    }

    private void renderSceneTimeline(Minecraft mc, GuiGraphics guiGraphics, CursorPos cursor, int x, int y, int width, int height) {
        guiGraphics.m_280509_(x, y, x + width, y + height, 0x60303030);

        Optional<SceneProject> projectOpt = loadProjectQuietly(mc);
        if (projectOpt.isEmpty()) {
            guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.no_project"), x + 6, y + 6, 0xFF9A9A);
            return;
        }

        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        ScenePlaybackRuntime.PlaybackStatus playbackStatus = HollywoodCraftClientRuntime.get().playbackRuntime().status();
        // Both are clamped to at least 1, so the millisecond division below and the ruler never
        // divide by zero.
        int fps = Math.max(1, project.settings().timelineFps());
        int duration = Math.max(1, project.timeline().durationFrames());
        // While playback is loaded, the playhead follows the runtime, rounded and clamped to [0,
        // duration]. Otherwise it uses the last scrub frame.
        int playheadFrame = playbackStatus.loaded()
            ? Mth.m_14045_((int) Math.round(playbackStatus.playheadFrame()), 0, duration)
            : Mth.m_14045_(timelineScrubFrame, 0, duration);
        // Written back so scrubbing resumes from wherever playback left the playhead.
        timelineScrubFrame = playheadFrame;

        ensureTimelineFrameVisible(playheadFrame, duration);

        // For example, frame 45 at 30 fps gives 1500 ms.
        long playheadMs = Math.round((playheadFrame * 1000.0) / fps);
        TimelineSurface surface = buildTimelineSurface(project, x, y, width, height);

        guiGraphics.m_280430_(mc.f_91062_, tr(
            "hollywoodcraft.overlay.timeline.master",
            formatTimecode(playheadFrame, fps),
            formatTimecode(duration, fps),
            playheadMs
        ), x + 6, y + 6, 0xFFFFFF);

        guiGraphics.m_280430_(mc.f_91062_,
            tr("hollywoodcraft.overlay.timeline.interaction_hint"),
            x + 6, y + height - 12, 0xB5B5B5);

        guiGraphics.m_280509_(surface.timelineX(), surface.rulerY(), surface.timelineX() + surface.timelineWidth(), surface.rulerY() + surface.rulerHeight(), 0x80404040);
        int tickStep = chooseTimelineTickStep(surface.visibleFrames(), surface.timelineWidth());
        // Rounds the first tick up to a multiple of tickStep that is not before the first visible
        // frame. For example, firstFrame 37 with step 10 gives 30, which is bumped to 40. The loop
        // below relies on tickStep being positive.
        int startTick = (surface.firstFrame() / tickStep) * tickStep;
        if (startTick < surface.firstFrame()) {
            startTick += tickStep;
        }
        // Inclusive, so a tick on the last visible frame is still drawn.
        for (int frame = startTick; frame <= surface.firstFrame() + surface.visibleFrames(); frame += tickStep) {
            int tx = surface.frameToX(frame);
            guiGraphics.m_280509_(tx, surface.rulerY(), tx + 1, surface.tracksBottomY(), 0x504F4F4F);
            guiGraphics.m_280488_(mc.f_91062_, Integer.toString(frame), tx + 2, surface.rulerY() + 2, 0xB0B0B0);
        }

        int visibleStartFrame = surface.firstFrame();
        int visibleEndFrame = surface.firstFrame() + surface.visibleFrames();
        // Markers are labelled 1-based by their position in the list, not by their frame.
        for (int markerIndex = 0; markerIndex < timelineMarkers.size(); markerIndex++) {
            int markerFrame = timelineMarkers.get(markerIndex);
            if (markerFrame < visibleStartFrame || markerFrame > visibleEndFrame) {
                continue;
            }
            int markerX = surface.frameToX(markerFrame);
            guiGraphics.m_280509_(markerX, surface.rulerY(), markerX + 1, surface.tracksBottomY(), 0x90CCB25A);
            guiGraphics.m_280488_(mc.f_91062_, Integer.toString(markerIndex + 1), markerX + 2, surface.rulerY() + 2, 0xFFE8AF);
            // The tooltip is only set while still null, so the first hit in draw order wins:
            // markers, then rows, then clips.
            if (Math.abs(cursor.x() - markerX) <= 2 && cursor.y() >= surface.rulerY() && cursor.y() <= surface.tracksBottomY() && hoverTooltip == null) {
                hoverTooltip = tr("hollywoodcraft.overlay.tooltip.marker", markerIndex + 1, markerFrame);
            }
        }

        for (int row = 0; row < surface.rows().size(); row++) {
            TimelineRow trackRow = surface.rows().get(row);
            int rowY = surface.tracksY() + row * surface.rowHeight();
            boolean actorSelected = selectedActorId != null && trackRow.actorId() != null && selectedActorId.equals(trackRow.actorId());
            // Selection matches on row type as well as id, so a camera row and a track row with
            // equal ids are not both highlighted.
            boolean rowSelected = selectedTimelineTrackId != null && selectedTimelineRowType == trackRow.type() && selectedTimelineTrackId.equals(trackRow.rowId());
            int laneColor = switch (trackRow.type()) {
                case MASTER -> 0x60475540;
                case CAMERA -> rowSelected ? 0x80618CB5 : 0x60404755;
                // Actor rows also highlight when their actor is the selected actor, even if the
                // row itself is not selected.
                case ACTOR -> rowSelected || actorSelected ? 0x705D4A2D : 0x60343434;
                case TRACK -> rowSelected ? 0x80568F72 : 0x60323338;
            };
            int labelColor = switch (trackRow.type()) {
                case MASTER -> 0xFFE6CB;
                case CAMERA -> rowSelected ? 0xD7ECFF : 0xA6D8FF;
                case ACTOR -> rowSelected || actorSelected ? 0xFFD56B : 0xD0D0D0;
                case TRACK -> rowSelected ? 0xD8F2E6 : 0xC7C7D0;
            };

            guiGraphics.m_280509_(surface.timelineX(), rowY, surface.timelineX() + surface.timelineWidth(), rowY + surface.rowHeight() - 2, laneColor);
            guiGraphics.m_280488_(mc.f_91062_, trackRow.label(), x + 4, rowY + 2, labelColor);
            if (trackRow.type() == TimelineRowType.CAMERA) {
                for (CameraKeyframe keyframe : trackRow.cameraKeyframes()) {
                    if (keyframe.frame() < visibleStartFrame || keyframe.frame() > visibleEndFrame) {
                        continue;
                    }
                    int keyframeX = surface.frameToX(keyframe.frame());
                    int keyframeY0 = rowY + 3;
                    int keyframeY1 = rowY + surface.rowHeight() - 5;
                    guiGraphics.m_280509_(
                        keyframeX - 1,
                        keyframeY0,
                        keyframeX + 1,
                        keyframeY1,
                        0xFF9BD3FF
                    );
                }
            }
            // The hover area is the 72 px label column at the left of the row, not the lane.
            if (contains(cursor, x + 2, rowY, 72, surface.rowHeight() - 1) && hoverTooltip == null) {
                // Camera rows without a track read their details from the project's camera track
                // with the same id. If none matches, no tooltip is set, and later clips may still
                // set one.
                if (trackRow.type() == TimelineRowType.CAMERA && trackRow.track() == null) {
                    CameraTrack cameraTrack = project.timeline().cameraTracks()
                        .stream()
                        .filter(track -> track.trackId().equals(trackRow.rowId()))
                        .findFirst()
                        .orElse(null);
                    if (cameraTrack != null) {
                        hoverTooltip = tr(
                            "hollywoodcraft.overlay.tooltip.camera_row",
                            cameraTrack.layerOrder(),
                            cameraTrack.transitionOut().serializedName(),
                            cameraTrack.transitionOutFrames()
                        );
                    }
                } else {
                    hoverTooltip = tr("hollywoodcraft.overlay.tooltip.timeline_row", trackRow.label());
                }
            }
        }

        for (TimelineClipBounds clip : surface.clips()) {
            // Called on the clip's id, so a null selection simply means no clip is selected.
            boolean selected = clip.clipId().equals(selectedTimelineClipId);
            int color = switch (clip.rowType()) {
                case MASTER -> selected ? 0xFFD2B881 : 0xFF987A4C;
                case CAMERA -> selected ? 0xFF85C8FF : 0xFF5C9CCC;
                case ACTOR -> selected ? 0xFF6ABEFF : 0xFF4F87B5;
                case TRACK -> selected ? 0xFF7FD0A3 : 0xFF4A9F7A;
            };
            guiGraphics.m_280509_(clip.x0(), clip.y0(), clip.x1(), clip.y1(), color);
            // Selected clips get a 1 px white edge at each end.
            if (selected) {
                guiGraphics.m_280509_(clip.x0(), clip.y0(), clip.x0() + 1, clip.y1(), 0xFFFFFFFF);
                guiGraphics.m_280509_(clip.x1() - 1, clip.y0(), clip.x1(), clip.y1(), 0xFFFFFFFF);
            }
            if (cursor.x() >= clip.x0() && cursor.x() <= clip.x1()
                && cursor.y() >= clip.y0() && cursor.y() <= clip.y1()
                && hoverTooltip == null) {
                hoverTooltip = tr("hollywoodcraft.overlay.tooltip.timeline_clip", clip.clipId());
            }
        }

        int playheadX = surface.frameToX(playheadFrame);
        guiGraphics.m_280509_(playheadX - 1, surface.rulerY(), playheadX + 1, surface.tracksBottomY(), 0xFF9CDEFF);

        // Shown only when scrolling hides rows. The scroll offset is shown 1-based.
        if (surface.totalRows() > surface.rows().size()) {
            guiGraphics.m_280430_(
                mc.f_91062_,
                tr("hollywoodcraft.overlay.timeline.rows_hint", surface.rowScroll() + 1, surface.totalRows()),
                x + width - 140,
                y + 6,
                0xB5B5B5
            );
        }

        // Drawn last so the menu sits on top of the rows, clips and playhead.
        if (timelineContextMenuVisible) {
            renderTimelineContextMenu(mc, guiGraphics, cursor);
        }
    }

    private void renderTimelineSyncLinks(GuiGraphics guiGraphics, TimelineSurface surface, CursorPos cursor) {
        for (CameraSyncLink link : cameraSyncLinks) {
            int sourceIndex = -1;
            int targetIndex = -1;
            // Each link uses the first matching camera row and actor row. Links whose endpoints
            // are not among the visible rows are skipped.
            for (int i = 0; i < surface.rows().size(); i++) {
                TimelineRow row = surface.rows().get(i);
                if (sourceIndex < 0
                    && row.type() == TimelineRowType.CAMERA
                    && row.rowId().equals(link.cameraTrackId())) {
                    sourceIndex = i;
                }
                if (targetIndex < 0
                    && row.type() == TimelineRowType.ACTOR
                    && link.actorId().equals(row.actorId())) {
                    targetIndex = i;
                }
            }
            if (sourceIndex < 0 || targetIndex < 0) {
                continue;
            }
            // Endpoints sit at the vertical middle of their rows.
            int sourceY = surface.tracksY() + sourceIndex * surface.rowHeight() + (surface.rowHeight() / 2);
            int targetY = surface.tracksY() + targetIndex * surface.rowHeight() + (surface.rowHeight() / 2);
            int sourceX = surface.frameToX(link.sourceFrame());
            int targetX = surface.frameToX(link.targetFrame());
            drawThinLine2D(guiGraphics, sourceX, sourceY, targetX, targetY, 0x90E3C777);
        }

        // While a sync link is being dragged, a live line runs from the drag anchor frame on the
        // source camera row to the cursor.
        if (timelineDragMode == TimelineDragMode.SYNC_LINK && syncDragCameraTrackId != null) {
            int sourceIndex = -1;
            for (int i = 0; i < surface.rows().size(); i++) {
                TimelineRow row = surface.rows().get(i);
                if (row.type() == TimelineRowType.CAMERA && row.rowId().equals(syncDragCameraTrackId)) {
                    sourceIndex = i;
                    break;
                }
            }
            // Returning here is safe only because this is the last step of the method.
            if (sourceIndex < 0) {
                return;
            }
            int sourceY = surface.tracksY() + sourceIndex * surface.rowHeight() + (surface.rowHeight() / 2);
            int sourceX = surface.frameToX(dragAnchorFrame);
            drawThinLine2D(guiGraphics, sourceX, sourceY, cursor.x(), cursor.y(), 0xC0FFD47D);
        }
    }

    // Bresenham line, drawn as 1x1 fills.
    private static void drawThinLine2D(GuiGraphics guiGraphics, int x0, int y0, int x1, int y1, int color) {
        int x = x0;
        int y = y0;
        int dx = Math.abs(x1 - x0);
        int sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0);
        int sy = y0 < y1 ? 1 : -1;
        // dy is kept negative, so error starts as dx - |dy|.
        int error = dx + dy;

        while (true) {
            guiGraphics.m_280509_(x, y, x + 1, y + 1, color);
            if (x == x1 && y == y1) {
                break;
            }
            int e2 = 2 * error;
            if (e2 >= dy) {
                // Stops once the x end is reached, so the line never steps past the endpoint on
                // this axis.
                if (x == x1) {
                    break;
                }
                error += dy;
                x += sx;
            }
            if (e2 <= dx) {
                if (y == y1) {
                    break;
                }
                error += dx;
                y += sy;
            }
        }
    }

    private void renderTimelineContextMenu(Minecraft mc, GuiGraphics guiGraphics, CursorPos cursor) {
        // The caller already checks this flag. The check is repeated so the method can be called
        // on its own.
        if (!timelineContextMenuVisible) {
            return;
        }

        int menuWidth = 116;
        int menuHeight = 32;
        guiGraphics.m_280509_(timelineContextX, timelineContextY, timelineContextX + menuWidth, timelineContextY + menuHeight, 0xE0181818);

        // The menu has two 16 px items: rename on top, delete below.
        boolean renameHover = contains(cursor, timelineContextX, timelineContextY, menuWidth, 16);
        boolean deleteHover = contains(cursor, timelineContextX, timelineContextY + 16, menuWidth, 16);

        guiGraphics.m_280509_(timelineContextX + 1, timelineContextY + 1, timelineContextX + menuWidth - 1, timelineContextY + 16, renameHover ? 0xCC2E5A88 : 0xB0282E3A);
        guiGraphics.m_280509_(timelineContextX + 1, timelineContextY + 16 + 1, timelineContextX + menuWidth - 1, timelineContextY + menuHeight - 1, deleteHover ? 0xB0643030 : 0xB0382A2A);

        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.context.rename"), timelineContextX + 6, timelineContextY + 4, 0xFFFFFF);
        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.context.delete"), timelineContextX + 6, timelineContextY + 16 + 4, 0xFFFFFF);
    }

    private void renderTimelineRenameDialog(Minecraft mc, GuiGraphics guiGraphics, CursorPos cursor) {
        if (!timelineRenameVisible) {
            return;
        }

        int boxW = 268;
        int boxH = 78;
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // The dialog is kept 8 px inside the screen. Math.max keeps the upper bound at least 8, so
        // on a screen narrower than the box plus margins (for example 240 px wide: 240 - 268 - 8 <
        // 8) it is pinned at 8. The clamped value is stored, so the dialog keeps that position.
        timelineRenameX = Mth.m_14045_(timelineRenameX, 8, Math.max(8, sw - boxW - 8));
        timelineRenameY = Mth.m_14045_(timelineRenameY, 8, Math.max(8, sh - boxH - 8));

        int x = timelineRenameX;
        int y = timelineRenameY;

        guiGraphics.m_280509_(x, y, x + boxW, y + boxH, 0xE0121212);
        guiGraphics.m_280509_(x, y, x + boxW, y + 18, 0xE02E3440);
        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.rename.title"), x + 6, y + 5, 0xFFFFFF);

        guiGraphics.m_280509_(x + 6, y + 24, x + boxW - 6, y + 40, 0xA0262626);
        // The caret toggles every 450 ms.
        long blink = (System.currentTimeMillis() / 450L) % 2L;
        String caret = blink == 0L ? "_" : "";
        guiGraphics.m_280488_(mc.f_91062_, timelineRenameValue + caret, x + 10, y + 28, 0xFFFFFF);

        int btnY = y + boxH - 20;
        int okX = x + 10;
        // Places the 72 px cancel button 10 px from the right edge, matching the OK button's left
        // margin.
        int cancelX = x + boxW - 82;
        boolean okHover = contains(cursor, okX, btnY, 72, 14);
        boolean cancelHover = contains(cursor, cancelX, btnY, 72, 14);

        guiGraphics.m_280509_(okX, btnY, okX + 72, btnY + 14, okHover ? 0xCC2E5A88 : 0xCC1D2E3A);
        guiGraphics.m_280509_(cancelX, btnY, cancelX + 72, btnY + 14, cancelHover ? 0xCC2E5A88 : 0xAA2B2B2B);

        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.rename.apply"), okX + 12, btnY + 3, 0xFFFFFF);
        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.rename.cancel"), cancelX + 10, btnY + 3, 0xFFFFFF);
    }
}
