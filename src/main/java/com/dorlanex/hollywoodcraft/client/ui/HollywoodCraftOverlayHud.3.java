package com.dorlanex.hollywoodcraft.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class HollywoodCraftOverlayHud {
    private static final String OVERLAY_FOLDER_NAME = "hollywoodcraft";
    private static final String UI_LAYOUT_FILE_NAME = "overlay_layout.json";
    private static final int BUTTON_HEIGHT = 22;
    private static final int BUTTON_GAP = 6;
    private static final int BUTTON_WIDTH = 100;

    private static final int TIMELINE_WINDOW_TITLE_HEIGHT = 20;
    private static final int TIMELINE_WINDOW_CONTENT_INSET = 6;

    private Component hoverTooltip;
    private boolean timelineWindowVisible = true;
    private int timelineWindowX = -1;
    private int timelineWindowY = -1;
    private int timelineWindowWidth = 760;
    private int timelineWindowHeight = 300;

    private int mainPanelX = -1;
    private int mainPanelY = -1;
    private boolean pnjPanelVisible = false;

    private int sideButtonsX = -1;
    private int sideButtonsY = -1;

    private int pnjPanelX = -1;
    private int pnjPanelY = -1;
    private int pnjPanelWidth = 340;
    private int pnjPanelHeight = 360;
    private int pnjScrollRows = 0;

    private long lastSkinTreeScanAtMs = 0L;
    private SkinTreeNode skinRoot;
    private List<SkinTreeRow> skinRows = List.of();
    private final Set<Path> expandedSkinFolders = new HashSet<>();
    private Path selectedSkinPath;

    private record SkinTreeNode(Path path, String name, boolean directory, List<SkinTreeNode> children) {}
    private record SkinTreeRow(Path path, String name, boolean directory, int depth) {}

    private record SkinTextureInfo(ResourceLocation texture, long modifiedAtMs, long sizeBytes, boolean slim) {}

    private final Map<Path, SkinTextureInfo> skinTextureCache = new HashMap<>();
    private SkinPreviewPlayer skinPreviewEntity;
    private Path skinPreviewSkinPath;

    /**
     * A client-side player entity used only to render the selected skin file in the PNJ panel
     * preview.
     */
    private static final class SkinPreviewPlayer extends RemotePlayer {
        private ResourceLocation skinTexture;
        private String modelName;

        private SkinPreviewPlayer(ClientLevel level, GameProfile profile, ResourceLocation skinTexture, String modelName) {
            super(level, profile);
            setSkinTexture(skinTexture, modelName);
        }

        private void setSkinTexture(ResourceLocation skinTexture, String modelName) {
            this.skinTexture = skinTexture;
            // A null or blank model name becomes "default".
            this.modelName = modelName == null || modelName.isBlank() ? "default" : modelName;
        }

        public boolean m_108559_() {
            return true;
        }

        @Override
        public ResourceLocation m_108560_() {
            // A null texture falls back to the inherited one.
            return skinTexture == null ? super.m_108560_() : skinTexture;
        }

        public String m_108564_() {
            return modelName;
        }
    }

    private record CursorPos(int x, int y) {}

    /**
     * The saved keys are the names readInt and readBoolean look up. Values are written as they
     * are, including -1. Failures are only logged.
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

    private static int readInt(JsonObject root, String key, int fallback) {
        JsonElement value = root.get(key);
        // Missing, non-primitive or non-numeric values fall back, so a hand-edited file can't
        // throw here.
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

    private void renderRightSideButtons(Minecraft minecraft, GuiGraphics guiGraphics, CursorPos cursor) {
        int pnjX = sideButtonsX;
        int pnjY = sideButtonsY;
        // The second button starts 28 px below the first (22 high plus a 6 px gap).
        int folderY = pnjY + BUTTON_HEIGHT + BUTTON_GAP;

        // The drag strip is 8 px tall and sits 2 px above the first button.
        int dragY = pnjY - 10;

        boolean pnjHover = contains(cursor, pnjX, pnjY, BUTTON_WIDTH, BUTTON_HEIGHT);
        boolean folderHover = contains(cursor, pnjX, folderY, BUTTON_WIDTH, BUTTON_HEIGHT);
        boolean dragHover = contains(cursor, pnjX, dragY, BUTTON_WIDTH, 8);

        if (pnjHover && hoverTooltip == null) {
            hoverTooltip = tr("hollywoodcraft.overlay.tooltip.pnjs");
        }
        if (folderHover && hoverTooltip == null) {
            hoverTooltip = tr("hollywoodcraft.overlay.tooltip.skins_folder");
        }

        guiGraphics.m_280509_(pnjX, dragY, pnjX + BUTTON_WIDTH, dragY + 8, dragHover ? 0xC0474747 : 0xA0363636);
        // With width 100, dots land at offsets 8 through 88, 11 in total.
        for (int dotX = pnjX + 8; dotX < pnjX + BUTTON_WIDTH - 6; dotX += 8) {
            guiGraphics.m_280509_(dotX, dragY + 3, dotX + 2, dragY + 5, 0xD09A9A9A);
        }

        guiGraphics.m_280509_(pnjX, pnjY, pnjX + BUTTON_WIDTH, pnjY + BUTTON_HEIGHT, pnjPanelVisible ? 0xCC3F7DBD : (pnjHover ? 0xCC2E5A88 : 0xCC1D2E3A));
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.button.pnjs"), pnjX + 10, pnjY + 7, 0xFFFFFF);

        guiGraphics.m_280509_(pnjX, folderY, pnjX + BUTTON_WIDTH, folderY + BUTTON_HEIGHT, folderHover ? 0xCC2E5A88 : 0xCC1D2E3A);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.button.skins_folder"), pnjX + 10, folderY + 7, 0xFFFFFF);
    }

    private void renderTimelineFloatingWindow(Minecraft minecraft, GuiGraphics guiGraphics, CursorPos cursor) {
        int x = timelineWindowX;
        int y = timelineWindowY;
        int w = timelineWindowWidth;
        int h = timelineWindowHeight;

        guiGraphics.m_280509_(x, y, x + w, y + h, 0xD0181818);
        guiGraphics.m_280509_(x, y, x + w, y + TIMELINE_WINDOW_TITLE_HEIGHT, 0xD0282E3A);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.timeline.window_title"), x + 8, y + 6, 0xFFFFFF);

        int markerBtnW = 68;
        // This keeps the marker button 8 px from the right edge, at x + 684 for the default width
        // of 760.
        int markerBtnX = x + w - markerBtnW - 8;
        boolean markerHover = contains(cursor, markerBtnX, y + 2, markerBtnW, TIMELINE_WINDOW_TITLE_HEIGHT - 4);
        guiGraphics.m_280509_(markerBtnX, y + 2, markerBtnX + markerBtnW, y + TIMELINE_WINDOW_TITLE_HEIGHT - 2, markerHover ? 0xCC2E5A88 : 0xCC1D2E3A);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.button.marker_add"), markerBtnX + 8, y + 7, 0xFFFFFF);

        int contentX = timelineWindowContentX();
        int contentY = timelineWindowContentY();
        int contentW = timelineWindowContentW();
        int contentH = timelineWindowContentH();
        // The timeline is skipped when the window is too small. With the defaults the content area
        // is 748 by 272.
        if (contentW > 24 && contentH > 40) {
            renderSceneTimeline(minecraft, guiGraphics, cursor, contentX, contentY, contentW, contentH);
        }

        // These two 12 px strips form an L-shaped mark in the bottom-right corner.
        guiGraphics.m_280509_(x + w - 12, y + h - 1, x + w, y + h, 0xFF9A9A9A);
        guiGraphics.m_280509_(x + w - 1, y + h - 12, x + w, y + h, 0xFF9A9A9A);
    }

    private void renderPnjPanel(Minecraft minecraft, GuiGraphics guiGraphics, CursorPos cursor) {
        int x = pnjPanelX;
        int y = pnjPanelY;
        int w = pnjPanelWidth;
        int h = pnjPanelHeight;

        guiGraphics.m_280509_(x, y, x + w, y + h, 0xD0181818);
        guiGraphics.m_280509_(x, y, x + w, y + 20, 0xD0282E3A);
        guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.pnjs.title"), x + 8, y + 6, 0xFFFFFF);

        int treeX = x + 6;
        int treeY = y + 20 + 4;
        int previewW = 104;
        // The tree is never narrower than 80 px. With the default width of 340 it gets 340 - 104 -
        // 16 = 220.
        int treeW = Math.max(80, w - previewW - 16);
        int bodyH = h - 20 - 10;
        int treeH = bodyH;

        guiGraphics.m_280509_(treeX, treeY, treeX + treeW, treeY + treeH, 0x60282828);

        refreshSkinTreeIfNeeded(minecraft, false);
        // Rows are 14 px and at least one is always shown. With the default height of 360, treeH
        // is 330 and 23 rows fit.
        int visibleRows = Math.max(1, treeH / 14);
        int maxScroll = Math.max(0, skinRows.size() - visibleRows);
        // The scroll is clamped every frame, so shrinking the list or the panel can't leave it
        // past the end.
        pnjScrollRows = Mth.m_14045_(pnjScrollRows, 0, maxScroll);

        int end = Math.min(skinRows.size(), pnjScrollRows + visibleRows);
        for (int i = pnjScrollRows; i < end; i++) {
            SkinTreeRow row = skinRows.get(i);
            int rowY = treeY + (i - pnjScrollRows) * 14;
            boolean hovered = contains(cursor, treeX, rowY, treeW, 14);
            boolean selected = selectedSkinPath != null && selectedSkinPath.equals(row.path());
            if (hovered || selected) {
                guiGraphics.m_280509_(treeX, rowY, treeX + treeW, rowY + 14, selected ? 0x805488AA : 0x60406060);
                // Only the first hovered element in a frame sets the tooltip. Anything drawn
                // earlier wins.
                if (hovered && hoverTooltip == null) {
                    hoverTooltip = row.directory()
                            ? tr("hollywoodcraft.overlay.tooltip.skin_folder", row.name())
                            : tr("hollywoodcraft.overlay.tooltip.skin_file", row.name());
                }
            }

            String prefix = row.directory()
                    ? (expandedSkinFolders.contains(row.path()) ? "[-] " : "[+] ")
                    : "    ";
            // Each depth level indents the text by 10 px.
            int textX = treeX + 4 + row.depth() * 10;
            guiGraphics.m_280488_(minecraft.f_91062_, prefix + row.name(), textX, rowY + 3, row.directory() ? 0x9AD2FF : 0xFFFFFF);
        }

        if (maxScroll > 0) {
            // The position is shown 1-based out of the total row count.
            guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.scroll_hint", pnjScrollRows + 1, skinRows.size()), treeX + 4, treeY + treeH - 11, 0xB0B0B0);
        }

        int previewX = treeX + treeW + 6;
        int previewY = treeY;
        guiGraphics.m_280509_(previewX, previewY, previewX + previewW, previewY + treeH, 0x60242424);
        renderSelectedSkinPreview(minecraft, guiGraphics, previewX, previewY, previewW, treeH);
    }

    private int timelineWindowContentX() {
        return timelineWindowX + TIMELINE_WINDOW_CONTENT_INSET;
    }

    private int timelineWindowContentY() {
        return timelineWindowY + TIMELINE_WINDOW_TITLE_HEIGHT + 4;
    }

    private int timelineWindowContentW() {
        return timelineWindowWidth - TIMELINE_WINDOW_CONTENT_INSET * 2;
    }

    private int timelineWindowContentH() {
        // This removes the title bar and an 8 px margin, so the content starts 4 px below the
        // title at timelineWindowContentY.
        return timelineWindowHeight - TIMELINE_WINDOW_TITLE_HEIGHT - 8;
    }

    private void refreshSkinTreeIfNeeded(Minecraft minecraft, boolean force) {
        if (minecraft.f_91069_ == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Rescans at most every 1500 ms unless forced. The timestamp is stored only after a
        // successful scan, so a failed scan is retried on the next call.
        if (!force && now - lastSkinTreeScanAtMs < 1500L) {
            return;
        }

        try {
            Path rootPath = ProjectAssetService.resolveSkinStorageDirectory(minecraft.f_91069_.toPath());
            Files.createDirectories(rootPath);
            skinRoot = buildSkinTree(rootPath);
            skinRows = flattenSkinTree(skinRoot, 0);
            // A selected file that has been deleted is dropped here, so the preview falls back to
            // the empty message.
            if (selectedSkinPath != null && !Files.exists(selectedSkinPath)) {
                selectedSkinPath = null;
            }
            lastSkinTreeScanAtMs = now;
        } catch (IOException exception) {
            skinRows = List.of();
        }
    }

    private SkinTreeNode buildSkinTree(Path path) throws IOException {
        if (!Files.isDirectory(path)) {
            // getFileName is null for a filesystem root, so the full path string is used as its
            // name.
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

        // Folders sort before files, because reversing the boolean order puts true first. Ties are
        // broken by case-insensitive name.
        children.sort(Comparator.comparing(SkinTreeNode::directory).reversed().thenComparing(node -> node.name().toLowerCase(Locale.ROOT)));
        String name = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        return new SkinTreeNode(path, name, true, children);
    }

    /**
     * The root folder itself gets no row. Its children start at the given depth.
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

    private void appendSkinRows(List<SkinTreeRow> rows, SkinTreeNode node, int depth) {
        rows.add(new SkinTreeRow(node.path(), node.name(), node.directory(), depth));
        // Children of a collapsed folder are left out. Expansion is keyed by path, so the rows
        // only change after the tree is flattened again.
        if (node.directory() && expandedSkinFolders.contains(node.path())) {
            for (SkinTreeNode child : node.children()) {
                appendSkinRows(rows, child, depth + 1);
            }
        }
    }

    private void renderSelectedSkinPreview(Minecraft minecraft, GuiGraphics guiGraphics, int x, int y, int width, int height) {
        if (selectedSkinPath == null || minecraft.f_91073_ == null) {
            guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.pnjs.preview_none"), x + 6, y + 8, 0xB0B0B0);
            skinPreviewSkinPath = null;
            return;
        }

        // Normalizing means two spellings of the same file share one cache entry and one preview
        // entity.
        Path normalizedSkin = selectedSkinPath.toAbsolutePath().normalize();
        Optional<SkinTextureInfo> skinInfoOpt = resolveSkinTextureInfo(minecraft, normalizedSkin);
        if (skinInfoOpt.isEmpty()) {
            guiGraphics.m_280430_(minecraft.f_91062_, tr("hollywoodcraft.overlay.pnjs.preview_none"), x + 6, y + 8, 0xB0B0B0);
            skinPreviewSkinPath = null;
            return;
        }
        SkinTextureInfo skinInfo = skinInfoOpt.get();

        // The entity is rebuilt when there is none, when m_9236_ no longer matches f_91073_, or
        // when a different file is selected. Otherwise only its texture and model are swapped.
        if (skinPreviewEntity == null || skinPreviewEntity.m_9236_() != minecraft.f_91073_ || skinPreviewSkinPath == null || !skinPreviewSkinPath.equals(normalizedSkin)) {
            skinPreviewEntity = createSkinPreviewPlayer(minecraft, normalizedSkin, skinInfo);
            skinPreviewSkinPath = normalizedSkin;
        } else {
            skinPreviewEntity.setSkinTexture(skinInfo.texture(), skinInfo.slim() ? "slim" : "default");
        }

        // This advances one degree per 20 ms, a full turn every 7.2 s. At 7200 ms the value wraps
        // back to 0.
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

    private SkinPreviewPlayer createSkinPreviewPlayer(Minecraft minecraft, Path skinPath, SkinTextureInfo skinInfo) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            // Callers must check f_91073_ first, as renderSelectedSkinPreview does before reaching
            // here.
            throw new IllegalStateException("Cannot create skin preview player without client level");
        }

        // The UUID is name-based on the path, so the same file always yields the same UUID.
        UUID uuid = UUID.nameUUIDFromBytes(("hollywoodcraft_skin_" + skinPath).getBytes(StandardCharsets.UTF_8));
        String profileName = skinPath.getFileName() == null ? "PNJPreview" : skinPath.getFileName().toString();
        if (profileName.toLowerCase(Locale.ROOT).endsWith(".png")) {
            profileName = profileName.substring(0, profileName.length() - 4);
        }
        // This keeps profile names to letters, digits and underscores. For example, "My
        // Skin-02.png" becomes "My_Skin_02", and ".png" alone becomes empty and then falls back to
        // "PNJPreview".
        profileName = profileName.replaceAll("[^A-Za-z0-9_]", "_");
        if (profileName.isBlank()) {
            profileName = "PNJPreview";
        }
        // Names are capped at 16 characters, so "a_very_long_skin_name" becomes
        // "a_very_long_skin".
        if (profileName.length() > 16) {
            profileName = profileName.substring(0, 16);
        }

        GameProfile profile = new GameProfile(uuid, profileName);
        SkinPreviewPlayer previewPlayer = new SkinPreviewPlayer(level, profile, skinInfo.texture(), skinInfo.slim() ? "slim" : "default");
        // The preview entity gets these flags once, at creation, and they are not set again when
        // only its texture is swapped.
        previewPlayer.f_19794_ = true;
        previewPlayer.m_20242_(true);
        previewPlayer.m_20331_(true);
        previewPlayer.m_20225_(true);
        previewPlayer.m_20340_(false);
        return previewPlayer;
    }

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
            // A cached texture is reused only while both modified time and size match. Touching or
            // rewriting the file forces a new decode.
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
            // The key mixes the path hash with the modified time, so a rewritten file gets a new
            // texture name instead of reusing the old one.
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
        // Images smaller than 64x64 return false before the scan, so the loop never reads past the
        // image edge. Such images are treated as the classic model.
        if (image.m_84982_() < 64 || image.m_85084_() < 64) {
            return false;
        }

        for (int y = 20; y <= 31; y++) {
            for (int x = 54; x <= 55; x++) {
                int alpha = (image.m_84985_(x, y) >>> 24) & 0xFF;
                // Alpha up to 8 still counts as empty, so nearly transparent noise does not flip
                // the result. Any one of the 24 pixels (2 columns by 12 rows) above it means the
                // classic model.
                if (alpha > 8) {
                    return false;
                }
            }
        }

        return true;
    }

}
