package com.dorlanex.hollywoodcraft.client.ui;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class HollywoodCraftOverlayHud {
    private final List<OverlayButton> buttons = new ArrayList<>();

    private boolean visible;
    private boolean lookMode;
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
    private boolean timelineWindowVisible = true;
    /**
     * A value of -1 marks a window that has not been placed, and ensureUiAnchors replaces it on
     * first render.
     */
    private int timelineWindowX = -1;
    private int timelineWindowY = -1;
    private int timelineWindowWidth = 760;
    private int timelineWindowHeight = 300;
    private int mainPanelX = -1;
    private int mainPanelY = -1;
    private boolean pnjPanelVisible;
    private int sideButtonsX = -1;
    private int sideButtonsY = -1;
    private int pnjPanelX = -1;
    private int pnjPanelY = -1;
    private int pnjPanelWidth = 340;
    private int pnjPanelHeight = 360;
    private Path draggingSkinPath;
    private boolean uiLayoutLoaded;
    private boolean timelineRenameVisible;

    private enum HudPage {
        SCENE,
        RECORDING
    }

    private record OverlayButton(String labelKey, HudPage page, boolean advanced, OverlayAction action) {
    }

    private record HudLayout(int x0,
                             int y0,
                             int panelWidth,
                             int panelHeight,
                             int navY,
                             int tabWidth,
                             int sceneTabX,
                             int recordingTabX,
                             int modeToggleX,
                             int buttonsY,
                             int statusY) {
    }

    private record CursorPos(int x, int y) {
    }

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
        // The tooltip is cleared each frame. Only the first hovered button sets it, and it is not
        // drawn in look mode.
        hoverTooltip = null;
        ensureUiAnchors(minecraft);
        rebuildButtonsIfNeeded();
        List<OverlayButton> pageButtons = visibleButtons(currentPage);
        // The stored scroll is re-clamped every frame because the page's button count changes when
        // advanced mode is toggled.
        int scroll = clampButtonScrollForPage(currentPage, pageButtons.size());
        int toIndex = Math.min(pageButtons.size(), scroll + 10);
        // Scroll is at most size - 10, so this sublist is never out of range and holds at most 10
        // buttons. With 10 or fewer buttons, scroll is 0 and every button shows.
        List<OverlayButton> displayedButtons = pageButtons.subList(scroll, toIndex);

        HudLayout layout = computeLayout(minecraft);
        int x0 = layout.x0();
        int y0 = layout.y0();
        int panelWidth = layout.panelWidth();
        int panelHeight = layout.panelHeight();
        int x1 = x0 + panelWidth;
        int y1 = y0 + panelHeight;

        guiGraphics.m_280509_(x0, y0, x1, y1, 0xB0101010);
        guiGraphics.m_280509_(x0, y0, x1, y0 + 24, 0xC0202020);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.title"), x0 + 8, y0 + 8, 0xFFFFFF);

        CursorPos cursor = cursorPos(minecraft);
        renderNavTab(guiGraphics, minecraft, cursor, layout.sceneTabX(), layout.navY(), layout.tabWidth(), tr("hollywoodcraft.overlay.nav.scene"), currentPage == HudPage.SCENE);
        renderNavTab(guiGraphics, minecraft, cursor, layout.recordingTabX(), layout.navY(), layout.tabWidth(), tr("hollywoodcraft.overlay.nav.recording"), currentPage == HudPage.RECORDING);
        boolean modeHover = contains(cursor, layout.modeToggleX(), layout.navY(), 60, 20);
        int modeColor = advancedMode ? 0xCC3F7DBD : 0xAA2B2B2B;
        guiGraphics.m_280509_(layout.modeToggleX(), layout.navY(), layout.modeToggleX() + 60, layout.navY() + 20, modeHover ? 0xCC2E5A88 : modeColor);
        guiGraphics.m_280430_(minecraft.f_91062_, advancedMode ? tr("hollywoodcraft.overlay.mode.advanced") : tr("hollywoodcraft.overlay.mode.basic"), layout.modeToggleX() + 8, layout.navY() + 6, 0xFFFFFF);

        for (int i = 0; i < displayedButtons.size(); i++) {
            OverlayButton button = displayedButtons.get(i);
            int bx = x0 + 8;
            int by = layout.buttonsY() + i * 19;
            boolean hovered = contains(cursor, bx, by, 240, 16);
            guiGraphics.m_280509_(bx, by, bx + 240, by + 16, hovered ? 0xCC2E5A88 : 0xCC1D2E3A);
            drawButtonIcon(guiGraphics, button.labelKey(), bx + 4, by + 3, 0xFFFFFF);
            int textX = bx + 10 + 8;
            if (compactButtons) {
                // The text is drawn at 0,0 after moving the origin to textX, by + 4 and scaling by
                // 0.85. The pose is restored afterwards so later drawing is not scaled.
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(textX, by + 4, 0.0F);
                guiGraphics.m_280168_().m_85841_(0.85F, 0.85F, 1.0F);
                guiGraphics.m_280430_(minecraft.f_91062_, tr(button.labelKey()), 0, 0, 0xFFFFFF);
                guiGraphics.m_280168_().m_85849_();
            } else {
                guiGraphics.m_280430_(minecraft.f_91062_, tr(button.labelKey()), textX, by + 4, 0xFFFFFF);
            }
            if (hovered && hoverTooltip == null) {
                hoverTooltip = tr(buttonTooltipKey(button.labelKey()));
            }
        }
        // The hint appears only when more than 10 buttons exist. With 14 buttons, maxScroll is 4
        // and the hint shows a 1-based first row out of 14.
        int maxScroll = Math.max(0, pageButtons.size() - 10);
        if (maxScroll > 0) {
            guiGraphics.m_280430_(minecraft.f_91062_,
                    tr("hollywoodcraft.overlay.scroll_hint", scroll + 1, pageButtons.size()),
                    x0 + 8,
                    layout.buttonsY() + 10 * 19,
                    0xB0B0B0);
        }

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

    public void renderGlobalEffects(Minecraft minecraft, GuiGraphics guiGraphics) {
        if (minecraft == null || guiGraphics == null) {
            return;
        }
        float fadeAlpha = HollywoodCraftClientRuntime.get().playbackRuntime().cameraFadeBlackAlpha();
        // Near-zero fade values are skipped so no fully transparent full-screen rectangle is
        // drawn.
        if (fadeAlpha <= 0.001F) {
            return;
        }
        // The alpha is clamped to 0..255. For example, a fade of 0.5 gives (int) 127.5 = 127.
        int alpha = Mth.m_14045_((int) (fadeAlpha * 255.0F), 0, 255);
        // The alpha goes in the top byte and the low 24 bits stay zero.
        int color = alpha << 24;
        guiGraphics.m_280509_(0, 0, minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_(), color);
    }

    public void renderWorld(RenderLevelStageEvent event, Minecraft minecraft) {
        if (!showTrajectoryDebug) {
            return;
        }
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91069_ == null) {
            return;
        }
        // This handler runs for several render stages; drawing only at AFTER_PARTICLES keeps each
        // line set from being emitted more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        SceneProject project;
        // Any load or validation failure skips the trajectory drawing for this frame without
        // reporting it.
        try {
            project = HollywoodCraftClientRuntime.get().projectRuntime().currentProject(minecraft.f_91069_.toPath());
        } catch (IOException | ProjectFormatException | ProjectValidationException exception) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPosition = event.getCamera().m_90583_();
        poseStack.m_85836_();
        // Translating by the negative camera position makes the world-space trajectory points
        // camera-relative.
        poseStack.m_85837_(-cameraPosition.f_82479_, -cameraPosition.f_82480_, -cameraPosition.f_82481_);
        MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
        VertexConsumer lineConsumer = bufferSource.m_6299_(RenderType.m_110504_());
        PoseStack.Pose pose = poseStack.m_85850_();
        drawCameraTrajectory(project, pose, lineConsumer);
        drawActorTrajectories(project, pose, lineConsumer);
        // The same line render type is finished here before the pose is restored at the next line.
        bufferSource.m_109912_(RenderType.m_110504_());
        poseStack.m_85849_();
    }

    private static void renderNavTab(GuiGraphics guiGraphics, Minecraft minecraft, CursorPos cursor, int x, int y, int width, Component label, boolean active) {
        boolean hovered = contains(cursor, x, y, width, 20);
        // The active tab colour takes priority over the hover colour.
        int color = active ? 0xCC3F7DBD : hovered ? 0xCC2E5A88 : 0xCC1D2E3A;
        guiGraphics.m_280509_(x, y, x + width, y + 20, color);
        guiGraphics.m_280430_(minecraft.f_91062_, label, x + 8, y + 6, 0xFFFFFF);
    }

    private static String buttonTooltipKey(String labelKey) {
        // A label key such as "hollywoodcraft.overlay.button.play_start" maps to
        // "hollywoodcraft.overlay.button.play_start.tooltip".
        return labelKey + ".tooltip";
    }

    private static void drawButtonIcon(GuiGraphics guiGraphics, String labelKey, int x, int y, int color) {
        if ("hollywoodcraft.overlay.button.play_start".equals(labelKey)) {
            for (int i = 0; i < 8; i++) {
                // The shape narrows by one pixel at top and bottom every two columns. Column 0
                // spans y..y+10 and column 7 spans y+3..y+7.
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
        // This is a prefix match, so every key starting with the camera prefix gets this icon.
        // Keys matching no case get the plain square at the end.
        if (labelKey.startsWith("hollywoodcraft.overlay.button.camera")) {
            guiGraphics.m_280509_(x + 1, y + 2, x + 9, y + 8, color);
            guiGraphics.m_280509_(x + 9, y + 4, x + 11, y + 6, color);
            return;
        }
        if ("hollywoodcraft.overlay.button.scene_save".equals(labelKey)) {
            guiGraphics.m_280509_(x + 1, y + 1, x + 9, y + 9, color);
            guiGraphics.m_280509_(x + 3, y + 3, x + 7, y + 5, 0xCC1D2E3A);
            return;
        }
        guiGraphics.m_280509_(x + 1, y + 1, x + 9, y + 9, color);
    }

    /**
     * Basic mode hides buttons flagged advanced. The list order of buttons is kept.
     */
    private List<OverlayButton> visibleButtons(HudPage page) {
        return buttons.stream()
                .filter(button -> button.page() == page)
                .filter(button -> advancedMode || !button.advanced())
                .toList();
    }

    /**
     * The main panel is always 256 wide. Ten 16px rows with 3px gaps make 160 + 27 = 187, so the
     * panel height is 24 + 2 + 20 + 6 + 187 + 12 + 44 + 16 = 311.
     */
    private HudLayout computeLayout(Minecraft minecraft) {
        // Ten button rows of 16px with 3px gaps between them
        int buttonAreaHeight = 10 * 16 + Math.max(0, 10 - 1) * 3;
        int panelHeight = 24 + 2 + 20 + 6 + buttonAreaHeight + 12 + 44 + 16;
        int screenW = minecraft.m_91268_().m_85445_();
        int screenH = minecraft.m_91268_().m_85446_();

        // A negative coordinate means the panel has not been placed yet. The first placement is
        // bottom-left with an 8px margin.
        if (mainPanelX < 0 || mainPanelY < 0) {
            mainPanelX = 8;
            mainPanelY = Math.max(8, screenH - panelHeight - 8);
        }
        // The Math.max(8, ...) keeps the upper bound at or above 8. On a screen narrower or
        // shorter than the panel, the panel is pinned at 8 instead of getting a negative
        // coordinate.
        mainPanelX = Mth.m_14045_(mainPanelX, 8, Math.max(8, screenW - 256 - 8));
        mainPanelY = Mth.m_14045_(mainPanelY, 8, Math.max(8, screenH - panelHeight - 8));

        int x0 = mainPanelX;
        int y0 = mainPanelY;
        int navY = y0 + 24 + 2;
        int buttonStartY = navY + 20 + 6;
        int statusY = buttonStartY + buttonAreaHeight + 12;
        int tabWidth = 84;
        int sceneTabX = x0 + 8;
        int recordingTabX = sceneTabX + tabWidth + 6;
        // Tabs sit at x0 + 8 and x0 + 98 and the toggle at x0 + 188. The 60-wide toggle ends at x0
        // + 248, inside the 256-wide panel.
        int modeToggleX = recordingTabX + tabWidth + 6;

        return new HudLayout(x0, y0, 256, panelHeight, navY, tabWidth, sceneTabX, recordingTabX, modeToggleX, buttonStartY, statusY);
    }

    /**
     * The clamped value is written back, so each page keeps its own valid scroll offset.
     */
    private int clampButtonScrollForPage(HudPage page, int totalButtons) {
        int maxScroll = Math.max(0, totalButtons - 10);
        if (page == HudPage.SCENE) {
            sceneButtonsScroll = Mth.m_14045_(sceneButtonsScroll, 0, maxScroll);
            return sceneButtonsScroll;
        }
        recordingButtonsScroll = Mth.m_14045_(recordingButtonsScroll, 0, maxScroll);
        return recordingButtonsScroll;
    }

    /**
     * A positive deltaRows scrolls toward later buttons, and the result is kept within 0..max(0,
     * total - 10).
     */
    private void adjustButtonScrollForPage(HudPage page, int totalButtons, int deltaRows) {
        int maxScroll = Math.max(0, totalButtons - 10);
        if (page == HudPage.SCENE) {
            sceneButtonsScroll = Mth.m_14045_(sceneButtonsScroll + deltaRows, 0, maxScroll);
        } else {
            recordingButtonsScroll = Mth.m_14045_(recordingButtonsScroll + deltaRows, 0, maxScroll);
        }
    }

    /**
     * Both edges are inclusive, so a 240-wide button reacts across 241 columns. Buttons stay 19
     * apart with a height of 16, so neighbouring hit areas never overlap.
     */
    private static boolean contains(CursorPos cursor, int x, int y, int width, int height) {
        return cursor.x() >= x && cursor.x() <= x + width && cursor.y() >= y && cursor.y() <= y + height;
    }

    private void ensureUiAnchors(Minecraft minecraft) {
        // The saved layout is loaded first, so saved positions replace the -1 markers before the
        // defaults below are applied.
        ensureUiLayoutLoaded(minecraft);
        int sw = minecraft.m_91268_().m_85445_();
        int sh = minecraft.m_91268_().m_85446_();
        if (timelineWindowX < 0 || timelineWindowY < 0) {
            // The first timeline placement is centred but never left of x = 276, which is past the
            // main panel's default right edge at 8 + 256 = 264.
            timelineWindowX = Math.max(276, (sw / 2) - (timelineWindowWidth / 2));
            timelineWindowY = Math.max(8, (sh / 2) - (timelineWindowHeight / 2));
        }
        if (pnjPanelX < 0 || pnjPanelY < 0) {
            pnjPanelX = Math.max(sw - pnjPanelWidth - 16, 284);
            pnjPanelY = Math.max(48, (sh / 2) - (pnjPanelHeight / 2));
        }
        if (sideButtonsX < 0 || sideButtonsY < 0) {
            // The side buttons occupy a 100 x 52 block, matching the clamp bounds below.
            sideButtonsX = sw - 100 - 8;
            sideButtonsY = Math.max(28, (sh / 2) - 30);
        }
        // Sizes are clamped before positions because the position bounds on the next lines depend
        // on the clamped width and height.
        timelineWindowWidth = Mth.m_14045_(timelineWindowWidth, 420, sw - 16);
        timelineWindowHeight = Mth.m_14045_(timelineWindowHeight, 190, sh - 16);
        timelineWindowX = Mth.m_14045_(timelineWindowX, 8, sw - timelineWindowWidth - 8);
        timelineWindowY = Mth.m_14045_(timelineWindowY, 8, sh - timelineWindowHeight - 8);
        pnjPanelWidth = Mth.m_14045_(pnjPanelWidth, 240, sw - 16);
        pnjPanelHeight = Mth.m_14045_(pnjPanelHeight, 220, sh - 16);
        pnjPanelX = Mth.m_14045_(pnjPanelX, 8, sw - pnjPanelWidth - 8);
        pnjPanelY = Mth.m_14045_(pnjPanelY, 8, sh - pnjPanelHeight - 8);
        sideButtonsX = Mth.m_14045_(sideButtonsX, 8, sw - 100 - 8);
        sideButtonsY = Mth.m_14045_(sideButtonsY, 8, sh - 52 - 8);
    }

    private void ensureUiLayoutLoaded(Minecraft minecraft) {
        if (uiLayoutLoaded || minecraft == null || minecraft.f_91069_ == null) {
            return;
        }
        // The flag is set before the file is read, so a missing or unreadable file is tried only
        // once per instance. It stays unset while the game directory is null, so loading is
        // retried on a later frame.
        uiLayoutLoaded = true;
        Path file = uiLayoutPath(minecraft);
        if (!Files.exists(file)) {
            return;
        }
        try {
            // The current field value is passed as each key's fallback. If parsing fails partway,
            // fields read before the failure keep their new values.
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

}
