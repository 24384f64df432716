package com.dorlanex.hollywoodcraft.client.ui;
import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraPathRecordingSession;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackService;
import com.dorlanex.hollywoodcraft.client.playback.SceneActorPreviewRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side HUD overlay that is polled once per client tick. Keyboard and mouse state is read
 * straight from GLFW and turned into press edges with the *LastTick flags, so a key that is held
 * down acts only once.
 */
public final class HollywoodCraftOverlayHud {
    public boolean isVisible() {
        return visible;
    }

    /**
     * Per-tick driver. The order matters: the End toggle and camera path recording run before the
     * visibility check, so recording keeps sampling while the overlay is hidden. Everything after
     * that check runs only while the overlay is shown.
     */
    public void onClientTick(Minecraft minecraft) {
        if (minecraft == null || minecraft.m_91268_() == null) {
            return;
        }
        long window = minecraft.m_91268_().m_85439_();
        boolean endPressed = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_END) == 1;
        boolean deletePressed = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_DELETE) == 1;
        boolean xPressed = GLFW.glfwGetKey(window, GLFW.GLFW_KEY_X) == 1;
        // Edge-triggered, so holding End flips visibility once rather than on every tick.
        if (endPressed && !endPressedLastTick) {
            toggle(minecraft);
        }
        endPressedLastTick = endPressed;
        if (cameraPathRecording.status().recording()) {
            LocalPlayer player = minecraft.f_91074_;
            if (player != null) {
                cameraPathRecording.onClientTick(player, minecraft.f_91066_.m_231837_().m_231551_());
            }
        }

        // Hidden: tear down the previews and modes, but still record the Delete and X states.
        // Otherwise a key held while the overlay was hidden would count as a fresh press on the
        // first visible tick.
        if (!visible) {
            actorPreviewRuntime.clear(minecraft);
            clearSkinPlacementPreview(minecraft);
            exitInteractionMode(minecraft);
            restoreVanillaHud(minecraft);
            deletePressedLastTick = deletePressed;
            xPressedLastTick = xPressed;
            return;
        }

        if (minecraft.f_91080_ != null) {
            minecraft.m_91152_(null);
        }
        // Delete is ignored in look mode and while the rename box is open. This stops a key meant
        // for text entry from removing a clip.
        if (deletePressed && !deletePressedLastTick && !lookMode && !timelineRenameVisible) {
            deleteSelectedTimelineClip(minecraft);
        }
        deletePressedLastTick = deletePressed;
        // X ends possession only when it is armed and a non-blank actor id is set. A stray X press
        // with no possessed actor does nothing.
        if (xPressed && !xPressedLastTick && actorPossessionArmed && possessedActorId != null && !possessedActorId.isBlank()) {
            finishActorPossession(minecraft);
            disarmActorPossession();
            exitLookMode(minecraft);
        }
        xPressedLastTick = xPressed;
        ensureUiAnchors(minecraft);
        refreshSkinTreeIfNeeded(minecraft, false);

        rebuildButtonsIfNeeded();

        ScenePlaybackRuntime.PlaybackStatus playbackStatus = HollywoodCraftClientRuntime.get().playbackRuntime().status();
        // While playback is loaded, the scrub frame follows the playhead and the static actor
        // preview is cleared. The two must not show at the same time.
        if (playbackStatus.loaded()) {
            // The playhead is a double. It is rounded and floored at 0, so 12.6 becomes frame 13
            // and -0.4 becomes 0.
            timelineScrubFrame = Math.max(0, (int) Math.round(playbackStatus.playheadFrame()));
            actorPreviewRuntime.clear(minecraft);
        } else {
            Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
            if (projectOpt.isPresent()) {
                SceneProject prepared = timelineService.ensureTimelineInitialized(projectOpt.get());
                int duration = Math.max(0, prepared.timeline().durationFrames());
                // The scrub frame is clamped to [0, max(1, duration)]. With duration 120, a stale
                // frame of 150 becomes 120. An empty timeline still allows frames 0 and 1.
                timelineScrubFrame = Mth.m_14045_(timelineScrubFrame, 0, Math.max(1, duration));
                actorPreviewRuntime.sync(minecraft, prepared, timelineScrubFrame);
            } else {
                actorPreviewRuntime.clear(minecraft);
            }
        }

        // Re-applied every tick so this state always matches lookMode, even if something else
        // changed it in between.
        if (lookMode && !minecraft.f_91067_.m_91600_()) {
            minecraft.f_91067_.m_91601_();
        } else if (!lookMode && minecraft.f_91067_.m_91600_()) {
            minecraft.f_91067_.m_91602_();
        }
        // A timeline drag continues only while the left button is held and look mode is off.
        // Releasing the button or entering look mode commits it.
        if (timelineDragMode != TimelineDragMode.NONE) {
            boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == 1;
            if (leftDown && !lookMode) {
                updateTimelineDrag(minecraft);
            } else {
                finishTimelineDrag(minecraft);
            }
        }
        // Read again here because the value above is scoped to the timeline-drag block. The drags
        // below share this one reading.
        boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == 1;
        if (draggedActorId != null) {
            if (leftDown && !lookMode) {
                updateActorDragPlacement(minecraft);
            } else {
                finishActorDragPlacement(minecraft);
            }
        }
        // Each window drag ends the same way: the mode is reset and the new layout is saved.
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
        // A press on a skin becomes a drag only once the cursor has moved at least
        // SKIN_DRAG_THRESHOLD_PX from where it started. For example, moving from (100,100) to
        // (105,106) is about 7.8 px, so it still counts as a click. Once the flag is set it stays
        // set for the rest of the drag.
        if (draggingSkinPath != null && skinDragStartPos != null) {
            CursorPos cursor = cursorPos(minecraft);
            if (Math.hypot(cursor.x() - skinDragStartPos.x(), cursor.y() - skinDragStartPos.y()) >= SKIN_DRAG_THRESHOLD_PX) {
                skinDragMoved = true;
            }
        }
        if (draggingSkinPath != null && skinDragMoved) {
            updateSkinPlacementPreview(minecraft, draggingSkinPath);
        } else {
            clearSkinPlacementPreview(minecraft);
        }
        updatePossessedCameraRecording(minecraft, window);
        updatePossessedActorPreview(minecraft);
    }

    /**
     * Returns true to consume the event. While visible with no screen open, every left and right
     * button event is consumed, and other buttons pass through.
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
        // A press in look mode is swallowed without action. A release always ends every drag,
        // whether or not look mode is on, so no drag can outlive the button.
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
     * Scroll routing, first match wins: the button list, then the timeline (zoom, row scroll or
     * frame pan), then the skin tree. Returns false when nothing under the cursor uses the wheel.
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
        // Height of the visible button area: 10 rows * 16 + 9 gaps * 3 = 187 px.
        int buttonAreaHeight = BUTTON_VIEW_ROWS * BUTTON_HEIGHT + Math.max(0, BUTTON_VIEW_ROWS - 1) * BUTTON_GAP;
        if (contains(cursor, layout.x0() + 8, layout.buttonsY(), BUTTON_WIDTH, buttonAreaHeight)) {
            adjustButtonScrollForPage(currentPage, pageButtons.size(), direction);
            return true;
        }

        if (currentPage == HudPage.SCENE && timelineWindowVisible && contains(cursor, timelineWindowContentX(), timelineWindowContentY(), timelineWindowContentW(), timelineWindowContentH())) {
            if (Screen.m_96637_()) {
                if (deltaY > 0.0) {
                    // Each notch scales the zoom by 10%, clamped to [0.5, 8.0]. From 1.0, one
                    // notch up gives 1.1.
                    timelineZoom = Mth.m_14008_(timelineZoom * 1.10, 0.5, 8.0);
                } else {
                    timelineZoom = Mth.m_14008_(timelineZoom / 1.10, 0.5, 8.0);
                }
                return true;
            }
            // Row scrolling needs a loaded project. If none loads, the event falls through to the
            // horizontal pan below.
            if (Screen.m_96638_()) {
                Optional<SceneProject> projectOpt = loadProjectQuietly(minecraft);
                if (projectOpt.isPresent()) {
                    SceneProject project = timelineService.ensureTimelineInitialized(projectOpt.get());
                    TimelineSurface surface = buildTimelineSurface(
                            project,
                            timelineWindowContentX(),
                            timelineWindowContentY(),
                            timelineWindowContentW(),
                            timelineWindowContentH());
                    // The highest scroll is total rows minus visible rows. With 12 rows and 8
                    // shown, the range is 0..4, and it is 0 when everything fits.
                    int maxRowScroll = Math.max(0, surface.totalRows() - surface.rows().size());
                    timelineRowScroll = Mth.m_14045_(timelineRowScroll + direction, 0, maxRowScroll);
                    return true;
                }
            }
            // Pans 10 frames per notch and never goes before frame 0.
            timelineOffsetFrame = Math.max(0, timelineOffsetFrame + direction * 10);
            return true;
        }
        if (pnjPanelVisible) {
            int treeX = pnjPanelX + 6;
            int treeY = pnjPanelY + WINDOW_HEADER_HEIGHT + 4;
            int previewW = 104;
            // The tree width is floored at 80 px even on a narrow panel. At the default 360 px
            // panel height the tree is 330 px tall, which shows 23 rows of 14 px.
            int treeW = Math.max(80, pnjPanelWidth - previewW - 16);
            int treeH = pnjPanelHeight - WINDOW_HEADER_HEIGHT - 10;
            if (contains(cursor, treeX, treeY, treeW, treeH)) {
                // At least one visible row, so that maxScroll cannot exceed the row count.
                int visibleRows = Math.max(1, treeH / SKIN_ROW_HEIGHT);
                int maxScroll = Math.max(0, skinRows.size() - visibleRows);
                pnjScrollRows = Mth.m_14045_(pnjScrollRows + direction, 0, maxScroll);
                return true;
            }
        }
        return false;
    }

    /**
     * Keys are captured only while the rename box is open. Otherwise they go to the game.
     */
    public boolean onKeyInput(Minecraft minecraft, int key, int scanCode, int action, int modifiers) {
        if (!visible || minecraft == null || minecraft.f_91080_ != null) {
            return false;
        }
        if (!timelineRenameVisible) {
            return false;
        }
        // Release events are consumed without action, so they do not leak to the game while text
        // is being typed.
        if (action != GLFW.GLFW_PRESS && action != GLFW.GLFW_REPEAT) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            timelineRenameVisible = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            applyTimelineRename(minecraft);
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!timelineRenameValue.isEmpty()) {
                timelineRenameValue = timelineRenameValue.substring(0, timelineRenameValue.length() - 1);
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_SPACE) {
            appendTimelineRenameText(" ");
            return true;
        }
        // Ctrl+V pastes; the check must come before key-name lookup, which would otherwise type a
        // plain "v".
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_V) {
            appendTimelineRenameText(minecraft.f_91068_.m_90876_());
            return true;
        }
        // glfwGetKeyName returns null for keys without a printable name. Shift upper-cases with
        // Locale.ROOT so the result does not depend on the user's locale.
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
    private static final int BUTTON_VIEW_ROWS = 10;
    private static final int BUTTON_ICON_SIZE = 10;
    private static final int WINDOW_HEADER_HEIGHT = 20;
    private static final int WINDOW_RESIZE_HANDLE = 12;
    private static final int SIDE_BUTTON_WIDTH = 100;
    private static final int SIDE_BUTTON_HEIGHT = 22;
    private static final int SKIN_ROW_HEIGHT = 14;
    private static final long SKIN_TREE_REFRESH_MS = 1500L;
    private static final double SKIN_DRAG_THRESHOLD_PX = 8.0;
    private static final int TIMELINE_LABEL_WIDTH = 78;
    private static final int TIMELINE_RULER_HEIGHT = 16;
    private static final int TIMELINE_ROW_HEIGHT = 14;
    private static final int TIMELINE_DRAG_HANDLE_WIDTH = 5;
    private static final int TIMELINE_CONTEXT_MENU_WIDTH = 116;
    private static final int TIMELINE_CONTEXT_MENU_ITEM_HEIGHT = 16;
    private static final int TIMELINE_SYNC_HANDLE_WIDTH = 10;
    private static final int TIMELINE_RENAME_MAX_CHARS = 40;
    private static final int COLOR_BG = 0xB0101010;
    private static final int COLOR_TITLE_BG = 0xC0202020;
    private static final int COLOR_BUTTON = 0xCC1D2E3A;
    private static final int COLOR_BUTTON_HOVER = 0xCC2E5A88;
    private static final int COLOR_BUTTON_ACTIVE = 0xCC3F7DBD;
    private static final int COLOR_BUTTON_MUTED = 0xAA2B2B2B;
    private static final int COLOR_WINDOW_BG = 0xD0181818;
    private static final int COLOR_WINDOW_HEADER = 0xD0282E3A;

    private record OverlayButton(String labelKey, HudPage page, boolean advanced, OverlayAction action) {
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

    private record SkinTreeNode(Path path, String name, boolean directory, List<SkinTreeNode> children) {
    }

    private record SkinTreeRow(Path path, String name, boolean directory, int depth) {
    }

    private record CameraSyncLink(String cameraTrackId, String actorId, int sourceFrame, int targetFrame) {
    }

    private record SkinTextureInfo(
            ResourceLocation texture,
            long modifiedAtMs,
            long sizeBytes,
            boolean slim
    ) {
    }

    /**
     * Client-only player used to show a chosen skin. A null texture falls back to the inherited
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

    private record CursorPos(int x, int y) {
    }

    private final CameraTrackService cameraTrackService = new CameraTrackService();
    private final CameraPathRecordingSession cameraPathRecording = new CameraPathRecordingSession();
    private final ProjectAssetService assetService = new ProjectAssetService();
    private final TimelineProjectService timelineService = new TimelineProjectService();
    private final SceneActorPreviewRuntime actorPreviewRuntime = new SceneActorPreviewRuntime();
    private final List<OverlayButton> buttons = new ArrayList<>();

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
    private int sceneButtonsScroll;
    private int recordingButtonsScroll;
    private String selectedTimelineClipId;
    private String selectedTimelineTrackId;
    private TimelineRowType selectedTimelineRowType;
    private int timelineScrubFrame;
    private int timelineOffsetFrame;
    private int timelineRowScroll;
    private double timelineZoom = 1.0;
    private TimelineDragMode timelineDragMode = TimelineDragMode.NONE;
    private String dragClipId;
    private int dragAnchorFrame;
    private String dragRowId;
    private TimelineRowType dragRowType;
    private String syncDragCameraTrackId;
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
    private int nextPreviewEntityId = -780000;
    private int renameSequence = 1;
    private boolean interactionModeActive;
    private Boolean previousHideGui;
    private boolean previousNoPhysics;
    private boolean previousMayFly;
    private boolean previousFlying;
    private boolean previousInvulnerable;
    private boolean uiLayoutLoaded;
    private boolean timelineContextMenuVisible;
    private int timelineContextX;
    private int timelineContextY;
    private String timelineContextRowId;
    private TimelineRowType timelineContextRowType;
    private String possessedCameraTrackId;
    private boolean cameraPossessionArmed;
    private boolean cameraAutoRecordingByHold;
    private Vec3 cameraPossessionStartPos;
    private float cameraPossessionStartYaw;
    private float cameraPossessionStartPitch;
    private boolean timelineRenameVisible;
    private int timelineRenameX;
    private int timelineRenameY;
    private String timelineRenameRowId;
    private TimelineRowType timelineRenameRowType;
    private String timelineRenameValue = "";
    private String possessedActorId;
    private boolean actorPossessionArmed;
    private String draggedActorId;
    private Vec3 draggedActorTarget;
    private float draggedActorYaw;
    private float draggedActorPitch;
}
