/*
 * Turns input polled each tick and the mouse, scroll and key callbacks into edits of the scene
 * project, and draws the overlay, its timeline and the camera and actor paths in the world. Clicks
 * and wheel events are tested against geometry built from the same fields and the same
 * buildTimelineSurface call the render pass uses, so what is clicked is what was drawn. A press
 * starts a drag and the tick poll steps it while the left button stays down. The release callback
 * ends it, and the tick poll also ends timeline, actor and window drags once it sees the button
 * up. Window places and sizes are read once from a JSON file and rewritten when a drag ends, the
 * PNJ panel is toggled or the overlay closes, while camera links and timeline markers stay in
 * memory and drive camera retiming.
 */
package com.dorlanex.hollywoodcraft.client.ui;
import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.dorlanex.hollywoodcraft.client.autosave.ProjectAutosaveRuntime;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraPathRecordingSession;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackService;
import com.dorlanex.hollywoodcraft.client.export.SceneExportRuntime;
import com.dorlanex.hollywoodcraft.client.playback.SceneActorPreviewRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.AssetType;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.CameraTransitionType;
import com.dorlanex.hollywoodcraft.client.project.ExportProfile;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectRuntime;
import com.dorlanex.hollywoodcraft.client.project.TakeFrame;
import com.dorlanex.hollywoodcraft.client.project.Timeline;
import com.dorlanex.hollywoodcraft.client.project.TimelineClip;
import com.dorlanex.hollywoodcraft.client.project.TimelineTrack;
import com.dorlanex.hollywoodcraft.client.project.TrackType;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.dorlanex.hollywoodcraft.client.recording.RecordingSession;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side HUD overlay that is polled once per client tick. Keyboard and mouse state is read
 * straight from GLFW and turned into press edges with the *LastTick flags, so a key that is held
 * down acts only once.
 *
 * The overlay is mouse-driven: a main panel with the scene and recording button sets, a draggable
 * side dock, a movable and resizable timeline window and a PNJ skin panel. Every window position
 * starts at -1 and is set by ensureUiAnchors before a click is hit-tested.
 *
 * Per-instance client state persists between frames: the current page, the selected actor, the
 * timeline selection, scroll, zoom and markers, the skin-drag selection, the in-progress actor
 * drag, the camera path recording, camera and actor possession, and the status line with its
 * error flag. The camera-to-actor links live here too and are pruned against the project on every
 * timeline build. Each action is turned into a translated status Component.
 *
 * Project data itself is always read and written through the client runtime. Actions that change
 * the project follow one order: read the current project, build a new SceneProject from it, pass
 * it through touchProject, hand it to replaceProject, then reload playback with the returned
 * project. Later steps use the project that replaceProject returns, not the local copy, so
 * playback always sees the stored copy. Each pose change goes live through the playback or
 * preview runtime, and committed poses are written into the project as anchor takes.
 */
public final class HollywoodCraftOverlayHud {

    public boolean isVisible() {
        return visible;
    }

