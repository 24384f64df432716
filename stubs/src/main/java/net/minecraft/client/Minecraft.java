// Stand-in for Minecraft's client (net.minecraft.client, part of the host game): the game's state holder.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

/** The client singleton: game directory, world, player, options, input, window and the frame being drawn. */
public class Minecraft {
    private static Minecraft instance;

    /** Game directory. */
    public final File f_91069_;
    /** Local player (null outside a world). */
    public LocalPlayer f_91074_;
    /** Client world (null outside a world). */
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final Font f_91062_ = new Font();
    /** Open screen (null when none). */
    public Screen f_91080_;
    /** What the crosshair points at (null when nothing was traced). */
    public HitResult f_91077_;

    private final int guiScale;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget;
    private Entity cameraEntity;

    /** Makes the client with a window of the given pixel size and GUI scale; it becomes the singleton. */
    public Minecraft(File gameDirectory, int widthPx, int heightPx, int guiScale) {
        this.f_91069_ = gameDirectory;
        this.guiScale = guiScale;
        this.window = new Window(1L, widthPx, heightPx, guiScale);
        this.mainRenderTarget = new RenderTarget(widthPx, heightPx);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public Window m_91268_() {
        return window;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** Sets the entity the world is viewed from. */
    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    /** Stand-in client hook: the entity the world is viewed from (the player until one is set). */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    /** Opens screen (null closes) unless a ScreenEvent.Opening listener cancels it. */
    public void m_91152_(Screen screen) {
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(screen))) {
            return;
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(f_91062_, window.m_85445_(), window.m_85446_());
        }
    }

    /** Stand-in client hook: starts a frame (clears it to black) and returns a GuiGraphics drawing on it. */
    public GuiGraphics beginFrame() {
        BufferedImage frame = mainRenderTarget.image();
        Graphics2D graphics = frame.createGraphics();
        graphics.setColor(java.awt.Color.BLACK);
        graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        graphics.dispose();
        return new GuiGraphics(frame, guiScale);
    }
}
