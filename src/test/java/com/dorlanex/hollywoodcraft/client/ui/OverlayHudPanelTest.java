/*
 * Drives the overlay HUD of one client, booted once for the class, through ClientHarness script
 * commands: keys, clicks, mouse moves, wheel steps, ticks and slash commands. Each result is
 * checked by matching the status line's pixels in a screenshot and by reading the project and the
 * playback and export runtimes. Click positions come from the screen size read in boot and from
 * the label lists, so press only works while page and advanced match what the HUD shows, and show
 * keeps them in step. Tests share the client and its project, so most begin with fresh.
 */
package com.dorlanex.hollywoodcraft.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlanex.hollywoodcraft.ClientHarness;
import com.dorlanex.hollywoodcraft.client.bootstrap.HollywoodCraftClientRuntime;
import com.dorlanex.hollywoodcraft.client.project.CameraKeyframe;
import com.dorlanex.hollywoodcraft.client.project.CameraTrack;
import com.dorlanex.hollywoodcraft.client.project.CameraTransitionType;
import com.dorlanex.hollywoodcraft.client.project.SceneProject;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The overlay HUD driven by End, clicks, hover and the wheel in the stand-in client. Default panel (311 high) at
 * the bottom left, top y = height - 319: tabs and mode toggle on y + 26, buttons from y + 52 every 19, status text at
 * (16, y + 287). Default timeline window 760x300 centred, never left of x 276.
 */
class OverlayHudPanelTest {
    /**
     * Colours of a success and a failure status line. shows compares colours exactly, so the wrong
     * one makes a status check fail.
     */
    private static final int OK = 0xB5FFB5;
    private static final int ERROR = 0xFF9A9A;
    /**
     * Labels in the order the advanced Scene page lists them. press turns a label's index into
     * wheel steps and a click row, so this order must match the HUD's.
     */
    private static final List<String> SCENE = List.of("Previous Actor", "Next Actor", "Place Actor Pose", "Add Camera Keyframe",
            "Record Camera Path", "Stop Camera Path", "Transition: Cut", "Transition: Fade", "Play Scene", "Pause / Resume", "Stop",
            "Open Timeline", "Zoom In", "Zoom Out", "Clear Cameras", "Link Camera to Actor", "Toggle Paths", "Skin Asset Report", "Reset Zoom");
    /**
     * The advanced Recording page has 18 buttons, the count its scroll indicator reports in
     * 'Scroll: 2 / 18'.
     */
    private static final List<String> RECORDING = List.of("Start Recording", "Stop Recording", "Play Scene", "Pause / Resume", "Stop",
            "Resume", "Save Scene", "Rename Scene", "Clear Scene", "Cancel Recording", "Recording Status", "Export PNG Frames",
            "Export Status", "Cancel Export", "Autosave Now", "Autosave Status", "Recovery Status", "Recover Autosave");

    @TempDir
    static Path dir;
    static ClientHarness h;
    /** The HUD's page and mode, as this class last set them. */
    static List<String> page = SCENE;
    /**
     * Static, so the mirrored page and mode outlast each test along with the client. If the HUD's
     * page or mode changes any other way, press clicks the wrong rows.
     */
    static boolean advanced;
    /** Screen width, the main panel's top and the timeline window's corner, in GUI units. */
    static int width, y, tx, ty;

    /**
     * Worked for a GUI height of 480: the panel top is 480 - 319 = 161 and the timeline window's
     * top is 240 - 150 = 90. For a width of 854 the centred window would start at 427 - 380 = 47,
     * so it is held at 276.
     */
    @BeforeAll
    static void boot() throws Exception {
        h = new ClientHarness(dir);
        width = Minecraft.m_91087_().m_91268_().m_85445_();
        int height = Minecraft.m_91087_().m_91268_().m_85446_();
        y = height - 311 - 8;
        tx = Math.max(276, width / 2 - 380);
        ty = Math.max(8, height / 2 - 150);
    }

    private static HollywoodCraftClientRuntime runtime() {
        return HollywoodCraftClientRuntime.get();
    }