    /**
     * Runs every client tick, visible or not, in a fixed order: End-key toggle, camera path
     * sampling, then, while visible, the Delete and X shortcuts, anchors, skin tree, playhead or
     * preview sync, cursor grab, every pending drag and last the possession updates. Because the
     * toggle runs first, the tick that closes the overlay already takes the hidden branch and runs
     * its cleanup.
     */
    public void onClientTick(Minecraft minecraft) {
        if (minecraft == null || minecraft.m_91268_() == null) {
            return;
        }
        // The handle from m_85439_() goes straight to GLFW, so End, Delete, X and the mouse
        // buttons are read as current state rather than as events; End therefore works even while
        // onKeyInput ignores every key because the overlay is hidden.
        long window = minecraft.m_91268_().m_85439_();
        boolean endPressed = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_END) == GLFW.GLFW_PRESS;
        boolean deletePressed = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_DELETE) == GLFW.GLFW_PRESS;
        boolean xPressed = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_X) == GLFW.GLFW_PRESS;
        if (endPressed && !endPressedLastTick) {
            toggle(minecraft);
        }
        endPressedLastTick = endPressed;
        // Camera path samples are taken every tick while a recording runs, whether or not the
        // overlay is shown, so closing the overlay does not stop a recording. The
        // f_91066_.m_231837_().m_231551_() value is handed over with each sample, as it is at
        // start and stop.
        if (cameraPathRecording.status().recording()) {
            LocalPlayer player = minecraft.f_91074_;
            if (player != null) {
                cameraPathRecording.onClientTick(player, minecraft.f_91066_.m_231837_().m_231551_());
            }
        }

        // Hidden branch: preview actors and the placement ghost are removed, and the saved player
        // flags and the saved f_92062_ value are put back. The restore helpers check their own
        // saved state, so on later hidden ticks they find nothing saved and return at once.
        if (!visible) {
            actorPreviewRuntime.clear(minecraft);
            clearSkinPlacementPreview(minecraft);
            exitInteractionMode(minecraft);
            restoreVanillaHud(minecraft);
            // The Delete and X edge flags are still updated while hidden, so a key held down as
            // the overlay opens does not count as a press on the first visible tick.
            deletePressedLastTick = deletePressed;
            xPressedLastTick = xPressed;
            return;
        }

        // Any non-null f_91080_ is cleared through m_91152_(null) on each visible tick;
        // onMouseButton, onMouseScroll, onKeyInput and render all do nothing while f_91080_ is
        // set, so this keeps the overlay's own input and drawing active.
        if (minecraft.f_91080_ != null) {
            minecraft.m_91152_(null);
        }
        // Delete removes the selected clip, or the selected track row when no clip is selected. It
        // is ignored in look mode and while the rename dialog is open, so a Delete typed while
        // renaming removes nothing.
        if (deletePressed && !deletePressedLastTick && !lookMode && !timelineRenameVisible) {
            deleteSelectedTimelineClip(minecraft);
        }
        deletePressedLastTick = deletePressed;
        // X commits possession only when an actor is armed. Order matters: finishActorPossession
        // reads possessedActorId to save the player's pose as the anchor take, and only afterwards
        // does disarmActorPossession unhide the actor and clear that id.
        if (xPressed && !xPressedLastTick && actorPossessionArmed && possessedActorId != null && !possessedActorId.isBlank()) {
            finishActorPossession(minecraft);
            disarmActorPossession();
            exitLookMode(minecraft);
        }
        xPressedLastTick = xPressed;
        // Anchors are settled before any drag step below reads or writes window coordinates; the
        // first call also loads the layout file, so saved places replace the -1 defaults before
        // they are clamped.
        ensureUiAnchors(minecraft);
        // Passing false lets the 1500 ms throttle decide, so files added to the skin directory
        // from outside show up within about a second and a half.
        refreshSkinTreeIfNeeded(minecraft, false);

        rebuildButtonsIfNeeded();

        // With playback loaded the playback runtime owns the playhead and timelineScrubFrame only
        // mirrors it, rounded and never below 0; preview actors are cleared so they do not stand
        // beside the playback entities. Without playback the preview is synced to the scrub frame
        // on every tick.
        ScenePlaybackRuntime.PlaybackStatus playbackStatus = HollywoodCraftClientRuntime.get().playbackRuntime().status();
        if (playbackStatus.loaded()) {
            timelineScrubFrame = Math.max(0, (int) Math.round(playbackStatus.playheadFrame()));
            actorPreviewRuntime.clear(minecraft);
        } else {
            Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
            if (projectOpt.isPresent()) {
                SceneProject prepared = timelineService.ensureTimelineInitialized(projectOpt.get());
                int duration = Math.max(0, prepared.timeline().durationFrames());
                // The upper bound is at least 1, so an empty timeline still allows frames 0 and 1;
                // a scrub frame left from a longer project, say 500 against a 120-frame duration,
                // is brought back to 120 before the preview sync.
                timelineScrubFrame = Mth.m_14045_(timelineScrubFrame, 0, Math.max(1, duration));
                actorPreviewRuntime.sync(minecraft, prepared, timelineScrubFrame);
            } else {
                actorPreviewRuntime.clear(minecraft);
            }
        }

        // Keeps the cursor grab in line with lookMode each tick: m_91601_ is called when lookMode
        // is on and m_91600_() is false, m_91602_ when lookMode is off and m_91600_() is true, so
        // other code can change lookMode alone and the grab follows within a tick.
        if (lookMode && !minecraft.f_91067_.m_91600_()) {
            minecraft.f_91067_.m_91601_();
        } else if (!lookMode && minecraft.f_91067_.m_91600_()) {
            minecraft.f_91067_.m_91602_();
        }
        // A timeline drag continues only while the left button is down and look mode is off; when
        // either fails it is finished here, which also covers releases that onMouseButton never
        // handled because it returned early.
        if (timelineDragMode != TimelineDragMode.NONE) {
            boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            if (leftDown && !lookMode) {
                updateTimelineDrag(minecraft);
            } else {
                finishTimelineDrag(minecraft);
            }
        }
        // The button is read again after the timeline step, and this one value decides the actor
        // drag and all four window drags, so they all end on the same tick.
        boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        // While dragged, the actor follows the crosshair through a live pose that is not saved;
        // the project only receives the pose when the drag finishes.
        if (draggedActorId != null) {
            if (leftDown && !lookMode) {
                updateActorDragPlacement(minecraft);
            } else {
                finishActorDragPlacement(minecraft);
            }
        }
        // All four window drags end the same way: the mode returns to NONE and the layout file is
        // rewritten at once, so a moved or resized window keeps its place even if the game stops
        // before the overlay closes.
        if (timelineWindowDragMode != WindowDragMode.NONE) {
            if (leftDown && !lookMode) {
                updateTimelineWindowDrag(minecraft);
            } else {
                timelineWindowDragMode = WindowDragMode.NONE;
                saveUiLayout(minecraft);
            }
        }
        if (mainPanelDragMode != WindowDragMode.NONE) {
            if (leftDown && !lookMode) {
                updateMainPanelDrag(minecraft);
            } else {
                mainPanelDragMode = WindowDragMode.NONE;
                saveUiLayout(minecraft);
            }
        }
        if (sideButtonsDragMode != WindowDragMode.NONE) {
            if (leftDown && !lookMode) {
                updateSideButtonsDrag(minecraft);
            } else {
                sideButtonsDragMode = WindowDragMode.NONE;
                saveUiLayout(minecraft);
            }
        }
        if (pnjWindowDragMode != WindowDragMode.NONE) {
            if (leftDown && !lookMode) {
                updatePnjWindowDrag(minecraft);
            } else {
                pnjWindowDragMode = WindowDragMode.NONE;
                saveUiLayout(minecraft);
            }
        }
        // A press on a skin file only becomes a drag once the cursor is at least 8 px from where
        // it went down: 6 px right and 6 px down is 8.49 px and counts, 5 and 5 is 7.07 px and
        // does not. Once set, skinDragMoved stays true until release even if the cursor comes
        // back.
        if (draggingSkinPath != null && skinDragStartPos != null) {
            CursorPos cursor = cursorPos(minecraft);
            if (Math.hypot(cursor.x() - skinDragStartPos.x(), cursor.y() - skinDragStartPos.y()) >= SKIN_DRAG_THRESHOLD_PX) {
                skinDragMoved = true;
            }
        }
        // The placement ghost exists only during a real drag; a plain click that only selects a
        // skin removes any ghost left over.
        if (draggingSkinPath != null && skinDragMoved) {
            updateSkinPlacementPreview(minecraft, draggingSkinPath);
        } else {
            clearSkinPlacementPreview(minecraft);
        }
        // Both possession updates run last on every visible tick, and each returns at once unless
        // its own possession is armed.
        updatePossessedCameraRecording(minecraft, window);
        updatePossessedActorPreview(minecraft);
    }

    /**
     * Returns true for every left and right button event while the overlay is shown and f_91080_
     * is null, even when nothing was hit; other buttons return false. A left press in look mode is
     * swallowed without doing anything.
     */
    public boolean onMouseButton(Minecraft minecraft, int button, int action) {
        if (!visible || minecraft == null || minecraft.f_91080_ != null) {
            return false;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return handleRightMouseButton(minecraft, action);
        }
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        if (action == GLFW.GLFW_PRESS && !lookMode) {
            handleLeftClick(minecraft);
        } else if (action == GLFW.GLFW_RELEASE) {
            finishActorDragPlacement(minecraft);
            finishTimelineDrag(minecraft);
            timelineWindowDragMode = WindowDragMode.NONE;
            mainPanelDragMode = WindowDragMode.NONE;
            sideButtonsDragMode = WindowDragMode.NONE;
            pnjWindowDragMode = WindowDragMode.NONE;
            finishSkinDrag(minecraft);
            saveUiLayout(minecraft);
        }
        return true;
    }

    /**
     * The wheel is tested against three regions in order: the button list, the timeline content
     * (Scene page with the window shown) and the PNJ skin tree. Returns false when none contains
     * the cursor.
     */
    public boolean onMouseScroll(Minecraft minecraft, double deltaY) {
        if (!visible || minecraft == null || minecraft.f_91080_ != null) {
            return false;
        }
        ensureUiAnchors(minecraft);
        CursorPos cursor = cursorPos(minecraft);

        // Wheel up should move content toward the top (earlier rows).
        int direction = deltaY > 0.0 ? -1 : 1;

        List<OverlayButton> pageButtons = visibleButtons(currentPage);
        HudLayout layout = computeLayout(minecraft);
        int buttonAreaHeight = BUTTON_VIEW_ROWS * BUTTON_HEIGHT + Math.max(0, BUTTON_VIEW_ROWS - 1) * BUTTON_GAP;
        // The list region is 240 px wide and 187 px tall (ten 16-px rows and nine 3-px gaps), the
        // rectangle render fills, so the wheel also works over empty rows.
        if (contains(cursor, layout.x0() + 8, layout.buttonsY(), BUTTON_WIDTH, buttonAreaHeight)) {
            // One row per event, held between 0 and the button count minus 10; with 19 Scene
            // buttons the list can start at rows 0 to 9.
            adjustButtonScrollForPage(currentPage, pageButtons.size(), direction);
            return true;
        }

        // Inside the timeline, m_96637_() true zooms, m_96638_() true scrolls rows, and a plain
        // wheel pans by 10 frames. Zoom multiplies or divides by 1.10 per event within the bounds
        // 0.5 and 8.0 given to m_14008_; from 1.0, two events toward the top give 1.21.
        if (currentPage == HudPage.SCENE && timelineWindowVisible && contains(cursor, timelineWindowContentX(), timelineWindowContentY(), timelineWindowContentW(), timelineWindowContentH())) {
            if (Screen.m_96637_()) {
                if (deltaY > 0.0) {
                    timelineZoom = Mth.m_14008_(timelineZoom * 1.10, 0.5, 8.0);
                } else {
                    timelineZoom = Mth.m_14008_(timelineZoom / 1.10, 0.5, 8.0);
                }
                return true;
            }
            if (Screen.m_96638_()) {
                // Row scrolling needs a built surface because the row count depends on the
                // project's camera and timeline tracks; if the project cannot be loaded, control
                // falls through to the frame pan below.
                Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
                if (projectOpt.isPresent()) {
                    SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
                    TimelineSurface surface = buildTimelineSurface(
                            project,
                            timelineWindowContentX(),
                            timelineWindowContentY(),
                            timelineWindowContentW(),
                            timelineWindowContentH());
                    // The row scroll can reach total rows minus shown rows; with 20 rows and 15
                    // shown it ranges from 0 to 5.
                    int maxRowScroll = Math.max(0, surface.totalRows() - surface.rows().size());
                    timelineRowScroll = Mth.m_14045_(timelineRowScroll + direction, 0, maxRowScroll);
                    return true;
                }
            }
            // Only the lower bound is applied here; the next buildTimelineSurface call runs
            // clampTimelineOffset, which brings an offset past the end back to its maximum.
            timelineOffsetFrame = Math.max(0, timelineOffsetFrame + direction * 10);
            return true;
        }
        // This tree rectangle is computed the same way in renderPnjPanel and handleLeftClick; the
        // three must stay in step or the wheel and clicks would act on rows other than the ones
        // drawn.
        if (pnjPanelVisible) {
            int treeX = pnjPanelX + 6;
            int treeY = pnjPanelY + WINDOW_HEADER_HEIGHT + 4;
            int previewW = 104;
            int treeW = Math.max(80, pnjPanelWidth - previewW - 16);
            int treeH = pnjPanelHeight - WINDOW_HEADER_HEIGHT - 10;
            if (contains(cursor, treeX, treeY, treeW, treeH)) {
                // With the default 360-px panel the tree is 330 px tall and fits 23 rows of 14 px;
                // with 30 skin rows the scroll then ranges from 0 to 7.
                int visibleRows = Math.max(1, treeH / SKIN_ROW_HEIGHT);
                int maxScroll = Math.max(0, skinRows.size() - visibleRows);
                pnjScrollRows = Mth.m_14045_(pnjScrollRows + direction, 0, maxScroll);
                return true;
            }
        }
        return false;
    }

    /**
     * Keys are taken only while the rename dialog is open; otherwise false is returned. While the
     * dialog is open every key event returns true, releases included.
     */
    public boolean onKeyInput(Minecraft minecraft, int key, int scanCode, int action, int modifiers) {
        if (!visible || minecraft == null || minecraft.f_91080_ != null) {
            return false;
        }
        if (!timelineRenameVisible) {
            return false;
        }
        // Releases are swallowed without effect, while repeat events are handled like presses, so
        // holding Backspace keeps deleting one character per repeat.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            // Escape closes the dialog and discards the typed value; nothing is written to the
            // project.
            timelineRenameVisible = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter on either the main or keypad block applies the rename exactly as the dialog's
            // apply button does.
            applyTimelineRename(minecraft);
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!timelineRenameValue.isEmpty()) {
                timelineRenameValue = timelineRenameValue.substring(0, timelineRenameValue.length() - 1);
            }
            return true;
        }
        // Space is appended directly instead of going through the key-name lookup further down.
        if (key == GLFW.GLFW_KEY_SPACE) {
            appendTimelineRenameText(" ");
            return true;
        }
        // The text from f_91068_.m_90876_() goes through the same filter as typed keys, so control
        // characters such as line breaks are dropped and the value still stops at 40 characters.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_V) {
            appendTimelineRenameText(minecraft.f_91068_.m_90876_());
            return true;
        }
        // Other keys become text by their layout name, upper-cased with Locale.ROOT while Shift is
        // held, so Shift with the A key adds A. A key with no name gives null, which
        // appendTimelineRenameText ignores, yet the event is still reported as handled.
        String keyName = GLFW.glfwGetKeyName(key, scanCode);
        if (keyName != null && !keyName.isEmpty() && (modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
            keyName = keyName.toUpperCase(Locale.ROOT);
        }
        appendTimelineRenameText(keyName);
        return true;
    }

    private enum HudPage {
        SCENE,
        RECORDING
    }

    /**
     * SCRUB seeks on every tick while held. MOVE, TRIM_START and TRIM_END only remember the clip
     * and the frame under the cursor at press; one mutation is applied on release using the frame
     * difference. ROW_REORDER is also resolved on release, against the row under the cursor.
     */
    private enum TimelineDragMode {
        NONE,
        SCRUB,
        MOVE,
        TRIM_START,
        TRIM_END,
        ROW_REORDER,
        SYNC_LINK
    }

    /**
     * Only the timeline window is ever put into RESIZE; the main panel, the side dock and the PNJ
     * panel are only moved.
     */
    private enum WindowDragMode {
        NONE,
        MOVE,
        RESIZE
    }

    /**
     * Row kinds: one MASTER row first, one CAMERA row per camera track, then an ACTOR or TRACK row
     * per timeline track depending on whether its type is TrackType.ACTOR. Selection, colours,
     * deletion and renaming all branch on this kind.
     */
    private enum TimelineRowType {
        MASTER,
        CAMERA,
        ACTOR,
        TRACK
    }

    private static final int PANEL_MARGIN = 8;
    private static final int PANEL_WIDTH = 256;
    private static final int BUTTON_WIDTH = 240;
    private static final int BUTTON_HEIGHT = 16;
    private static final int BUTTON_GAP = 3;
    private static final int TITLE_HEIGHT = 24;
    private static final int NAV_HEIGHT = 20;
    private static final int STATUS_HEIGHT = 44;
    private static final int NAV_GAP = 6;
    private static final int MODE_TOGGLE_WIDTH = 60;
    /**
     * The list shows ten rows at a time; longer pages are scrolled with the wheel and get a scroll
     * hint below the list.
     */
    private static final int BUTTON_VIEW_ROWS = 10;
    private static final int BUTTON_ICON_SIZE = 10;
    private static final int WINDOW_HEADER_HEIGHT = 20;
    private static final int WINDOW_RESIZE_HANDLE = 12;
    private static final int SIDE_BUTTON_WIDTH = 100;
    private static final int SIDE_BUTTON_HEIGHT = 22;
    private static final int SIDE_BUTTON_GAP = 6;
    private static final int SKIN_ROW_HEIGHT = 14;
    /**
     * Least time between two scans of the skin directory unless a caller forces a scan.
     */
    private static final long SKIN_TREE_REFRESH_MS = 1500L;
    private static final double SKIN_DRAG_THRESHOLD_PX = 8.0;
    private static final int TIMELINE_LABEL_WIDTH = 78;
    private static final int TIMELINE_RULER_HEIGHT = 16;
    private static final int TIMELINE_ROW_HEIGHT = 14;
    /**
     * A press within 5 px of a clip's drawn left or right edge trims that edge instead of moving
     * the clip.
     */
    private static final int TIMELINE_DRAG_HANDLE_WIDTH = 5;
    private static final int TIMELINE_CONTEXT_MENU_WIDTH = 116;
    private static final int TIMELINE_CONTEXT_MENU_ITEM_HEIGHT = 16;
    private static final int TIMELINE_SYNC_HANDLE_WIDTH = 10;
    /**
     * The rename value stops growing at this many characters; further typed or pasted text is
     * dropped.
     */
    private static final int TIMELINE_RENAME_MAX_CHARS = 40;
    private static final int COLOR_BG = 0xB0101010;
    private static final int COLOR_TITLE_BG = 0xC0202020;
    private static final int COLOR_BUTTON = 0xCC1D2E3A;
    private static final int COLOR_BUTTON_HOVER = 0xCC2E5A88;
    private static final int COLOR_BUTTON_ACTIVE = 0xCC3F7DBD;
    private static final int COLOR_BUTTON_MUTED = 0xAA2B2B2B;
    private static final int COLOR_WINDOW_BG = 0xD0181818;
    private static final int COLOR_WINDOW_HEADER = 0xD0282E3A;

    /**
     * The layout file is resolved as hollywoodcraft/overlay_layout.json under the f_91069_
     * directory; the folder is created on the first save.
     */
    private static final String OVERLAY_FOLDER_NAME = "hollywoodcraft";
    private static final String UI_LAYOUT_FILE_NAME = "overlay_layout.json";
    /**
     * Horizontal inset of the timeline content inside its window, so the content is 12 px narrower
     * than the window.
     */
    private static final int TIMELINE_WINDOW_CONTENT_INSET = 6;

    /**
     * A button on one page; advanced ones are listed only while advancedMode is on, and the order
     * in rebuildButtonsIfNeeded is the order drawn.
     */
    private record OverlayButton(String labelKey, HudPage page, boolean advanced, OverlayAction action) {
    }

    /**
     * Built fresh by computeLayout on each render, click and scroll from mainPanelX and
     * mainPanelY, so it never lags behind a panel drag.
     */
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

    /**
     * Snapshot of the skin directory made by buildSkinTree; children list folders first, then .png
     * files, each group sorted by lower-cased name.
     */
    private record SkinTreeNode(Path path, String name, boolean directory, List<SkinTreeNode> children) {
    }

    /**
     * One drawn line of the flattened tree; depth indents the label by 10 px per level.
     */
    private record SkinTreeRow(Path path, String name, boolean directory, int depth) {
    }

    /**
     * A link from a frame on a camera row to a frame on an actor row; like cameraTrackActorLinks
     * it lives only in memory and goes when its camera track or actor goes.
     */
    private record CameraSyncLink(String cameraTrackId, String actorId, int sourceFrame, int targetFrame) {
    }

    /**
     * modifiedAtMs and sizeBytes are compared with the file on disk; if either differs the image
     * is loaded again.
     */
    private record SkinTextureInfo(
            ResourceLocation texture,
            long modifiedAtMs,
            long sizeBytes,
            boolean slim
    ) {
    }

    /**
     * Client-only player entity used only to render a chosen skin file: the PNJ panel preview and
     * the placement preview while a skin is dragged. A null texture falls back to the inherited
     * one, and a null or blank model name becomes "default".
     */
    private static final class SkinPreviewPlayer extends RemotePlayer {
        private ResourceLocation skinTexture;
        private String modelName;

        private SkinPreviewPlayer(
                ClientLevel level,
                GameProfile profile,
                ResourceLocation skinTexture,
                String modelName
        ) {
            super(level, profile);
            setSkinTexture(skinTexture, modelName);
        }

        private void setSkinTexture(ResourceLocation skinTexture, String modelName) {
            this.skinTexture = skinTexture;
            this.modelName = modelName == null || modelName.isBlank() ? "default" : modelName;
        }

        public boolean m_108559_() {
            return true;
        }

        @Override
        public ResourceLocation m_108560_() {
            return skinTexture == null ? super.m_108560_() : skinTexture;
        }

        public String m_108564_() {
            return modelName;
        }
    }

    /**
     * Cursor in the scaled coordinates the overlay draws in, converted from the raw values by
     * cursorPos.
     */
    private record CursorPos(int x, int y) {
    }

    private final CameraTrackService cameraTrackService = new CameraTrackService();
    private final CameraPathRecordingSession cameraPathRecording = new CameraPathRecordingSession();
    private final ProjectAssetService assetService = new ProjectAssetService();
    private final TimelineProjectService timelineService = new TimelineProjectService();
    private final SceneActorPreviewRuntime actorPreviewRuntime = new SceneActorPreviewRuntime();
    /**
     * Filled once by rebuildButtonsIfNeeded; it is rebuilt only after being cleared, as a page
     * switch does.
     */
    private final List<OverlayButton> buttons = new ArrayList<>();

    /**
     * Maps a camera track id to one actor id. Linking a track again, for example by a later drag
     * onto another actor, replaces its previous actor. These links live only in this object and
     * are not written into the project, so they must be pruned whenever tracks are removed:
     * deleting a camera track removes its key, deleting an actor track removes every entry that
     * points at that actor, and pruneTimelineSyncReferences drops entries whose camera or actor is
     * gone.
     */
    private final Map<String, String> cameraTrackActorLinks = new HashMap<>();
    private final List<CameraSyncLink> cameraSyncLinks = new ArrayList<>();
    private boolean visible;
    private boolean lookMode;
    private boolean endPressedLastTick;
    private boolean deletePressedLastTick;
    private boolean xPressedLastTick;
    private boolean compactButtons = true;
    private boolean showTrajectoryDebug = true;
    private String selectedActorId;
    private Component statusLine = tr("hollywoodcraft.overlay.status.hint");
    private boolean statusError;
    private Component hoverTooltip;
    private HudPage currentPage = HudPage.SCENE;
    private boolean advancedMode;
    /**
     * Each page keeps its own scroll, so switching tabs does not lose the position on the other
     * page.
     */
    private int sceneButtonsScroll;
    private int recordingButtonsScroll;
    /**
     * With a clip selected, Delete removes the clip; only without one does it remove the selected
     * track row.
     */
    private String selectedTimelineClipId;
    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    /**
     * Playhead used while playback is not loaded; while it is loaded, tick and render copy the
     * playback playhead into this field.
     */
    private int timelineScrubFrame;
    /**
     * First frame shown at the left edge of the timeline lane.
     */
    private int timelineOffsetFrame;
    private int timelineRowScroll;
    /**
     * Divides the base window in computeVisibleFrames, so larger values show fewer frames.
     */
    private double timelineZoom = 1.0;
    private TimelineDragMode timelineDragMode = TimelineDragMode.NONE;
    private String dragClipId;
    private int dragAnchorFrame;
    private String dragRowId;
    private TimelineRowType dragRowType;
    private String syncDragCameraTrackId;
    /**
     * Marker frames, kept sorted, without duplicates and never below 0 by addTimelineMarker; they
     * exist only in memory and are passed to camera retiming.
     */
    private final List<Integer> timelineMarkers = new ArrayList<>();
    private boolean timelineWindowVisible = true;
    private int timelineWindowX = -1;
    private int timelineWindowY = -1;
    private int timelineWindowWidth = 760;
    private int timelineWindowHeight = 300;
    private WindowDragMode timelineWindowDragMode = WindowDragMode.NONE;
    private int timelineWindowGrabX;
    private int timelineWindowGrabY;
    private int mainPanelX = -1;
    private int mainPanelY = -1;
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
    private long lastSkinTreeScanAtMs;
    private SkinTreeNode skinRoot;
    private List<SkinTreeRow> skinRows = List.of();
    private final Set<Path> expandedSkinFolders = new HashSet<>();
    private Path selectedSkinPath;
    private final Map<Path, SkinTextureInfo> skinTextureCache = new HashMap<>();
    private Path draggingSkinPath;
    private CursorPos skinDragStartPos;
    private boolean skinDragMoved;
    private SkinPreviewPlayer skinPreviewEntity;
    private Path skinPreviewSkinPath;
    private SkinPreviewPlayer skinPlacementEntity;
    private Path skinPlacementSkinPath;
    /**
     * Ids for placement ghosts, counting down from -780000, so each ghost added to the level gets
     * an id no earlier ghost used.
     */
    private int nextPreviewEntityId = -780000;
    /**
     * Counter for the default scene names of renameScene; it starts at 1 for each new instance and
     * is not saved.
     */
    private int renameSequence = 1;
    private boolean interactionModeActive;
    /**
     * Null means nothing is saved; applyVanillaHudSuppression fills it only when null, so repeated
     * opens keep the first saved value.
     */
    private Boolean previousHideGui;
    /**
     * Player flags saved by enterInteractionMode and put back by exitInteractionMode; they hold
     * meaning only while interactionModeActive is true.
     */
    private boolean previousNoPhysics;
    private boolean previousMayFly;
    private boolean previousFlying;
    private boolean previousInvulnerable;
    /**
     * Set before the file is read, so a missing or broken layout file is tried once per instance
     * and not on every tick.
     */
    private boolean uiLayoutLoaded;
    private boolean timelineContextMenuVisible;
    private int timelineContextX;
    private int timelineContextY;
    private String timelineContextRowId;
    private TimelineRowType timelineContextRowType;
    private String possessedCameraTrackId;
    private boolean cameraPossessionArmed;
    /**
     * True only when the running camera path recording was started by holding the right button;
     * only such a recording is stopped on right-button release.
     */
    private boolean cameraAutoRecordingByHold;
    /**
     * Position and angles read from the player when camera possession was armed;
     * hasCameraPossessionMoved measures later movement against them.
     */
    private Vec3 cameraPossessionStartPos;
    private float cameraPossessionStartYaw;
    private float cameraPossessionStartPitch;
    private boolean timelineRenameVisible;
    private int timelineRenameX;
    private int timelineRenameY;
    private String timelineRenameRowId;
    private TimelineRowType timelineRenameRowType;
    private String timelineRenameValue = "";
    /**
     * Actor whose pose follows the player while actorPossessionArmed is true; it is set hidden in
     * both runtimes during that time.
     */
    private String possessedActorId;
    private boolean actorPossessionArmed;
    /**
     * Actor being dragged after a left press on it; draggedActorTarget and the two angles hold the
     * latest live pose, which is saved on release.
     */
    private String draggedActorId;
    private Vec3 draggedActorTarget;
    private float draggedActorYaw;
    private float draggedActorPitch;

    /**
     * Draws nothing unless visible, a player exists and f_91080_ is null. Order sets stacking:
     * main panel, dock, timeline window, PNJ panel, rename dialog, drag label, and the tooltip
     * last over everything. hoverTooltip is reset first and each hover check claims it only while
     * still null, so the first element checked wins.
     */
    public void render(Minecraft minecraft, GuiGraphics guiGraphics) {
        if (!visible) {
            return;
        }
        if (minecraft == null || minecraft.f_91074_ == null) {
            return;
        }
        if (minecraft.f_91080_ != null) {
            return;
        }
        hoverTooltip = null;
        ensureUiAnchors(minecraft);
        rebuildButtonsIfNeeded();
        List<OverlayButton> pageButtons = visibleButtons(currentPage);
        // Clamping here also covers a list that shrank, as when advanced mode is turned off: with
        // the Scene scroll at 9 and 19 buttons, the basic 14 allow at most 4, so subList starts at
        // 4 instead of past the end.
        int scroll = clampButtonScrollForPage(currentPage, pageButtons.size());
        int toIndex = Math.min(pageButtons.size(), scroll + BUTTON_VIEW_ROWS);
        List<OverlayButton> displayedButtons = pageButtons.subList(scroll, toIndex);

        HudLayout layout = computeLayout(minecraft);
        int x0 = layout.x0();
        int y0 = layout.y0();
        int panelWidth = layout.panelWidth();
        int panelHeight = layout.panelHeight();
        int x1 = x0 + panelWidth;
        int y1 = y0 + panelHeight;

        guiGraphics.m_280509_(x0, y0, x1, y1, COLOR_BG);
        guiGraphics.m_280509_(x0, y0, x1, y0 + TITLE_HEIGHT, COLOR_TITLE_BG);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.title"), x0 + 8, y0 + 8, 0xFFFFFF);

        CursorPos cursor = cursorPos(minecraft);
        renderNavTab(guiGraphics, minecraft, cursor, layout.sceneTabX(), layout.navY(), layout.tabWidth(), tr("hollywoodcraft.overlay.nav.scene"), currentPage == HudPage.SCENE);
        renderNavTab(guiGraphics, minecraft, cursor, layout.recordingTabX(), layout.navY(), layout.tabWidth(), tr("hollywoodcraft.overlay.nav.recording"), currentPage == HudPage.RECORDING);
        boolean modeHover = contains(cursor, layout.modeToggleX(), layout.navY(), MODE_TOGGLE_WIDTH, NAV_HEIGHT);
        int modeColor = advancedMode ? COLOR_BUTTON_ACTIVE : COLOR_BUTTON_MUTED;
        guiGraphics.m_280509_(layout.modeToggleX(), layout.navY(), layout.modeToggleX() + MODE_TOGGLE_WIDTH, layout.navY() + NAV_HEIGHT, modeHover ? COLOR_BUTTON_HOVER : modeColor);
        guiGraphics.m_280430_(minecraft.f_91062_, advancedMode ? tr("hollywoodcraft.overlay.mode.advanced") : tr("hollywoodcraft.overlay.mode.basic"), layout.modeToggleX() + 8, layout.navY() + 6, 0xFFFFFF);

        for (int i = 0; i < displayedButtons.size(); i++) {
            OverlayButton button = displayedButtons.get(i);
            int bx = x0 + 8;
            int by = layout.buttonsY() + i * (BUTTON_HEIGHT + BUTTON_GAP);
            boolean hovered = contains(cursor, bx, by, BUTTON_WIDTH, BUTTON_HEIGHT);
            guiGraphics.m_280509_(bx, by, bx + BUTTON_WIDTH, by + BUTTON_HEIGHT, hovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
            drawButtonIcon(guiGraphics, button.labelKey(), bx + 4, by + 3, 0xFFFFFF);
            int textX = bx + BUTTON_ICON_SIZE + 8;
            // Compact labels are drawn at 0, 0 after a move to the label position and a 0.85
            // scale, inside a transform block closed straight after, so the scale reaches no other
            // drawing.
            if (compactButtons) {
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(textX, by + 4, 0.0F);
                guiGraphics.m_280168_().m_85841_(0.85F, 0.85F, 1.0F);
                guiGraphics.m_280430_(minecraft.f_91062_, tr(button.labelKey()), 0, 0, 0xFFFFFF);
                guiGraphics.m_280168_().m_85849_();
            } else {
                guiGraphics.m_280430_(minecraft.f_91062_, tr(button.labelKey()), textX, by + 4, 0xFFFFFF);
            }
            // Tooltips use the label key with .tooltip appended, for example
            // hollywoodcraft.overlay.button.play_start.tooltip.
            if (hovered && hoverTooltip == null) {
                hoverTooltip = tr(buttonTooltipKey(button.labelKey()));
            }
        }
        // The hint gives the first shown row counting from 1 and the total, such as 5 of 19, and
        // appears only when a page has more than ten buttons.
        int maxScroll = Math.max(0, pageButtons.size() - BUTTON_VIEW_ROWS);
        if (maxScroll > 0) {
            guiGraphics.m_280430_(minecraft.f_91062_,
                    tr("hollywoodcraft.overlay.scroll_hint", scroll + 1, pageButtons.size()),
                    x0 + 8,
                    layout.buttonsY() + BUTTON_VIEW_ROWS * (BUTTON_HEIGHT + BUTTON_GAP),
                    0xB0B0B0);
        }

        // Four lines at 12-px steps fill the 44-px status area: cursor or look mode, selected
        // actor with the path-debug state, next-step guidance, and the last action result in red
        // on error and green otherwise.
        int statusY = layout.statusY();
        guiGraphics.m_280430_(minecraft.f_91062_, lookMode ? tr("hollywoodcraft.overlay.mode.look") : tr("hollywoodcraft.overlay.mode.cursor"), x0 + 8, statusY, 0xFFD56B);
        String actor = selectedActorId == null ? "-" : selectedActorId;
        Component trajectoryState = showTrajectoryDebug ? tr("hollywoodcraft.overlay.trajectory.on") : tr("hollywoodcraft.overlay.trajectory.off");
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.status.actor_debug", actor, trajectoryState.getString()), x0 + 8, statusY + 12, 0x90D4FF);
        guiGraphics.m_280430_(minecraft.f_91062_, buildGuidance(minecraft), x0 + 8, statusY + 24, 0xD2D2D2);
        int statusColor = statusError ? 0xFF9A9A : 0xB5FFB5;
        guiGraphics.m_280430_(minecraft.f_91062_, statusLine, x0 + 8, statusY + 36, statusColor);
        renderRightSideButtons(minecraft, guiGraphics, cursor);
        if (currentPage == HudPage.SCENE && timelineWindowVisible) {
            renderTimelineFloatingWindow(minecraft, guiGraphics, cursor);
        }
        if (pnjPanelVisible) {
            renderPnjPanel(minecraft, guiGraphics, cursor);
        }
        if (timelineRenameVisible) {
            renderTimelineRenameDialog(minecraft, guiGraphics, cursor);
        }
        if (draggingSkinPath != null) {
            guiGraphics.m_280430_(minecraft.f_91062_,
                    tr("hollywoodcraft.overlay.skin.dragging", draggingSkinPath.getFileName().toString()),
                    cursor.x() + 12, cursor.y() + 10, 0xFFE28A);
        }
        if (hoverTooltip != null && !lookMode) {
            guiGraphics.m_280557_(minecraft.f_91062_, hoverTooltip, cursor.x() + 12, cursor.y() + 12);
        }
    }

    /**
     * Has no visible check, so playback fades are drawn whether the overlay is open or not. An
     * alpha up to 0.001 draws nothing; 0.5 gives (int) 127.5 = 127, so the whole screen is filled
     * with 0x7F000000, black at half opacity.
     */
    public void renderGlobalEffects(Minecraft minecraft, GuiGraphics guiGraphics) {
        if (minecraft == null || guiGraphics == null) {
            return;
        }
        float fadeAlpha = HollywoodCraftClientRuntime.get().playbackRuntime().cameraFadeBlackAlpha();
        if (fadeAlpha <= 0.001F) {
            return;
        }
        int alpha = Mth.m_14045_((int) (fadeAlpha * 255.0F), 0, 255);
        int color = alpha << 24;
        guiGraphics.m_280509_(0, 0, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_(), color);
    }

    /**
     * Draws the path debug only when enabled, only at the AFTER_PARTICLES stage and only when the
     * project loads, and whether the overlay is open or not; a load failure simply skips the
     * frame. The pose is shifted by the negated camera position so stored world coordinates are
     * written as they are.
     */
    public void renderWorld(RenderLevelStageEvent event, Minecraft minecraft) {
        if (!showTrajectoryDebug) {
            return;
        }
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91069_ == null) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        SceneProject project;
        try {
            project = HollywoodCraftClientRuntime.get().projectRuntime().currentProject(minecraft.f_91069_.toPath());
        } catch (IOException | ProjectFormatException | ProjectValidationException exception) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPosition = event.getCamera().m_90583_();
        poseStack.m_85836_();
        poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer lineConsumer = bufferSource.m_6299_(RenderType.m_110504_());
        PoseStack.Pose pose = poseStack.m_85850_();
        drawCameraTrajectory(project, pose, lineConsumer);
        drawActorTrajectories(project, pose, lineConsumer);
        bufferSource.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    /**
     * The active page keeps its colour even under the cursor; only inactive tabs show the hover
     * colour.
     */
    private static void renderNavTab(GuiGraphics guiGraphics, Minecraft minecraft, CursorPos cursor, int x, int y, int width, Component label, boolean active) {
        boolean hovered = contains(cursor, x, y, width, NAV_HEIGHT);
        int color = active ? COLOR_BUTTON_ACTIVE : hovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        guiGraphics.m_280509_(x, y, x + width, y + NAV_HEIGHT, color);
        guiGraphics.m_280430_(minecraft.f_91062_, label, x + 8, y + 6, 0xFFFFFF);
    }

    private static String buttonTooltipKey(String labelKey) {
        return labelKey + ".tooltip";
    }

    /**
     * Icons are filled rectangles in a 10-px box. The play triangle is eight 1-px columns, column
     * i spanning y + i/2 to y + 10 - i/2, so heights shrink from 10 on the left to 4 on the right.
     * Every label starting with the camera key prefix gets the camera shape, and other labels a
     * plain square.
     */
    private static void drawButtonIcon(GuiGraphics guiGraphics, String labelKey, int x, int y, int color) {
        if ("hollywoodcraft.overlay.button.play_start".equals(labelKey)) {
            for (int i = 0; i < 8; i++) {
                guiGraphics.m_280509_(x + i, y + (i / 2), x + i + 1, y + 10 - (i / 2), color);
            }
            return;
        }
        if ("hollywoodcraft.overlay.button.play_pause".equals(labelKey)) {
            guiGraphics.m_280509_(x + 1, y, x + 3, y + 10, color);
            guiGraphics.m_280509_(x + 6, y, x + 8, y + 10, color);
            return;
        }
        if ("hollywoodcraft.overlay.button.play_stop".equals(labelKey)) {
            guiGraphics.m_280509_(x + 1, y + 1, x + 9, y + 9, color);
            return;
        }
        if ("hollywoodcraft.overlay.button.record_start".equals(labelKey)) {
            guiGraphics.m_280509_(x + 2, y + 2, x + 8, y + 8, color);
            return;
        }
        if (labelKey.startsWith("hollywoodcraft.overlay.button.camera")) {
            guiGraphics.m_280509_(x + 1, y + 2, x + 9, y + 8, color);
            guiGraphics.m_280509_(x + 9, y + 4, x + 11, y + 6, color);
            return;
        }
        if ("hollywoodcraft.overlay.button.scene_save".equals(labelKey)) {
            guiGraphics.m_280509_(x + 1, y + 1, x + 9, y + 9, color);
            guiGraphics.m_280509_(x + 3, y + 3, x + 7, y + 5, COLOR_BUTTON);
            return;
        }
        guiGraphics.m_280509_(x + 1, y + 1, x + 9, y + 9, color);
    }

    /**
     * Keeps the order of the buttons list and drops advanced ones unless advancedMode is on: Scene
     * gives 14 basic or 19 in all, Recording 9 or 18.
     */
    private List<OverlayButton> visibleButtons(HudPage page) {
        return buttons.stream()
                .filter(button -> button.page() == page)
                .filter(button -> advancedMode || !button.advanced())
                .toList();
    }

    /**
     * Besides returning the layout this places the main panel: a -1 position gets the bottom-left
     * default, and any position is then kept within 8 px of the screen edges. Panel height is 24 +
     * 2 + 20 + 6 + 187 + 12 + 44 + 16 = 311, so on a 480-px-high screen the default top is 480 -
     * 311 - 8 = 161.
     */
    private HudLayout computeLayout(Minecraft minecraft) {
        // Ten button rows of 16px with 3px gaps between them
        int buttonAreaHeight = BUTTON_VIEW_ROWS * BUTTON_HEIGHT + Math.max(0, BUTTON_VIEW_ROWS - 1) * BUTTON_GAP;
        int panelHeight = TITLE_HEIGHT + 2 + NAV_HEIGHT + NAV_GAP + buttonAreaHeight + 12 + STATUS_HEIGHT + 16;
        int screenW = minecraft.m_91268_().m_85445_();
        int screenH = minecraft.m_91268_().m_85446_();

        if (mainPanelX < 0 || mainPanelY < 0) {
            mainPanelX = PANEL_MARGIN;
            mainPanelY = Math.max(PANEL_MARGIN, screenH - panelHeight - PANEL_MARGIN);
        }
        mainPanelX = Mth.m_14045_(mainPanelX, PANEL_MARGIN, Math.max(PANEL_MARGIN, screenW - PANEL_WIDTH - PANEL_MARGIN));
        mainPanelY = Mth.m_14045_(mainPanelY, PANEL_MARGIN, Math.max(PANEL_MARGIN, screenH - panelHeight - PANEL_MARGIN));

        int x0 = mainPanelX;
        int y0 = mainPanelY;
        int navY = y0 + TITLE_HEIGHT + 2;
        int buttonStartY = navY + NAV_HEIGHT + NAV_GAP;
        int statusY = buttonStartY + buttonAreaHeight + 12;
        int tabWidth = 84;
        int sceneTabX = x0 + 8;
        int recordingTabX = sceneTabX + tabWidth + NAV_GAP;
        int modeToggleX = recordingTabX + tabWidth + NAV_GAP;

        return new HudLayout(x0, y0, PANEL_WIDTH, panelHeight, navY, tabWidth, sceneTabX, recordingTabX, modeToggleX, buttonStartY, statusY);
    }

    /**
     * Stores the clamped value as well as returning it, so a scroll made stale by a shorter list
     * stays corrected for later events.
     */
    private int clampButtonScrollForPage(HudPage page, int totalButtons) {
        int maxScroll = Math.max(0, totalButtons - BUTTON_VIEW_ROWS);
        if (page == HudPage.SCENE) {
            sceneButtonsScroll = Mth.m_14045_(sceneButtonsScroll, 0, maxScroll);
            return sceneButtonsScroll;
        }
        recordingButtonsScroll = Mth.m_14045_(recordingButtonsScroll, 0, maxScroll);
        return recordingButtonsScroll;
    }

    private void adjustButtonScrollForPage(HudPage page, int totalButtons, int deltaRows) {
        int maxScroll = Math.max(0, totalButtons - BUTTON_VIEW_ROWS);
        if (page == HudPage.SCENE) {
            sceneButtonsScroll = Mth.m_14045_(sceneButtonsScroll + deltaRows, 0, maxScroll);
        } else {
            recordingButtonsScroll = Mth.m_14045_(recordingButtonsScroll + deltaRows, 0, maxScroll);
        }
    }

    /**
     * Both edges count, so a box of width 5 at x 10 accepts x from 10 to 15; the same holds
     * vertically.
     */
    private static boolean contains(CursorPos cursor, int x, int y, int width, int height) {
        return cursor.x() >= x && cursor.x() <= x + width && cursor.y() >= y && cursor.y() <= y + height;
    }

    /**
     * Loads the layout once, gives default places to windows still at -1, then clamps each window
     * into the screen, sizes before positions so each position bound uses the final size. On an
     * 854-px-wide screen the default timeline x is max(276, 427 - 380) = 276, which the clamp to
     * 854 - 760 - 8 = 86 then pulls to 86.
     */
    private void ensureUiAnchors(Minecraft minecraft) {
        ensureUiLayoutLoaded(minecraft);
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        if (timelineWindowX < 0 || timelineWindowY < 0) {
            timelineWindowX = Math.max(276, (sw / 2) - (timelineWindowWidth / 2));
            timelineWindowY = Math.max(8, (sh / 2) - (timelineWindowHeight / 2));
        }
        if (pnjPanelX < 0 || pnjPanelY < 0) {
            pnjPanelX = Math.max(sw - pnjPanelWidth - 16, 284);
            pnjPanelY = Math.max(48, (sh / 2) - (pnjPanelHeight / 2));
        }
        if (sideButtonsX < 0 || sideButtonsY < 0) {
            sideButtonsX = sw - SIDE_BUTTON_WIDTH - 8;
            sideButtonsY = Math.max(28, (sh / 2) - 30);
        }
        // Least sizes are 420 × 190 for the timeline window and 240 × 220 for the PNJ panel, and
        // neither may exceed the screen less 16 px.
        timelineWindowWidth = Mth.m_14045_(timelineWindowWidth, 420, sw - 16);
        timelineWindowHeight = Mth.m_14045_(timelineWindowHeight, 190, sh - 16);
        timelineWindowX = Mth.m_14045_(timelineWindowX, 8, sw - timelineWindowWidth - 8);
        timelineWindowY = Mth.m_14045_(timelineWindowY, 8, sh - timelineWindowHeight - 8);
        pnjPanelWidth = Mth.m_14045_(pnjPanelWidth, 240, sw - 16);
        pnjPanelHeight = Mth.m_14045_(pnjPanelHeight, 220, sh - 16);
        pnjPanelX = Mth.m_14045_(pnjPanelX, 8, sw - pnjPanelWidth - 8);
        pnjPanelY = Mth.m_14045_(pnjPanelY, 8, sh - pnjPanelHeight - 8);
        sideButtonsX = Mth.m_14045_(sideButtonsX, 8, sw - SIDE_BUTTON_WIDTH - 8);
        sideButtonsY = Mth.m_14045_(sideButtonsY, 8, sh - 52 - 8);
    }

    /**
     * Reads the layout file at most once; keys that are missing or of the wrong JSON type keep the
     * current values, and any failure is only logged, leaving the defaults.
     */
    private void ensureUiLayoutLoaded(Minecraft minecraft) {
        if (uiLayoutLoaded || minecraft == null || minecraft.f_91069_ == null) {
            return;
        }
        uiLayoutLoaded = true;
        Path file = uiLayoutPath(minecraft);
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            mainPanelX = readInt(root, "mainPanelX", mainPanelX);
            mainPanelY = readInt(root, "mainPanelY", mainPanelY);
            timelineWindowX = readInt(root, "timelineWindowX", timelineWindowX);
            timelineWindowY = readInt(root, "timelineWindowY", timelineWindowY);
            timelineWindowWidth = readInt(root, "timelineWindowWidth", timelineWindowWidth);
            timelineWindowHeight = readInt(root, "timelineWindowHeight", timelineWindowHeight);
            sideButtonsX = readInt(root, "sideButtonsX", sideButtonsX);
            sideButtonsY = readInt(root, "sideButtonsY", sideButtonsY);
            pnjPanelX = readInt(root, "pnjPanelX", pnjPanelX);
            pnjPanelY = readInt(root, "pnjPanelY", pnjPanelY);
            pnjPanelWidth = readInt(root, "pnjPanelWidth", pnjPanelWidth);
            pnjPanelHeight = readInt(root, "pnjPanelHeight", pnjPanelHeight);
            timelineWindowVisible = readBoolean(root, "timelineWindowVisible", timelineWindowVisible);
            pnjPanelVisible = readBoolean(root, "pnjPanelVisible", pnjPanelVisible);
        } catch (Exception exception) {
            HollywoodCraftMod.LOGGER.warn("Failed to load overlay layout: {}", exception.getMessage());
        }
    }

    /**
     * Writes all fourteen layout values every time, creating the folder if needed; failures are
     * only logged, so the overlay goes on with its in-memory layout.
     */
    private void saveUiLayout(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91069_ == null) {
            return;
        }

        try {
            Path file = uiLayoutPath(minecraft);
            Files.createDirectories(file.getParent());

            JsonObject root = new JsonObject();
            root.addProperty("mainPanelX", mainPanelX);
            root.addProperty("mainPanelY", mainPanelY);
            root.addProperty("timelineWindowX", timelineWindowX);
            root.addProperty("timelineWindowY", timelineWindowY);
            root.addProperty("timelineWindowWidth", timelineWindowWidth);
            root.addProperty("timelineWindowHeight", timelineWindowHeight);
            root.addProperty("sideButtonsX", sideButtonsX);
            root.addProperty("sideButtonsY", sideButtonsY);
            root.addProperty("pnjPanelX", pnjPanelX);
            root.addProperty("pnjPanelY", pnjPanelY);
            root.addProperty("pnjPanelWidth", pnjPanelWidth);
            root.addProperty("pnjPanelHeight", pnjPanelHeight);
            root.addProperty("timelineWindowVisible", timelineWindowVisible);
            root.addProperty("pnjPanelVisible", pnjPanelVisible);

            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            HollywoodCraftMod.LOGGER.warn("Failed to save overlay layout: {}", exception.getMessage());
        }
    }

    /**
     * Only a JSON number is taken; a string such as "12", a null or a missing key returns the
     * fallback.
     */
    private static int readInt(JsonObject root, String key, int fallback) {
        JsonElement value = root.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return value.getAsInt();
        }
        return fallback;
    }

    private static boolean readBoolean(JsonObject root, String key, boolean fallback) {
        JsonElement value = root.get(key);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        return fallback;
    }

    private static Path uiLayoutPath(Minecraft minecraft) {
        return minecraft.f_91069_.toPath().resolve(OVERLAY_FOLDER_NAME).resolve(UI_LAYOUT_FILE_NAME);
    }

    /**
     * The dock is an 8-px grip starting 10 px above sideButtonsY, the 22-px PNJ toggle, and the
     * folder button 6 px below it; grip dots are placed every 8 px from x + 8. These offsets must
     * match handleLeftClick and isCursorInsideAnyHudWindow.
     */
    private void renderRightSideButtons(Minecraft minecraft, GuiGraphics guiGraphics, CursorPos cursor) {
        int pnjX = sideButtonsX;
        int pnjY = sideButtonsY;
        int folderY = pnjY + SIDE_BUTTON_HEIGHT + SIDE_BUTTON_GAP;

        int dragY = pnjY - 10;

        boolean pnjHover = contains(cursor, pnjX, pnjY, SIDE_BUTTON_WIDTH, SIDE_BUTTON_HEIGHT);
        boolean folderHover = contains(cursor, pnjX, folderY, SIDE_BUTTON_WIDTH, SIDE_BUTTON_HEIGHT);
        boolean dragHover = contains(cursor, pnjX, dragY, SIDE_BUTTON_WIDTH, 8);

        if (pnjHover && hoverTooltip == null) {
            hoverTooltip = tr("hollywoodcraft.overlay.tooltip.pnjs");
        }
        if (folderHover && hoverTooltip == null) {
            hoverTooltip = tr("hollywoodcraft.overlay.tooltip.skins_folder");
        }

        guiGraphics.m_280509_(pnjX, dragY, pnjX + SIDE_BUTTON_WIDTH, dragY + 8, dragHover ? 0xC0474747 : 0xA0363636);
        for (int dotX = pnjX + 8; dotX < pnjX + SIDE_BUTTON_WIDTH - 6; dotX += 8) {
            guiGraphics.m_280509_(dotX, dragY + 3, dotX + 2, dragY + 5, 0xD09A9A9A);
        }

        // The PNJ button stays in the active colour while the panel is open, hovered or not.
        guiGraphics.m_280509_(pnjX, pnjY, pnjX + SIDE_BUTTON_WIDTH, pnjY + SIDE_BUTTON_HEIGHT, pnjPanelVisible ? COLOR_BUTTON_ACTIVE : (pnjHover ? COLOR_BUTTON_HOVER : COLOR_BUTTON));
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.button.pnjs"), pnjX + 10, pnjY + 7, 0xFFFFFF);

        guiGraphics.m_280509_(pnjX, folderY, pnjX + SIDE_BUTTON_WIDTH, folderY + SIDE_BUTTON_HEIGHT, folderHover ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.button.skins_folder"), pnjX + 10, folderY + 7, 0xFFFFFF);
    }

    private void renderTimelineFloatingWindow(Minecraft minecraft, GuiGraphics guiGraphics, CursorPos cursor) {
        int x = timelineWindowX;
        int y = timelineWindowY;
        int w = timelineWindowWidth;
        int h = timelineWindowHeight;

        guiGraphics.m_280509_(x, y, x + w, y + h, COLOR_WINDOW_BG);
        guiGraphics.m_280509_(x, y, x + w, y + WINDOW_HEADER_HEIGHT, COLOR_WINDOW_HEADER);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.timeline.window_title"), x + 8, y + 6, 0xFFFFFF);

        int markerBtnW = 68;
        int markerBtnX = x + w - markerBtnW - 8;
        boolean markerHover = contains(cursor, markerBtnX, y + 2, markerBtnW, WINDOW_HEADER_HEIGHT - 4);
        guiGraphics.m_280509_(markerBtnX, y + 2, markerBtnX + markerBtnW, y + WINDOW_HEADER_HEIGHT - 2, markerHover ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.button.marker_add"), markerBtnX + 8, y + 7, 0xFFFFFF);

        int contentX = timelineWindowContentX();
        int contentY = timelineWindowContentY();
        int contentW = timelineWindowContentW();
        int contentH = timelineWindowContentH();
        if (contentW > 24 && contentH > 40) {
            renderSceneTimeline(minecraft, guiGraphics, cursor, contentX, contentY, contentW, contentH);
        }

        guiGraphics.m_280509_(x + w - WINDOW_RESIZE_HANDLE, y + h - 1, x + w, y + h, 0xFF9A9A9A);
        guiGraphics.m_280509_(x + w - 1, y + h - WINDOW_RESIZE_HANDLE, x + w, y + h, 0xFF9A9A9A);
    }

    /**
     * The panel holds the skin tree on the left and a 104-px preview on the right. For the default
     * 340 × 360 panel the tree is max(80, 340 - 104 - 16) = 220 px wide and 330 px tall, and the
     * preview starts 6 px after it.
     */
    private void renderPnjPanel(Minecraft minecraft, GuiGraphics guiGraphics, CursorPos cursor) {
        int x = pnjPanelX;
        int y = pnjPanelY;
        int w = pnjPanelWidth;
        int h = pnjPanelHeight;

        guiGraphics.m_280509_(x, y, x + w, y + h, COLOR_WINDOW_BG);
        guiGraphics.m_280509_(x, y, x + w, y + WINDOW_HEADER_HEIGHT, COLOR_WINDOW_HEADER);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.pnjs.title"), x + 8, y + 6, 0xFFFFFF);

        int treeX = x + 6;
        int treeY = y + WINDOW_HEADER_HEIGHT + 4;
        int previewW = 104;
        int treeW = Math.max(80, w - previewW - 16);
        int treeH = h - WINDOW_HEADER_HEIGHT - 10;

        guiGraphics.m_280509_(treeX, treeY, treeX + treeW, treeY + treeH, 0x60282828);

        refreshSkinTreeIfNeeded(minecraft, false);
        int visibleRows = Math.max(1, treeH / SKIN_ROW_HEIGHT);
        int maxScroll = Math.max(0, skinRows.size() - visibleRows);
        // The stored scroll is clamped on each draw, so a tree that shrank after collapsing
        // folders or removing files never leaves the list starting past its end.
        pnjScrollRows = Mth.m_14045_(pnjScrollRows, 0, maxScroll);

        int end = Math.min(skinRows.size(), pnjScrollRows + visibleRows);
        for (int i = pnjScrollRows; i < end; i++) {
            SkinTreeRow row = skinRows.get(i);
            int rowY = treeY + (i - pnjScrollRows) * SKIN_ROW_HEIGHT;
            boolean hovered = contains(cursor, treeX, rowY, treeW, SKIN_ROW_HEIGHT);
            boolean selected = selectedSkinPath != null && selectedSkinPath.equals(row.path());
            if (hovered || selected) {
                guiGraphics.m_280509_(treeX, rowY, treeX + treeW, rowY + SKIN_ROW_HEIGHT, selected ? 0x805488AA : 0x60406060);
                if (hovered && hoverTooltip == null) {
                    hoverTooltip = row.directory()
                            ? tr("hollywoodcraft.overlay.tooltip.skin_folder", row.name())
                            : tr("hollywoodcraft.overlay.tooltip.skin_file", row.name());
                }
            }

            // Folders show [-] when expanded and [+] when collapsed; files get four spaces so
            // their names line up with folder names.
            String prefix = row.directory()
                    ? (expandedSkinFolders.contains(row.path()) ? "[-] " : "[+] ")
                    : "    ";
            int textX = treeX + 4 + row.depth() * 10;
            guiGraphics.m_280488_(minecraft.f_91062_, prefix + row.name(), textX, rowY + 3, row.directory() ? 0x9AD2FF : 0xFFFFFF);
        }

        if (maxScroll > 0) {
            guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.scroll_hint", pnjScrollRows + 1, skinRows.size()), treeX + 4, treeY + treeH - 11, 0xB0B0B0);
        }

        int previewX = treeX + treeW + 6;
        int previewY = treeY;
        guiGraphics.m_280509_(previewX, previewY, previewX + previewW, previewY + treeH, 0x60242424);
        renderSelectedSkinPreview(minecraft, guiGraphics, previewX, previewY, previewW, treeH);
    }

    /**
     * Timeline content rectangle: the window less a 6-px side inset, the 20-px header with a 4-px
     * gap, and 4 px at the bottom; a 760 × 300 window gives content 748 × 272. Render, clicks,
     * scrolls and drags all use these four helpers.
     */
    private int timelineWindowContentX() {
        return timelineWindowX + TIMELINE_WINDOW_CONTENT_INSET;
    }

    private int timelineWindowContentY() {
        return timelineWindowY + WINDOW_HEADER_HEIGHT + 4;
    }

    private int timelineWindowContentW() {
        return timelineWindowWidth - TIMELINE_WINDOW_CONTENT_INSET * 2;
    }

    private int timelineWindowContentH() {
        return timelineWindowHeight - WINDOW_HEADER_HEIGHT - 8;
    }

    /**
     * Scans the skin directory into skinRoot and skinRows at most once per 1500 ms unless force is
     * true, creating the directory first. On IOException the rows become empty and the scan time
     * is left alone, so the next call tries again at once.
     */
    private void refreshSkinTreeIfNeeded(Minecraft minecraft, boolean force) {
        if (minecraft.f_91069_ == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (!force && now - lastSkinTreeScanAtMs < SKIN_TREE_REFRESH_MS) {
            return;
        }

        try {
            Path rootPath = ProjectAssetService.resolveSkinStorageDirectory(minecraft.f_91069_.toPath());
            Files.createDirectories(rootPath);
            skinRoot = buildSkinTree(rootPath);
            skinRows = flattenSkinTree(skinRoot, 0);
            // A selected file that has disappeared is deselected, so preview and placement never
            // load a path that is gone.
            if (selectedSkinPath != null && !Files.exists(selectedSkinPath)) {
                selectedSkinPath = null;
            }
            lastSkinTreeScanAtMs = now;
        } catch (IOException exception) {
            skinRows = List.of();
        }
    }

    /**
     * Lists a folder recursively, keeping subfolders and files whose lower-cased name ends in
     * .png. A child that throws IOException is left out silently, so one unreadable subfolder does
     * not hide the rest; a path that is not a folder becomes a single file node.
     */
    private SkinTreeNode buildSkinTree(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            return new SkinTreeNode(path, path.getFileName() == null ? path.toString() : path.getFileName().toString(), false, List.of());
        }

        List<SkinTreeNode> children = new ArrayList<>();
        try (var stream = Files.list(path)) {
            stream.forEach(child -> {
                try {
                    if (Files.isDirectory(child)) {
                        children.add(buildSkinTree(child));
                    } else if (child.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")) {
                        children.add(new SkinTreeNode(child, child.getFileName().toString(), false, List.of()));
                    }
                } catch (IOException ignored) {
                }
            });
        }

        // reversed applies only to the folder flag, putting folders before files; names then sort
        // in lower case, so Zebra.png follows apple.png.
        children.sort(Comparator.comparing(SkinTreeNode::directory).reversed().thenComparing(node -> node.name().toLowerCase(Locale.ROOT)));
        String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return new SkinTreeNode(path, name, true, children);
    }

    /**
     * The root folder gets no row of its own and its children start at depth 0; a root that is a
     * file yields one row for itself.
     */
    private List<SkinTreeRow> flattenSkinTree(SkinTreeNode root, int depth) {
        if (root == null) {
            return List.of();
        }

        List<SkinTreeRow> rows = new ArrayList<>();
        if (root.directory()) {
            for (SkinTreeNode child : root.children()) {
                appendSkinRows(rows, child, depth);
            }
        } else {
            rows.add(new SkinTreeRow(root.path(), root.name(), false, depth));
        }

        return rows;
    }

    /**
     * Every folder gets a row, but its children are added only when its path is in
     * expandedSkinFolders, so a folder toggle shows up only after the rows are rebuilt.
     */
    private void appendSkinRows(List<SkinTreeRow> rows, SkinTreeNode node, int depth) {
        rows.add(new SkinTreeRow(node.path(), node.name(), node.directory(), depth));
        if (node.directory() && expandedSkinFolders.contains(node.path())) {
            for (SkinTreeNode child : node.children()) {
                appendSkinRows(rows, child, depth + 1);
            }
        }
    }

    /**
     * Shows the selected skin on a turning preview player, or placeholder text when nothing is
     * selected, f_91073_ is null or the texture cannot be loaded; those cases clear
     * skinPreviewSkinPath so the next valid selection builds a fresh entity.
     */
    private void renderSelectedSkinPreview(Minecraft minecraft, GuiGraphics guiGraphics, int x, int y, int width, int height) {
        if (selectedSkinPath == null || minecraft.f_91073_ == null) {
            guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.pnjs.preview_none"), x + 6, y + 8, 0xB0B0B0);
            skinPreviewSkinPath = null;
            return;
        }

        Path normalizedSkin = selectedSkinPath.toAbsolutePath().normalize();
        Optional<SkinTextureInfo> skinInfoOpt = resolveSkinTextureInfo(minecraft, normalizedSkin);
        if (skinInfoOpt.isEmpty()) {
            guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.pnjs.preview_none"), x + 6, y + 8, 0xB0B0B0);
            skinPreviewSkinPath = null;
            return;
        }
        SkinTextureInfo skinInfo = skinInfoOpt.get();

        // A new preview entity is built when there is none, when its level differs from f_91073_
        // or when another skin is selected; otherwise only its texture and model name are
        // refreshed, which picks up a file edited on disk.
        if (skinPreviewEntity == null || skinPreviewEntity.m_9236_() != minecraft.f_91073_ || skinPreviewSkinPath == null || !skinPreviewSkinPath.equals(normalizedSkin)) {
            skinPreviewEntity = createSkinPreviewPlayer(minecraft, normalizedSkin, skinInfo);
            skinPreviewSkinPath = normalizedSkin;
        } else {
            skinPreviewEntity.setSkinTexture(skinInfo.texture(), skinInfo.slim() ? "slim" : "default");
        }

        // The angle advances one degree every 20 ms, a full turn every 7.2 seconds.
        float yaw = (System.currentTimeMillis() / 20L) % 360L;
        skinPreviewEntity.m_146922_(yaw);
        skinPreviewEntity.m_5616_(yaw);
        skinPreviewEntity.f_20883_ = yaw;
        skinPreviewEntity.m_146926_(0.0f);

        int centerX = x + width / 2;
        int centerY = y + height / 2 + 32;
        InventoryScreen.m_274545_(guiGraphics, centerX, centerY, 42, 0.0f, 0.0f, skinPreviewEntity);
        guiGraphics.m_280488_(minecraft.f_91062_, normalizedSkin.getFileName().toString(), x + 6, y + 8, 0xFFFFFF);
    }

    /**
     * Its UUID comes from UUID.nameUUIDFromBytes over a fixed prefix plus the path, so the same
     * file always gives the same UUID.
     */
    private SkinPreviewPlayer createSkinPreviewPlayer(Minecraft minecraft, Path skinPath, SkinTextureInfo skinInfo) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            throw new IllegalStateException("Cannot create skin preview player without client level");
        }

        UUID uuid = UUID.nameUUIDFromBytes(("hollywoodcraft_skin_" + skinPath).getBytes(StandardCharsets.UTF_8));
        String profileName = skinPath.getFileName() == null ? "PNJPreview" : skinPath.getFileName().toString();
        // The profile name is the file name without .png, with every character outside A-Z, a-z,
        // 0-9 and _ turned into _ and cut to 16 characters: My Skin-01.png becomes My_Skin_01, and
        // a name left empty becomes PNJPreview.
        if (profileName.toLowerCase(Locale.ROOT).endsWith(".png")) {
            profileName = profileName.substring(0, profileName.length() - 4);
        }
        profileName = profileName.replaceAll("[^A-Za-z0-9_]", "_");
        if (profileName.isBlank()) {
            profileName = "PNJPreview";
        }
        if (profileName.length() > 16) {
            profileName = profileName.substring(0, 16);
        }

        GameProfile profile = new GameProfile(uuid, profileName);
        SkinPreviewPlayer previewPlayer = new SkinPreviewPlayer(level, profile, skinInfo.texture(), skinInfo.slim() ? "slim" : "default");
        previewPlayer.f_19794_ = true;
        previewPlayer.m_20242_(true);
        previewPlayer.m_20331_(true);
        previewPlayer.m_20225_(true);
        previewPlayer.m_20340_(false);
        return previewPlayer;
    }

    /**
     * Returns a registered texture for a skin file, cached by path. The entry is reused while the
     * file's modification time and size both match; otherwise the old texture is passed to
     * m_118513_ and the image is read again. Missing files, non-regular files and read errors give
     * an empty result.
     */
    private Optional<SkinTextureInfo> resolveSkinTextureInfo(Minecraft minecraft, Path skinPath) {
        if (minecraft == null || minecraft.m_91097_() == null || skinPath == null) {
            return Optional.empty();
        }
        if (!Files.exists(skinPath) || !Files.isRegularFile(skinPath)) {
            return Optional.empty();
        }

        try {
            long modifiedAt = Files.getLastModifiedTime(skinPath).toMillis();
            long sizeBytes = Files.size(skinPath);
            SkinTextureInfo cached = skinTextureCache.get(skinPath);
            if (cached != null && cached.modifiedAtMs() == modifiedAt && cached.sizeBytes() == sizeBytes) {
                return Optional.of(cached);
            }

            if (cached != null) {
                minecraft.m_91097_().m_118513_(cached.texture());
            }

            NativeImage image;
            try (InputStream stream = Files.newInputStream(skinPath)) {
                image = NativeImage.m_85058_(stream);
            }
            boolean slim = detectSlimModel(image);
            // The name combines the path's hash and the modification time in hex, so an edit that
            // changes the modification time registers the texture under a new name.
            String cacheKey = "hollywoodcraft/skin_preview_" + Integer.toHexString(skinPath.toString().hashCode()) + "_" + Long.toHexString(modifiedAt);
            ResourceLocation texture = minecraft.m_91097_().m_118490_(cacheKey, new DynamicTexture(image));
            SkinTextureInfo info = new SkinTextureInfo(texture, modifiedAt, sizeBytes, slim);
            skinTextureCache.put(skinPath, info);
            return Optional.of(info);
        } catch (IOException exception) {
            return Optional.empty();
        }
    }

    // Slim (3px arm) skins leave the outer arm columns at x 54-55 transparent.
    private static boolean detectSlimModel(NativeImage image) {
        // Images under 64 px in either direction count as the wide model without any pixel check.
        if (image.m_84982_() < 64 || image.m_85084_() < 64) {
            return false;
        }

        // Checks the 24 pixels of columns 54 and 55 in rows 20 to 31; any alpha above 8 means the
        // wide model, so only a fully clear strip counts as slim.
        for (int y = 20; y <= 31; y++) {
            for (int x = 54; x <= 55; x++) {
                int alpha = (image.m_84985_(x, y) >>> 24) & 0xFF;
                if (alpha > 8) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Keeps a ghost player at the drop point while a skin is dragged. It is rebuilt and added to
     * f_91073_ when missing, when its level changed or when another skin is dragged, then each
     * tick moved to resolvePlacementPosition with the player's angles; a texture that fails to
     * load removes it.
     */
    private void updateSkinPlacementPreview(Minecraft mc, Path skinPath) {
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || skinPath == null) {
            clearSkinPlacementPreview(mc);
            return;
        }

        Path normalizedSkin = skinPath.toAbsolutePath().normalize();
        Optional<SkinTextureInfo> skinInfoOpt = resolveSkinTextureInfo(mc, normalizedSkin);
        if (skinInfoOpt.isEmpty()) {
            clearSkinPlacementPreview(mc);
            return;
        }

        SkinTextureInfo skinInfo = skinInfoOpt.get();
        if (skinPlacementEntity == null
            || skinPlacementEntity.m_9236_() != mc.f_91073_
            || skinPlacementSkinPath == null
            || !skinPlacementSkinPath.equals(normalizedSkin)) {
            clearSkinPlacementPreview(mc);
            skinPlacementEntity = createSkinPreviewPlayer(mc, normalizedSkin, skinInfo);
            // Each new ghost takes the next id downward, -780000 first and then -780001, before it
            // is added to the level under that id.
            skinPlacementEntity.m_20234_(nextPreviewEntityId--);
            mc.f_91073_.m_104627_(skinPlacementEntity.m_19879_(), skinPlacementEntity);
            skinPlacementSkinPath = normalizedSkin;
        } else {
            skinPlacementEntity.setSkinTexture(skinInfo.texture(), skinInfo.slim() ? "slim" : "default");
        }

        Vec3 target = resolvePlacementPosition(mc, mc.f_91074_);
        float yaw = mc.f_91074_.m_146908_();
        skinPlacementEntity.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
        skinPlacementEntity.m_146922_(yaw);
        skinPlacementEntity.m_5616_(yaw);
        skinPlacementEntity.f_20883_ = yaw;
        skinPlacementEntity.m_146926_(mc.f_91074_.m_146909_());
    }

    /**
     * Removes the ghost from the level it was added to when that is a ClientLevel, and forgets it
     * either way; with no ghost it only clears the two fields.
     */
    private void clearSkinPlacementPreview(Minecraft mc) {
        if (skinPlacementEntity != null && skinPlacementEntity.m_9236_() instanceof ClientLevel level) {
            level.m_171642_(skinPlacementEntity.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
        skinPlacementEntity = null;
        skinPlacementSkinPath = null;
    }

    /**
     * Draws one timeline frame. The playhead comes from playback when loaded and from
     * timelineScrubFrame otherwise, bounded by 0 and the duration, and is written back so later
     * input sees the drawn value; the view is scrolled to keep it visible before the surface is
     * built.
     */
    private void renderSceneTimeline(Minecraft mc, GuiGraphics guiGraphics, CursorPos cursor, int x, int y, int width, int height) {
        guiGraphics.m_280509_(x, y, x + width, y + height, 0x60303030);

        Optional<SceneProject> projectOpt = loadProjectQuietly(mc);
        if (projectOpt.isEmpty()) {
            guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.no_project"), x + 6, y + 6, 0xFF9A9A);
            return;
        }

        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        ScenePlaybackRuntime.PlaybackStatus playbackStatus = HollywoodCraftClientRuntime.get().playbackRuntime().status();
        int fps = Math.max(1, project.settings().timelineFps());
        int duration = Math.max(1, project.timeline().durationFrames());
        int playheadFrame = playbackStatus.loaded()
            ? Mth.m_14045_((int) Math.round(playbackStatus.playheadFrame()), 0, duration)
            : Mth.m_14045_(timelineScrubFrame, 0, duration);
        timelineScrubFrame = playheadFrame;

        ensureTimelineFrameVisible(playheadFrame, duration);

        // Milliseconds at the playhead, rounded: frame 45 at 30 fps is 1500 ms.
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
        // Ticks start at the first multiple of the step at or after the first visible frame: first
        // frame 37 with step 10 gives 30, below 37, so ticks start at 40.
        int tickStep = chooseTimelineTickStep(surface.visibleFrames(), surface.timelineWidth());
        int startTick = (surface.firstFrame() / tickStep) * tickStep;
        if (startTick < surface.firstFrame()) {
            startTick += tickStep;
        }
        for (int frame = startTick; frame <= surface.firstFrame() + surface.visibleFrames(); frame += tickStep) {
            int tx = surface.frameToX(frame);
            guiGraphics.m_280509_(tx, surface.rulerY(), tx + 1, surface.tracksBottomY(), 0x504F4F4F);
            guiGraphics.m_280488_(mc.f_91062_, Integer.toString(frame), tx + 2, surface.rulerY() + 2, 0xB0B0B0);
        }

        int visibleStartFrame = surface.firstFrame();
        int visibleEndFrame = surface.firstFrame() + surface.visibleFrames();
        // Markers are numbered from 1 in sorted order and only those in the visible window are
        // drawn; the hover zone is 2 px either side of the line over ruler and lanes.
        for (int markerIndex = 0; markerIndex < timelineMarkers.size(); markerIndex++) {
            int markerFrame = timelineMarkers.get(markerIndex);
            if (markerFrame < visibleStartFrame || markerFrame > visibleEndFrame) {
                continue;
            }
            int markerX = surface.frameToX(markerFrame);
            guiGraphics.m_280509_(markerX, surface.rulerY(), markerX + 1, surface.tracksBottomY(), 0x90CCB25A);
            guiGraphics.m_280488_(mc.f_91062_, Integer.toString(markerIndex + 1), markerX + 2, surface.rulerY() + 2, 0xFFE8AF);
            if (Math.abs(cursor.x() - markerX) <= 2 && cursor.y() >= surface.rulerY() && cursor.y() <= surface.tracksBottomY() && hoverTooltip == null) {
                hoverTooltip = tr("hollywoodcraft.overlay.tooltip.marker", markerIndex + 1, markerFrame);
            }
        }

        // Lane colour depends on row kind and selection; an ACTOR row is also lit when its actor
        // is the selected actor, even if the row itself is not selected.
        for (int row = 0; row < surface.rows().size(); row++) {
            TimelineRow trackRow = surface.rows().get(row);
            int rowY = surface.tracksY() + row * surface.rowHeight();
            boolean actorSelected = selectedActorId != null && trackRow.actorId() != null && selectedActorId.equals(trackRow.actorId());
            boolean rowSelected = selectedTimelineTrackId != null && selectedTimelineRowType == trackRow.type() && selectedTimelineTrackId.equals(trackRow.rowId());
            int laneColor = switch (trackRow.type()) {
                case MASTER -> 0x60475540;
                case CAMERA -> rowSelected ? 0x80618CB5 : 0x60404755;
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
            // Camera rows draw a tick for each keyframe in the visible range; keyframes outside it
            // are skipped rather than pinned to the edges.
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
            // The label hover zone is the 72-px column at the left. Camera rows carry no timeline
            // track, so their tooltip shows the camera track's layer order and outgoing transition
            // with its frame count, looked up by id.
            if (contains(cursor, x + 2, rowY, 72, surface.rowHeight() - 1) && hoverTooltip == null) {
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

        // Clips are drawn over the lanes in the order buildTimelineSurface made them; a selected
        // clip gets 1-px white edges so its trim handles show.
        for (TimelineClipBounds clip : surface.clips()) {
            boolean selected = clip.clipId().equals(selectedTimelineClipId);
            int color = switch (clip.rowType()) {
                case MASTER -> selected ? 0xFFD2B881 : 0xFF987A4C;
                case CAMERA -> selected ? 0xFF85C8FF : 0xFF5C9CCC;
                case ACTOR -> selected ? 0xFF6ABEFF : 0xFF4F87B5;
                case TRACK -> selected ? 0xFF7FD0A3 : 0xFF4A9F7A;
            };
            guiGraphics.m_280509_(clip.x0(), clip.y0(), clip.x1(), clip.y1(), color);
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

        // The playhead is drawn after the clips so it stays visible over them.
        int playheadX = surface.frameToX(playheadFrame);
        guiGraphics.m_280509_(playheadX - 1, surface.rulerY(), playheadX + 1, surface.tracksBottomY(), 0xFF9CDEFF);

        // Shown only when some rows are scrolled out; the first number is the first shown row
        // counting from 1.
        if (surface.totalRows() > surface.rows().size()) {
            guiGraphics.m_280430_(
                mc.f_91062_,
                tr("hollywoodcraft.overlay.timeline.rows_hint", surface.rowScroll() + 1, surface.totalRows()),
                x + width - 140,
                y + 6,
                0xB5B5B5
            );
        }

        if (timelineContextMenuVisible) {
            renderTimelineContextMenu(mc, guiGraphics, cursor);
        }
    }

    private void renderTimelineSyncLinks(GuiGraphics guiGraphics, TimelineSurface surface, CursorPos cursor) {
        for (CameraSyncLink link : cameraSyncLinks) {
            int sourceIndex = -1;
            int targetIndex = -1;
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
            int sourceY = surface.tracksY() + sourceIndex * surface.rowHeight() + (surface.rowHeight() / 2);
            int targetY = surface.tracksY() + targetIndex * surface.rowHeight() + (surface.rowHeight() / 2);
            int sourceX = surface.frameToX(link.sourceFrame());
            int targetX = surface.frameToX(link.targetFrame());
            drawThinLine2D(guiGraphics, sourceX, sourceY, targetX, targetY, 0x90E3C777);
        }

        if (timelineDragMode == TimelineDragMode.SYNC_LINK && syncDragCameraTrackId != null) {
            int sourceIndex = -1;
            for (int i = 0; i < surface.rows().size(); i++) {
                TimelineRow row = surface.rows().get(i);
                if (row.type() == TimelineRowType.CAMERA && row.rowId().equals(syncDragCameraTrackId)) {
                    sourceIndex = i;
                    break;
                }
            }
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
        int error = dx + dy;

        while (true) {
            guiGraphics.m_280509_(x, y, x + 1, y + 1, color);
            if (x == x1 && y == y1) {
                break;
            }
            int e2 = 2 * error;
            if (e2 >= dy) {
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

    /**
     * Two 16-px items at the stored menu place, rename above delete;
     * handleTimelineContextMenuClick tests the same rectangles.
     */
    private void renderTimelineContextMenu(Minecraft mc, GuiGraphics guiGraphics, CursorPos cursor) {
        if (!timelineContextMenuVisible) {
            return;
        }

        int menuWidth = TIMELINE_CONTEXT_MENU_WIDTH;
        int menuHeight = TIMELINE_CONTEXT_MENU_ITEM_HEIGHT * 2;
        guiGraphics.m_280509_(timelineContextX, timelineContextY, timelineContextX + menuWidth, timelineContextY + menuHeight, 0xE0181818);

        boolean renameHover = contains(cursor, timelineContextX, timelineContextY, menuWidth, TIMELINE_CONTEXT_MENU_ITEM_HEIGHT);
        boolean deleteHover = contains(cursor, timelineContextX, timelineContextY + TIMELINE_CONTEXT_MENU_ITEM_HEIGHT, menuWidth, TIMELINE_CONTEXT_MENU_ITEM_HEIGHT);

        guiGraphics.m_280509_(timelineContextX + 1, timelineContextY + 1, timelineContextX + menuWidth - 1, timelineContextY + TIMELINE_CONTEXT_MENU_ITEM_HEIGHT, renameHover ? COLOR_BUTTON_HOVER : 0xB0282E3A);
        guiGraphics.m_280509_(timelineContextX + 1, timelineContextY + TIMELINE_CONTEXT_MENU_ITEM_HEIGHT + 1, timelineContextX + menuWidth - 1, timelineContextY + menuHeight - 1, deleteHover ? 0xB0643030 : 0xB0382A2A);

        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.context.rename"), timelineContextX + 6, timelineContextY + 4, 0xFFFFFF);
        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.context.delete"), timelineContextX + 6, timelineContextY + TIMELINE_CONTEXT_MENU_ITEM_HEIGHT + 4, 0xFFFFFF);
    }

    /**
     * The 268 × 78 dialog is kept 8 px inside the screen every frame, so a place taken from a
     * context menu near an edge is pulled in. handleTimelineRenameClick repeats this clamp and the
     * button rectangles, so clicks match what is drawn.
     */
    private void renderTimelineRenameDialog(Minecraft mc, GuiGraphics guiGraphics, CursorPos cursor) {
        if (!timelineRenameVisible) {
            return;
        }

        int boxW = 268;
        int boxH = 78;
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        timelineRenameX = Mth.m_14045_(timelineRenameX, 8, Math.max(8, sw - boxW - 8));
        timelineRenameY = Mth.m_14045_(timelineRenameY, 8, Math.max(8, sh - boxH - 8));

        int x = timelineRenameX;
        int y = timelineRenameY;

        guiGraphics.m_280509_(x, y, x + boxW, y + boxH, 0xE0121212);
        guiGraphics.m_280509_(x, y, x + boxW, y + 18, 0xE02E3440);
        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.rename.title"), x + 6, y + 5, 0xFFFFFF);

        guiGraphics.m_280509_(x + 6, y + 24, x + boxW - 6, y + 40, 0xA0262626);
        // The caret shows during even 450-ms periods and hides during odd ones.
        long blink = (System.currentTimeMillis() / 450L) % 2L;
        String caret = blink == 0L ? "_" : "";
        guiGraphics.m_280488_(mc.f_91062_, timelineRenameValue + caret, x + 10, y + 28, 0xFFFFFF);

        int btnY = y + boxH - 20;
        int okX = x + 10;
        int cancelX = x + boxW - 82;
        boolean okHover = contains(cursor, okX, btnY, 72, 14);
        boolean cancelHover = contains(cursor, cancelX, btnY, 72, 14);

        guiGraphics.m_280509_(okX, btnY, okX + 72, btnY + 14, okHover ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
        guiGraphics.m_280509_(cancelX, btnY, cancelX + 72, btnY + 14, cancelHover ? COLOR_BUTTON_HOVER : COLOR_BUTTON_MUTED);

        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.rename.apply"), okX + 12, btnY + 3, 0xFFFFFF);
        guiGraphics.m_280430_(mc.f_91062_, tr("hollywoodcraft.overlay.timeline.rename.cancel"), cancelX + 10, btnY + 3, 0xFFFFFF);
    }

    private static void renderRecordingGuide(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y, int width, int height) {
        guiGraphics.m_280509_(x, y, x + width, y + height, 0x60303030);
        guiGraphics.m_280430_(minecraft.f_91062_,
                tr("hollywoodcraft.overlay.recording.guide.title"),
                x + 6, y + 6, 0xFFFFFF);
        guiGraphics.m_280430_(minecraft.f_91062_,
                tr("hollywoodcraft.overlay.recording.guide.step1"),
                x + 6, y + 20, 0xD6D6D6);
        guiGraphics.m_280430_(minecraft.f_91062_,
                tr("hollywoodcraft.overlay.recording.guide.step2"),
                x + 6, y + 32, 0xD6D6D6);
        guiGraphics.m_280430_(minecraft.f_91062_,
                tr("hollywoodcraft.overlay.recording.guide.step3"),
                x + 6, y + 44, 0xD6D6D6);
    }

    /**
     * Builds rows, visible window, frame mapping and clip boxes for one timeline area, used alike
     * for drawing and every hit test. It also has side effects: links to missing camera tracks or
     * actors are pruned, and timelineOffsetFrame and timelineRowScroll are clamped to the project
     * shown.
     */
    private TimelineSurface buildTimelineSurface(SceneProject project, int x, int y, int width, int height) {
        pruneTimelineSyncReferences(project);
        int duration = Math.max(1, project.timeline().durationFrames());
        clampTimelineOffset(duration);

        List<TimelineRow> allRows = new ArrayList<>();

        // The MASTER row has no track and a source index of -1, so it is never reordered, renamed
        // or deleted and never gets clips.
        allRows.add(new TimelineRow(TimelineRowType.MASTER,
            "master",
            tr("hollywoodcraft.overlay.timeline.row_master").getString(), null, null, List.of(), -1));

        for (int cameraIndex = 0; cameraIndex < project.timeline().cameraTracks().size(); cameraIndex++) {
            CameraTrack cameraTrack = project.timeline().cameraTracks().get(cameraIndex);
            // Keyframes are copied and sorted by frame for the row; the project's own list order
            // is left as it is.
            List<CameraKeyframe> keyframes = new ArrayList<>(cameraTrack.keyframes());
            keyframes.sort(Comparator.comparingInt(CameraKeyframe::frame));
            allRows.add(new TimelineRow(TimelineRowType.CAMERA,
                cameraTrack.trackId(),
                tr("hollywoodcraft.overlay.timeline.row_camera", cameraTrack.label()).getString(),
                    null, null, keyframes, cameraIndex));
        }

        for (int trackIndex = 0; trackIndex < project.timeline().tracks().size(); trackIndex++) {
            TimelineTrack track = project.timeline().tracks().get(trackIndex);

            TimelineRowType type;
            String actorId;
            String label;
            // ACTOR rows take their actor id from the track id, or from the label when the id
            // lacks the prefix, and show that actor's display name; other tracks show their own
            // label.
            if (track.type() == TrackType.ACTOR) {
                type = TimelineRowType.ACTOR;
                actorId = actorIdForTrack(track);
                label = actorDisplayName(project, actorId);
            } else {
                type = TimelineRowType.TRACK;
                actorId = null;
                label = track.label();
            }
                allRows.add(new TimelineRow(type, track.trackId(), label, actorId, track, List.of(), trackIndex));
        }

        // The lane starts 78 px into the area, after the label column, and is at least 30 px wide;
        // a 748-px area gives a 748 - 82 = 666-px lane.
        int timelineX = x + 10 + 68;
        int timelineWidth = Math.max(30, width - 10 - 68 - 4);
        int rulerY = y + 20;
        int tracksY = rulerY + TIMELINE_RULER_HEIGHT + 4;
        // Rows that fit between the ruler and the hint line, at least one: a 272-px area gives
        // (272 - 56) / 14 = 15 rows.
        int usableRows = Math.max(1, (height - 56) / TIMELINE_ROW_HEIGHT);

        int totalRows = allRows.size();
        int rowWindow = Math.min(totalRows, usableRows);
        int maxRowScroll = Math.max(0, totalRows - rowWindow);
        timelineRowScroll = Mth.m_14045_(timelineRowScroll, 0, maxRowScroll);

        // subList is a view of allRows; with 20 rows, 15 shown and row scroll 5, rows 5 to 19 are
        // visible.
        List<TimelineRow> visibleRows = allRows.subList(timelineRowScroll, timelineRowScroll + rowWindow);

        int visibleFrames = computeVisibleFrames(duration);
        int firstFrame = timelineOffsetFrame;
        List<TimelineClipBounds> clips = new ArrayList<>();
        for (int row = 0; row < visibleRows.size(); row++) {
            TimelineRow trackRow = visibleRows.get(row);
            TimelineTrack track = trackRow.track();
            if (track == null) {
                continue;
            }

            int rowY = tracksY + row * TIMELINE_ROW_HEIGHT;
            for (TimelineClip clip : track.clips()) {
                // Frames map to pixels linearly: with first frame 0, 150 visible frames and a
                // 666-px lane, a clip from 30 to 60 spans x offsets round(133.2) = 133 to
                // round(266.4) = 266.
                int clipX0 = timelineX + (int) Math.round((double) (clip.startFrame() - firstFrame) * timelineWidth / Math.max(1, visibleFrames));
                int clipX1 = timelineX + (int) Math.round((double) (clip.endFrame() - firstFrame) * timelineWidth / Math.max(1, visibleFrames));
                // Clips wholly outside the lane are dropped; partly visible ones are cut at the
                // lane edges, and each drawn clip is at least 2 px wide so very short clips can
                // still be clicked.
                if (clipX1 < timelineX || clipX0 > timelineX + timelineWidth) {
                    continue;
                }

                int drawX0 = Math.max(timelineX, clipX0);
                int drawX1 = Math.max(drawX0 + 2, Math.min(timelineX + timelineWidth, clipX1));
                clips.add(new TimelineClipBounds(track.trackId(),
                        clip.clipId(),
                        trackRow.type(),
                        drawX0,
                        drawX1,
                        rowY + 2,
                        rowY + TIMELINE_ROW_HEIGHT - 3));
            }
        }

        return new TimelineSurface(x, y, width, height,
                timelineX,
                timelineWidth,
                TIMELINE_RULER_HEIGHT,
                rulerY,
                tracksY,
                    TIMELINE_ROW_HEIGHT,
                firstFrame,
                visibleFrames,
                duration,
                    timelineRowScroll,
                totalRows,
                visibleRows,
                clips);
    }

    /**
     * Collects the ids of existing camera tracks and actors, then drops every link whose camera or
     * actor is no longer among them.
     */
    private void pruneTimelineSyncReferences(SceneProject project) {
        Set<String> cameraIds = new HashSet<>();
        for (CameraTrack track : project.timeline().cameraTracks()) {
            cameraIds.add(track.trackId());
        }
        Set<String> actorIds = new HashSet<>();
        for (SceneActor actor : project.actors()) {
            actorIds.add(actor.actorId());
        }
        cameraTrackActorLinks.entrySet().removeIf(entry -> !cameraIds.contains(entry.getKey())
            || !actorIds.contains(entry.getValue()));
        cameraSyncLinks.removeIf(link -> !cameraIds.contains(link.cameraTrackId())
            || !actorIds.contains(link.actorId()));
    }

    /**
     * The unzoomed window is the duration plus 30 frames, at least 120; zoom divides it, with 30
     * frames as the floor. A 200-frame project shows 230 frames at zoom 1, 115 at zoom 2, and 30
     * at zoom 8 because 230 / 8 rounds to 29.
     */
    private int computeVisibleFrames(int durationFrames) {
        int baseWindowFrames = Math.max(120, durationFrames + 30);
        return Math.max(30, (int) Math.round(baseWindowFrames / timelineZoom));
    }

    /**
     * The view can scroll until its right edge is 20 frames past the end. With duration 200 and
     * 230 visible frames the bound is max(0, -10) = 0, so there is nothing to pan; at zoom 2 with
     * 115 visible the offset ranges from 0 to 105.
     */
    private void clampTimelineOffset(int durationFrames) {
        int visibleFrames = computeVisibleFrames(durationFrames);
        int maxOffset = Math.max(0, durationFrames - visibleFrames + 20);
        timelineOffsetFrame = Mth.m_14045_(timelineOffsetFrame, 0, maxOffset);
    }

    /**
     * Scrolls so the frame sits at least 3 frames inside either edge, clamping before and after.
     * With offset 0 and 115 visible frames, frame 150 exceeds 0 + 115 - 3 = 112, so the offset
     * becomes 150 - 115 + 3 = 38.
     */
    private void ensureTimelineFrameVisible(int frame, int durationFrames) {
        int visibleFrames = computeVisibleFrames(durationFrames);
        clampTimelineOffset(durationFrames);
        if (frame < timelineOffsetFrame + 3) {
            timelineOffsetFrame = Math.max(0, frame - 3);
        } else if (frame > timelineOffsetFrame + visibleFrames - 3) {
            timelineOffsetFrame = Math.max(0, frame - visibleFrames + 3);
        }
        clampTimelineOffset(durationFrames);
    }

    /**
     * Picks the smallest step whose spacing reaches max(28, width / 9) px. A 666-px lane showing
     * 230 frames targets 74 px; step 15 gives 43 px and step 30 gives 87 px, so ticks fall every
     * 30 frames; if none reaches it, 960 is used.
     */
    private static int chooseTimelineTickStep(int visibleFrames, int width) {
        int[] candidates = {1, 2, 5, 10, 15, 30, 60, 120, 240, 480, 960};
        int targetPixels = Math.max(28, width / 9);
        for (int candidate : candidates) {
            double pixels = (candidate / (double) Math.max(1, visibleFrames)) * width;
            if (pixels >= targetPixels) {
                return candidate;
            }
        }
        return candidates[candidates.length - 1];
    }

    /**
     * Returns the first unmet step for the current page. On Scene: pick an actor, give it a take,
     * add a camera keyframe, load playback, else ready; the take and keyframe checks are skipped
     * when the project cannot be loaded. On Recording: stop a running recording, pick an actor, or
     * start recording.
     */
    private Component buildGuidance(Minecraft minecraft) {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();

        if (currentPage == HudPage.SCENE) {
            if (selectedActorId == null || selectedActorId.isBlank()) {
                return tr("hollywoodcraft.overlay.guide.scene.select_actor");
            }

            // Check if the selected actor has a recorded take
            Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
            if (projectOpt.isPresent()) {
                SceneProject project = projectOpt.get();
                boolean hasTake = project.takes().stream()
                    .anyMatch(t -> t.actorId().equals(selectedActorId));
                
                if (!hasTake) {
                    return tr("hollywoodcraft.overlay.guide.scene.pose_actor");
                }

                // Check if any camera keyframe exists
                if (!cameraTrackService.hasAnyCameraKeyframe(project)) {
                    return tr("hollywoodcraft.overlay.guide.scene.add_camera");
                }
            }

            if (!runtime.playbackRuntime().status().loaded()) {
                return tr("hollywoodcraft.overlay.guide.scene.preview");
            }
            return tr("hollywoodcraft.overlay.guide.scene.ready");
        }

        RecordingSession.RecordingStatus recordStatus = runtime.recordingSession().status();
        if (recordStatus.recording()) {
            return tr("hollywoodcraft.overlay.guide.recording.stop");
        }

        if (selectedActorId == null || selectedActorId.isBlank()) {
            return tr("hollywoodcraft.overlay.guide.recording.select_actor");
        }

        return tr("hollywoodcraft.overlay.guide.recording.start");
    }

    /**
     * Any load failure, or a null f_91069_, becomes an empty result, so drawing and input go on
     * without a project instead of failing.
     */
    private Optional<SceneProject> loadProjectQuietly(Minecraft minecraft) {
        if (minecraft.f_91069_ == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(HollywoodCraftClientRuntime.get().projectRuntime().currentProject(minecraft.f_91069_.toPath()));
        } catch (IOException | ProjectFormatException | ProjectValidationException exception) {
            return Optional.empty();
        }
    }

    /**
     * Minutes, seconds and frames within the second: frame 95 at 30 fps is 3 seconds and 5 frames,
     * 00:03:05. Minutes keep counting past 59, and the one caller passes an fps of at least 1.
     */
    private static String formatTimecode(int frame, int fps) {
        int totalSeconds = frame / fps;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int ff = Math.floorMod(frame, fps);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", minutes, seconds, ff);
    }

    /**
     * Actor tracks use ids of the form track_actor_<actorId>, so track_actor_hero gives hero;
     * without that prefix the track label serves as the actor id.
     */
    private static String actorIdForTrack(TimelineTrack track) {
        if (track.trackId().startsWith("track_actor_")) {
            return track.trackId().substring("track_actor_".length());
        }
        return track.label();
    }

    /**
     * Returns null for a blank id or one without the track_actor_ prefix, which callers take to
     * mean no actor owns the track.
     */
    private static String actorIdForTrackId(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return null;
        }
        if (!trackId.startsWith("track_actor_")) {
            return null;
        }
        return trackId.substring("track_actor_".length());
    }

    /**
     * Falls back to the id when the actor is not in the project, and to an empty string when the
     * id is null.
     */
    private static String actorDisplayName(SceneProject project, String actorId) {
        if (project == null || actorId == null || actorId.isBlank()) {
            return actorId == null ? "" : actorId;
        }
        for (SceneActor actor : project.actors()) {
            if (actor.actorId().equals(actorId)) {
                return actor.displayName();
            }
        }
        return actorId;
    }

    /**
     * Draws each camera track as boxes at keyframes, short view rays and a path through
     * neighbouring keyframes. The focused track is the selected camera row, or the possessed one
     * when no camera row is selected; it gets higher alphas, larger boxes and a box at every
     * keyframe.
     */
    private void drawCameraTrajectory(SceneProject project, PoseStack.Pose pose, VertexConsumer consumer) {
        String focusedTrackId = selectedTimelineRowType == TimelineRowType.CAMERA
            ? selectedTimelineTrackId
            : possessedCameraTrackId;
        for (CameraTrack track : project.timeline().cameraTracks()) {
            List<CameraKeyframe> keyframes = new ArrayList<>(track.keyframes());
            keyframes.sort(Comparator.comparingInt(CameraKeyframe::frame));
            if (keyframes.isEmpty()) {
                continue;
            }

            boolean focused = focusedTrackId != null && focusedTrackId.equals(track.trackId());
            int rigAlpha = focused ? 190 : 70;
            int pathAlpha = focused ? 170 : 62;
            int rayAlpha = focused ? 150 : 58;
            // Unfocused tracks draw a box only at the first and last keyframe and every
            // sampleStep-th one, so 90 keyframes give a step of 5; the path still joins every pair
            // of neighbouring keyframes.
            int sampleStep = focused ? 1 : Math.max(1, keyframes.size() / 18);

            CameraKeyframe previous = null;
            for (int i = 0; i < keyframes.size(); i++) {
                CameraKeyframe keyframe = keyframes.get(i);
                Vector3 p = keyframe.position();
                boolean renderRig = focused
                        || i == 0
                        || i == keyframes.size() - 1
                        || (i % sampleStep == 0);
                if (renderRig) {
                    drawCameraRigModel(consumer, pose, p.x(), p.y(), p.z(), keyframe.yaw(), keyframe.pitch(), focused ? 0.18 : 0.13, 80, 200, 255, rigAlpha);
                }

                // The ray is 0.45 units long and points along the keyframe's yaw and pitch.
                Vector3d direction = cameraDirection(keyframe.yaw(), keyframe.pitch());
                if (renderRig) {
                    drawLine(consumer, pose,
                            p.x(), p.y(), p.z(),
                            p.x() + direction.x * 0.45,
                            p.y() + direction.y * 0.45,
                            p.z() + direction.z * 0.45,
                            120, 240, 255, rayAlpha);
                }

                if (previous != null) {
                    Vector3 prev = previous.position();
                    drawLine(consumer, pose, prev.x(), prev.y(), prev.z(), p.x(), p.y(), p.z(), 80, 200, 255, pathAlpha);
                }
                previous = keyframe;
            }
        }
    }

    /**
     * Draws a wire box with a lens pyramid turned by yaw and pitch. Right comes from forward
     * crossed with world up, and up from right crossed with forward. The box spans ±0.7 × scale
     * across, ±0.5 × scale up and -0.6 to 0.4 × scale along forward, and four edges meet at a lens
     * point 1.0 × scale ahead.
     */
    private static void drawCameraRigModel(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            double x,
            double y,
            double z,
            double yaw,
            double pitch,
            double scale,
            int r,
            int g,
            int b,
            int a
    ) {
        Vector3d forward = cameraDirection(yaw, pitch).normalize();
        Vector3d worldUp = new Vector3d(0.0, 1.0, 0.0);
        Vector3d right = new Vector3d(forward).cross(worldUp);
        // Looking straight up or down makes forward parallel to world up and the cross product
        // nearly zero, so the X axis is used as right instead of normalising a zero vector.
        if (right.lengthSquared() < 1.0e-6) {
            right.set(1.0, 0.0, 0.0);
        } else {
            right.normalize();
        }
        Vector3d up = new Vector3d(right).cross(forward).normalize();

        Vector3d p000 = cameraPoint(x, y, z, right, up, forward, -0.7 * scale, -0.5 * scale, -0.6 * scale);
        Vector3d p100 = cameraPoint(x, y, z, right, up, forward, 0.7 * scale, -0.5 * scale, -0.6 * scale);
        Vector3d p010 = cameraPoint(x, y, z, right, up, forward, -0.7 * scale, 0.5 * scale, -0.6 * scale);
        Vector3d p110 = cameraPoint(x, y, z, right, up, forward, 0.7 * scale, 0.5 * scale, -0.6 * scale);
        Vector3d p001 = cameraPoint(x, y, z, right, up, forward, -0.7 * scale, -0.5 * scale, 0.4 * scale);
        Vector3d p101 = cameraPoint(x, y, z, right, up, forward, 0.7 * scale, -0.5 * scale, 0.4 * scale);
        Vector3d p011 = cameraPoint(x, y, z, right, up, forward, -0.7 * scale, 0.5 * scale, 0.4 * scale);
        Vector3d p111 = cameraPoint(x, y, z, right, up, forward, 0.7 * scale, 0.5 * scale, 0.4 * scale);
        Vector3d lens = cameraPoint(x, y, z, right, up, forward, 0.0, 0.0, 1.0 * scale);

        drawEdge(consumer, pose, p000, p100, r, g, b, a);
        drawEdge(consumer, pose, p100, p110, r, g, b, a);
        drawEdge(consumer, pose, p110, p010, r, g, b, a);
        drawEdge(consumer, pose, p010, p000, r, g, b, a);
        drawEdge(consumer, pose, p001, p101, r, g, b, a);
        drawEdge(consumer, pose, p101, p111, r, g, b, a);
        drawEdge(consumer, pose, p111, p011, r, g, b, a);
        drawEdge(consumer, pose, p011, p001, r, g, b, a);
        drawEdge(consumer, pose, p000, p001, r, g, b, a);
        drawEdge(consumer, pose, p100, p101, r, g, b, a);
        drawEdge(consumer, pose, p010, p011, r, g, b, a);
        drawEdge(consumer, pose, p110, p111, r, g, b, a);

        drawEdge(consumer, pose, p001, lens, 120, 240, 255, a);
        drawEdge(consumer, pose, p101, lens, 120, 240, 255, a);
        drawEdge(consumer, pose, p011, lens, 120, 240, 255, a);
        drawEdge(consumer, pose, p111, lens, 120, 240, 255, a);
    }

    /**
     * Turns local box coordinates into a world point: lx along right, ly along up and lz along
     * forward, added to the origin.
     */
    private static Vector3d cameraPoint(
            double ox,
            double oy,
            double oz,
            Vector3d right,
            Vector3d up,
            Vector3d forward,
            double lx,
            double ly,
            double lz
    ) {
        return new Vector3d(
                ox + right.x * lx + up.x * ly + forward.x * lz,
                oy + right.y * lx + up.y * ly + forward.y * lz,
                oz + right.z * lx + up.z * ly + forward.z * lz
        );
    }

    private static void drawEdge(VertexConsumer consumer, PoseStack.Pose pose, Vector3d from, Vector3d to, int r, int g, int b, int a) {
        drawLine(consumer, pose, from.x, from.y, from.z, to.x, to.y, to.z, r, g, b, a);
    }

    /**
     * Draws each take's path through sampled frames with crosses at the first and last frame. The
     * step is the frame count divided by 150, at least 1, so takes under 300 frames use every
     * frame and a 600-frame take joins frames 0, 4, 8 and so on.
     */
    private void drawActorTrajectories(SceneProject project, PoseStack.Pose pose, VertexConsumer consumer) {
        for (RecordedTake take : project.takes()) {
            if (take.frames().isEmpty()) {
                continue;
            }

            int sampleStep = Math.max(1, take.frames().size() / 150);
            TakeFrame previous = take.frames().get(0);
            drawCross(consumer, pose, previous.position().x(), previous.position().y(), previous.position().z(), 0.12, 255, 175, 72, 255);

            for (int i = sampleStep; i < take.frames().size(); i += sampleStep) {
                TakeFrame current = take.frames().get(i);
                drawLine(consumer, pose,
                        previous.position().x(), previous.position().y(), previous.position().z(),
                        current.position().x(), current.position().y(), current.position().z(),
                        255, 155, 72, 255);
                previous = current;
            }

            TakeFrame last = take.frames().get(take.frames().size() - 1);
            drawCross(consumer, pose, last.position().x(), last.position().y(), last.position().z(), 0.12, 255, 120, 70, 255);
        }
    }

    /**
     * Three lines of length 2 × radius along X, Y and Z through the point.
     */
    private static void drawCross(VertexConsumer consumer, PoseStack.Pose pose, double x, double y, double z, double radius, int r, int g, int b, int a) {
        drawLine(consumer, pose, x - radius, y, z, x + radius, y, z, r, g, b, a);
        drawLine(consumer, pose, x, y - radius, z, x, y + radius, z, r, g, b, a);
        drawLine(consumer, pose, x, y, z - radius, x, y, z + radius, r, g, b, a);
    }

    /**
     * Emits one segment as two vertices of one colour, each transformed by the pose and given the
     * same fixed normal values.
     */
    private static void drawLine(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2,
            int r,
            int g,
            int b,
            int a
    ) {
        consumer.m_252986_(pose.m_252922_(), (float) x1, (float) y1, (float) z1)
                .m_6122_(r, g, b, a)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
        consumer.m_252986_(pose.m_252922_(), (float) x2, (float) y2, (float) z2)
                .m_6122_(r, g, b, a)
                .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * Turns yaw and pitch in degrees into a unit direction: yaw 0, pitch 0 gives (0, 0, 1); yaw 90
     * gives (-1, 0, 0); pitch 90 gives (0, -1, 0), so positive pitch points down.
     */
    private static Vector3d cameraDirection(double yaw, double pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double x = -Math.sin(yawRad) * Math.cos(pitchRad);
        double y = -Math.sin(pitchRad);
        double z = Math.cos(yawRad) * Math.cos(pitchRad);
        return new Vector3d(x, y, z);
    }

    /**
     * Flips visibility and always leaves look mode. Opening loads the layout, builds buttons,
     * saves and clears f_92062_, calls m_91602_, changes the player's flags, adds or refreshes the
     * player's own actor and rescans the skins.
     */
    private void toggle(Minecraft minecraft) {
        this.visible = !this.visible;
        this.lookMode = false;

        if (this.visible) {
            ensureUiLayoutLoaded(minecraft);
            rebuildButtonsIfNeeded();
            applyVanillaHudSuppression(minecraft);
            minecraft.f_91067_.m_91602_();
            enterInteractionMode(minecraft);
            bootstrapPlayerActorAtOverlayOpen(minecraft);
            refreshSkinTreeIfNeeded(minecraft, true);
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.opened"));
        } else if (minecraft.f_91080_ == null) {
            minecraft.f_91067_.m_91601_();
            // An armed actor's pose is saved before disarmActorPossession clears the id that
            // saving needs.
            if (this.actorPossessionArmed && this.possessedActorId != null && !this.possessedActorId.isBlank()) {
                finishActorPossession(minecraft);
            }
            this.actorPreviewRuntime.clear(minecraft);
            exitInteractionMode(minecraft);
            disarmActorPossession();
            this.timelineContextMenuVisible = false;
            this.timelineRenameVisible = false;
            disarmCameraPossession();
            restoreVanillaHud(minecraft);
            // Saving on close also stores the timeline window's visibility, which openTimeline
            // changes without writing the file.
            saveUiLayout(minecraft);
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.closed"));
        }
    }

    /**
     * Stores the current f_92062_ only when nothing is saved yet and then sets it to false, so
     * repeated opens without a restore keep the first saved value for restoreVanillaHud.
     */
    private void applyVanillaHudSuppression(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91066_ == null) {
            return;
        }
        if (this.previousHideGui == null) {
            this.previousHideGui = minecraft.f_91066_.f_92062_;
        }
        minecraft.f_91066_.f_92062_ = false;
    }

    private void restoreVanillaHud(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91066_ == null || this.previousHideGui == null) {
            return;
        }
        minecraft.f_91066_.f_92062_ = this.previousHideGui;
        this.previousHideGui = null;
    }

    /**
     * Saves f_19794_ and three fields of m_150110_() once, sets all four to true and calls
     * m_6885_(); the guard keeps a second call from overwriting the saved originals with values
     * this method set.
     */
    private void enterInteractionMode(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || this.interactionModeActive) {
            return;
        }
        this.previousNoPhysics = player.f_19794_;
        this.previousMayFly = player.m_150110_().f_35936_;
        this.previousFlying = player.m_150110_().f_35935_;
        this.previousInvulnerable = player.m_150110_().f_35934_;
        player.f_19794_ = true;
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;
        player.m_150110_().f_35934_ = true;
        player.m_6885_();
        this.interactionModeActive = true;
    }

    /**
     * Puts the four saved values back and calls m_6885_() again; with no player or no active mode
     * it only clears the flag, so stale values are never applied later.
     */
    private void exitInteractionMode(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || !this.interactionModeActive) {
            this.interactionModeActive = false;
            return;
        }
        player.f_19794_ = this.previousNoPhysics;
        player.m_150110_().f_35936_ = this.previousMayFly;
        player.m_150110_().f_35935_ = this.previousFlying;
        player.m_150110_().f_35934_ = this.previousInvulnerable;
        player.m_6885_();
        this.interactionModeActive = false;
    }

    /**
     * Runs on each open: ensures the local player has a skin file, a skin asset, an actor with id
     * player_<cleaned name> and a Menu Entry Pose take at the player's current spot, then saves
     * and selects that actor. Any failure is logged and the overlay opens without it.
     */
    private void bootstrapPlayerActorAtOverlayOpen(Minecraft minecraft) {
        try {
            LocalPlayer player = requirePlayer(minecraft);
            HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            Path gameDir = minecraft.f_91069_.toPath();

            Path skinPath = ensurePlayerSkinFile(gameDir, player);
            SceneProject project = runtime.projectRuntime().currentProject(gameDir);
            project = this.timelineService.ensureTimelineInitialized(project);

            Path skinDirectory = ProjectAssetService.resolveSkinStorageDirectory(gameDir);
            // The asset path is stored relative to the skin directory with forward slashes, so the
            // same file gives the same text on every system.
            String relativeSkinPath = skinDirectory.relativize(skinPath).toString().replace('\\', '/');

            List<ProjectAsset> assets = new ArrayList<>(project.assets());
            String playerName = player.m_36316_().getName();
            String assetId = ensureSkinAsset(assets, relativeSkinPath, playerName);

            // A player named Builder_99 gets the actor id player_builder_99.
            String actorId = "player_" + sanitizeIdToken(playerName);
            List<SceneActor> actors = new ArrayList<>(project.actors());
            int actorIndex = -1;
            for (int i = 0; i < actors.size(); i++) {
                if (actors.get(i).actorId().equals(actorId)) {
                    actorIndex = i;
                    break;
                }
            }
            // A new actor gets air held, a white colour tag and a fixed note; an existing one
            // keeps its held item, notes and colour and only gets the current name and skin asset.
            if (actorIndex < 0) {
                actors.add(new SceneActor(actorId, playerName, assetId, "minecraft:air", "Auto player actor", "#FFFFFF"));
            } else {
                SceneActor actor = actors.get(actorIndex);
                actors.set(actorIndex, new SceneActor(actor.actorId(), playerName, assetId, actor.defaultHeldItem(), actor.notes(), actor.colorTag()));
            }

            Vec3 spawn = player.m_20182_();
            SceneProject updated = new SceneProject(
                project.schemaVersion(),
                project.projectId(),
                project.projectName(),
                project.minecraftVersion(),
                project.modVersion(),
                project.createdAt(),
                Instant.now(),
                project.settings(),
                assets,
                actors,
                project.takes(),
                project.timeline(),
                project.exportProfiles()
            );
            // The take id is fixed per actor, so opening the overlay again replaces the same
            // menu-entry take with the current pose instead of adding another.
            updated = upsertActorPoseTake(
                updated,
                actorId,
                "take_menu_entry_" + actorId,
                "Menu Entry Pose",
                spawn,
                player.m_146908_(),
                player.m_6080_(),
                player.m_146909_(),
                "minecraft:air",
                false
            );
            updated = this.timelineService.ensureTimelineInitialized(updated);
            updated = this.timelineService.recalculateDuration(updated);
            updated = runtime.projectRuntime().replaceProject(gameDir, touchProject(updated));

            this.selectedActorId = actorId;
            this.selectedSkinPath = skinPath;
            this.actorPreviewRuntime.sync(minecraft, updated, this.timelineScrubFrame);
        } catch (Exception exception) {
            HollywoodCraftMod.LOGGER.warn("Unable to bootstrap player actor on overlay open", exception);
        }
    }

    /**
     * Reuses an existing player_<name>.png and never downloads again once it exists; otherwise it
     * tries the session server and writes a generated placeholder if that fails.
     */
    private Path ensurePlayerSkinFile(Path gameDirectory, LocalPlayer player) throws IOException {
        Path skinDirectory = ProjectAssetService.resolveSkinStorageDirectory(gameDirectory);
        Files.createDirectories(skinDirectory);
        String baseName = "player_" + sanitizeActorId(player) + ".png";
        Path target = skinDirectory.resolve(baseName);
        if (Files.exists(target)) {
            return target;
        }
        if (!downloadSkinFromSessionServer(player.m_36316_().getId().toString().replace("-", ""), target)) {
            writeFallbackSkin(target, player.m_36316_().getName());
        }
        return target;
    }

    /**
     * Fetches the skin in two HTTP steps: the profile JSON by id without dashes, then the image
     * from the SKIN url inside the Base64-encoded textures property. Any non-200 status, missing
     * field, empty body or exception returns false.
     */
    private static boolean downloadSkinFromSessionServer(String uuidNoDash, Path outputFile) {
        try {
            // send waits for each response, so these values bound each wait: 900 ms to connect,
            // 1.5 s for the profile and 1.8 s for the image.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(900)).build();
            HttpRequest profileRequest = HttpRequest.newBuilder()
                .uri(URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + uuidNoDash))
                .timeout(Duration.ofMillis(1500))
                .GET()
                .build();
            HttpResponse<String> profileResponse = client.send(profileRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (profileResponse.statusCode() != 200) {
                return false;
            }

            JsonObject profileJson = JsonParser.parseString(profileResponse.body()).getAsJsonObject();
            JsonArray properties = profileJson.getAsJsonArray("properties");
            if (properties == null) {
                return false;
            }

            String encodedTextures = null;
            for (JsonElement propertyElement : properties) {
                if (!propertyElement.isJsonObject()) {
                    continue;
                }
                JsonObject property = propertyElement.getAsJsonObject();
                if (property.has("name") && "textures".equals(property.get("name").getAsString()) && property.has("value")) {
                    encodedTextures = property.get("value").getAsString();
                    break;
                }
            }
            if (encodedTextures == null) {
                return false;
            }

            // The textures property value is Base64-encoded JSON whose textures.SKIN.url holds the
            // image address.
            String texturesJsonRaw = new String(Base64.getDecoder().decode(encodedTextures), StandardCharsets.UTF_8);
            JsonObject texturesJson = JsonParser.parseString(texturesJsonRaw).getAsJsonObject();
            if (!texturesJson.has("textures")) {
                return false;
            }
            JsonObject texturesObject = texturesJson.getAsJsonObject("textures");
            if (!texturesObject.has("SKIN")) {
                return false;
            }
            JsonObject skinObject = texturesObject.getAsJsonObject("SKIN");
            if (!skinObject.has("url")) {
                return false;
            }

            String skinUrl = skinObject.get("url").getAsString();
            HttpRequest skinRequest = HttpRequest.newBuilder()
                .uri(URI.create(skinUrl))
                .timeout(Duration.ofMillis(1800))
                .GET()
                .build();
            HttpResponse<byte[]> skinResponse = client.send(skinRequest, HttpResponse.BodyHandlers.ofByteArray());
            // The file is written only after a 200 response with a non-empty body.
            if (skinResponse.statusCode() != 200 || skinResponse.body() == null || skinResponse.body().length == 0) {
                return false;
            }
            Files.write(outputFile, skinResponse.body());
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    // Writes a checkered placeholder skin whose two colours derive from the seed's hash.
    private static void writeFallbackSkin(Path outputFile, String seed) throws IOException {
        // A null seed uses hash 0. Primary channels are 70 plus 7 bits of the hash (70 to 197) and
        // secondary channels 40 plus a 0x5F mask (40 to 135), from different bit positions; hash 0
        // gives grey 70, 70, 70 on grey 40, 40, 40.
        int hash = seed == null ? 0 : seed.hashCode();
        int primary = 0xFF000000
            | ((70 + (hash & 0x7F)) << 16)
            | ((70 + ((hash >>> 8) & 0x7F)) << 8)
            | (70 + ((hash >>> 16) & 0x7F));
        int secondary = 0xFF000000
            | ((40 + ((hash >>> 4) & 0x5F)) << 16)
            | ((40 + ((hash >>> 12) & 0x5F)) << 8)
            | (40 + ((hash >>> 20) & 0x5F));

        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // 8-px squares alternate: pixel (0, 0) takes the primary colour and (8, 0) the
                // secondary.
                boolean checker = (((x / 8) + (y / 8)) % 2) == 0;
                image.setRGB(x, y, checker ? primary : secondary);
            }
        }
        ImageIO.write(image, "png", outputFile.toFile());
    }

    /**
     * Does nothing when already in look mode, so repeated calls do not overwrite the status line.
     */
    private void enterLookMode(Minecraft minecraft) {
        if (this.lookMode) {
            return;
        }
        this.lookMode = true;
        minecraft.f_91067_.m_91601_();
        setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.look_enabled"));
    }

    private void exitLookMode(Minecraft minecraft) {
        if (!this.lookMode) {
            return;
        }
        this.lookMode = false;
        minecraft.f_91067_.m_91602_();
        setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.cursor_enabled"));
    }

    /**
     * A right press is tried in order against the timeline context menu, the overlay windows, a
     * camera keyframe near the crosshair, an actor under the crosshair, and finally plain look
     * mode. Every event returns true.
     */
    private boolean handleRightMouseButton(Minecraft minecraft, int action) {
        CursorPos cursor = cursorPos(minecraft);
        if (action == GLFW.GLFW_PRESS) {
            if (this.currentPage == HudPage.SCENE
                && this.timelineWindowVisible
                && handleTimelineRightClick(minecraft, cursor, timelineWindowContentX(), timelineWindowContentY(), timelineWindowContentW(), timelineWindowContentH())) {
                return true;
            }
            // Inside any overlay window a right press only closes the context menu and never
            // enters look mode.
            if (isCursorInsideAnyHudWindow(minecraft, cursor)) {
                this.timelineContextMenuVisible = false;
                return true;
            }
            if (trySelectCameraTrackFromCrosshair(minecraft)) {
                // Selecting a camera track arms camera possession, so holding the button and
                // turning records its path until release.
                armCameraPossession(minecraft.f_91074_, this.selectedTimelineTrackId);
                enterLookMode(minecraft);
                return true;
            }
            // Picking an actor arms its possession and disarms any camera possession, so only one
            // thing is possessed at a time.
            if (trySelectActorFromCrosshair(minecraft)) {
                if (this.selectedActorId != null && !this.selectedActorId.isBlank()) {
                    armActorPossession(this.selectedActorId);
                }
                disarmCameraPossession();
                enterLookMode(minecraft);
                return true;
            }
            enterLookMode(minecraft);
            return true;
        }
        // On release a hold-started camera recording is stopped and saved first. An armed actor
        // keeps look mode until X is pressed; otherwise look mode ends unless a camera path
        // recording started from the button still runs, and camera possession is disarmed.
        if (action == GLFW.GLFW_RELEASE) {
            stopPossessedCameraRecording(minecraft);
            if (this.actorPossessionArmed) {
                return true;
            }
            if (!this.cameraPathRecording.status().recording()) {
                exitLookMode(minecraft);
            }
            disarmCameraPossession();
            return true;
        }
        return true;
    }

    /**
     * The dock box runs from 10 px above sideButtonsY for 60 px: 8-px grip, 2-px gap, two 22-px
     * buttons and the 6-px gap between them.
     */
    private boolean isCursorInsideAnyHudWindow(Minecraft minecraft, CursorPos cursor) {
        HudLayout layout = computeLayout(minecraft);
        if (contains(cursor, layout.x0(), layout.y0(), layout.panelWidth(), layout.panelHeight())) {
            return true;
        }
        if (contains(cursor, this.sideButtonsX, this.sideButtonsY - 10, SIDE_BUTTON_WIDTH, 60)) {
            return true;
        }
        if (this.timelineWindowVisible && contains(cursor, this.timelineWindowX, this.timelineWindowY, this.timelineWindowWidth, this.timelineWindowHeight)) {
            return true;
        }
        return this.pnjPanelVisible && contains(cursor, this.pnjPanelX, this.pnjPanelY, this.pnjPanelWidth, this.pnjPanelHeight);
    }

    /**
     * Starts a camera path recording once the player has moved or turned while the right button is
     * still held over an armed camera. A running recording makes it return early, so it starts at
     * most once per hold; a failure shows an error and disarms.
     */
    private void updatePossessedCameraRecording(Minecraft minecraft, long windowHandle) {
        if (!this.cameraPossessionArmed || this.possessedCameraTrackId == null || this.possessedCameraTrackId.isBlank()) {
            return;
        }
        if (GLFW.glfwGetMouseButton(windowHandle, GLFW.GLFW_MOUSE_BUTTON_RIGHT) != GLFW.GLFW_PRESS) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        if (this.cameraPathRecording.status().recording()) {
            return;
        }
        if (!hasCameraPossessionMoved(player)) {
            return;
        }
        try {
            Component status = cameraRecordStart(minecraft);
            this.cameraAutoRecordingByHold = true;
            setStatus(minecraft, false, status);
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.camera_record_start_failed", exception.getMessage()));
            disarmCameraPossession();
        }
    }

    /**
     * Counts as moved past 0.03 units (0.0009 squared) or more than 0.6 degrees of yaw or pitch,
     * the yaw difference going through m_14177_ first; with no saved start position it always
     * reports movement.
     */
    private boolean hasCameraPossessionMoved(LocalPlayer player) {
        if (this.cameraPossessionStartPos == null) {
            return true;
        }
        Vec3 currentPos = player.m_146892_();
        double distanceSq = currentPos.m_82557_(this.cameraPossessionStartPos);
        double yawDelta = Math.abs(Mth.m_14177_(player.m_146908_() - this.cameraPossessionStartYaw));
        double pitchDelta = Math.abs(player.m_146909_() - this.cameraPossessionStartPitch);
        return distanceSq > 0.0009D || yawDelta > 0.6D || pitchDelta > 0.6D;
    }

    /**
     * Stops only recordings the right-button hold started; the flag is cleared in every case,
     * including when saving fails.
     */
    private void stopPossessedCameraRecording(Minecraft minecraft) {
        if (!this.cameraAutoRecordingByHold || !this.cameraPathRecording.status().recording()) {
            return;
        }
        try {
            Component status = cameraRecordStop(minecraft);
            setStatus(minecraft, false, status);
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.camera_record_stop_failed", exception.getMessage()));
        } finally {
            this.cameraAutoRecordingByHold = false;
        }
    }

    /**
     * Snapshots the player's position and angles so later movement can be measured against them.
     */
    private void armCameraPossession(LocalPlayer player, String cameraTrackId) {
        this.possessedCameraTrackId = cameraTrackId;
        this.cameraPossessionArmed = true;
        this.cameraAutoRecordingByHold = false;
        this.cameraPossessionStartPos = player.m_146892_();
        this.cameraPossessionStartYaw = player.m_146908_();
        this.cameraPossessionStartPitch = player.m_146909_();
    }

    private void disarmCameraPossession() {
        this.cameraPossessionArmed = false;
        this.cameraAutoRecordingByHold = false;
        this.cameraPossessionStartPos = null;
        this.cameraPossessionStartYaw = 0.0f;
        this.cameraPossessionStartPitch = 0.0f;
        this.possessedCameraTrackId = null;
    }

    /**
     * A blank id disarms instead. Switching actors unhides the previous one first, then hides the
     * new one in both playback and preview.
     */
    private void armActorPossession(String actorId) {
        if (actorId == null || actorId.isBlank()) {
            disarmActorPossession();
            return;
        }
        if (this.possessedActorId != null && !this.possessedActorId.isBlank() && !this.possessedActorId.equals(actorId)) {
            setActorHiddenState(this.possessedActorId, false);
        }
        this.possessedActorId = actorId;
        this.actorPossessionArmed = true;
        setActorHiddenState(actorId, true);
    }

    /**
     * Unhides the possessed actor and also ends any actor drag, so a drag in progress is dropped
     * without saving.
     */
    private void disarmActorPossession() {
        if (this.possessedActorId != null && !this.possessedActorId.isBlank()) {
            setActorHiddenState(this.possessedActorId, false);
        }
        this.actorPossessionArmed = false;
        this.possessedActorId = null;
        this.draggedActorId = null;
        this.draggedActorTarget = null;
        this.draggedActorYaw = 0.0f;
        this.draggedActorPitch = 0.0f;
    }

    /**
     * Starts a drag only when the crosshair hits an entity that the playback or preview runtime
     * maps to an actor. Both possessions end first so they cannot move the same actor at once, and
     * the entity's current pose seeds the drag.
     */
    private boolean tryStartActorDragPlacement(Minecraft minecraft) {
        HitResult hitResult = minecraft.f_91077_;
        if (hitResult instanceof EntityHitResult entityHitResult) {
            Optional<String> actorId = actorIdForEntityId(entityHitResult.m_82443_().m_19879_());
            if (actorId.isEmpty()) {
                return false;
            }
            String selectedId = actorId.get();
            disarmActorPossession();
            disarmCameraPossession();
            this.selectedActorId = selectedId;
            this.draggedActorId = selectedId;
            this.draggedActorTarget = entityHitResult.m_82443_().m_20182_();
            this.draggedActorYaw = entityHitResult.m_82443_().m_146908_();
            this.draggedActorPitch = entityHitResult.m_82443_().m_146909_();
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.actor_selected_click", selectedId));
            return true;
        }
        return false;
    }

    /**
     * Each tick the actor is shown at the drag target with the player's angles; nothing is saved
     * until release.
     */
    private void updateActorDragPlacement(Minecraft minecraft) {
        if (draggedActorId == null || draggedActorId.isBlank()) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        Vec3 target = resolveActorDragTarget(minecraft, player, draggedActorId);
        draggedActorTarget = target;
        draggedActorYaw = player.m_146908_();
        draggedActorPitch = player.m_146909_();
        applyLiveActorPose(minecraft, draggedActorId, target, draggedActorYaw, player.m_6080_(), draggedActorPitch, "minecraft:air", player.m_6144_());
    }

    /**
     * Drag state is cleared before saving, so a second release or tick finds nothing to finish;
     * the saved pose uses the stored yaw for both body and head.
     */
    private void finishActorDragPlacement(Minecraft minecraft) {
        if (draggedActorId == null || draggedActorId.isBlank()) {
            return;
        }
        String actorId = draggedActorId;
        Vec3 target = draggedActorTarget;
        float yaw = draggedActorYaw;
        float pitch = draggedActorPitch;
        draggedActorId = null;
        draggedActorTarget = null;
        draggedActorYaw = 0.0F;
        draggedActorPitch = 0.0F;
        if (target == null) {
            return;
        }
        persistActorPose(minecraft, actorId, target, yaw, yaw, pitch, false);
    }

    /**
     * Copies the player's current pose onto the possessed actor each tick and sets it hidden
     * again.
     */
    private void updatePossessedActorPreview(Minecraft minecraft) {
        if (!actorPossessionArmed || possessedActorId == null || possessedActorId.isBlank()) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        applyLiveActorPose(minecraft, possessedActorId, player.m_20182_(), player.m_146908_(), player.m_6080_(), player.m_146909_(), "minecraft:air", player.m_6144_());
        setActorHiddenState(possessedActorId, true);
    }

    /**
     * Saves the player's pose as the possessed actor's anchor take; needs armed possession and a
     * player.
     */
    private void finishActorPossession(Minecraft minecraft) {
        if (!actorPossessionArmed || possessedActorId == null || possessedActorId.isBlank()) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }
        persistActorPose(minecraft, possessedActorId, player.m_20182_(), player.m_146908_(), player.m_6080_(), player.m_146909_(), player.m_6144_());
    }

    private void setActorHiddenState(String actorId, boolean hidden) {
        if (actorId == null || actorId.isBlank()) {
            return;
        }
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        runtime.playbackRuntime().setActorHidden(actorId, hidden);
        actorPreviewRuntime.setActorHidden(actorId, hidden);
    }

    /**
     * Shows a pose without saving it: the playback runtime is tried first, and the preview runtime
     * is used only when playback returns false.
     */
    private void applyLiveActorPose(
            Minecraft minecraft,
            String actorId,
            Vec3 position,
            float bodyYaw,
            float headYaw,
            float pitch,
            String heldItemId,
            boolean sneaking
    ) {
        if (actorId == null || actorId.isBlank() || position == null) {
            return;
        }
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        boolean appliedToPlayback = runtime.playbackRuntime().setActorPose(
                actorId,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                bodyYaw,
                headYaw,
                pitch,
                heldItemId,
                sneaking
        );
        if (!appliedToPlayback) {
            actorPreviewRuntime.setActorPose(actorId, position.f_82479_, position.f_82480_, position.f_82481_, bodyYaw, headYaw, pitch, heldItemId, sneaking);
        }
    }

    /**
     * Saves a pose as the actor's anchor take, id take_pose_anchor_<actorId>, so each commit
     * replaces the previous one, holding the actor's default item. Playback is then reloaded if
     * loaded, else the preview is synced, and the selection moves to the actor's track row.
     */
    private void persistActorPose(Minecraft minecraft, String actorId, Vec3 position, float bodyYaw, float headYaw, float pitch, boolean sneaking) {
        if (actorId == null || actorId.isBlank() || position == null) {
            return;
        }
        try {
            HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            Path gameDir = minecraft.f_91069_.toPath();
            SceneProject project = runtime.projectRuntime().currentProject(gameDir);
            project = timelineService.ensureTimelineInitialized(project);
            String takeId = "take_pose_anchor_" + actorId;
            String heldItemId = resolveActorDefaultHeldItem(project, actorId);
            project = upsertActorPoseTake(project, actorId, takeId, "Pose " + actorId, position, bodyYaw, headYaw, pitch, heldItemId, sneaking);
            project = timelineService.ensureTimelineInitialized(project);
            project = timelineService.recalculateDuration(project);
            project = runtime.projectRuntime().replaceProject(gameDir, touchProject(project));
            reloadPlaybackAfterProjectMutation(minecraft, runtime, project);
            if (!runtime.playbackRuntime().status().loaded()) {
                actorPreviewRuntime.sync(minecraft, project, timelineScrubFrame);
            }
            selectedActorId = actorId;
            selectedTimelineTrackId = "track_actor_" + actorId;
            selectedTimelineRowType = TimelineRowType.ACTOR;
            selectedTimelineClipId = null;
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.actor_pose_added", actorId, takeId));
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_mutation_failed", exception.getMessage()));
        }
    }

    private SceneProject upsertActorPoseTake(
            SceneProject project,
            String actorId,
            String takeId,
            String takeLabel,
            Vec3 position,
            float bodyYaw,
            float headYaw,
            float pitch,
            String heldItemId,
            boolean sneaking
    ) {
        // A static pose is two identical frames 20 ticks apart at 20 Hz, one second long.
        int poseDurationTicks = 20;
        int poseSampleRateHz = 20;
        Instant now = Instant.now();
        RecordedTake poseTake = new RecordedTake(
                takeId,
                actorId,
                takeLabel,
                now,
                poseDurationTicks,
                poseSampleRateHz,
                List.of(
                        new TakeFrame(0, new Vector3(position.f_82479_, position.f_82480_, position.f_82481_), bodyYaw, headYaw, pitch, "standing", false, sneaking, true, heldItemId),
                        new TakeFrame(poseDurationTicks, new Vector3(position.f_82479_, position.f_82480_, position.f_82481_), bodyYaw, headYaw, pitch, "standing", false, sneaking, true, heldItemId)
                ),
                List.of()
        );
        List<RecordedTake> takes = new ArrayList<>(project.takes());
        int takeIndex = -1;
        for (int i = 0; i < takes.size(); i++) {
            if (takes.get(i).takeId().equals(takeId)) {
                takeIndex = i;
                break;
            }
        }
        if (takeIndex >= 0) {
            takes.set(takeIndex, poseTake);
        } else {
            takes.add(poseTake);
        }

        int timelineFps = Math.max(1, project.settings().timelineFps());
        // The clip length in timeline frames is ceil(20 × fps / 20), which equals fps: 24 frames
        // at 24 fps, and at least 1.
        int clipFrames = Math.max(1, (int) Math.ceil((poseDurationTicks * (double) timelineFps) / poseSampleRateHz));
        String trackId = "track_actor_" + actorId;
        List<TimelineTrack> tracks = new ArrayList<>(project.timeline().tracks());
        int trackIndex = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).trackId().equals(trackId)) {
                trackIndex = i;
                break;
            }
        }
        if (trackIndex >= 0) {
            TimelineTrack track = tracks.get(trackIndex);
            List<TimelineClip> clips = new ArrayList<>(track.clips());
            int clipIndex = -1;
            for (int i = 0; i < clips.size(); i++) {
                if (takeId.equals(clips.get(i).sourceTakeId())) {
                    clipIndex = i;
                    break;
                }
            }
            // An existing clip for this take keeps its start (not below 0) and is resized to the
            // pose length; its other fields are reset to 0, 0 and true.
            if (clipIndex >= 0) {
                TimelineClip clip = clips.get(clipIndex);
                int start = Math.max(0, clip.startFrame());
                clips.set(clipIndex, new TimelineClip(clip.clipId(), clip.trackId(), takeId, start, start + clipFrames, 0, 0, true));
            } else {
                // A new clip starts 5 frames after the latest clip end on the track, or at 0 on an
                // empty track: clips ending at 40 and 70 give a start of 75.
                int start = clips.stream().mapToInt(TimelineClip::endFrame).max().orElse(0) + (clips.isEmpty() ? 0 : 5);
                String clipId = uniqueTimelineClipId(tracks, "clip_" + takeId);
                clips.add(new TimelineClip(clipId, trackId, takeId, start, start + clipFrames, 0, 0, true));
            }
            String label = actorDisplayName(project, actorId);
            // The track label follows the actor's display name, keeping the old label when that
            // name is blank.
            tracks.set(trackIndex, new TimelineTrack(track.trackId(), track.type(), label == null || label.isBlank() ? track.label() : label, clips));
        } else {
            String label = actorDisplayName(project, actorId);
            String clipId = uniqueTimelineClipId(tracks, "clip_" + takeId);
            TimelineClip clip = new TimelineClip(clipId, trackId, takeId, 0, clipFrames, 0, 0, true);
            tracks.add(new TimelineTrack(trackId, TrackType.ACTOR, label == null || label.isBlank() ? actorId : label, List.of(clip)));
        }

        // durationFrames is copied unchanged; callers run recalculateDuration afterwards.
        Timeline updatedTimeline = new Timeline(tracks, project.timeline().cameraTracks(), project.timeline().durationFrames());
        return new SceneProject(
                project.schemaVersion(),
                project.projectId(),
                project.projectName(),
                project.minecraftVersion(),
                project.modVersion(),
                project.createdAt(),
                project.updatedAt(),
                project.settings(),
                project.assets(),
                project.actors(),
                takes,
                updatedTimeline,
                project.exportProfiles()
        );
    }

    /**
     * Tries baseId, then baseId_2, baseId_3 and so on until no track in the list holds that clip
     * id.
     */
    private static String uniqueTimelineClipId(List<TimelineTrack> tracks, String baseId) {
        String candidate = baseId;
        int suffix = 2;
        while (timelineContainsClipId(tracks, candidate)) {
            candidate = baseId + "_" + suffix++;
        }
        return candidate;
    }

    private static boolean timelineContainsClipId(List<TimelineTrack> tracks, String clipId) {
        for (TimelineTrack track : tracks) {
            for (TimelineClip clip : track.clips()) {
                if (clip.clipId().equals(clipId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing actor or a blank default both give minecraft:air.
     */
    private static String resolveActorDefaultHeldItem(SceneProject project, String actorId) {
        for (SceneActor actor : project.actors()) {
            if (!actor.actorId().equals(actorId)) {
                continue;
            }
            if (actor.defaultHeldItem() == null || actor.defaultHeldItem().isBlank()) {
                return "minecraft:air";
            }
            return actor.defaultHeldItem();
        }
        return "minecraft:air";
    }

    /**
     * Where the dragged actor stands this tick: 4 × m_20154_ added to m_146892_ when the crosshair
     * is on the dragged actor itself, so it does not chase its own position; another entity's
     * position when one is hit; the hit point on a block; or the same 4-unit point otherwise.
     */
    private Vec3 resolveActorDragTarget(Minecraft minecraft, LocalPlayer player, String activeActorId) {
        Object hit = minecraft.f_91077_;
        if (hit instanceof EntityHitResult entityHitResult) {
            Optional<String> actorId = actorIdForEntityId(entityHitResult.m_82443_().m_19879_());
            if (actorId.isPresent() && actorId.get().equals(activeActorId)) {
                return player.m_146892_().m_82549_(player.m_20154_().m_82490_(4.0));
            }
            return entityHitResult.m_82443_().m_20182_();
        }
        if (hit instanceof HitResult hitResult && hitResult.m_6662_() == HitResult.Type.BLOCK) {
            return hitResult.m_82450_();
        }
        return player.m_146892_().m_82549_(player.m_20154_().m_82490_(4.0));
    }

    /**
     * Playback entities are checked first and preview entities second, so the id is found
     * whichever runtime spawned the entity.
     */
    private Optional<String> actorIdForEntityId(int entityId) {
        Optional<String> actorId = HollywoodCraftClientRuntime.get().playbackRuntime().actorIdByEntityId(entityId);
        if (actorId.isPresent()) {
            return actorId;
        }
        return actorPreviewRuntime.actorIdByEntityId(entityId);
    }

    /**
     * Picks the camera keyframe nearest the crosshair probe within 3 units (squared distance up to
     * 9). The probe is the hit point when the crosshair hits something, else the 4-unit point
     * ahead. Ties go to the later keyframe because the test is <=; one at 2.5 units (6.25) beats
     * one at 2.9 (8.41).
     */
    private boolean trySelectCameraTrackFromCrosshair(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return false;
        }
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return false;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        if (project.timeline().cameraTracks().isEmpty()) {
            return false;
        }
        Vec3 probe;
        if (minecraft.f_91077_ != null && minecraft.f_91077_.m_6662_() != HitResult.Type.MISS) {
            probe = minecraft.f_91077_.m_82450_();
        } else {
            probe = player.m_146892_().m_82549_(player.m_20154_().m_82490_(4.0));
        }
        double bestDistanceSq = 9.0;
        CameraTrackHit bestHit = null;
        for (CameraTrack track : project.timeline().cameraTracks()) {
            for (CameraKeyframe keyframe : track.keyframes()) {
                Vector3 pos = keyframe.position();
                Vec3 keyframePos = new Vec3(pos.x(), pos.y(), pos.z());
                double distanceSq = keyframePos.m_82557_(probe);
                if (distanceSq <= bestDistanceSq) {
                    bestDistanceSq = distanceSq;
                    bestHit = new CameraTrackHit(track.trackId(), track.label(), keyframePos, keyframe.yaw(), keyframe.pitch());
                }
            }
        }
        if (bestHit == null) {
            return false;
        }
        selectedTimelineTrackId = bestHit.trackId();
        selectedTimelineRowType = TimelineRowType.CAMERA;
        selectedTimelineClipId = null;
        setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.camera_selected_click", bestHit.label()));
        return true;
    }

    /**
     * On a hit the local player is put at the actor entity with its angles, so possession, which
     * copies the player's pose each tick, starts from where the actor already stands instead of
     * making it jump.
     */
    private boolean trySelectActorFromCrosshair(Minecraft minecraft) {
        Object hitResult = minecraft.f_91077_;
        if (hitResult instanceof EntityHitResult entityHitResult) {
            Optional<String> actorId = actorIdForEntityId(entityHitResult.m_82443_().m_19879_());
            if (actorId.isEmpty()) {
                return false;
            }
            selectedActorId = actorId.get();
            if (minecraft.f_91074_ != null) {
                Entity entity = entityHitResult.m_82443_();
                minecraft.f_91074_.m_6021_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                minecraft.f_91074_.m_146922_(entity.m_146908_());
                minecraft.f_91074_.m_146926_(entity.m_146909_());
                minecraft.f_91074_.m_5616_(entity.m_146908_());
                minecraft.f_91074_.f_20883_ = entity.m_146908_();
            }
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.actor_selected_click", selectedActorId));
            return true;
        }
        return false;
    }

    /**
     * Left presses are tried in a fixed order and the first match wins: rename dialog, context
     * menu, dock grip and buttons, main-panel header, timeline window, PNJ panel, tabs and mode
     * toggle, page buttons, and last an actor drag in the world. A click outside an open dialog or
     * menu closes it and carries on down the list.
     */
    private void handleLeftClick(Minecraft minecraft) {
        ensureUiAnchors(minecraft);
        CursorPos cursor = cursorPos(minecraft);
        List<OverlayButton> pageButtons = visibleButtons(currentPage);

        HudLayout layout = computeLayout(minecraft);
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
        if (contains(cursor, sideButtonsX, sideButtonsY - 10, SIDE_BUTTON_WIDTH, 8)) {
            // The grab offset keeps the same point of the dock under the cursor while it moves.
            sideButtonsDragMode = WindowDragMode.MOVE;
            sideButtonsGrabX = cursor.x() - sideButtonsX;
            sideButtonsGrabY = cursor.y() - sideButtonsY;
            return;
        }
        // The PNJ panel is toggled, rescanned when opened and its visibility saved at once.
        if (contains(cursor, sideButtonsX, sideButtonsY, SIDE_BUTTON_WIDTH, SIDE_BUTTON_HEIGHT)) {
            pnjPanelVisible = !pnjPanelVisible;
            if (pnjPanelVisible) {
                refreshSkinTreeIfNeeded(minecraft, true);
            }
            saveUiLayout(minecraft);
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.pnjs_panel", pnjPanelVisible));
            return;
        }
        if (contains(cursor, sideButtonsX, sideButtonsY + SIDE_BUTTON_HEIGHT + SIDE_BUTTON_GAP, SIDE_BUTTON_WIDTH, SIDE_BUTTON_HEIGHT)) {
            openSkinsFolder(minecraft);
            return;
        }

        // Main panel dragging: header starts move mode.
        if (contains(cursor, layout.x0(), layout.y0(), layout.panelWidth(), TITLE_HEIGHT)) {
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
            // The marker goes at the current scrub frame and linked camera tracks are retimed at
            // once.
            if (contains(cursor, markerBtnX, ty + 2, markerBtnW, WINDOW_HEADER_HEIGHT - 4)) {
                handleTimelineMarkerAdded(minecraft, timelineScrubFrame);
                return;
            }

            // Resize handle
            if (contains(cursor, tx + tw - WINDOW_RESIZE_HANDLE, ty + th - WINDOW_RESIZE_HANDLE, WINDOW_RESIZE_HANDLE, WINDOW_RESIZE_HANDLE)) {
                timelineWindowDragMode = WindowDragMode.RESIZE;
                timelineWindowGrabX = cursor.x() - (timelineWindowX + timelineWindowWidth);
                timelineWindowGrabY = cursor.y() - (timelineWindowY + timelineWindowHeight);
                return;
            }
            // Header drag
            if (contains(cursor, tx, ty, tw, WINDOW_HEADER_HEIGHT)) {
                timelineWindowDragMode = WindowDragMode.MOVE;
                timelineWindowGrabX = cursor.x() - timelineWindowX;
                timelineWindowGrabY = cursor.y() - timelineWindowY;
                return;
            }
            int contentX = timelineWindowContentX();
            int contentY = timelineWindowContentY();
            int contentW = timelineWindowContentW();
            int contentH = timelineWindowContentH();
            // Only a content press that handleTimelinePress uses stops here; otherwise the click
            // goes on to the panels and buttons below.
            if (contains(cursor, contentX, contentY, contentW, contentH)) {
                if (handleTimelinePress(minecraft, cursor, contentX, contentY, contentW, contentH)) {
                    return;
                }
            }
        }
        if (pnjPanelVisible && contains(cursor, pnjPanelX, pnjPanelY, pnjPanelWidth, pnjPanelHeight)) {
            if (contains(cursor, pnjPanelX, pnjPanelY, pnjPanelWidth, WINDOW_HEADER_HEIGHT)) {
                pnjWindowDragMode = WindowDragMode.MOVE;
                pnjWindowGrabX = cursor.x() - pnjPanelX;
                pnjWindowGrabY = cursor.y() - pnjPanelY;
                return;
            }
            int treeX = pnjPanelX + 6, treeY = pnjPanelY + WINDOW_HEADER_HEIGHT + 4, previewW = 104;
            // treeW subtracts 10 and 6, the same 16 that renderPnjPanel and onMouseScroll
            // subtract.
            int treeW = Math.max(80, pnjPanelWidth - previewW - 10 - 6), treeH = pnjPanelHeight - WINDOW_HEADER_HEIGHT - 10;
            if (contains(cursor, treeX, treeY, treeW, treeH)) {
                // A click 30 px below the tree top hits row 30 / 14 = 2 past the scroll. The bound
                // check skips the partial strip below the last full row.
                int visibleRows = Math.max(1, treeH / SKIN_ROW_HEIGHT), rowIndex = pnjScrollRows + (cursor.y() - treeY) / SKIN_ROW_HEIGHT;
                if (rowIndex >= 0 && rowIndex < skinRows.size() && rowIndex < pnjScrollRows + visibleRows) {
                    SkinTreeRow row = skinRows.get(rowIndex);
                    if (row.directory()) {
                        // add returns false for a folder already expanded, which is then removed,
                        // so one click toggles it; the forced rescan rebuilds the rows at once.
                        if (!expandedSkinFolders.add(row.path()))
                            expandedSkinFolders.remove(row.path());
                        refreshSkinTreeIfNeeded(minecraft, true);
                    } else {
                        // A file click selects the file and arms a possible drag; placing happens
                        // only if the cursor then moves 8 px before release.
                        selectedSkinPath = row.path();
                        draggingSkinPath = row.path();
                        skinDragStartPos = cursor;
                        skinDragMoved = false;
                        setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.skin_selected", row.name()));
                    }
                }
                return;
            }
        }
        // Switching tabs clears and rebuilds the button list with the same contents; currentPage
        // alone changes which buttons are shown.
        if (contains(cursor, layout.sceneTabX(), layout.navY(), layout.tabWidth(), NAV_HEIGHT)) {
            currentPage = HudPage.SCENE;
            buttons.clear();
            rebuildButtonsIfNeeded();
            setStatus(minecraft, false,
                    tr("hollywoodcraft.overlay.status.page_switched",
                            tr("hollywoodcraft.overlay.nav.scene").getString()));
            return;
        }
        if (contains(cursor, layout.recordingTabX(), layout.navY(), layout.tabWidth(), NAV_HEIGHT)) {
            currentPage = HudPage.RECORDING;
            buttons.clear();
            rebuildButtonsIfNeeded();
            setStatus(minecraft, false,
                    tr("hollywoodcraft.overlay.status.page_switched",
                            tr("hollywoodcraft.overlay.nav.recording").getString()));
            return;
        }
        if (contains(cursor, layout.modeToggleX(), layout.navY(), MODE_TOGGLE_WIDTH, NAV_HEIGHT)) {
            advancedMode = !advancedMode;
            setStatus(minecraft, false,
                    tr("hollywoodcraft.overlay.status.mode_switched",
                            advancedMode ? tr("hollywoodcraft.overlay.mode.advanced").getString()
                                    : tr("hollywoodcraft.overlay.mode.basic").getString()));
            return;
        }

        // Buttons are sliced with the same scroll clamp as render, so the button under the cursor
        // is the one drawn there.
        int buttonScroll = clampButtonScrollForPage(currentPage, pageButtons.size());
        List<OverlayButton> displayedButtons = pageButtons.subList(buttonScroll,
                Math.min(pageButtons.size(), buttonScroll + BUTTON_VIEW_ROWS));
        for (int i = 0; i < displayedButtons.size(); i++) {
            OverlayButton button = displayedButtons.get(i);
            int bx = layout.x0() + 8;
            int by = layout.buttonsY() + i * (BUTTON_HEIGHT + BUTTON_GAP);
            if (!contains(cursor, bx, by, BUTTON_WIDTH, BUTTON_HEIGHT)) {
                continue;
            }

            // Any exception from an action is logged with its label key and turned into an error
            // status line; the overlay keeps running.
            try {
                Component result = button.action().execute(minecraft);
                setStatus(minecraft, false, result);
            } catch (Exception exception) {
                HollywoodCraftMod.LOGGER.error("Overlay action failed for '{}'", button.labelKey(), exception);
                setStatus(minecraft, true,
                        tr("hollywoodcraft.overlay.status.action_failed", tr(button.labelKey()).getString(),
                                exception.getMessage()));
            }
            return;
        }

        // With nothing in the overlay hit, a press on an actor in the world starts dragging it.
        tryStartActorDragPlacement(minecraft);
    }

    /**
     * Handles a left press in the timeline content and returns true when it used it. Order: a
     * ruler press with m_96637_() true adds a marker and seeks; a row hit selects the row and its
     * actor; the label column of a non-master row starts a reorder; a clip starts a move or trim;
     * elsewhere on the axis starts scrubbing.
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
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        TimelineSurface surface = buildTimelineSurface(project, timelineX, timelineY, timelineWidth, timelineHeight);
        if (!surface.contains(cursor.x(), cursor.y())) {
            return false;
        }

        // Ctrl+click on the ruler adds a marker
        if (surface.isOnRuler(cursor.x(), cursor.y()) && Screen.m_96637_()) {
            int markerFrame = surface.xToFrame(cursor.x());
            handleTimelineMarkerAdded(minecraft, markerFrame);
            seekTimelineFrame(minecraft, markerFrame);
            return true;
        }

        // Selecting an ACTOR row also selects its actor, so actor buttons act on it next.
        Optional<TimelineRow> rowHit = surface.rowAt(cursor.y());
        rowHit.ifPresent(row -> {
            selectedTimelineTrackId = row.rowId();
            selectedTimelineRowType = row.type();
            if (row.type() == TimelineRowType.ACTOR && row.actorId() != null && !row.actorId().isBlank()) {
                selectedActorId = row.actorId();
            }
        });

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
            dragAnchorFrame = surface.xToFrame(cursor.x());
            // The left edge is checked first, so on a clip 10 px or narrower a press near the
            // middle still trims the start: clip 100 to 106 pressed at 103 is within 5 px of 100,
            // giving TRIM_START.
            if (Math.abs(cursor.x() - clip.x0()) <= TIMELINE_DRAG_HANDLE_WIDTH) {
                timelineDragMode = TimelineDragMode.TRIM_START;
            } else if (Math.abs(cursor.x() - clip.x1()) <= TIMELINE_DRAG_HANDLE_WIDTH) {
                timelineDragMode = TimelineDragMode.TRIM_END;
            } else {
                timelineDragMode = TimelineDragMode.MOVE;
            }
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.timeline_clip_selected", clip.clipId()));
            return true;
        }

        // A press on empty lane area clears the clip selection; off the axis it is still reported
        // as used.
        selectedTimelineClipId = null;
        if (!surface.isOnTimelineAxis(cursor.x(), cursor.y())) {
            return true;
        }
        // Scrubbing seeks at once on press and then every tick while held.
        timelineDragMode = TimelineDragMode.SCRUB;
        dragClipId = null;
        dragAnchorFrame = surface.xToFrame(cursor.x());
        seekTimelineFrame(minecraft, dragAnchorFrame);
        return true;
    }

    /**
     * Only SCRUB acts while the button is held; clip and row drags wait for finishTimelineDrag.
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

    /**
     * Drag state is copied and reset before anything is applied, so a failure or a second call
     * cannot repeat the edit.
     */
    private void finishTimelineDrag(Minecraft minecraft) {
        if (timelineDragMode == TimelineDragMode.NONE) {
            return;
        }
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
        // The edit size is the frame under the cursor at release minus the anchor from the press:
        // pressed at 40 and released at 52 shifts the clip or its edge by 12, and zero does
        // nothing.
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
     * Moves a row to the project position of the row it is dropped on. Camera rows can only land
     * on camera rows, actor and other track rows only on each other, and the master row is refused
     * because its source index is -1.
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
        // Dropping a row on itself or outside any row does nothing.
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
        cameraTrackActorLinks.put(cameraTrackId, targetRow.actorId());
        cameraSyncLinks.removeIf(
            link -> link.cameraTrackId().equals(cameraTrackId)
                && link.actorId().equals(targetRow.actorId())
                && link.sourceFrame() == sourceFrame
        );
        cameraSyncLinks.add(new CameraSyncLink(cameraTrackId, targetRow.actorId(), sourceFrame, targetFrame));
        addTimelineMarker(targetFrame);
        try {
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
     * A right press in the label column of a non-master row opens the context menu for that row; a
     * right press elsewhere in the surface closes it. Both return true, so look mode is not
     * entered.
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
            // Bounds keep the 116 × 32 menu 6 px inside the window sides and below the header.
            int minX = timelineWindowX + 6;
            int maxX = timelineWindowX + timelineWindowWidth - TIMELINE_CONTEXT_MENU_WIDTH - 6;
            int minY = timelineWindowY + WINDOW_HEADER_HEIGHT + 6;
            int maxY = timelineWindowY + timelineWindowHeight - TIMELINE_CONTEXT_MENU_ITEM_HEIGHT * 2 - 8;
            timelineContextMenuVisible = true;
            timelineContextX = Mth.m_14045_(cursor.x(), minX, Math.max(minX, maxX));
            timelineContextY = Mth.m_14045_(cursor.y(), minY, Math.max(minY, maxY));
            timelineContextRowId = rowHit.get().rowId();
            timelineContextRowType = rowHit.get().type();
            timelineRenameVisible = false;
            return true;
        }

        timelineContextMenuVisible = false;
        return true;
    }

    /**
     * Returns false for clicks outside the menu, letting handleLeftClick close it and keep
     * testing; each item closes the menu after acting.
     */
    private boolean handleTimelineContextMenuClick(Minecraft minecraft, CursorPos cursor) {
        if (!timelineContextMenuVisible) {
            return false;
        }
        int menuHeight = TIMELINE_CONTEXT_MENU_ITEM_HEIGHT * 2;
        if (!contains(cursor, timelineContextX, timelineContextY, TIMELINE_CONTEXT_MENU_WIDTH, menuHeight)) {
            return false;
        }
        int renameY = timelineContextY;
        int deleteY = timelineContextY + TIMELINE_CONTEXT_MENU_ITEM_HEIGHT;
        if (contains(cursor, timelineContextX, renameY, TIMELINE_CONTEXT_MENU_WIDTH, TIMELINE_CONTEXT_MENU_ITEM_HEIGHT)) {
            openTimelineRenameDialog(minecraft, timelineContextRowId, timelineContextRowType);
            timelineContextMenuVisible = false;
            return true;
        }
        if (contains(cursor, timelineContextX, deleteY, TIMELINE_CONTEXT_MENU_WIDTH, TIMELINE_CONTEXT_MENU_ITEM_HEIGHT)) {
            deleteTimelineRowByContext(minecraft, timelineContextRowId, timelineContextRowType);
            timelineContextMenuVisible = false;
            return true;
        }
        return true;
    }

    /**
     * Reuses the Delete path by selecting the row with no clip, which makes
     * deleteSelectedTimelineClip remove the track.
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
     * Repeats render's clamp and geometry so clicks match the drawn dialog; any click inside the
     * box is used, while clicks outside return false and handleLeftClick then closes the dialog.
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
     * Opens the dialog filled with the row's current name, a camera label, an actor's display name
     * or a track label, falling back to the row id when not found; it opens where the context menu
     * was.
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
        timelineRenameX = timelineContextX;
        timelineRenameY = timelineContextY;
    }

    /**
     * Input that is null or empty is ignored entirely. Control characters are skipped, and the
     * value stops growing at 40 characters, so the rest of the input is dropped.
     */
    private void appendTimelineRenameText(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isISOControl(c)) {
                continue;
            }
            if (timelineRenameValue.length() >= TIMELINE_RENAME_MAX_CHARS) {
                return;
            }
            timelineRenameValue += c;
        }
    }

    /**
     * The dialog closes before any check, so a blank name shows an error and the dialog must be
     * opened again. The change is routed by row kind: camera label, actor and track together, or
     * track label.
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
     * For actor tracks both the actor's display name and the track label change, so row label and
     * actor name stay equal; an id without the actor prefix only renames the track.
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
     * Moving keeps the grab offset and the window on screen; resizing keeps the corner offset,
     * with at least 420 × 190 and no closer than 8 px to the right and bottom edges.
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

    /**
     * The main panel follows the cursor by its grab offset, kept PANEL_MARGIN from every edge.
     */
    private void updateMainPanelDrag(Minecraft minecraft) {
        CursorPos cursor = cursorPos(minecraft);
        HudLayout layout = computeLayout(minecraft);
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        mainPanelX = Mth.m_14045_(cursor.x() - mainPanelGrabX, PANEL_MARGIN, Math.max(PANEL_MARGIN, sw - PANEL_WIDTH - PANEL_MARGIN));
        mainPanelY = Mth.m_14045_(cursor.y() - mainPanelGrabY, PANEL_MARGIN, Math.max(PANEL_MARGIN, sh - layout.panelHeight() - PANEL_MARGIN));
    }

    private void updateSideButtonsDrag(Minecraft minecraft) {
        CursorPos cursor = cursorPos(minecraft);
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        sideButtonsX = Mth.m_14045_(cursor.x() - sideButtonsGrabX, 8, sw - SIDE_BUTTON_WIDTH - 8);
        // The top bound is 20, so the grip drawn 10 px above sideButtonsY stays at least 10 px
        // from the top.
        sideButtonsY = Mth.m_14045_(cursor.y() - sideButtonsGrabY, 8 + 12, sh - 52 - 8);
    }

    /**
     * Only moving is handled; the PNJ panel is never resized by dragging.
     */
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
     * Negative frames become 0, a frame already marked is ignored, and the list is re-sorted,
     * which also renumbers the markers on the ruler.
     */
    private void addTimelineMarker(int frame) {
        int marker = Math.max(0, frame);
        if (!timelineMarkers.contains(marker)) {
            timelineMarkers.add(marker);
            Collections.sort(timelineMarkers);
        }
    }

    /**
     * After adding, every linked camera track is retimed to the markers and the status says how
     * many changed; a failure shows an error but the marker stays.
     */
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
     * Retimes each linked camera track to the markers, each on the project the previous one
     * produced, then saves once and reloads playback if any changed. Links to camera tracks that
     * no longer exist are dropped first. Returns the number changed, 0 with no links or markers.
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
     * Opens the skin directory through Desktop, falling back to starting explorer.exe with the
     * folder, and reports which happened; the folder is created first so neither gets a missing
     * path.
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

    /**
     * A press that never moved 8 px only selected the file; a real drag places a new actor at the
     * drop point.
     */
    private void finishSkinDrag(Minecraft minecraft) {
        if (draggingSkinPath == null) return;
        Path skinPath = draggingSkinPath;
        boolean shouldPlace = skinDragMoved;
        draggingSkinPath = null;
        skinDragStartPos = null;
        skinDragMoved = false;
        clearSkinPlacementPreview(minecraft);
        if (!shouldPlace) return;
        placeSkinAsActor(minecraft, skinPath);
    }

    /**
     * Adds the dragged skin as a new actor: the file must lie inside the skin directory, its asset
     * is found or added, a unique actor id comes from the file name, and a one-second static take
     * stands at the drop point with the player's angles.
     */
    private void placeSkinAsActor(Minecraft minecraft, Path skinPath) {
        try {
            LocalPlayer player = requirePlayer(minecraft);
            HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            Path gameDir = minecraft.f_91069_.toPath();
            SceneProject project = runtime.projectRuntime().currentProject(gameDir);
            project = timelineService.ensureTimelineInitialized(project);

            Path skinDirectory = ProjectAssetService.resolveSkinStorageDirectory(gameDir);
            if (!skinPath.normalize().startsWith(skinDirectory.normalize())) {
                setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.skin_outside_folder"));
                return;
            }

            String relativeSkinPath = skinDirectory.relativize(skinPath).toString().replace('\\', '/');
            String fileName = skinPath.getFileName().toString();
            String baseName = fileName.toLowerCase(Locale.ROOT).endsWith(".png")
                    ? fileName.substring(0, fileName.length() - 4)
                    : fileName;

            List<ProjectAsset> assets = new ArrayList<>(project.assets());
            String assetId = ensureSkinAsset(assets, relativeSkinPath, baseName);

            List<SceneActor> actors = new ArrayList<>(project.actors());
            String actorBase = sanitizeIdToken(baseName);
            // Dropping guard.png twice gives the actor ids guard and then guard_2.
            String actorId = uniqueActorId(actors, actorBase);
            actors.add(new SceneActor(
                    actorId,
                    baseName,
                    assetId,
                    "minecraft:air",
                    "Placed from PNJ skin browser",
                    "#FFFFFF"
            ));

            Vec3 spawn = resolvePlacementPosition(minecraft, player);
            Instant now = Instant.now();
            // The id carries epoch milliseconds and is still made unique against existing takes.
            String takeId = uniqueTakeId(project.takes(), "take_pose_" + actorId + "_" + now.toEpochMilli());
            // Static pose: two identical frames at the start and end of the take
            RecordedTake take = new RecordedTake(
                    takeId,
                    actorId,
                    "Pose " + actorId,
                    now,
                    20,
                    20,
                    List.of(
                            new TakeFrame(0,
                                    new Vector3(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_),
                                    player.m_146908_(), player.m_6080_(), player.m_146909_(),
                                    "standing", false, false, true, "minecraft:air"
                            ),
                            new TakeFrame(20,
                                    new Vector3(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_),
                                    player.m_146908_(), player.m_6080_(), player.m_146909_(),
                                    "standing", false, false, true, "minecraft:air"
                            )
                    ),
                    List.of()
            );

            List<RecordedTake> takes = new ArrayList<>(project.takes());
            takes.add(take);
            SceneProject updated = new SceneProject(
                    project.schemaVersion(),
                    project.projectId(),
                    project.projectName(),
                    project.minecraftVersion(),
                    project.modVersion(),
                    project.createdAt(),
                    Instant.now(),
                    project.settings(),
                    assets,
                    actors,
                    takes,
                    project.timeline(),
                    project.exportProfiles()
            );
            updated = timelineService.ensureTimelineInitialized(updated);
            updated = timelineService.recalculateDuration(updated);
            updated = runtime.projectRuntime().replaceProject(gameDir, touchProject(updated));
            selectedActorId = actorId;
            selectedSkinPath = skinPath;
            actorPreviewRuntime.sync(minecraft, updated, timelineScrubFrame);
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.skin_actor_placed", actorId));
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.skin_actor_place_failed", exception.getMessage()));
        }
    }

    /**
     * Returns the id of a skin asset whose stored path matches case-insensitively after slash
     * normalising, or adds one. A new id is skin_ plus the cleaned path, cut to 64 characters
     * before any _2, _3 suffix: npc/Guard.png becomes skin_npc_guard_png.
     */
    private static String ensureSkinAsset(List<ProjectAsset> assets, String relativeSkinPath, String label) {
        String normalizedRelative = ProjectAssetService.skinRelativePath(relativeSkinPath);
        for (ProjectAsset asset : assets) {
            if (asset.type() == AssetType.SKIN
                    && asset.relativePath().replace('\\', '/').equalsIgnoreCase(normalizedRelative)) {
                return asset.assetId();
            }
        }

        String baseId = "skin_" + sanitizeIdToken(relativeSkinPath.replace('/', '_').replace('\\', '_'));
        if (baseId.length() > 64) {
            baseId = baseId.substring(0, 64);
        }
        String candidate = baseId;
        int suffix = 2;
        while (containsAssetId(assets, candidate)) {
            candidate = baseId + "_" + suffix++;
        }

        assets.add(new ProjectAsset(candidate, AssetType.SKIN, normalizedRelative, Optional.empty(), label));
        return candidate;
    }

    private static boolean containsAssetId(List<ProjectAsset> assets, String assetId) {
        for (ProjectAsset asset : assets) {
            if (asset.assetId().equals(assetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends _2, _3 and so on to the base until no actor has that id; uniqueTakeId does the same
     * for take ids.
     */
    private static String uniqueActorId(List<SceneActor> actors, String base) {
        String candidate = base;
        int suffix = 2;
        while (containsActorId(actors, candidate)) {
            candidate = base + "_" + suffix++;
        }
        return candidate;
    }

    private static boolean containsActorId(List<SceneActor> actors, String actorId) {
        for (SceneActor actor : actors) {
            if (actor.actorId().equals(actorId)) {
                return true;
            }
        }
        return false;
    }

    private static String uniqueTakeId(List<RecordedTake> takes, String base) {
        String candidate = base;
        int suffix = 2;
        while (containsTakeId(takes, candidate)) {
            candidate = base + "_" + suffix++;
        }
        return candidate;
    }

    private static boolean containsTakeId(List<RecordedTake> takes, String takeId) {
        for (RecordedTake take : takes) {
            if (take.takeId().equals(takeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower-cases, turns each run of characters outside a-z, 0-9 and _ into one underscore and
     * trims underscores at both ends: Red Knight! becomes red_knight, and a value with nothing
     * left becomes actor.
     */
    private static String sanitizeIdToken(String value) {
        String sanitized = value.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("^_+|_+$", "");
        return sanitized.isBlank() ? "actor" : sanitized;
    }

    /**
     * Drop point for a dragged skin: an entity's position under the crosshair, the hit point on a
     * block, or else 4 × m_20154_ added to m_20182_.
     */
    private static Vec3 resolvePlacementPosition(Minecraft minecraft, LocalPlayer player) {
        HitResult hit = minecraft.f_91077_;
        if (hit instanceof EntityHitResult entityHitResult) {
            return entityHitResult.m_82443_().m_20182_();
        }
        if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
            return hit.m_82450_();
        }
        return player.m_20182_().m_82549_(player.m_20154_().m_82490_(4.0D));
    }

    /**
     * Deletes on the Scene page only. A selected clip goes first; with no clip, the selected
     * camera or track row is removed and in-memory camera links that referred to it are dropped.
     * The master row is never deleted.
     */
    private void deleteSelectedTimelineClip(Minecraft minecraft) {
        if (currentPage != HudPage.SCENE) {
            return;
        }
        if (selectedTimelineClipId != null && !selectedTimelineClipId.isBlank()) {
            String clipId = selectedTimelineClipId;
            applyTimelineMutation(minecraft,
                    project -> timelineService.removeClip(project, clipId),
                    tr("hollywoodcraft.overlay.status.timeline_clip_deleted", clipId));
            selectedTimelineClipId = null;
            return;
        }

        if (selectedTimelineTrackId != null && !selectedTimelineTrackId.isBlank() && selectedTimelineRowType != null) {
            String trackId = selectedTimelineTrackId;
            TimelineRowType rowType = selectedTimelineRowType;
            if (rowType == TimelineRowType.MASTER) {
                return;
            }

            if (rowType == TimelineRowType.CAMERA) {
                applyTimelineMutation(minecraft,
                        project -> timelineService.removeCameraTrack(project, trackId),
                        tr("hollywoodcraft.overlay.status.timeline_camera_track_deleted", trackId));
                cameraTrackActorLinks.remove(trackId);
                cameraSyncLinks.removeIf(link -> link.cameraTrackId().equals(trackId));
                if (trackId.equals(possessedCameraTrackId)) {
                    disarmCameraPossession();
                }
            } else {
                applyTimelineMutation(minecraft,
                        project -> timelineService.removeTrack(project, trackId),
                        tr("hollywoodcraft.overlay.status.timeline_track_deleted", trackId));
                String actorId = actorIdForTrackId(trackId);
                if (actorId != null) {
                    cameraTrackActorLinks.entrySet().removeIf(entry -> actorId.equals(entry.getValue()));
                    cameraSyncLinks.removeIf(link -> actorId.equals(link.actorId()));
                }
            }

            // If the removed actor track belonged to the selected actor, the actor selection is
            // cleared.
            if (rowType == TimelineRowType.ACTOR
                    && selectedActorId != null
                    && selectedActorId.equals(trackId.replace("track_actor_", ""))) {
                selectedActorId = null;
            }
            selectedTimelineTrackId = null;
            selectedTimelineRowType = null;
            return;
        }

    }

    /**
     * Moves the playhead to a frame bounded by 0 and the duration, scrolls it into view, and seeks
     * loaded playback or re-syncs the preview actors.
     */
    private void seekTimelineFrame(Minecraft minecraft, int requestedFrame) {
        Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
        if (projectOpt.isEmpty()) {
            return;
        }
        SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
        int duration = Math.max(1, project.timeline().durationFrames());
        timelineScrubFrame = Mth.m_14045_(requestedFrame, 0, duration);
        ensureTimelineFrameVisible(timelineScrubFrame, duration);

        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        ScenePlaybackRuntime playback = runtime.playbackRuntime();
        if (playback.status().loaded()) {
            playback.seek(timelineScrubFrame);
        } else {
            actorPreviewRuntime.sync(minecraft, project, timelineScrubFrame);
        }
    }

    /**
     * Applies one project edit and keeps playback as it was: the playhead and playing state are
     * read first, the edit runs, the duration is recalculated, the project is touched and saved,
     * and loaded playback restarts on the saved copy, seeks back and pauses again if it was
     * paused. Failures only set an error status.
     */
    private void applyTimelineMutation(Minecraft minecraft,
                                       UnaryOperator<SceneProject> mutation,
                                       Component successStatus) {
        try {
            HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            project = timelineService.ensureTimelineInitialized(project);

            ScenePlaybackRuntime playback = runtime.playbackRuntime();
            ScenePlaybackRuntime.PlaybackStatus playbackStatus = playback.status();
            int previousFrame = playbackStatus.loaded()
                    ? (int) Math.round(playbackStatus.playheadFrame())
                    : timelineScrubFrame;
            boolean wasLoaded = playbackStatus.loaded();
            boolean wasPlaying = playbackStatus.playing();

            SceneProject updated = mutation.apply(project);
            updated = timelineService.recalculateDuration(updated);
            updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));

            int duration = Math.max(1, updated.timeline().durationFrames());
            timelineScrubFrame = Mth.m_14045_(timelineScrubFrame, 0, duration);
            ensureTimelineFrameVisible(timelineScrubFrame, duration);

            // Reload playback on the updated project and restore its previous position and paused state
            if (wasLoaded) {
                playback.start(minecraft, updated);
                playback.seek(Mth.m_14045_(previousFrame, 0, duration));
                if (!wasPlaying) {
                    playback.pause();
                }
            } else {
                actorPreviewRuntime.sync(minecraft, updated, timelineScrubFrame);
            }

            setStatus(minecraft, false, successStatus);
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.timeline_mutation_failed", exception.getMessage()));
        }
    }

    /**
     * Builds the list once, in the order shown per page: Scene has 14 basic and 5 advanced
     * buttons, Recording 9 basic and 9 advanced. The three play buttons appear on both pages with
     * the same actions.
     */
    private void rebuildButtonsIfNeeded() {
        if (!buttons.isEmpty()) {
            return;
        }
        buttons.clear();
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.actor_prev", this::selectPreviousActor);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.actor_next", this::selectNextActor);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.actor_pose", this::placeActorPose);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_add", this::cameraAdd);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_record_start", this::cameraRecordStart);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_record_stop", this::cameraRecordStop);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_transition_cut", this::cameraTransitionCut);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.camera_transition_fade", this::cameraTransitionFade);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.play_start", this::playStart);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.play_pause", this::playPause);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.play_stop", this::playStop);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.timeline_open", this::openTimeline);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.timeline_zoom_in", this::timelineZoomIn);
        addButton(HudPage.SCENE, false, "hollywoodcraft.overlay.button.timeline_zoom_out", this::timelineZoomOut);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.camera_clear", this::cameraClear);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.camera_link_actor", this::cameraLinkActor);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.debug_paths", this::toggleDebugPaths);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.asset_status", this::assetStatus);
        addButton(HudPage.SCENE, true, "hollywoodcraft.overlay.button.timeline_zoom_reset", this::timelineZoomReset);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.record_start", this::recordStart);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.record_stop", this::recordStop);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.play_start", this::playStart);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.play_pause", this::playPause);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.play_stop", this::playStop);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.play_resume", this::playResume);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.scene_save", this::saveScene);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.scene_rename", this::renameScene);
        addButton(HudPage.RECORDING, false, "hollywoodcraft.overlay.button.scene_clear", this::clearScene);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.record_cancel", this::recordCancel);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.record_status", this::recordStatus);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.export_start", this::exportStart);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.export_status", this::exportStatus);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.export_cancel", this::exportCancel);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.autosave_now", this::autosaveNow);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.autosave_status", this::autosaveStatus);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.recovery_status", this::recoveryStatus);
        addButton(HudPage.RECORDING, true, "hollywoodcraft.overlay.button.recover", this::recover);
    }

    private void addButton(HudPage page, boolean advanced, String labelKey, OverlayAction action) {
        buttons.add(new OverlayButton(labelKey, page, advanced, action));
    }

    /**
     * Records as the selected actor, else the first project actor, else an id made from the
     * player's name; the take label is <actorId> take.
     */
    private Component recordStart(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();

        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        String actorId = resolveActorForPlacement(project, player);
        selectedActorId = actorId;

        runtime.recordingSession().start(player, actorId, actorId + " take");
        return tr("hollywoodcraft.overlay.status.record_started", actorId);
    }

    /**
     * Stops recording, appends the take to the project and then reports it saved to the session;
     * the selection follows the take's actor.
     */
    private Component recordStop(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();

        RecordedTake take = runtime.recordingSession().stop(player);
        runtime.projectRuntime().appendTake(minecraft.f_91069_.toPath(), take, player.m_36316_().getName());
        runtime.recordingSession().saved(take);
        selectedActorId = take.actorId();
        return tr("hollywoodcraft.overlay.status.record_saved", take.takeId(), take.frames().size());
    }

    /**
     * With nothing recording it only reports that.
     */
    private Component recordCancel(Minecraft minecraft) {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        if (!runtime.recordingSession().isRecording()) {
            return tr("hollywoodcraft.overlay.status.record_none");
        }
        runtime.recordingSession().cancel();
        return tr("hollywoodcraft.overlay.status.record_canceled");
    }

    private Component recordStatus(Minecraft minecraft) {
        RecordingSession.RecordingStatus status = HollywoodCraftClientRuntime.get().recordingSession().status();
        if (!status.recording()) {
            return tr("hollywoodcraft.overlay.status.record_idle");
        }
        return tr("hollywoodcraft.overlay.status.record_running",
                status.actorId(),
                status.frameCount(),
                status.eventCount());
    }

    /**
     * Refuses while a camera path recording runs. An armed actor's pose is saved first so playback
     * includes it; playback then starts on the current project and both possessions and look mode
     * end.
     */
    private Component playStart(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        if (this.cameraPathRecording.status().recording()) {
            return tr("hollywoodcraft.overlay.status.camera_record_already_running", this.cameraPathRecording.status().trackLabel());
        }
        if (this.actorPossessionArmed && this.possessedActorId != null && !this.possessedActorId.isBlank()) {
            finishActorPossession(minecraft);
        }
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        runtime.playbackRuntime().start(minecraft, project);
        disarmCameraPossession();
        disarmActorPossession();
        exitLookMode(minecraft);
        ScenePlaybackRuntime.PlaybackStatus status = runtime.playbackRuntime().status();
        return tr(
                "hollywoodcraft.overlay.status.play_started",
                status.clipCount(),
                status.durationFrames()
        );
    }

    /**
     * Starts playback when nothing is loaded, otherwise toggles pause and resume.
     */
    private Component playPause(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        ScenePlaybackRuntime playback = HollywoodCraftClientRuntime.get().playbackRuntime();
        ScenePlaybackRuntime.PlaybackStatus status = playback.status();
        if (!status.loaded()) {
            return playStart(minecraft);
        }
        if (status.playing()) {
            playback.pause();
            return tr("hollywoodcraft.overlay.status.play_paused");
        }
        playback.resume();
        return tr("hollywoodcraft.overlay.status.play_resumed");
    }

    private Component playResume(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        ScenePlaybackRuntime playback = HollywoodCraftClientRuntime.get().playbackRuntime();
        if (!playback.status().loaded()) {
            return playStart(minecraft);
        }
        playback.resume();
        return tr("hollywoodcraft.overlay.status.play_resumed");
    }

    /**
     * Stops playback and discards a running camera path recording without saving; an armed actor's
     * pose is still saved before possession ends.
     */
    private Component playStop(Minecraft minecraft) {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        runtime.playbackRuntime().stop(minecraft);
        if (this.cameraPathRecording.status().recording()) {
            this.cameraPathRecording.cancel();
        }
        if (this.actorPossessionArmed && this.possessedActorId != null && !this.possessedActorId.isBlank()) {
            finishActorPossession(minecraft);
        }
        this.cameraAutoRecordingByHold = false;
        disarmCameraPossession();
        disarmActorPossession();
        exitLookMode(minecraft);
        return tr("hollywoodcraft.overlay.status.play_stopped");
    }

    /**
     * Adds a keyframe at the scrub frame, never below 0, to the selected camera track, or creates
     * a track with it when no camera row is selected; the placement comes from
     * resolveFixedCameraPlacement, and the new or edited track becomes selected.
     */
    private Component cameraAdd(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        int frame = Math.max(0, this.timelineScrubFrame);
        Vector3 cameraPlacement = resolveFixedCameraPlacement(player);
        CameraTrackService.CameraTrackMutation mutation;
        if (this.selectedTimelineRowType == TimelineRowType.CAMERA
                && this.selectedTimelineTrackId != null
                && !this.selectedTimelineTrackId.isBlank()) {
            mutation = this.cameraTrackService.addKeyframeToTrack(
                    project,
                    this.selectedTimelineTrackId,
                    frame,
                    cameraPlacement,
                    player.m_146908_(),
                    player.m_146909_(),
                    minecraft.f_91066_.m_231837_().m_231551_()
            );
        } else {
            mutation = this.cameraTrackService.createCameraTrackWithKeyframe(
                    project,
                    frame,
                    cameraPlacement,
                    player.m_146908_(),
                    player.m_146909_(),
                    minecraft.f_91066_.m_231837_().m_231551_()
            );
        }
        SceneProject updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(mutation.project()));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        this.selectedTimelineTrackId = mutation.trackId();
        this.selectedTimelineRowType = TimelineRowType.CAMERA;
        this.selectedTimelineClipId = null;
        if (mutation.createdTrack()) {
            return tr(
                    "hollywoodcraft.overlay.status.camera_created",
                    mutation.trackLabel(),
                    frame,
                    mutation.keyframeCount()
            );
        }
        return tr(
                "hollywoodcraft.overlay.status.camera_keyframe_added",
                mutation.trackLabel(),
                frame,
                mutation.keyframeCount()
        );
    }

    /**
     * With no camera row selected, a track with one keyframe is created and saved before recording
     * begins, so it exists when the recorded keyframes replace its own at stop.
     */
    private Component cameraRecordStart(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        CameraPathRecordingSession.RecordingStatus recordingStatus = this.cameraPathRecording.status();
        if (recordingStatus.recording()) {
            return tr("hollywoodcraft.overlay.status.camera_record_already_running", recordingStatus.trackLabel());
        }

        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        int frame = Math.max(0, this.timelineScrubFrame);

        String trackId;
        String trackLabel;
        if (this.selectedTimelineRowType == TimelineRowType.CAMERA
                && this.selectedTimelineTrackId != null
                && !this.selectedTimelineTrackId.isBlank()) {
            trackId = this.selectedTimelineTrackId;
            trackLabel = cameraTrackLabel(project, trackId).orElse(trackId);
        } else {
            CameraTrackService.CameraTrackMutation created = this.cameraTrackService.createCameraTrackWithKeyframe(
                    project,
                    frame,
                    resolveFixedCameraPlacement(player),
                    player.m_146908_(),
                    player.m_146909_(),
                    minecraft.f_91066_.m_231837_().m_231551_()
            );
            project = this.timelineService.recalculateDuration(created.project());
            project = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(project));
            reloadPlaybackAfterProjectMutation(minecraft, runtime, project);

            trackId = created.trackId();
            trackLabel = created.trackLabel();
            this.selectedTimelineTrackId = trackId;
            this.selectedTimelineRowType = TimelineRowType.CAMERA;
            this.selectedTimelineClipId = null;
        }

        // Recording starts at the scrub frame with the project's fps, at least 1, and look mode is
        // entered.
        this.cameraPathRecording.start(player, trackId, trackLabel, frame, Math.max(1, project.settings().timelineFps()),
                minecraft.f_91066_.m_231837_().m_231551_());
        enterLookMode(minecraft);
        return tr("hollywoodcraft.overlay.status.camera_record_started", trackLabel, frame);
    }

    /**
     * Stopping replaces every keyframe of the recorded track with the recorded ones and saves;
     * with no recording running it only clears the hold flag and reports that.
     */
    private Component cameraRecordStop(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        CameraPathRecordingSession.RecordingStatus status = this.cameraPathRecording.status();
        if (!status.recording()) {
            this.cameraAutoRecordingByHold = false;
            return tr("hollywoodcraft.overlay.status.camera_record_none");
        }
        LocalPlayer player = requirePlayer(minecraft);
        CameraPathRecordingSession.RecordedPath recordedPath = this.cameraPathRecording.stop(player,
                minecraft.f_91066_.m_231837_().m_231551_());
        exitLookMode(minecraft);

        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        CameraTrackService.CameraTrackMutation replaced = this.cameraTrackService.replaceTrackKeyframes(
                project,
                recordedPath.trackId(),
                recordedPath.keyframes()
        );
        SceneProject updated = replaced.project();
        updated = this.timelineService.recalculateDuration(updated);
        updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        this.selectedTimelineTrackId = recordedPath.trackId();
        this.selectedTimelineRowType = TimelineRowType.CAMERA;
        this.selectedTimelineClipId = null;
        this.cameraAutoRecordingByHold = false;
        return tr(
                "hollywoodcraft.overlay.status.camera_record_stopped",
                recordedPath.trackLabel(),
                recordedPath.keyframes().size()
        );
    }

    /**
     * Links the selected camera track to the selected actor in memory, replacing any earlier link
     * for that track, and retimes linked tracks to the markers at once.
     */
    private Component cameraLinkActor(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        if (this.selectedTimelineRowType != TimelineRowType.CAMERA
                || this.selectedTimelineTrackId == null
                || this.selectedTimelineTrackId.isBlank()) {
            return tr("hollywoodcraft.overlay.status.camera_track_select_first");
        }
        if (this.selectedActorId == null || this.selectedActorId.isBlank()) {
            return tr("hollywoodcraft.overlay.status.camera_link_actor_select_actor");
        }

        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        String trackLabel = cameraTrackLabel(project, this.selectedTimelineTrackId).orElse(this.selectedTimelineTrackId);
        this.cameraTrackActorLinks.put(this.selectedTimelineTrackId, this.selectedActorId);
        int synced = syncLinkedCameraTracksToMarkers(minecraft);
        if (synced > 0) {
            return tr(
                    "hollywoodcraft.overlay.status.camera_linked_actor_synced",
                    trackLabel,
                    this.selectedActorId,
                    synced
            );
        }
        return tr("hollywoodcraft.overlay.status.camera_linked_actor", trackLabel, this.selectedActorId);
    }

    // Snaps the camera to the centre of the block at the player's eye position.
    private static Vector3 resolveFixedCameraPlacement(LocalPlayer player) {
        Vec3 eye = player.m_146892_();
        BlockPos headBlock = BlockPos.m_274446_(eye);
        return new Vector3(headBlock.m_123341_() + 0.5D, headBlock.m_123342_() + 0.5D, headBlock.m_123343_() + 0.5D);
    }

    private static Optional<String> cameraTrackLabel(SceneProject project, String trackId) {
        for (CameraTrack cameraTrack : project.timeline().cameraTracks()) {
            if (cameraTrack.trackId().equals(trackId)) {
                return Optional.of(cameraTrack.label());
            }
        }
        return Optional.empty();
    }

    /**
     * Cut uses 0 transition frames and fade to black uses 20.
     */
    private Component cameraTransitionCut(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        return updateCameraTransition(minecraft, CameraTransitionType.CUT, 0, tr("hollywoodcraft.overlay.transition.cut").getString());
    }

    private Component cameraTransitionFade(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        return updateCameraTransition(
                minecraft,
                CameraTransitionType.FADE_TO_BLACK,
                20,
                tr("hollywoodcraft.overlay.transition.fade").getString()
        );
    }

    private Component updateCameraTransition(
            Minecraft minecraft,
            CameraTransitionType transitionType,
            int transitionFrames,
            String transitionLabel
    ) throws IOException, ProjectFormatException, ProjectValidationException {
        if (this.selectedTimelineRowType != TimelineRowType.CAMERA
                || this.selectedTimelineTrackId == null
                || this.selectedTimelineTrackId.isBlank()) {
            return tr("hollywoodcraft.overlay.status.camera_track_select_first");
        }
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        SceneProject updated = this.cameraTrackService.updateTrackTransition(
                project,
                this.selectedTimelineTrackId,
                transitionType,
                transitionFrames
        );
        updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        return tr(
                "hollywoodcraft.overlay.status.camera_transition_set",
                this.selectedTimelineTrackId,
                transitionLabel,
                transitionFrames
        );
    }

    /**
     * With a camera row selected only that track goes, and an unchanged count means it was not
     * found; otherwise all camera tracks go. Links, sync links and possession tied to removed
     * tracks are dropped locally either way.
     */
    private Component cameraClear(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        project = this.timelineService.ensureTimelineInitialized(project);
        if (this.selectedTimelineRowType == TimelineRowType.CAMERA
                && this.selectedTimelineTrackId != null
                && !this.selectedTimelineTrackId.isBlank()) {
            String trackId = this.selectedTimelineTrackId;
            SceneProject updated = this.timelineService.removeCameraTrack(project, trackId);
            if (updated.timeline().cameraTracks().size() == project.timeline().cameraTracks().size()) {
                return tr("hollywoodcraft.overlay.status.camera_empty");
            }
            updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
            reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
            this.cameraTrackActorLinks.remove(trackId);
            this.cameraSyncLinks.removeIf(link -> link.cameraTrackId().equals(trackId));
            if (trackId.equals(this.possessedCameraTrackId)) {
                disarmCameraPossession();
            }
            this.selectedTimelineTrackId = null;
            this.selectedTimelineRowType = null;
            this.selectedTimelineClipId = null;
            return tr("hollywoodcraft.overlay.status.camera_track_removed", trackId);
        }

        int previous = project.timeline().cameraTracks().size();
        if (previous <= 0) {
            return tr("hollywoodcraft.overlay.status.camera_empty");
        }
        SceneProject updated = this.cameraTrackService.clearAllTracks(project);
        updated = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(updated));
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        this.cameraTrackActorLinks.clear();
        this.cameraSyncLinks.clear();
        disarmCameraPossession();
        this.selectedTimelineTrackId = null;
        this.selectedTimelineRowType = null;
        this.selectedTimelineClipId = null;
        return tr("hollywoodcraft.overlay.status.camera_all_cleared", previous);
    }

    private Component openTimeline(Minecraft minecraft) {
        this.timelineWindowVisible = true;
        this.timelineContextMenuVisible = false;
        this.timelineRenameVisible = false;
        return tr("hollywoodcraft.overlay.status.timeline_opened");
    }

    /**
     * Zoom steps by 1.25 within 0.5 and 8.0: from 1.0 one step gives 1.25 and two give 1.5625,
     * shown as 1.56x.
     */
    private Component timelineZoomIn(Minecraft minecraft) {
        this.timelineZoom = Mth.m_14008_(this.timelineZoom * 1.25D, 0.5D, 8.0D);
        return tr("hollywoodcraft.overlay.status.timeline_zoom", String.format(Locale.ROOT, "%.2f", this.timelineZoom) + "x");
    }

    private Component timelineZoomOut(Minecraft minecraft) {
        this.timelineZoom = Mth.m_14008_(this.timelineZoom / 1.25D, 0.5D, 8.0D);
        return tr("hollywoodcraft.overlay.status.timeline_zoom", String.format(Locale.ROOT, "%.2f", this.timelineZoom) + "x");
    }

    /**
     * Reset also returns the view to frame 0.
     */
    private Component timelineZoomReset(Minecraft minecraft) {
        this.timelineZoom = 1.0D;
        this.timelineOffsetFrame = 0;
        return tr("hollywoodcraft.overlay.status.timeline_zoom", String.format(Locale.ROOT, "%.2f", this.timelineZoom) + "x");
    }

    /**
     * Reports skin assets, referenced skins, referenced skins whose file is missing, and skin
     * assets nothing references.
     */
    private Component assetStatus(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        SceneProject project = HollywoodCraftClientRuntime.get().projectRuntime().currentProject(minecraft.f_91069_.toPath());
        int skinAssetCount = this.assetService.countSkinAssets(project);
        Set<String> referencedSkinAssets = this.assetService.collectReferencedSkinAssetIds(project);
        long missingReferencedSkinFiles = project.assets().stream()
                .filter(asset -> asset.type() == AssetType.SKIN)
                .filter(asset -> referencedSkinAssets.contains(asset.assetId()))
                .filter(asset -> !Files.exists(
                        ProjectAssetService.resolveAssetFilePath(minecraft.f_91069_.toPath(), asset.relativePath())
                ))
                .count();
        Set<String> existingSkinAssets = new HashSet<>();
        for (ProjectAsset asset : project.assets()) {
            if (asset.type() == AssetType.SKIN) {
                existingSkinAssets.add(asset.assetId());
            }
        }
        int orphanSkins = 0;
        for (String assetId : existingSkinAssets) {
            if (!referencedSkinAssets.contains(assetId)) {
                orphanSkins++;
            }
        }
        return tr(
                "hollywoodcraft.overlay.status.asset_report",
                skinAssetCount,
                referencedSkinAssets.size(),
                missingReferencedSkinFiles,
                orphanSkins
        );
    }

    /**
     * Exports from the playback playhead as status() reports it, rounded and at least 0, to the
     * end of the timeline with the project's default profile; an unknown profile id throws and
     * shows as a failed action.
     */
    private Component exportStart(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        ExportProfile profile = resolveExportProfile(project, null);
        int start = Math.max(0, (int) Math.round(runtime.playbackRuntime().status().playheadFrame()));
        // end is at least start, so a playhead past the duration gives an empty range instead of a
        // reversed one.
        int end = Math.max(start, project.timeline().durationFrames());
        SceneExportRuntime.ExportStatus status = runtime.exportRuntime().start(
                minecraft,
                minecraft.f_91069_.toPath(),
                project,
                runtime.playbackRuntime(),
                start,
                end,
                profile.profileId()
        );
        return tr(
                "hollywoodcraft.overlay.status.export_started",
                status.job().jobId(),
                start,
                end
        );
    }

    private Component exportCancel(Minecraft minecraft) throws IOException {
        HollywoodCraftClientRuntime.get().exportRuntime().cancel(minecraft.f_91069_.toPath());
        return tr("hollywoodcraft.overlay.status.export_cancel");
    }

    private Component exportStatus(Minecraft minecraft) {
        SceneExportRuntime.ExportStatus status = HollywoodCraftClientRuntime.get().exportRuntime().status(minecraft.f_91069_.toPath());
        if (status.job() == null) {
            return tr("hollywoodcraft.overlay.status.export_idle");
        }
        return tr(
            "hollywoodcraft.overlay.status.export_report",
            status.job().jobId(),
            status.job().status().name(),
            status.job().nextFrame(),
            status.job().endFrame(),
            String.format(Locale.ROOT, "%.2f", status.progress() * 100.0D)
        );
    }

    private Component autosaveNow(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProjectRuntime.AutosaveStatus autosaveStatus = runtime.projectRuntime().autosave(minecraft.f_91069_.toPath());
        runtime.autosaveRuntime().recordManualAutosave(autosaveStatus.lastAutosaveAt());
        return tr("hollywoodcraft.overlay.status.autosave_done", autosaveStatus.lastAutosaveAt().toString());
    }

    /**
     * The interval is shown in seconds by dividing ticks by 20, and the last autosave shows as -
     * when there is none.
     */
    private Component autosaveStatus(Minecraft minecraft) {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProjectRuntime.AutosaveStatus projectStatus = runtime.projectRuntime().autosaveStatus(minecraft.f_91069_.toPath());
        ProjectAutosaveRuntime.AutosaveRuntimeStatus runtimeStatus = runtime.autosaveRuntime().status();
        String lastAutosave = projectStatus.lastAutosaveAt() == null ? "-" : projectStatus.lastAutosaveAt().toString();
        return tr(
            "hollywoodcraft.overlay.status.autosave_report",
            runtimeStatus.intervalTicks() / 20,
            runtimeStatus.ticksUntilNext(),
            lastAutosave
        );
    }

    private Component recoveryStatus(Minecraft minecraft) {
        SceneProjectRuntime.RecoveryStatus status = HollywoodCraftClientRuntime.get().projectRuntime().recoveryStatus(minecraft.f_91069_.toPath());
        return tr("hollywoodcraft.overlay.status.recovery_report", status.snapshotExists(), status.newerSnapshotAvailable());
    }

    /**
     * Loads the snapshot through the project runtime and reloads loaded playback on it.
     */
    private Component recover(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject recovered = runtime.projectRuntime().recoverFromSnapshot(minecraft.f_91069_.toPath());
        reloadPlaybackAfterProjectMutation(minecraft, runtime, recovered);
        return tr("hollywoodcraft.overlay.status.recovery_done");
    }

    /**
     * Rewrites the current project unchanged apart from a fresh updatedAt.
     */
    private Component saveScene(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), touchProject(project));
        return tr("hollywoodcraft.overlay.status.scene_saved", project.projectName());
    }

    private Component renameScene(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        // Each press takes the next counter value, so the third rename in a session appends 3 to
        // the translated default name.
        String renamed = tr("hollywoodcraft.overlay.scene.default_name").getString() + " " + (renameSequence++);
        SceneProject updated = new SceneProject(
            project.schemaVersion(),
            project.projectId(),
            renamed,
            project.minecraftVersion(),
            project.modVersion(),
            project.createdAt(),
            Instant.now(),
            project.settings(),
            project.assets(),
            project.actors(),
            project.takes(),
            project.timeline(),
            project.exportProfiles()
        );
        runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
        return tr("hollywoodcraft.overlay.status.scene_renamed", renamed);
    }

    /**
     * Empties assets, actors, takes and timeline while keeping ids, name, settings and export
     * profiles, then stops playback, drops any camera path recording and clears all in-memory
     * links and markers.
     */
    private Component clearScene(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
        SceneProject updated = new SceneProject(
            project.schemaVersion(),
            project.projectId(),
            project.projectName(),
            project.minecraftVersion(),
            project.modVersion(),
            project.createdAt(),
            Instant.now(),
            project.settings(),
            List.of(),
            List.of(),
            List.of(),
            Timeline.empty(),
            project.exportProfiles()
        );
        runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
        runtime.playbackRuntime().stop(minecraft);
        cameraPathRecording.cancel();
        cameraTrackActorLinks.clear();
        cameraSyncLinks.clear();
        timelineMarkers.clear();
        disarmCameraPossession();
        selectedActorId = null;
        return tr("hollywoodcraft.overlay.status.scene_cleared");
    }

    /**
     * Copies the project with updatedAt set to now; every other field passes through unchanged.
     */
    private static SceneProject touchProject(SceneProject project) {
        return new SceneProject(
            project.schemaVersion(),
            project.projectId(),
            project.projectName(),
            project.minecraftVersion(),
            project.modVersion(),
            project.createdAt(),
            Instant.now(),
            project.settings(),
            project.assets(),
            project.actors(),
            project.takes(),
            project.timeline(),
            project.exportProfiles()
        );
    }

    private Component toggleDebugPaths(Minecraft minecraft) {
        showTrajectoryDebug = !showTrajectoryDebug;
        return showTrajectoryDebug ? tr("hollywoodcraft.overlay.status.debug_paths_enabled") : tr("hollywoodcraft.overlay.status.debug_paths_disabled");
    }

    private Component selectPreviousActor(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        return selectActor(minecraft, -1);
    }

    private Component selectNextActor(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        return selectActor(minecraft, 1);
    }

    /**
     * Cycles through actors in project order with wraparound: with three actors and the first
     * selected, previous picks the third. An unknown selection jumps to the first actor, and with
     * no actors an id from the player's name is selected.
     */
    private Component selectActor(Minecraft minecraft, int direction) throws IOException, ProjectFormatException, ProjectValidationException {
        SceneProject project = HollywoodCraftClientRuntime.get().projectRuntime().currentProject(minecraft.f_91069_.toPath());
        List<String> actorIds = project.actors().stream().map(SceneActor::actorId).toList();
        if (actorIds.isEmpty()) {
            String fallback = minecraft.f_91074_ != null ? sanitizeActorId(minecraft.f_91074_) : "actor_local";
            selectedActorId = fallback;
            return tr("hollywoodcraft.overlay.status.actor_none_defined", fallback);
        }

        if (selectedActorId == null || !actorIds.contains(selectedActorId)) {
            selectedActorId = actorIds.get(0);
        } else {
            int current = actorIds.indexOf(selectedActorId);
            int next = Math.floorMod(current + direction, actorIds.size());
            selectedActorId = actorIds.get(next);
        }

        return tr("hollywoodcraft.overlay.status.actor_selected", actorDisplayName(project, selectedActorId));
    }

    /**
     * Records a one-second static take under a new timestamped id, so each press adds a take,
     * unlike the anchor takes that replace one.
     */
    private Component placeActorPose(Minecraft minecraft) throws IOException, ProjectFormatException, ProjectValidationException {
        LocalPlayer player = requirePlayer(minecraft);
        HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());

        String actorId = resolveActorForPlacement(project, player);
        selectedActorId = actorId;

        Instant now = Instant.now();
        String takeId = "take_pose_" + actorId + "_" + now.toEpochMilli();
        RecordedTake take = new RecordedTake(
            takeId,
            actorId,
            "Pose " + actorId,
            now,
            20,
            20,
            List.of(
                createPoseFrame(player, 0),
                createPoseFrame(player, 20)
            ),
            List.of()
        );

        SceneProject updated = runtime.projectRuntime().appendTake(minecraft.f_91069_.toPath(), take, player.m_36316_().getName());
        reloadPlaybackAfterProjectMutation(minecraft, runtime, updated);
        return tr("hollywoodcraft.overlay.status.actor_pose_added", actorId, takeId);
    }

    /**
     * The held item is the registry key of the item from m_21205_(), or minecraft:air when the
     * lookup gives null.
     */
    private static TakeFrame createPoseFrame(LocalPlayer player, int tick) {
        ResourceLocation itemKey = BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_());
        String heldItem = itemKey == null ? "minecraft:air" : itemKey.toString();

        return new TakeFrame(
            tick,
            new Vector3(player.m_20185_(), player.m_20186_(), player.m_20189_()),
            player.m_146908_(),
            player.m_6080_(),
            player.m_146909_(),
            "standing",
            player.m_20142_(),
            player.m_6144_(),
            player.m_20096_(),
            heldItem
        );
    }

    /**
     * Falls back from the selected actor to the first project actor to an id from the player's
     * name, storing the result as the selection.
     */
    private String resolveActorForPlacement(SceneProject project, LocalPlayer player) {
        if (selectedActorId != null && !selectedActorId.isBlank()) {
            return selectedActorId;
        }

        if (!project.actors().isEmpty()) {
            selectedActorId = project.actors().get(0).actorId();
            return selectedActorId;
        }

        selectedActorId = sanitizeActorId(player);
        return selectedActorId;
    }

    /**
     * Does nothing when playback is not loaded; otherwise it restarts on the new project at the
     * rounded previous frame and pauses again if it was paused.
     */
    private static void reloadPlaybackAfterProjectMutation(
        Minecraft minecraft,
        HollywoodCraftClientRuntime runtime,
        SceneProject updatedProject
    ) {
        ScenePlaybackRuntime playback = runtime.playbackRuntime();
        ScenePlaybackRuntime.PlaybackStatus playbackStatus = playback.status();
        if (!playbackStatus.loaded()) {
            return;
        }

        int frame = (int) Math.round(playbackStatus.playheadFrame());
        boolean wasPlaying = playbackStatus.playing();
        playback.start(minecraft, updatedProject);
        playback.seek(frame);
        if (!wasPlaying) {
            playback.pause();
        }
    }

    /**
     * A null or blank id means the settings' default profile; an id with no matching profile
     * throws IllegalArgumentException.
     */
    private static ExportProfile resolveExportProfile(SceneProject project, String profileId) {
        String targetId = profileId == null || profileId.isBlank() ? project.settings().defaultExportProfileId() : profileId;
        return project.exportProfiles().stream()
            .filter(it -> it.profileId().equals(targetId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown export profile: " + targetId));
    }

    /**
     * Same cleaning as sanitizeIdToken, but an empty result becomes actor_local.
     */
    private static String sanitizeActorId(Player player) {
        String value = player.m_36316_().getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
        return value.isBlank() ? "actor_local" : value;
    }

    /**
     * Throws with a translated message when there is no local player; action callers catch it and
     * show it as an error status.
     */
    private static LocalPlayer requirePlayer(Minecraft minecraft) {
        if (minecraft.f_91074_ == null) {
            throw new IllegalStateException(tr("hollywoodcraft.overlay.error.no_player").getString());
        }
        return minecraft.f_91074_;
    }

    /**
     * Scales the raw cursor by m_85445_()/m_85443_() and m_85446_()/m_85444_() and rounds: a raw x
     * of 1000 with 854 and 1708 gives 500.
     */
    private static CursorPos cursorPos(Minecraft minecraft) {
        double rawX = minecraft.f_91067_.m_91589_();
        double rawY = minecraft.f_91067_.m_91594_();
        double scaledX = rawX * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
        double scaledY = rawY * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
        return new CursorPos((int) Math.round(scaledX), (int) Math.round(scaledY));
    }

    /**
     * The minecraft argument is not used; only the status text and error flag change.
     */
    private void setStatus(Minecraft minecraft, boolean error, Component message) {
        this.statusError = error;
        this.statusLine = message;
    }

    /**
     * All overlay text goes through translation keys with positional arguments.
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_(key, args);
    }

    @FunctionalInterface
    private interface OverlayAction {
        /**
         * Returns the status line to show. Actions may throw any exception, so callers catch
         * Exception and turn it into an error status.
         */
        Component execute(Minecraft minecraft) throws Exception;
    }

    /**
     * sourceIndex is the position in the project list the row came from (camera tracks or timeline
     * tracks), or -1 for the master row. It is the index passed to moveTrackToIndex when a row is
     * dropped onto this one, and rows with a negative value are refused as drop targets.
     */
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

    /**
     * Geometry and content of one built timeline area, shared by drawing and hit tests.
     */
    private record TimelineSurface(
        int x,
        int y,
        int width,
        int height,
        int timelineX,
        int timelineWidth,
        int rulerHeight,
        int rulerY,
        int tracksY,
        int rowHeight,
        int firstFrame,
        int visibleFrames,
        int durationFrames,
        int rowScroll,
        int totalRows,
        List<TimelineRow> rows,
        List<TimelineClipBounds> clips
    ) {
        /**
         * Frames are first bounded by 0 and the duration, so a marker past the end is drawn at the
         * end. With lane x 100, width 666, first frame 0 and 230 visible, frame 115 maps to 100 +
         * 333 = 433.
         */
        int frameToX(int frame) {
            int clamped = Mth.m_14045_(frame, 0, durationFrames);
            return timelineX + (int) Math.round((clamped - firstFrame) * (double) timelineWidth / Math.max(1, visibleFrames));
        }

        /**
         * Inverse of frameToX with x kept on the lane and the result within 0 and the duration: x
         * 433 maps back to frame 115, and any x left of the lane gives firstFrame.
         */
        int xToFrame(int xValue) {
            int clampedX = Mth.m_14045_(xValue, timelineX, timelineX + timelineWidth);
            int frame = firstFrame + (int) Math.round((clampedX - timelineX) * (double) visibleFrames / Math.max(1, timelineWidth));
            return Mth.m_14045_(frame, 0, durationFrames);
        }

        boolean contains(int xValue, int yValue) {
            return xValue >= x && xValue <= x + width && yValue >= y && yValue <= y + height;
        }

        boolean isOnRuler(int xValue, int yValue) {
            return xValue >= timelineX && xValue <= timelineX + timelineWidth
                && yValue >= rulerY && yValue <= rulerY + rulerHeight;
        }

        /**
         * At least one row height, so ruler lines reach below the ruler even with no rows.
         */
        int tracksBottomY() {
            return tracksY + Math.max(1, rows.size()) * rowHeight;
        }

        boolean isOnTimelineAxis(int xValue, int yValue) {
            return xValue >= timelineX && xValue <= timelineX + timelineWidth
                && yValue >= rulerY && yValue <= tracksBottomY();
        }

        /**
         * Integer division picks the row: tracks from y 60 and a cursor at y 89 give (89 - 60) /
         * 14 = 2, the third shown row; points above the tracks or below the last row give nothing.
         */
        Optional<TimelineRow> rowAt(int yValue) {
            if (yValue < tracksY || rows.isEmpty()) {
                return Optional.empty();
            }
            int idx = (yValue - tracksY) / Math.max(1, rowHeight);
            if (idx < 0 || idx >= rows.size()) {
                return Optional.empty();
            }
            return Optional.of(rows.get(idx));
        }

        Optional<String> actorIdAt(int yValue) {
            Optional<TimelineRow> rowHit = rowAt(yValue);
            if (rowHit.isEmpty()) {
                return Optional.empty();
            }
            TimelineRow row = rowHit.get();
            if (row.type() == TimelineRowType.ACTOR && row.actorId() != null && !row.actorId().isBlank()) {
                return Optional.of(row.actorId());
            }
            return Optional.empty();
        }

        /**
         * Returns the first clip whose box holds the point, in build order.
         */
        Optional<TimelineClipBounds> clipAt(int xValue, int yValue) {
            for (TimelineClipBounds clip : clips) {
                if (xValue >= clip.x0() && xValue <= clip.x1() && yValue >= clip.y0() && yValue <= clip.y1()) {
                    return Optional.of(clip);
                }
            }
            return Optional.empty();
        }
    }

    /**
     * Pixel box of a drawn clip after cutting to the lane; x1 - x0 is at least 2.
     */
    private record TimelineClipBounds(
        String trackId,
        String clipId,
        TimelineRowType rowType,
        int x0,
        int x1,
        int y0,
        int y1
    ) {
    }

    /**
     * Nearest keyframe match found from the crosshair probe.
     */
    private record CameraTrackHit(String trackId, String label, Vec3 position, double yaw, double pitch) {
    }
}
