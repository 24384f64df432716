// Stand-in for Minecraft's client entry point (net.minecraft.client.main, part of the host game): a console-driven client.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.ClientModLoader;
import org.lwjgl.glfw.GLFW;

/**
 * Boots the client with the mod loaded, puts the player into a flat empty world and then acts on
 * text lines as a player at the keyboard would (see {@link #run(String)}).
 */
public final class Main {
    private static final int WIDTH = 2560;
    private static final int HEIGHT = 1440;
    private static final int GUI_SCALE = 2;
    /** How far the crosshair reaches, in blocks. */
    private static final double REACH = 5.0;

    private final Minecraft minecraft;
    private final ClientLevel level;
    private final LocalPlayer player;
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final CommandSourceStack source;
    private final PrintStream out;
    /** Cursor in GUI units. */
    private double mouseX;
    private double mouseY;

    private Main(final Minecraft minecraft, final CommandDispatcher<CommandSourceStack> dispatcher, final String username, final PrintStream out) {
        this.minecraft = minecraft;
        this.dispatcher = dispatcher;
        this.out = out;
        this.source = new CommandSourceStack(out::println);
        this.level = new ClientLevel();
        this.player = new LocalPlayer(level, new GameProfile(UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)), username));
        player.m_6034_(0.5, 64.0, 0.5);
        player.setOnGround(true);
        level.m_104627_(player.m_19879_(), player);
        minecraft.f_91073_ = level;
        minecraft.f_91074_ = player;
    }

    public static void main(final String[] args) throws Exception {
        Path gameDir = Path.of("run");
        String username = "Dev";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            } else if (args[i].equals("--username")) {
                username = args[i + 1];
            }
        }
        final Main client = boot(gameDir, username);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && client.run(line)) {
            // Each line has been acted on.
        }
    }

    public static Main boot(final Path gameDir, final String username) throws IOException, ReflectiveOperationException {
        return boot(gameDir, username, System.out);
    }

    /**
     * Creates the game directory and the client (2560x1440 at GUI scale 2, 1280x720 GUI units: room for the HUD's default layout), loads the mod (once per
     * JVM: a second boot reuses it) and joins the world. Chat lines go to out.
     */
    public static Main boot(final Path gameDir, final String username, final PrintStream out) throws IOException, ReflectiveOperationException {
        Files.createDirectories(gameDir);
        final Minecraft minecraft = new Minecraft(gameDir.toFile(), WIDTH, HEIGHT, GUI_SCALE);
        return new Main(minecraft, ClientModLoader.load(), username, out);
    }

    /** Runs each line of text; stops at "quit". */
    public void runLines(final String text) {
        for (final String line : text.split("\n")) {
            if (!run(line)) {
                return;
            }
        }
    }

    /**
     * Acts on one input line: "/command", "tick [n]", "player key=value…", "key name [down|up]",
     * "mouse x y", "click x y [left|right] [down|up]", "scroll delta", "screenshot file.png".
     * Returns false for "quit".
     */
    public boolean run(final String line) {
        final String input = line.strip();
        final String[] words = input.split("\\s+");
        try {
            if (input.startsWith("/")) {
                command(input.substring(1));
                return true;
            }
            switch (words[0]) {
                case "" -> { }
                case "quit" -> {
                    return false;
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "player" -> player(words);
                case "key" -> {
                    final int key = keyCode(words[1]);
                    press(words.length > 2 ? words[2] : "", down -> keyState(key, down));
                }
                case "mouse" -> moveMouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "click" -> click(words);
                case "scroll" -> scroll(Double.parseDouble(words[1]));
                case "screenshot" -> screenshot(Path.of(words[1]));
                default -> out.println("Unknown input: " + input);
            }
        } catch (final IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("Bad input: " + input + " (" + e.getMessage() + ")");
        } catch (final IOException e) {
            out.println("Failed: " + input + " (" + e.getMessage() + ")");
        }
        return true;
    }

    /** A chat command through the client command dispatcher; a syntax error shows as a failure. */
    private void command(final String command) {
        try {
            dispatcher.execute(command, source);
        } catch (final CommandSyntaxException e) {
            out.println("[error] " + e.getMessage());
        }
    }

    private void tick(final int count) {
        for (int i = 0; i < count; i++) {
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            minecraft.f_91077_ = pick();
            render();
        }
    }

    /** The nearest level entity whose box (0.6 wide, 1.8 tall) the view ray enters within reach, else a miss. */
    private HitResult pick() {
        final Vec3 eye = player.m_146892_();
        final Vec3 look = player.m_20154_();
        Entity nearest = null;
        double nearestDistance = REACH;
        for (final Entity entity : level.entities()) {
            final double distance = entity == player ? -1.0 : rayEntersBox(eye, look, entity.m_20182_());
            if (distance >= 0.0 && distance <= nearestDistance) {
                nearest = entity;
                nearestDistance = distance;
            }
        }
        return nearest != null ? new EntityHitResult(nearest) : new HitResult(HitResult.Type.MISS, eye.m_82549_(look.m_82490_(REACH)));
    }

    /** Distance along the ray to where it enters the box standing at feet, or -1 when it misses it within reach. */
    private static double rayEntersBox(final Vec3 eye, final Vec3 look, final Vec3 feet) {
        final double[] origin = {eye.f_82479_, eye.f_82480_, eye.f_82481_};
        final double[] direction = {look.f_82479_, look.f_82480_, look.f_82481_};
        final double[] min = {feet.f_82479_ - 0.3, feet.f_82480_, feet.f_82481_ - 0.3};
        final double[] max = {feet.f_82479_ + 0.3, feet.f_82480_ + 1.8, feet.f_82481_ + 0.3};
        double near = 0.0;
        double far = REACH;
        for (int axis = 0; axis < 3; axis++) {
            if (direction[axis] == 0.0) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return -1.0;
                }
                continue;
            }
            final double a = (min[axis] - origin[axis]) / direction[axis];
            final double b = (max[axis] - origin[axis]) / direction[axis];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
        }
        return near <= far ? near : -1.0;
    }

    /**
     * One frame: clear, the level stages, then (unless the GUI is hidden) the GUI overlays, the open
     * screen and the end of the GUI.
     */
    private void render() {
        final GuiGraphics graphics = minecraft.beginFrame();
        final Entity view = minecraft.getCameraEntity();
        final Camera camera = new Camera(view instanceof Player viewer ? viewer.m_146892_() : view.m_20182_());
        for (final RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera));
        }
        if (minecraft.f_91066_.f_92062_) {
            return;
        }
        // Cancelling hides the game's own overlays (hotbar, crosshair), which this client doesn't draw.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre());
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_88315_(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
    }

    /** player x= y= z= yaw= pitch= sneak= sprint= ground= hold=<item id> swing=. */
    private void player(final String[] words) {
        for (int i = 1; i < words.length; i++) {
            final String[] pair = words[i].split("=", 2);
            final String value = pair[1];
            switch (pair[0]) {
                case "x" -> player.m_6034_(Double.parseDouble(value), player.m_20186_(), player.m_20189_());
                case "y" -> player.m_6034_(player.m_20185_(), Double.parseDouble(value), player.m_20189_());
                case "z" -> player.m_6034_(player.m_20185_(), player.m_20186_(), Double.parseDouble(value));
                case "yaw" -> {
                    // Turning with the mouse turns view, head and body together.
                    player.m_146922_(Float.parseFloat(value));
                    player.m_5616_(player.m_146908_());
                    player.f_20883_ = player.m_146908_();
                }
                case "pitch" -> player.m_146926_(Float.parseFloat(value));
                case "sneak" -> player.m_20260_(Boolean.parseBoolean(value));
                case "sprint" -> player.setSprinting(Boolean.parseBoolean(value));
                case "ground" -> player.setOnGround(Boolean.parseBoolean(value));
                case "swing" -> player.f_20911_ = Boolean.parseBoolean(value);
                case "hold" -> {
                    final ResourceLocation id = ResourceLocation.m_135820_(value);
                    final Item item = id == null ? null : BuiltInRegistries.f_257033_.m_6612_(id).orElse(null);
                    if (item == null) {
                        throw new IllegalArgumentException("unknown item " + value);
                    }
                    player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(item));
                }
                default -> throw new IllegalArgumentException("unknown player field " + pair[0]);
            }
        }
    }

    private static int keyCode(final String name) {
        return switch (name) {
            case "end" -> GLFW.GLFW_KEY_END;
            case "delete" -> GLFW.GLFW_KEY_DELETE;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "shift", "lshift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "ctrl", "lctrl" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            default -> {
                if (name.length() == 1 && name.charAt(0) >= 'a' && name.charAt(0) <= 'z') {
                    yield GLFW.GLFW_KEY_A + name.charAt(0) - 'a';
                }
                if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
                    yield GLFW.GLFW_KEY_0 + name.charAt(0) - '0';
                }
                throw new IllegalArgumentException("unknown key " + name);
            }
        };
    }

    /** Shift and Control bits of the held modifier keys. */
    private static int modifiers() {
        final int shift = GLFW.glfwGetKey(0L, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS ? GLFW.GLFW_MOD_SHIFT : 0;
        return shift | (GLFW.glfwGetKey(0L, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS ? GLFW.GLFW_MOD_CONTROL : 0);
    }

    /** "down" or "up" sets the state once; anything else presses, ticks once and releases. */
    private void press(final String how, final Consumer<Boolean> state) {
        if (!how.equals("up")) {
            state.accept(true);
        }
        if (how.isEmpty()) {
            tick(1);
        }
        if (!how.equals("down")) {
            state.accept(false);
        }
    }

    private void keyState(final int key, final boolean down) {
        GLFW.setKeyState(key, down);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, modifiers()));
    }

    /** Moves the cursor to x,y in GUI units (the mouse handler holds window pixels). */
    private void moveMouse(final double x, final double y) {
        mouseX = x;
        mouseY = y;
        minecraft.f_91067_.setCursorPos(x * GUI_SCALE, y * GUI_SCALE);
    }

    /** click x y [left|right] [down|up]; without down/up: press, one tick, release. */
    private void click(final String[] words) {
        moveMouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
        final int button = words.length > 3 && words[3].equals("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
        final String how = words.length > 4 ? words[4] : words.length > 3 && !words[3].equals("left") && !words[3].equals("right") ? words[3] : "";
        press(how, down -> buttonState(button, down));
    }

    /** The button event goes to the listeners first; unless one cancels it, an open screen gets the press. */
    private void buttonState(final int button, final boolean down) {
        GLFW.setMouseButtonState(button, down);
        final boolean canceled = MinecraftForge.EVENT_BUS.post(
                new InputEvent.MouseButton.Pre(button, down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, modifiers()));
        if (!canceled && down && minecraft.f_91080_ != null) {
            minecraft.f_91080_.mouseClicked(mouseX, mouseY, button);
        }
    }

    private void scroll(final double delta) {
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta));
    }

    /** Writes the last rendered frame as PNG. */
    private void screenshot(final Path file) throws IOException {
        try (NativeImage image = Screenshot.m_92279_(minecraft.m_91385_())) {
            image.m_85066_(file);
        }
        out.println("Saved screenshot to " + file);
    }
}
