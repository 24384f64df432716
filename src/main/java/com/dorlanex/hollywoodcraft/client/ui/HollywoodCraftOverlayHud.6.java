package com.dorlanex.hollywoodcraft.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraPathRecordingSession;
import com.dorlanex.hollywoodcraft.client.playback.SceneActorPreviewRuntime;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.SceneActor;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.timeline.TimelineProjectService;
import java.awt.image.BufferedImage;
import java.io.IOException;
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
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

public final class HollywoodCraftOverlayHud {
    private final CameraPathRecordingSession cameraPathRecording = new CameraPathRecordingSession();
    private final TimelineProjectService timelineService = new TimelineProjectService();
    private final SceneActorPreviewRuntime actorPreviewRuntime = new SceneActorPreviewRuntime();

    private boolean visible;
    private boolean lookMode;
    private String selectedActorId;

    private HudPage currentPage = HudPage.SCENE;
    private int timelineScrubFrame;
    private boolean timelineWindowVisible = true;
    private int timelineWindowX = -1;
    private int timelineWindowY = -1;
    private int timelineWindowWidth = 760;
    private int timelineWindowHeight = 300;
    private boolean pnjPanelVisible;
    private int sideButtonsX = -1;
    private int sideButtonsY = -1;
    private int pnjPanelX = -1;
    private int pnjPanelY = -1;
    private int pnjPanelWidth = 340;
    private int pnjPanelHeight = 360;

    private SkinTreeNode skinRoot;
    private Path selectedSkinPath;
    private boolean interactionModeActive;
    private Boolean previousHideGui;
    private boolean previousNoPhysics;
    private boolean previousMayFly;
    private boolean previousFlying;
    private boolean previousInvulnerable;
    private boolean timelineContextMenuVisible;
    private String possessedCameraTrackId;
    private boolean cameraPossessionArmed;
    private boolean cameraAutoRecordingByHold;
    private Vec3 cameraPossessionStartPos;
    private float cameraPossessionStartYaw;
    private float cameraPossessionStartPitch;
    private boolean timelineRenameVisible;
    private String possessedActorId;
    private boolean actorPossessionArmed;
    private String draggedActorId;
    private Vec3 draggedActorTarget;
    private float draggedActorYaw;
    private float draggedActorPitch;

    private enum HudPage {
        SCENE,
        RECORDING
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

    private record CursorPos(int x, int y) {
    }

