/*
 * Registers the client-side chat commands for recording, playback, camera keyframes, skin assets,
 * export, autosave and recovery, and forwards Forge client events to the shared runtime returned
 * by HollywoodCraftClientRuntime.get(). Each command handler loads the current project through the
 * project runtime, using the path from minecraft.f_91069_. It then edits or inspects that project
 * through a service or runtime and reports a message to the command source, returning 1 on success
 * and 0 on a handled failure. Handlers that edit the project save it with replaceProject and then
 * call reloadPlaybackAfterProjectMutation, so a loaded playback shows the saved version at the
 * same frame. Tick, render and input events go to the same runtime, and while its overlay HUD is
 * visible, vanilla overlays, new screens and inputs the HUD consumes are canceled.
 */
package com.dorlanex.hollywoodcraft.client.bootstrap;

import com.dorlanex.hollywoodcraft.HollywoodCraftMod;
import com.dorlanex.hollywoodcraft.client.assets.ProjectAssetService;
import com.dorlanex.hollywoodcraft.client.autosave.ProjectAutosaveRuntime;
import com.dorlanex.hollywoodcraft.client.camera.CameraTrackService;
import com.dorlanex.hollywoodcraft.client.export.SceneExportRuntime;
import com.dorlanex.hollywoodcraft.client.playback.ScenePlaybackRuntime;
import com.dorlanex.hollywoodcraft.client.project.AssetType;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.ExportProfile;
import com.dorlanex.hollywoodcraft.client.project.ProjectAsset;
import com.dorlanex.hollywoodcraft.client.project.ProjectFormatException;
import com.dorlanex.hollywoodcraft.client.project.ProjectValidationException;
import com.dorlanex.hollywoodcraft.client.project.RecordedTake;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;
import com.dorlanex.hollywoodcraft.client.project.SceneProjectRuntime;
import com.dorlanex.hollywoodcraft.client.project.Vector3;
import com.dorlanex.hollywoodcraft.client.recording.RecordingSession;
import com.dorlanex.hollywoodcraft.client.ui.TimelineBeginnerScreen;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = HollywoodCraftMod.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HollywoodCraftClientForgeEvents {
    /**
     * One instance is shared by addCameraKeyframe, clearCameraTrack and cameraStatus; the projects
     * returned by its addKeyframe and clearMainTrack are saved by the calling handler through
     * replaceProject, not by the service.
     */
    private static final CameraTrackService CAMERA_TRACK_SERVICE = new CameraTrackService();
    /**
     * One instance is shared by the skin import, actor skin, skin swap and asset status commands;
     * as with the camera service, every project it returns is saved by the caller through
     * replaceProject.
     */
    private static final ProjectAssetService PROJECT_ASSET_SERVICE = new ProjectAssetService();

    /**
     * The constructor is private and empty because the class only holds static event handlers and
     * static helpers.
     */
    private HollywoodCraftClientForgeEvents() {
    }

    /**
     * Builds every command tree on the dispatcher when Forge raises the registration event.
     * Arguments declared with word() accept a single unspaced token, and integer(0) rejects
     * negative numbers before any handler runs. greedyString() takes the rest of the input, which
     * is why each label argument is the last node in its branch.
     */
    @SubscribeEvent
    public static void onRegisterClientCommands(final RegisterClientCommandsEvent event) {
        // For hc_record start, the label is optional: without one, the label becomes the actorId
        // plus " take", so actorId "alice" records under the label "alice take". The stop, cancel
        // and status subcommands take no arguments.
        event.getDispatcher().register(
                Commands.m_82127_("hc_record")
                        .then(Commands.m_82127_("start")
                                .then(Commands.m_82129_("actorId", StringArgumentType.word())
                                        .executes(context -> startRecording(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "actorId"),
                                                StringArgumentType.getString(context, "actorId") + " take"
                                        ))
                                        .then(Commands.m_82129_("label", StringArgumentType.greedyString())
                                                .executes(context -> startRecording(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "actorId"),
                                                        StringArgumentType.getString(context, "label")
                                                ))))
                        )
                        .then(Commands.m_82127_("stop")
                                .executes(context -> stopRecording(context.getSource()))
                        )
                        .then(Commands.m_82127_("cancel")
                                .executes(context -> cancelRecording(context.getSource()))
                        )
                        .then(Commands.m_82127_("status")
                                .executes(context -> recordingStatus(context.getSource()))
                        )
        );

        // For hc_play, only seek takes an argument, a frame of zero or more; all six subcommands
        // act on the single playback runtime held by the client runtime.
        event.getDispatcher().register(
                Commands.m_82127_("hc_play")
                        .then(Commands.m_82127_("start")
                                .executes(context -> startPlayback(context.getSource())))
                        .then(Commands.m_82127_("pause")
                                .executes(context -> pausePlayback(context.getSource())))
                        .then(Commands.m_82127_("resume")
                                .executes(context -> resumePlayback(context.getSource())))
                        .then(Commands.m_82127_("stop")
                                .executes(context -> stopPlayback(context.getSource())))
                        .then(Commands.m_82127_("seek")
                                .then(Commands.m_82129_("frame", IntegerArgumentType.integer(0))
                                        .executes(context -> seekPlayback(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "frame")
                                        ))))
                        .then(Commands.m_82127_("status")
                                .executes(context -> playbackStatus(context.getSource())))
        );

        // The hc_timeline open command only opens the timeline screen and does not load or check
        // the project first.
        event.getDispatcher().register(
                Commands.m_82127_("hc_timeline")
                        .then(Commands.m_82127_("open")
                                .executes(context -> openTimelineScreen(context.getSource()))
                        )
        );

        // For hc_camera, add stores a keyframe at a non-negative frame from the player's current
        // view, while clear and status work on the main track found by DEFAULT_TRACK_ID.
        event.getDispatcher().register(
                Commands.m_82127_("hc_camera")
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("frame", IntegerArgumentType.integer(0))
                                        .executes(context -> addCameraKeyframe(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "frame")
                                        ))))
                        .then(Commands.m_82127_("clear")
                                .executes(context -> clearCameraTrack(context.getSource())))
                        .then(Commands.m_82127_("status")
                                .executes(context -> cameraStatus(context.getSource())))
        );

        // For hc_asset import_skin, sourcePath is declared with string(), so a path containing
        // spaces can be given in quotes; when the trailing label is omitted, the assetId is passed
        // again as the label.
        event.getDispatcher().register(
                Commands.m_82127_("hc_asset")
                        .then(Commands.m_82127_("import_skin")
                                .then(Commands.m_82129_("assetId", StringArgumentType.word())
                                        .then(Commands.m_82129_("sourcePath", StringArgumentType.string())
                                                .executes(context -> importSkinAsset(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "assetId"),
                                                        StringArgumentType.getString(context, "sourcePath"),
                                                        StringArgumentType.getString(context, "assetId")
                                                ))
                                                .then(Commands.m_82129_("label", StringArgumentType.greedyString())
                                                        .executes(context -> importSkinAsset(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "assetId"),
                                                                StringArgumentType.getString(context, "sourcePath"),
                                                                StringArgumentType.getString(context, "label")
                                                        ))))))
                        .then(Commands.m_82127_("status")
                                .executes(context -> assetStatus(context.getSource())))
        );

        // For hc_actor set_skin, both actorId and assetId are single words; the assignment itself
        // and its checks happen in assignActorBaseSkin.
        event.getDispatcher().register(
                Commands.m_82127_("hc_actor")
                        .then(Commands.m_82127_("set_skin")
                                .then(Commands.m_82129_("actorId", StringArgumentType.word())
                                        .then(Commands.m_82129_("assetId", StringArgumentType.word())
                                                .executes(context -> setActorSkin(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "actorId"),
                                                        StringArgumentType.getString(context, "assetId")
                                                )))))
        );

        // For hc_take add_skin_swap, the tick must be zero or more; the take and asset ids are
        // checked by the asset service, not by the command tree.
        event.getDispatcher().register(
                Commands.m_82127_("hc_take")
                        .then(Commands.m_82127_("add_skin_swap")
                                .then(Commands.m_82129_("takeId", StringArgumentType.word())
                                        .then(Commands.m_82129_("tick", IntegerArgumentType.integer(0))
                                                .then(Commands.m_82129_("assetId", StringArgumentType.word())
                                                        .executes(context -> addSkinSwapEvent(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "takeId"),
                                                                IntegerArgumentType.getInteger(context, "tick"),
                                                                StringArgumentType.getString(context, "assetId")
                                                        ))))))
        );

        // For hc_export start, omitting profileId passes null, which resolveExportProfile replaces
        // with the project's default profile id. Resume reopens a job by id, and cancel and status
        // take no arguments.
        event.getDispatcher().register(
                Commands.m_82127_("hc_export")
                        .then(Commands.m_82127_("start")
                                .then(Commands.m_82129_("startFrame", IntegerArgumentType.integer(0))
                                        .then(Commands.m_82129_("endFrame", IntegerArgumentType.integer(0))
                                                .executes(context -> startExport(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "startFrame"),
                                                        IntegerArgumentType.getInteger(context, "endFrame"),
                                                        null
                                                ))
                                                .then(Commands.m_82129_("profileId", StringArgumentType.word())
                                                        .executes(context -> startExport(
                                                                context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "startFrame"),
                                                                IntegerArgumentType.getInteger(context, "endFrame"),
                                                                StringArgumentType.getString(context, "profileId")
                                                        ))))))
                        .then(Commands.m_82127_("resume")
                                .then(Commands.m_82129_("jobId", StringArgumentType.word())
                                        .executes(context -> resumeExport(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "jobId")
                                        ))))
                        .then(Commands.m_82127_("cancel")
                                .executes(context -> cancelExport(context.getSource())))
                        .then(Commands.m_82127_("status")
                                .executes(context -> exportStatus(context.getSource())))
        );

        // The hc_project subcommands take no arguments; each one maps to one autosave or recovery
        // handler below.
        event.getDispatcher().register(
                Commands.m_82127_("hc_project")
                        .then(Commands.m_82127_("autosave_now")
                                .executes(context -> autosaveNow(context.getSource())))
                        .then(Commands.m_82127_("autosave_status")
                                .executes(context -> autosaveStatus(context.getSource())))
                        .then(Commands.m_82127_("recovery_status")
                                .executes(context -> recoveryStatus(context.getSource())))
                        .then(Commands.m_82127_("recover")
                                .executes(context -> recoverProject(context.getSource())))
        );
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Forge raises ClientTickEvent in both the START and END phases of each tick; returning on
        // every phase other than END makes the runtime advance exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        HollywoodCraftClientRuntime.get().onClientTick(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public static void onRenderGui(final RenderGuiEvent.Post event) {
        // The global effects are drawn before the HUD itself, so the HUD panel ends up on top of
        // them within the same post-GUI pass.
        HollywoodCraftClientRuntime.get().overlayHud().renderGlobalEffects(Minecraft.m_91087_(), event.getGuiGraphics());
        HollywoodCraftClientRuntime.get().overlayHud().render(Minecraft.m_91087_(), event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onRenderGuiOverlayPre(final RenderGuiOverlayEvent.Pre event) {
        // While the HUD is visible, every vanilla overlay is canceled before it draws, leaving the
        // screen to what onRenderGui draws afterwards.
        if (HollywoodCraftClientRuntime.get().overlayHud().isVisible()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(final ScreenEvent.Opening event) {
        if (!HollywoodCraftClientRuntime.get().overlayHud().isVisible()) {
            return;
        }
        // While the HUD is visible, only the opening of a non-null screen is blocked; a null new
        // screen passes through.
        if (event.getNewScreen() != null) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseButton(final InputEvent.MouseButton.Pre event) {
        // The HUD reports whether it used the click, and only a consumed click is canceled, so
        // clicks the HUD ignores still reach the game.
        final boolean consumed = HollywoodCraftClientRuntime.get().overlayHud()
                .onMouseButton(Minecraft.m_91087_(), event.getButton(), event.getAction());
        if (consumed) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseScroll(final InputEvent.MouseScrollingEvent event) {
        // Scrolling follows the same consume-then-cancel rule as onMouseButton, with the raw
        // scroll delta passed to the HUD.
        final boolean consumed = HollywoodCraftClientRuntime.get().overlayHud()
                .onMouseScroll(Minecraft.m_91087_(), event.getScrollDelta());
        if (consumed) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onKeyboardKey(final InputEvent.Key event) {
        // Key presses follow the same rule; the key, scan code, action and modifier bits are
        // passed to the HUD unchanged.
        final boolean consumed = HollywoodCraftClientRuntime.get().overlayHud()
                .onKeyInput(Minecraft.m_91087_(), event.getKey(), event.getScanCode(), event.getAction(), event.getModifiers());
        if (consumed) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(final RenderLevelStageEvent event) {
        // This handler runs for every render stage the event reports; choosing which stage to draw
        // in is left to renderWorld.
        HollywoodCraftClientRuntime.get().overlayHud().renderWorld(event, Minecraft.m_91087_());
    }

    /**
     * Starts a recording session for actorId under label. getOrLoadProjectPath runs before the
     * session's start, so a project that cannot be prepared ends the command before any recording
     * begins.
     */
    private static int startRecording(final CommandSourceStack source, final String actorId, final String label) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;
        // Recording needs the local player; without one, nothing is changed and 0 is returned.
        if (player == null) {
            source.m_81352_(Component.m_237113_("No local player available."));
            return 0;
        }

        try {
            final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
            final Path projectPath = runtime.projectRuntime().getOrLoadProjectPath(minecraft.f_91069_.toPath());
            runtime.recordingSession().start(player, actorId, label);
            source.m_288197_(() -> Component.m_237113_("Recording started for actor '" + actorId + "'. Project: " + projectPath), false);
            return 1;
        } catch (final IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Unable to prepare project: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Ends the running session, appends the returned take to the project file, marks it saved, and
     * reports the take id, its frame and event counts, and the project path.
     */
    private static int stopRecording(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            source.m_81352_(Component.m_237113_("No local player available."));
            return 0;
        }

        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            // stop() runs before appendTake. An I/O or project error therefore surfaces after
            // stop() has returned the take; the session keeps it until saved(), so the next stop
            // tries again.
            final RecordedTake take = runtime.recordingSession().stop(player);
            // The name taken from player.m_36316_() is stored with the take by appendTake.
            final String displayName = player.m_36316_().getName();
            runtime.projectRuntime().appendTake(minecraft.f_91069_.toPath(), take, displayName);
            runtime.recordingSession().saved(take);
            // When the project runtime reports no active project path, the message falls back to
            // the path from minecraft.f_91069_, so the report names a path in both cases.
            final Path path = runtime.projectRuntime().activeProjectPath()
                    .orElse(minecraft.f_91069_.toPath());
            source.m_288197_(() -> Component.m_237113_(
                    "Recording saved: " + take.takeId() + " (frames=" + take.frames().size() + ", events=" + take.events().size() + ") -> " + path
            ), false);
            return 1;
        } catch (final IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to save recording: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Cancels the running session without saving anything. When no recording is running, the
     * handler reports that and returns 0 instead of calling cancel.
     */
    private static int cancelRecording(final CommandSourceStack source) {
        final RecordingSession session = HollywoodCraftClientRuntime.get().recordingSession();
        if (!session.isRecording()) {
            source.m_81352_(Component.m_237113_("No active recording."));
            return 0;
        }
        session.cancel();
        source.m_288197_(() -> Component.m_237113_("Recording canceled."), false);
        return 1;
    }

    /**
     * Reports idle or the live actor, label, frame count and event count; both branches return 1,
     * so this command does not fail.
     */
    private static int recordingStatus(final CommandSourceStack source) {
        final RecordingSession.RecordingStatus status = HollywoodCraftClientRuntime.get().recordingSession().status();
        if (!status.recording()) {
            source.m_288197_(() -> Component.m_237113_("Recording status: idle"), false);
            return 1;
        }

        source.m_288197_(() -> Component.m_237113_(
                "Recording status: running actor=" + status.actorId()
                        + " label='" + status.label() + "'"
                        + " frames=" + status.frameCount()
                        + " events=" + status.eventCount()
        ), false);
        return 1;
    }

    /**
     * Starts playback of the current project and reports the actor, clip, duration and camera
     * figures that the runtime loaded.
     */
    private static int startPlayback(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        // Playback needs minecraft.f_91073_; when it is null, the project is not read and 0 is
        // returned.
        if (minecraft.f_91073_ == null) {
            source.m_81352_(Component.m_237113_("No loaded world for playback."));
            return 0;
        }

        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            runtime.playbackRuntime().start(minecraft, project);
            // The status is read after start, so the message describes what start actually loaded
            // rather than any earlier playback.
            final ScenePlaybackRuntime.PlaybackStatus status = runtime.playbackRuntime().status();
            source.m_288197_(() -> Component.m_237113_(
                    "Playback started: actors=" + status.actorCount() +
                            " clips=" + status.clipCount() +
                            " durationFrames=" + status.durationFrames() +
                            " cameraActive=" + status.cameraActive()
            ), false);
            return 1;
        } catch (final IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Unable to start playback: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Pause calls the runtime without checking its state here and returns 1; whether anything is
     * loaded is left to the runtime.
     */
    private static int pausePlayback(final CommandSourceStack source) {
        final ScenePlaybackRuntime playback = HollywoodCraftClientRuntime.get().playbackRuntime();
        playback.pause();
        source.m_288197_(() -> Component.m_237113_("Playback paused."), false);
        return 1;
    }

    /**
     * Resume calls the runtime with no state check here and returns 1 in every case.
     */
    private static int resumePlayback(final CommandSourceStack source) {
        final ScenePlaybackRuntime playback = HollywoodCraftClientRuntime.get().playbackRuntime();
        playback.resume();
        source.m_288197_(() -> Component.m_237113_("Playback resumed."), false);
        return 1;
    }

    /**
     * Stop gets the Minecraft instance because the runtime's stop takes it, and this command also
     * returns 1 in every case.
     */
    private static int stopPlayback(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        HollywoodCraftClientRuntime.get().playbackRuntime().stop(minecraft);
        source.m_288197_(() -> Component.m_237113_("Playback stopped."), false);
        return 1;
    }

    /**
     * Negative frames never reach this method because the argument is declared integer(0); an
     * IllegalStateException from seek is reported, and 0 is returned.
     */
    private static int seekPlayback(final CommandSourceStack source, final int frame) {
        final ScenePlaybackRuntime playback = HollywoodCraftClientRuntime.get().playbackRuntime();
        try {
            playback.seek(frame);
            source.m_288197_(() -> Component.m_237113_("Playback seek -> frame " + frame), false);
            return 1;
        } catch (final IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        }
    }

    /**
     * The playhead is fractional and is printed with two decimals under Locale.ROOT, so 37.5 shows
     * as "37.50" with a dot whatever the user's locale is.
     */
    private static int playbackStatus(final CommandSourceStack source) {
        final ScenePlaybackRuntime.PlaybackStatus status = HollywoodCraftClientRuntime.get().playbackRuntime().status();
        source.m_288197_(() -> Component.m_237113_(
                "Playback status: loaded=" + status.loaded()
                        + " playing=" + status.playing()
                        + " frame=" + String.format(Locale.ROOT, "%.2f", status.playheadFrame())
                        + " / " + status.durationFrames()
                        + " actors=" + status.actorCount()
                        + " clips=" + status.clipCount()
                        + " cameraActive=" + status.cameraActive()
        ), false);
        return 1;
    }

    /**
     * Adds a main-track camera keyframe at frame, built from the player's eye position and view
     * values, saves the project, reloads any loaded playback, and reports the new keyframe count.
     */
    private static int addCameraKeyframe(final CommandSourceStack source, final int frame) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            source.m_81352_(Component.m_237113_("No local player available."));
            return 0;
        }

        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            // The eye position is reduced to the block that contains it, so every eye position
            // inside one block gives the same keyframe position.
            final Vec3 eye = player.m_146892_();
            final BlockPos headBlock = BlockPos.m_274446_(eye);
            // Each of the three block coordinates gets 0.5 added; for example, 10, 64 and -3
            // become 10.5, 64.5 and -2.5.
            final SceneProject updated = CAMERA_TRACK_SERVICE.addKeyframe(
                    project,
                    frame,
                    new Vector3(headBlock.m_123341_() + 0.5, headBlock.m_123342_() + 0.5, headBlock.m_123343_() + 0.5),
                    player.m_146908_(),
                    player.m_146909_(),
                    minecraft.f_91066_.m_231837_().m_231551_()
            );
            // The project returned by replaceProject, not updated, is used for the reload and the
            // count, so the message matches what was stored.
            final SceneProject persisted = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
            reloadPlaybackAfterProjectMutation(minecraft, runtime, persisted);
            final int keyframes = CAMERA_TRACK_SERVICE.countMainTrackKeyframes(persisted);
            source.m_288197_(() -> Component.m_237113_(
                    "Camera keyframe added at frame " + frame + " (keyframes=" + keyframes + ")."
            ), false);
            return 1;
        } catch (final IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to save camera keyframe: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Removes all keyframes from the main camera track, saves the project, and reports how many
     * keyframes were removed.
     */
    private static int clearCameraTrack(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            // The count is read before clearing, because it becomes the number reported as
            // removed.
            final int previousCount = CAMERA_TRACK_SERVICE.countMainTrackKeyframes(project);
            // An already empty track returns 1 without calling replaceProject, so nothing is
            // written and playback is not reloaded.
            if (previousCount == 0) {
                source.m_288197_(() -> Component.m_237113_("Camera track is already empty."), false);
                return 1;
            }

            final SceneProject updated = CAMERA_TRACK_SERVICE.clearMainTrack(project);
            final SceneProject persisted = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
            reloadPlaybackAfterProjectMutation(minecraft, runtime, persisted);
            source.m_288197_(() -> Component.m_237113_(
                    "Camera track cleared (removed " + previousCount + " keyframes)."
            ), false);
            return 1;
        } catch (final IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to clear camera track: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Reports the main track's keyframe count and frame range, together with whether playback
     * currently drives the camera.
     */
    private static int cameraStatus(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            final int keyframes = CAMERA_TRACK_SERVICE.countMainTrackKeyframes(project);
            final Optional<CameraTrack> track = findMainCameraTrack(project);
            final ScenePlaybackRuntime.PlaybackStatus playbackStatus = runtime.playbackRuntime().status();
            // A missing main track, or a count of zero, both produce the short message with
            // keyframes=0 and no frame range.
            if (track.isEmpty() || keyframes == 0) {
                source.m_288197_(() -> Component.m_237113_(
                        "Camera status: keyframes=0 playbackCameraActive=" + playbackStatus.cameraActive()
                ), false);
                return 1;
            }

            // The first and last frames are the minimum and maximum over all keyframes, not the
            // list ends; keyframes at 40, 0 and 120 give 0 and 120 in any order. orElse(0) only
            // applies to an empty keyframe list.
            final int firstFrame = track.get().keyframes().stream().mapToInt(keyframe -> keyframe.frame()).min().orElse(0);
            final int lastFrame = track.get().keyframes().stream().mapToInt(keyframe -> keyframe.frame()).max().orElse(0);
            source.m_288197_(() -> Component.m_237113_(
                    "Camera status: keyframes=" + keyframes +
                            " firstFrame=" + firstFrame +
                            " lastFrame=" + lastFrame +
                            " playbackCameraActive=" + playbackStatus.cameraActive()
            ), false);
            return 1;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to read camera status: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Imports the skin file at sourcePath as asset assetId with the given label, saves the
     * project, and reloads any loaded playback.
     */
    private static int importSkinAsset(
            final CommandSourceStack source,
            final String assetId,
            final String sourcePath,
            final String label
    ) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            // The asset service receives the path from minecraft.f_91069_ together with sourcePath
            // and the project, and returns the edited project for saving.
            final SceneProject updated = PROJECT_ASSET_SERVICE.importSkinAsset(
                    minecraft.f_91069_.toPath(),
                    project,
                    assetId,
                    sourcePath,
                    label
            );
            final SceneProject persisted = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
            reloadPlaybackAfterProjectMutation(minecraft, runtime, persisted);
            // The reported path is rebuilt from assetId plus ".png" through skinRelativePath
            // rather than read back from the saved asset; for example, assetId "hero" reports the
            // relative path for "hero.png".
            source.m_288197_(() -> Component.m_237113_(
                    "Skin imported: assetId=" + assetId + " path=" + ProjectAssetService.skinRelativePath(assetId + ".png")
            ), false);
            return 1;
        } catch (final IllegalArgumentException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to import skin: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sets an actor's base skin reference to assetId. Unknown ids come back from the service as
     * IllegalArgumentException, whose message is shown unchanged.
     */
    private static int setActorSkin(final CommandSourceStack source, final String actorId, final String assetId) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            final SceneProject updated = PROJECT_ASSET_SERVICE.assignActorBaseSkin(project, actorId, assetId);
            final SceneProject persisted = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
            reloadPlaybackAfterProjectMutation(minecraft, runtime, persisted);
            source.m_288197_(() -> Component.m_237113_(
                    "Actor skin updated: actorId=" + actorId + " baseSkinRef=" + assetId
            ), false);
            return 1;
        } catch (final IllegalArgumentException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to set actor skin: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Adds a skin change to assetId at tick within take takeId, then saves the project and reloads
     * playback in the same way as the other edit handlers.
     */
    private static int addSkinSwapEvent(
            final CommandSourceStack source,
            final String takeId,
            final int tick,
            final String assetId
    ) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            final SceneProject updated = PROJECT_ASSET_SERVICE.addSkinSwapEvent(project, takeId, tick, assetId);
            final SceneProject persisted = runtime.projectRuntime().replaceProject(minecraft.f_91069_.toPath(), updated);
            reloadPlaybackAfterProjectMutation(minecraft, runtime, persisted);
            source.m_288197_(() -> Component.m_237113_(
                    "Skin swap event added: takeId=" + takeId + " tick=" + tick + " assetId=" + assetId
            ), false);
            return 1;
        } catch (final IllegalArgumentException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to add skin swap event: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Summarizes the project's assets: total entries, skin count, referenced skin ids, referenced
     * skins whose files are missing, and unreferenced skins.
     */
    private static int assetStatus(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            final int skinAssetCount = PROJECT_ASSET_SERVICE.countSkinAssets(project);
            final Set<String> referencedSkinAssets = PROJECT_ASSET_SERVICE.collectReferencedSkinAssetIds(project);

            // The missing-file count covers only skin entries that are referenced somewhere in the
            // project; an unreferenced skin whose file is gone is not counted here.
            final long missingReferencedSkinFiles = project.assets().stream()
                    .filter(asset -> asset.type() == AssetType.SKIN)
                    .filter(asset -> referencedSkinAssets.contains(asset.assetId()))
                    .filter(asset -> !Files.exists(
                            ProjectAssetService.resolveAssetFilePath(minecraft.f_91069_.toPath(), asset.relativePath())))
                    .count();

            // A set is used so that duplicate skin entries with the same id count once in the
            // orphan check.
            final Set<String> existingSkinAssets = new HashSet<>();
            for (final ProjectAsset asset : project.assets()) {
                if (asset.type() == AssetType.SKIN) {
                    existingSkinAssets.add(asset.assetId());
                }
            }
            // Orphans are skin ids that nothing references; skins a, b and c with referenced ids
            // {a, d} give referencedSkins=2 and orphanSkins=2 (b and c), and d counts as
            // referenced even without an asset.
            int orphanSkins = 0;
            for (final String assetId : existingSkinAssets) {
                if (!referencedSkinAssets.contains(assetId)) {
                    orphanSkins++;
                }
            }
            // An effectively final copy is needed because the message lambda below cannot read the
            // mutable counter.
            final int orphanSkinsCount = orphanSkins;

            source.m_288197_(() -> Component.m_237113_(
                    "Asset status: total=" + project.assets().size()
                            + " skins=" + skinAssetCount
                            + " referencedSkins=" + referencedSkinAssets.size()
                            + " missingReferencedSkinFiles=" + missingReferencedSkinFiles
                            + " orphanSkins=" + orphanSkinsCount
            ), false);
            return 1;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to read asset status: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Starts an export job for a frame range using a resolved profile, and reports the job id, the
     * range that was actually used, and the profile id.
     */
    private static int startExport(
            final CommandSourceStack source,
            final int startFrame,
            final int endFrame,
            final String profileId
    ) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            final ExportProfile profile = resolveExportProfile(project, profileId);
            // The end frame is capped at the timeline duration but never drops below startFrame.
            // With duration 240, the range 10 to 500 gives 240, the range 300 to 500 gives 300,
            // and the range 50 to 20 gives 50.
            final int clampedEnd = Math.max(startFrame, Math.min(endFrame, project.timeline().durationFrames()));
            // The export runtime is given the playback runtime as well as the project, so an
            // export works through the same playback instance that the hc_play commands use.
            final SceneExportRuntime.ExportStatus status = runtime.exportRuntime().start(
                    minecraft,
                    minecraft.f_91069_.toPath(),
                    project,
                    runtime.playbackRuntime(),
                    startFrame,
                    clampedEnd,
                    profile.profileId()
            );
            source.m_288197_(() -> Component.m_237113_(
                    "Export started: jobId=" + status.job().jobId()
                            + " frames=" + startFrame + "->" + clampedEnd
                            + " profile=" + profile.profileId()
            ), false);
            return 1;
        } catch (final IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to start export: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Resumes the export job jobId against a freshly read current project, and reports the frame
     * the job continues from.
     */
    private static int resumeExport(final CommandSourceStack source, final String jobId) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject project = runtime.projectRuntime().currentProject(minecraft.f_91069_.toPath());
            final SceneExportRuntime.ExportStatus status = runtime.exportRuntime().resume(
                    minecraft,
                    minecraft.f_91069_.toPath(),
                    project,
                    runtime.playbackRuntime(),
                    jobId
            );
            source.m_288197_(() -> Component.m_237113_(
                    "Export resumed: jobId=" + status.job().jobId()
                            + " nextFrame=" + status.job().nextFrame()
            ), false);
            return 1;
        } catch (final IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Failed to resume export: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Cancels the export through the export runtime. No job check is made here, so the message is
     * sent whenever cancel returns without an IOException.
     */
    private static int cancelExport(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            runtime.exportRuntime().cancel(minecraft.f_91069_.toPath());
            source.m_288197_(() -> Component.m_237113_("Export canceled."), false);
            return 1;
        } catch (final IOException exception) {
            source.m_81352_(Component.m_237113_("Failed to cancel export: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Reports the state of the current export job; this command has no failure path and returns 1
     * even when idle.
     */
    private static int exportStatus(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final SceneExportRuntime.ExportStatus status = HollywoodCraftClientRuntime.get().exportRuntime().status(minecraft.f_91069_.toPath());
        // A null job means idle, and the job fields read below are never touched in that case.
        if (status.job() == null) {
            source.m_288197_(() -> Component.m_237113_("Export status: idle"), false);
            return 1;
        }

        // Null or blank errors and a null job path are left out of the message entirely rather
        // than printed as empty fields.
        final String error = (status.errorMessage() == null || status.errorMessage().isBlank())
                ? "" : " error=\"" + status.errorMessage() + "\"";
        final String jobPath = status.jobPath() == null ? "" : " jobFile=" + status.jobPath();
        // Progress is scaled by 100 and printed with two decimals under Locale.ROOT, so 0.4567
        // shows as "45.67%".
        source.m_288197_(() -> Component.m_237113_(
                "Export status: jobId=" + status.job().jobId()
                        + " state=" + status.job().status()
                        + " frame=" + status.job().nextFrame() + "/" + status.job().endFrame()
                        + " captured=" + status.job().capturedFrames()
                        + " progress=" + String.format(Locale.ROOT, "%.2f", status.progress() * 100.0) + "%"
                        + jobPath + error
        ), false);
        return 1;
    }

    /**
     * Writes a recovery snapshot now and passes the same timestamp to the autosave runtime, so
     * both report the same last autosave time.
     */
    private static int autosaveNow(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProjectRuntime.AutosaveStatus status = runtime.projectRuntime().autosave(minecraft.f_91069_.toPath());
            runtime.autosaveRuntime().recordManualAutosave(status.lastAutosaveAt());
            source.m_288197_(() -> Component.m_237113_(
                    "Autosave completed: snapshot=" + status.recoverySnapshotPath() + " at=" + status.lastAutosaveAt()
            ), false);
            return 1;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Autosave failed: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Combines the project runtime's snapshot paths and last time with the autosave runtime's
     * timer and last error; nothing here declares a checked exception, so the command returns 1.
     */
    private static int autosaveStatus(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        final SceneProjectRuntime.AutosaveStatus projectStatus = runtime.projectRuntime().autosaveStatus(minecraft.f_91069_.toPath());
        final ProjectAutosaveRuntime.AutosaveRuntimeStatus runtimeStatus = runtime.autosaveRuntime().status();
        // A null last autosave time is shown as "never" rather than "null".
        final String lastAutosave = projectStatus.lastAutosaveAt() == null
                ? "never"
                : projectStatus.lastAutosaveAt().toString();
        final String runtimeError = runtimeStatus.lastError() == null || runtimeStatus.lastError().isBlank()
                ? "" : " lastError=\"" + runtimeStatus.lastError() + "\"";
        source.m_288197_(() -> Component.m_237113_(
                "Autosave status: intervalSeconds=" + (runtimeStatus.intervalTicks() / 20)
                        + " nextInTicks=" + runtimeStatus.ticksUntilNext()
                        + " lastAutosaveAt=" + lastAutosave
                        + " snapshot=" + projectStatus.recoverySnapshotPath()
                        + " metadata=" + projectStatus.recoveryMetadataPath()
                        + runtimeError
        ), false);
        return 1;
    }

    /**
     * Reports whether a snapshot exists and whether it is newer, together with its paths; a null
     * or blank recovery message is left out.
     */
    private static int recoveryStatus(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final SceneProjectRuntime.RecoveryStatus status = HollywoodCraftClientRuntime.get().projectRuntime()
                .recoveryStatus(minecraft.f_91069_.toPath());
        final String message = status.lastRecoveryMessage() == null || status.lastRecoveryMessage().isBlank()
                ? "" : " message=\"" + status.lastRecoveryMessage() + "\"";
        source.m_288197_(() -> Component.m_237113_(
                "Recovery status: snapshotExists=" + status.snapshotExists()
                        + " newerSnapshotAvailable=" + status.newerSnapshotAvailable()
                        + " snapshot=" + status.recoverySnapshotPath()
                        + " metadata=" + status.recoveryMetadataPath()
                        + message
        ), false);
        return 1;
    }

    /**
     * Loads the project from the recovery snapshot, reloads any loaded playback with it, and reads
     * the recovery status again so that the message names the snapshot path.
     */
    private static int recoverProject(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        final HollywoodCraftClientRuntime runtime = HollywoodCraftClientRuntime.get();
        try {
            final SceneProject recovered = runtime.projectRuntime().recoverFromSnapshot(minecraft.f_91069_.toPath());
            reloadPlaybackAfterProjectMutation(minecraft, runtime, recovered);
            final SceneProjectRuntime.RecoveryStatus status = runtime.projectRuntime().recoveryStatus(minecraft.f_91069_.toPath());
            source.m_288197_(() -> Component.m_237113_(
                    "Project recovered from snapshot: " + status.recoverySnapshotPath()
            ), false);
            return 1;
        } catch (final IllegalStateException exception) {
            source.m_81352_(Component.m_237113_(exception.getMessage()));
            return 0;
        } catch (final IOException | ProjectFormatException | ProjectValidationException exception) {
            source.m_81352_(Component.m_237113_("Recovery failed: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Creates the timeline screen with the path from minecraft.f_91069_, hands it to
     * minecraft.m_91152_, and returns 1 without checking the outcome.
     */
    private static int openTimelineScreen(final CommandSourceStack source) {
        final Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new TimelineBeginnerScreen(minecraft.f_91069_.toPath()));
        source.m_288197_(() -> Component.m_237113_("Timeline screen opened."), false);
        return 1;
    }

    /**
     * Keeps a loaded playback in step with a project that has just been saved, by restarting it on
     * the new project at the old position. The caller has already saved the project, so an
     * exception thrown here does not undo that save.
     */
    private static void reloadPlaybackAfterProjectMutation(
            final Minecraft minecraft,
            final HollywoodCraftClientRuntime runtime,
            final SceneProject updatedProject
    ) {
        final ScenePlaybackRuntime playback = runtime.playbackRuntime();
        final ScenePlaybackRuntime.PlaybackStatus playbackStatus = playback.status();
        // If nothing is loaded, edits do not start playback; the method returns without touching
        // the runtime.
        if (!playbackStatus.loaded()) {
            return;
        }

        // The fractional playhead is rounded to the nearest whole frame, so 12.6 becomes 13 and
        // 12.4 becomes 12.
        final int frame = (int) Math.round(playbackStatus.playheadFrame());
        final boolean wasPlaying = playbackStatus.playing();
        // start loads the new project first, seek then moves it back to the earlier frame, and
        // pause runs only when playback was not playing before, which restores a paused state.
        playback.start(minecraft, updatedProject);
        playback.seek(frame);
        if (!wasPlaying) {
            playback.pause();
        }
    }

    /**
     * Returns the first camera track whose id equals DEFAULT_TRACK_ID, or an empty Optional when
     * there is none; other tracks are ignored.
     */
    private static Optional<CameraTrack> findMainCameraTrack(final SceneProject project) {
        return project.timeline().cameraTracks().stream()
                .filter(track -> track.trackId().equals(CameraTrackService.DEFAULT_TRACK_ID))
                .findFirst();
    }

    /**
     * Picks the profile whose id equals profileId, or the project's default export profile id when
     * profileId is null or blank. When no profile matches, it throws an IllegalArgumentException
     * naming the id, which startExport reports.
     */
    private static ExportProfile resolveExportProfile(final SceneProject project, final String profileId) {
        final String targetId = profileId == null || profileId.isBlank()
                ? project.settings().defaultExportProfileId() : profileId;
        return project.exportProfiles().stream()
                .filter(profile -> profile.profileId().equals(targetId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown export profile: " + targetId));
    }
}