    /** Opens or closes the HUD with End as needed. */
    private static void hud(boolean open) {
        // End toggles the HUD, so it is pressed only when the state differs. This lets callers ask
        // for a state without knowing the current one.
        if (runtime().overlayHud().isVisible() != open) {
            h.run("key end\ntick");
        }
    }

    private static BufferedImage frame() throws Exception {
        Path file = dir.resolve("frame.png");
        h.run("screenshot " + file);
        return ImageIO.read(file.toFile());
    }

    /** True when, over the text's width, the frame's pixels of colour rgb are exactly those of the text drawn at x,y. */
    static boolean shows(BufferedImage frame, String text, int x, int y, int rgb) {
        // Draws the text alone at scale 2 onto a blank image the frame's size, so the pixels the
        // text covers are the only ones with non-zero alpha.
        BufferedImage ref = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Font font = new Font();
        new GuiGraphics(ref, 2).m_280488_(font, text, x, y, rgb);
        // Only the text's own box is checked, 9 GUI units high and as wide as the text. A longer
        // status line that starts with this text therefore still matches.
        for (int py = 2 * y; py < 2 * (y + 9); py++) {
            for (int px = 2 * x; px < 2 * (x + font.width(text)); px++) {
                // Fails wherever the frame has colour rgb and the reference pixel is empty, or the
                // other way round, so other text in that colour inside the box also fails.
                if (((frame.getRGB(px, py) & 0xFFFFFF) == rgb) != (ref.getRGB(px, py) >>> 24 != 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void status(String text, int color) throws Exception {
        assertTrue(shows(frame(), text, 16, y + 287, color), "status should start with: " + text);
    }

    /** Shows a page by its tab, then switches the mode with the toggle if needed. */
    private static void show(List<String> target, boolean advancedMode) {
        // The Scene tab is at x 50 and the Recording tab at x 140. The mode toggle at x 226 is
        // clicked only when the mirrored mode differs from the one wanted.
        h.run("click " + (target == SCENE ? 50 : 140) + " " + (y + 36) + (advanced != advancedMode ? "\nclick 226 " + (y + 36) : ""));
        page = target;
        advanced = advancedMode;
    }

    /** Clicks the button labelled label on the shown page: the list scrolled to its top, then down as far as needed. */
    private static void press(String label) {
        int index = page.indexOf(label);
        assertTrue(index >= 0, label);
        // With the pointer over the list, nine wheel-up steps bring it to the top. Then one
        // wheel-down step is taken per row past the tenth, and the click lands 8 units into the
        // row's 19-unit slot. The sums assume ten visible rows and one row per step: Reset Zoom at
        // index 18 takes 9 down steps and a click on row 9 at y + 231.
        h.run("mouse 100 " + (y + 79) + "\n" + "scroll 1\n".repeat(9) + "scroll -1\n".repeat(Math.max(0, index - 9))
                + "click 100 " + (y + 60 + 19 * Math.min(index, 9)));
    }

    private static void step(String label, String status) throws Exception {
        // A button passes only if the status line then starts with the given text in the success
        // colour.
        press(label);
        status(status, OK);
    }

    /**
     * HUD open on the SCENE page of a cleared scene that holds only the player actor and its pose take: nothing
     * playing, scrub frame 0, no camera row selected.
     */
    private static void fresh() {
        // Playback is stopped with the HUD closed. The scene is cleared from the advanced
        // Recording page, the only page that lists Clear Scene, and closing and reopening the HUD
        // then sets the scene up the way opening it does.
        hud(false);
        h.run("/hc_play stop");
        hud(true);
        show(RECORDING, true);
        press("Clear Scene");
        hud(false);
        hud(true);
        show(SCENE, true);
        h.run("/hc_play start\n/hc_play pause\ntick\n/hc_play stop");
        // The camera track this add creates is cleared at once, so later steps again see 'Created
        // Camera 1'.
        press("Add Camera Keyframe");
        press("Clear Cameras");
    }

    private static CameraTrack camera(String id) throws Exception {
        return h.project().timeline().cameraTracks().stream().filter(t -> t.trackId().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void endOpensTheHudAndEndClosesItRestoringThePlayer() throws Exception {
        hud(false);
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // This flag is set true before opening so the test can see the HUD clear it while open and
        // restore it on close. It is reset to false at the end for the tests that follow.
        mc.f_91066_.f_92062_ = true;
        h.run("key end\ntick");
        assertTrue(runtime().overlayHud().isVisible());
        // post returns true when a handler cancels the event, so vanilla overlays are hidden while
        // the HUD is open, and the check after closing shows they are not hidden then.
        assertTrue(MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre()), "vanilla overlays suppressed");
        assertFalse(mc.f_91066_.f_92062_);
        // All three player flags are set while the HUD is open and all are cleared again after
        // closing.
        assertTrue(player.f_19794_ && player.m_150110_().f_35935_ && player.m_150110_().f_35936_);
        SceneProject project = h.project();
        assertEquals("player_dev", project.actors().get(0).actorId());
        assertEquals(project.actors().get(0).baseSkinRef(), project.assets().get(0).assetId());
        assertEquals("HollywoodCraft Skin/player_dev.png", project.assets().get(0).relativePath());
        BufferedImage skin = ImageIO.read(dir.resolve("HollywoodCraft Skin/player_dev.png").toFile());
        // Pixel (0, 0) must differ from (8, 0) and match (8, 8), so the written skin file is not
        // one flat colour.
        assertNotEquals(skin.getRGB(0, 0), skin.getRGB(8, 0));
        assertEquals(skin.getRGB(0, 0), skin.getRGB(8, 8));
        assertTrue(project.takes().stream().anyMatch(t -> t.takeId().equals("take_menu_entry_player_dev")));
        status("Overlay opened.", OK);

        Path layout = dir.resolve("hollywoodcraft/overlay_layout.json");
        // Deleting the layout file first means its existence afterwards shows that closing the HUD
        // writes it.
        Files.deleteIfExists(layout);
        h.run("key end\ntick");
        assertFalse(runtime().overlayHud().isVisible());
        assertFalse(MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre()));
        assertTrue(mc.f_91066_.f_92062_);
        assertFalse(player.f_19794_ || player.m_150110_().f_35935_ || player.m_150110_().f_35936_);
        assertTrue(Files.exists(layout));
        mc.f_91066_.f_92062_ = false;
    }

    @Test
    void panelTabsModeWheelTooltipAndEveryButton() throws Exception {
        fresh();
        show(RECORDING, false);
        status("Mode: Basic", OK);
        // In Basic mode the Recording page fits its 9 buttons, so no scroll indicator is drawn.
        assertFalse(shows(frame(), "Scroll:", 16, y + 242, 0xB0B0B0), "basic RECORDING page: 9 buttons, no scroll");
        show(RECORDING, true);
        status("Mode: Advanced", OK);
        h.run("mouse 100 " + (y + 79) + "\nscroll -1\ntick");
        assertTrue(shows(frame(), "Scroll: 2 / 18", 16, y + 242, 0xB0B0B0));
        show(SCENE, true);
        status("Page: Scene", OK);
        // The list is scrolled back to the top, and hovering the first row at y + 60 shows the
        // Previous Actor tooltip.
        h.run("mouse 100 " + (y + 79) + "\n" + "scroll 1\n".repeat(9) + "mouse 100 " + (y + 60) + "\ntick");
        assertTrue(shows(frame(), "Select the previous actor in the scene.", 115, y + 75, 0xFFFFFF), "tooltip");

        step("Previous Actor", "Selected actor: Dev");
        step("Next Actor", "Selected actor: Dev");
        step("Skin Asset Report", "Skins: 1, used: 1, missing files: 0, unused: 0");
        // Baseline for counting the two takes that Place Actor Pose and the recording below add.
        int takes = h.project().takes().size();
        step("Place Actor Pose", "Pose saved for player_dev (take take_pose_player_dev_");
        assertEquals(takes + 1, h.project().takes().size());
        step("Add Camera Keyframe", "Created Camera 1 with a keyframe at frame 0 (1 keyframes).");
        step("Record Camera Path", "Recording Camera 1 from frame 0.");
        press("Stop Camera Path");
        status("Recording Camera 1 from frame 0.", OK); // look mode swallows the click; End twice gives the cursor back
        hud(false);
        hud(true);
        // Turning the player over three ticks while the path records gives Camera 1 more than one
        // keyframe.
        h.run("player yaw=30\ntick 3");
        step("Stop Camera Path", "Saved Camera 1 with ");
        assertTrue(camera("camera_1").keyframes().size() > 1);
        step("Transition: Fade", "camera_1 transition: Fade to black (20 frames).");
        assertEquals(CameraTransitionType.FADE_TO_BLACK, camera("camera_1").transitionOut());
        step("Transition: Cut", "camera_1 transition: Cut (0 frames).");
        step("Link Camera to Actor", "Camera 1 linked to actor player_dev.");
        step("Play Scene", "Playing: 2 clips, ");
        step("Pause / Resume", "Playback paused.");
        assertFalse(runtime().playbackRuntime().status().playing());
        step("Stop", "Playback stopped.");
        assertFalse(runtime().playbackRuntime().status().loaded());
        step("Open Timeline", "Timeline opened.");
        step("Zoom In", "Timeline zoom: 1.25x");
        step("Reset Zoom", "Timeline zoom: 1.00x");
        step("Zoom Out", "Timeline zoom: 0.80x");
        step("Toggle Paths", "Paths hidden.");
        step("Clear Cameras", "Removed camera track camera_1.");
        assertTrue(h.project().timeline().cameraTracks().isEmpty());

        show(RECORDING, true);
        status("Page: Recording", OK);
        step("Start Recording", "Recording actor player_dev...");
        h.run("tick 5");
        step("Recording Status", "Recording player_dev: ");
        step("Stop Recording", "Saved take ");
        assertEquals(takes + 2, h.project().takes().size());
        // A second Stop Recording has no recording to stop, so the status is drawn in the error
        // colour.
        press("Stop Recording");
        status("Stop Recording failed: No active recording", ERROR);
        step("Cancel Recording", "Nothing is being recorded.");
        step("Resume", "Playing: 3 clips, ");
        step("Pause / Resume", "Playback paused.");
        step("Resume", "Playback resumed.");
        assertTrue(runtime().playbackRuntime().status().playing());
        step("Stop", "Playback stopped.");
        step("Save Scene", "Saved scene Session Project.");
        step("Rename Scene", "Scene renamed to Scene ");
        assertTrue(h.project().projectName().startsWith("Scene "));
        step("Export PNG Frames", "Export ");
        assertTrue(runtime().exportRuntime().status(dir).running());
        // The expected status is built from the running job's id, read from the export runtime
        // while the job still runs.
        step("Export Status", "Export " + runtime().exportRuntime().status(dir).job().jobId() + ": RUNNING, frame ");
        step("Cancel Export", "Export canceled.");
        assertFalse(runtime().exportRuntime().status(dir).running());
        step("Autosave Now", "Autosaved at ");
        step("Autosave Status", "Autosave every 60 s, next in ");
        step("Recovery Status", "Snapshot found: true, newer than scene: ");
        step("Recover Autosave", "Scene recovered from autosave.");
        step("Clear Scene", "Scene cleared.");
        assertTrue(h.project().actors().isEmpty());
    }

    @Test
    void fadeToBlackCameraTrackDarkensTheFrameOverItsFadeWindow() throws Exception {
        fresh();
        // These two keyframes at frames 0 and 30 make camera_main, the track that Camera 1 fades
        // onto.
        h.run("/hc_camera add 0\n/hc_camera add 30");
        step("Add Camera Keyframe", "Created Camera 1 with a keyframe at frame 0 (1 keyframes).");
        // Playback is paused and moved to frame 20, so the next Add Camera Keyframe puts Camera
        // 1's second keyframe there.
        h.run("/hc_play start\n/hc_play pause\n/hc_play seek 20\ntick");
        step("Add Camera Keyframe", "Camera 1: keyframe added at frame 20 (2 keyframes).");
        step("Transition: Fade", "camera_1 transition: Fade to black (20 frames).");
        hud(false);
        h.run("/hc_play stop\n/hc_timeline open\ntick");
        // The brightest pixel of the timeline screen's white title, drawn before the global effects.
        BufferedImage still = frame();
        // Searches screenshot pixels 20..200 by 20..40 for the largest blue value. At 255 the
        // title starts fully white, so any fade shows as a drop.
        int px = 20;
        int py = 20;
        for (int y = 20; y < 40; y++) {
            for (int x = 20; x < 200; x++) {
                if ((still.getRGB(x, y) & 0xFF) > (still.getRGB(px, py) & 0xFF)) {
                    px = x;
                    py = y;
                }
            }
        }
        assertEquals(255, still.getRGB(px, py) & 0xFF);
        // Camera 1 (keyframes 0..20) fades out over frames 0..20 onto camera_main (0..30), which then fades back in.
        h.run("click 130 42");
        for (int tick = 0; tick < 20; tick++) {
            double f = runtime().playbackRuntime().status().playheadFrame();
            // The fade amount rises from 0 to 1 over frames 0 to 20 and falls back over 20 to 40.
            // The blue value should be 255 times one minus it, within 3: 127.5 at frame 10 and 0
            // at frame 20.
            double alpha = f <= 20 ? f / 20 : 1 - (f - 20) / 20;
            assertEquals(255 * (1 - alpha), frame().getRGB(px, py) & 0xFF, 3, "frame " + f);
            h.run("tick");
        }
        h.run("/hc_play stop\nclick " + (width - 50) + " 18"); // Close
    }

    @Test
    void rightPressOnACameraRecordsItsPathWhileHeldAndLinkingRetimesItToTheActor() throws Exception {
        fresh();
        step("Add Camera Keyframe", "Created Camera 1 with a keyframe at frame 0 (1 keyframes).");
        // The point lies below the timeline window, so the right press lands on the world view
        // rather than on the window.
        String world = (width / 2) + " " + (ty + 360); // below the timeline window
        // Holding the right button enters look mode, the first yaw change starts recording the
        // path, and releasing the button saves it.
        h.run("player z=-3\ntick\nclick " + world + " right down\ntick");
        status("Look mode: move the mouse to look.", OK);
        h.run("player yaw=10\ntick");
        status("Recording Camera 1 from frame 0.", OK);
        h.run("player yaw=20\ntick 4\nclick " + world + " right up\nplayer yaw=0 z=0.5\ntick");
        status("Saved Camera 1 with ", OK);
        List<CameraKeyframe> path = camera("camera_1").keyframes();
        // The recorded path ends before frame 30, so the retiming checked below must move its last
        // keyframe.
        assertTrue(path.size() > 2 && path.get(path.size() - 1).frame() < 30, path.toString());

        h.run("click " + (tx + 708) + " " + (ty + 8)); // + Marker
        status("Marker added at frame 0.", OK);
        step("Link Camera to Actor", "Camera 1 linked to actor player_dev; 1 tracks synced.");
        path = camera("camera_1").keyframes();
        assertEquals(0, path.get(0).frame());
        // After linking, the path's first and last keyframes sit at frames 0 and 30.
        assertEquals(30, path.get(path.size() - 1).frame(), "retimed onto the actor's clip 0..30");
    }

    @Test
    void cameraButtonsActOnTheSelectedCameraRowOrOnAll() throws Exception {
        fresh();
        // With no camera row selected, the per-camera buttons only ask for a selection, and Clear
        // Cameras finds no track at all.
        step("Transition: Fade", "Select a camera track first.");
        step("Link Camera to Actor", "Select a camera track first.");
        step("Clear Cameras", "No camera track to remove.");
        h.run("/hc_camera add 0");
        step("Add Camera Keyframe", "Created Camera 1 with a keyframe at frame 0 (1 keyframes).");
        // A second add at frame 0 leaves the count at 1, so a keyframe at an existing frame is not
        // added again.
        step("Add Camera Keyframe", "Camera 1: keyframe added at frame 0 (1 keyframes).");
        // The first Clear Cameras removes only the selected camera_1. The second removes every
        // remaining track, here the one /hc_camera made.
        step("Clear Cameras", "Removed camera track camera_1.");
        step("Clear Cameras", "Camera tracks removed: 1");
        assertTrue(h.project().timeline().cameraTracks().isEmpty());
    }
}