    /**
     * Yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0), and pitch 90 gives (0, -1, 0), so positive
     * pitch points down. The result has unit length.
     */
    private static Vector3d cameraDirection(double yaw, double pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double x = -Math.sin(yawRad) * Math.cos(pitchRad);
        double y = -Math.sin(pitchRad);
        double z = Math.cos(yawRad) * Math.cos(pitchRad);
        return new Vector3d(x, y, z);
    }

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
            // Finishing possession must come before the preview is cleared and before
            // disarmActorPossession, because disarming nulls possessedActorId.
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
            // The layout is saved only on this close path, after the HUD settings are put back.
            saveUiLayout(minecraft);
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.closed"));
        }
    }

    private void applyVanillaHudSuppression(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91066_ == null) {
            return;
        }
        // The original value is captured only on the first suppression. A repeated open does not
        // overwrite it with the value this method just forced.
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
        // Resetting to null lets the next open capture the setting afresh. A second restore
        // without an open in between does nothing.
        this.previousHideGui = null;
    }

    private void enterInteractionMode(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        // The guard keeps the saved flags from being overwritten by the values this method forces,
        // which exit would then "restore".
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

    private void exitInteractionMode(Minecraft minecraft) {
        LocalPlayer player = minecraft.f_91074_;
        // Without a player, the flag is cleared but nothing is restored. The saved values are left
        // to be overwritten on the next entry.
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
     * Any failure here is logged and swallowed, so the overlay still opens without a player actor.
     */
    private void bootstrapPlayerActorAtOverlayOpen(Minecraft minecraft) {
        try {
            LocalPlayer player = requirePlayer(minecraft);
            HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            Path gameDir = minecraft.f_91069_.toPath();

            Path skinPath = ensurePlayerSkinFile(gameDir, player);
            SceneProject project = runtime.projectRuntime().currentProject(gameDir);
            project = this.timelineService.ensureTimelineInitialized(project);

            Path skinRoot = ProjectAssetService.resolveSkinStorageDirectory(gameDir);
            // The path is stored relative to the skin directory with forward slashes, so the
            // project records the same string on every platform.
            String relativeSkinPath = skinRoot.relativize(skinPath).toString().replace('\\', '/');

            List<ProjectAsset> assets = new ArrayList<>(project.assets());
            String playerName = player.m_36316_().getName();
            String assetId = ensureSkinAsset(assets, relativeSkinPath, playerName);

            String actorId = "player_" + sanitizeIdToken(playerName);
            List<SceneActor> actors = new ArrayList<>(project.actors());
            int actorIndex = -1;
            for (int i = 0; i < actors.size(); i++) {
                if (actors.get(i).actorId().equals(actorId)) {
                    actorIndex = i;
                    break;
                }
            }
            if (actorIndex < 0) {
                actors.add(new SceneActor(actorId, playerName, assetId, "minecraft:air", "Auto player actor", "#FFFFFF"));
            } else {
                SceneActor actor = actors.get(actorIndex);
                // An existing actor keeps its held item, notes and colour tag. Only the display
                // name and skin asset are refreshed.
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
            // The timeline is checked again and its duration recalculated after the take change,
            // before the project is stored.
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

    private Path ensurePlayerSkinFile(Path gameDirectory, LocalPlayer player) throws IOException {
        Path skinDirectory = ProjectAssetService.resolveSkinStorageDirectory(gameDirectory);
        Files.createDirectories(skinDirectory);
        String baseName = "player_" + sanitizeActorId(player) + ".png";
        Path target = skinDirectory.resolve(baseName);
        // An existing file is reused as is. A skin is never downloaded again, and a fallback
        // written earlier stays in place too.
        if (Files.exists(target)) {
            return target;
        }
        if (!downloadSkinFromSessionServer(player.m_36316_().getId().toString().replace("-", ""), target)) {
            // The fallback goes to the same path, so later opens find it and do not retry the
            // download.
            writeFallbackSkin(target, player.m_36316_().getName());
        }
        return target;
    }

    /**
     * The requests run on the calling thread, so opening the overlay can wait up to the connect
     * and request timeouts of 900, 1500 and 1800 ms. Any exception, including malformed JSON or
     * base64, ends in false.
     */
    private static boolean downloadSkinFromSessionServer(String uuidNoDash, Path outputFile) {
        try {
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
            // Only the first property named "textures" with a value is used. Non-object entries
            // are skipped.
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

            // The property value is base64 of a JSON document whose textures.SKIN.url gives the
            // image to fetch.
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
            // An empty body is treated as a failure, so no zero-byte file is left for
            // ensurePlayerSkinFile to reuse.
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
        // A null seed hashes as 0, giving primary 0xFF464646 and secondary 0xFF282828. Otherwise
        // each primary channel falls in 70..197 and each secondary channel in 40..135, so the two
        // colours stay apart and neither is pure black.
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
                // The parity of the 8-pixel cell indices picks the colour. Pixel (0,0) is primary,
                // (8,0) is secondary and (8,8) is primary again.
                boolean checker = (((x / 8) + (y / 8)) % 2) == 0;
                image.setRGB(x, y, checker ? primary : secondary);
            }
        }
        ImageIO.write(image, "png", outputFile.toFile());
    }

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
     * Every right-button event is consumed, whatever the outcome. On press, the timeline takes
     * priority, then any HUD window, then a camera track under the crosshair, then an actor, and
     * otherwise the press just enters look mode.
     */
    private boolean handleRightMouseButton(Minecraft minecraft, int action) {
        CursorPos cursor = cursorPos(minecraft);
        if (action == GLFW.GLFW_PRESS) {
            if (this.currentPage == HudPage.SCENE
                && this.timelineWindowVisible
                && handleTimelineRightClick(minecraft, cursor, timelineWindowContentX(), timelineWindowContentY(), timelineWindowContentW(), timelineWindowContentH())) {
                return true;
            }
            if (isCursorInsideAnyHudWindow(minecraft, cursor)) {
                // A click on a HUD window outside the timeline's own handling is swallowed here
                // and also dismisses the timeline context menu.
                this.timelineContextMenuVisible = false;
                return true;
            }
            if (trySelectCameraTrackFromCrosshair(minecraft)) {
                return true;
            }
            if (trySelectActorFromCrosshair(minecraft)) {
                if (this.selectedActorId != null && !this.selectedActorId.isBlank()) {
                    // Selecting an actor arms possession of it. A camera possession is dropped, so
                    // only one kind is armed at a time.
                    armActorPossession(this.selectedActorId);
                }
                disarmCameraPossession();
                enterLookMode(minecraft);
                return true;
            }
            enterLookMode(minecraft);
            return true;
        }
        if (action == GLFW.GLFW_RELEASE) {
            // An automatic camera recording is stopped before anything else on release, even if
            // actor possession keeps look mode on.
            stopPossessedCameraRecording(minecraft);
            if (this.actorPossessionArmed) {
                return true;
            }
            // A recording that is still running, such as one not started by the hold, keeps look
            // mode active after release.
            if (!this.cameraPathRecording.status().recording()) {
                exitLookMode(minecraft);
            }
            disarmCameraPossession();
            return true;
        }
        return true;
    }

    private boolean isCursorInsideAnyHudWindow(Minecraft minecraft, CursorPos cursor) {
        HudLayout layout = computeLayout(minecraft);
        if (contains(cursor, layout.x0(), layout.y0(), layout.panelWidth(), layout.panelHeight())) {
            return true;
        }
        // The side-button box is a fixed 100x60 starting 10 pixels above sideButtonsY, so clicks
        // just above the buttons also land on the HUD.
        if (contains(cursor, this.sideButtonsX, this.sideButtonsY - 10, 100, 60)) {
            return true;
        }
        if (this.timelineWindowVisible && contains(cursor, this.timelineWindowX, this.timelineWindowY, this.timelineWindowWidth, this.timelineWindowHeight)) {
            return true;
        }
        return this.pnjPanelVisible && contains(cursor, this.pnjPanelX, this.pnjPanelY, this.pnjPanelWidth, this.pnjPanelHeight);
    }

    /**
     * This is polled while the right button is held. It starts a recording at most once per hold,
     * and only after the view has moved away from the pose captured at arming.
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
            // This flag marks the recording as started by the hold. Releasing the button then
            // stops only this recording and never one started some other way.
            this.cameraAutoRecordingByHold = true;
            setStatus(minecraft, false, status);
        } catch (Exception exception) {
            setStatus(minecraft, true, tr("hollywoodcraft.overlay.status.camera_record_start_failed", exception.getMessage()));
            // A failed start drops the possession, so the next poll does not retry and report the
            // same error again.
            disarmCameraPossession();
        }
    }

    private boolean hasCameraPossessionMoved(LocalPlayer player) {
        // Without a recorded start pose, any hold counts as movement, and recording starts on the
        // next poll.
        if (this.cameraPossessionStartPos == null) {
            return true;
        }
        Vec3 currentPos = player.m_146892_();
        double distanceSq = currentPos.m_82557_(this.cameraPossessionStartPos);
        double yawDelta = Math.abs(Mth.m_14177_(player.m_146908_() - this.cameraPossessionStartYaw));
        double pitchDelta = Math.abs(player.m_146909_() - this.cameraPossessionStartPitch);
        // A squared distance of 0.0009 is a move of 0.03 blocks. Turns count once yaw or pitch
        // changes by more than 0.6 degrees, so small jitter while the button is held does not
        // start a recording.
        return distanceSq > 0.0009D || yawDelta > 0.6D || pitchDelta > 0.6D;
    }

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
            // The flag is cleared even when stopping throws, so a later release cannot try to stop
            // the same recording twice.
            this.cameraAutoRecordingByHold = false;
        }
    }

    private void armCameraPossession(LocalPlayer player, String cameraTrackId) {
        this.possessedCameraTrackId = cameraTrackId;
        this.cameraPossessionArmed = true;
        this.cameraAutoRecordingByHold = false;
        // The start pose is the baseline that hasCameraPossessionMoved measures against. Arming
        // also clears any leftover auto-recording flag.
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

    private void armActorPossession(String actorId) {
        // A null or blank id drops any current possession instead of arming nothing.
        if (actorId == null || actorId.isBlank()) {
            disarmActorPossession();
            return;
        }
        // When possession switches to another actor, the previous actor is unhidden first so it
        // does not stay invisible.
        if (this.possessedActorId != null && !this.possessedActorId.isBlank() && !this.possessedActorId.equals(actorId)) {
            setActorHiddenState(this.possessedActorId, false);
        }
        this.possessedActorId = actorId;
        this.actorPossessionArmed = true;
        setActorHiddenState(actorId, true);
    }

    /**
     * Disarming also clears all drag state along with the possession.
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

    private boolean tryStartActorDragPlacement(Minecraft minecraft) {
        HitResult hitResult = minecraft.f_91077_;
        if (hitResult instanceof EntityHitResult entityHitResult) {
            Optional<String> actorId = actorIdForEntityId(entityHitResult.m_82443_().m_19879_());
            // Only entities that map to a scene actor start a drag. Other hits leave all state
            // untouched.
            if (actorId.isEmpty()) {
                return false;
            }
            String selectedId = actorId.get();
            this.selectedActorId = selectedId;
            this.draggedActorId = selectedId;
            this.draggedActorTarget = entityHitResult.m_82443_().m_20182_();
            this.draggedActorYaw = entityHitResult.m_82443_().m_146908_();
            this.draggedActorPitch = entityHitResult.m_82443_().m_146909_();
            disarmActorPossession();
            disarmCameraPossession();
            setStatus(minecraft, false, tr("hollywoodcraft.overlay.status.actor_selected_click", selectedId));
            return true;
        }
        return false;
    }
}
