// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screens, part of the host game).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

import java.util.ArrayList;
import java.util.List;

/** A full-window menu with a title and buttons. */
public class Screen {
    protected final Component f_96539_;
    /** Size in GUI units, set when the screen is opened. */
    protected int f_96543_;
    protected int f_96544_;
    protected Font f_96547_;

    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Called when the screen opens: takes font and size, then builds the widgets. */
    public final void init(Font font, int width, int height) {
        this.f_96547_ = font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    /** Builds the widgets; subclasses add theirs after calling this. */
    protected void m_7856_() {
        widgets.clear();
    }

    /** Adds a widget. */
    protected void m_142416_(Button button) {
        widgets.add(button);
    }

    /** Draws background and widgets. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        for (Button button : widgets) {
            button.render(graphics, f_96547_);
        }
    }

    /** Fills the screen with an opaque dark background. */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xFF101010);
    }

    /** Closes this screen. */
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(null);
    }

    /** Is a Control key held. */
    public static boolean m_96637_() {
        return isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    /** Is a Shift key held. */
    public static boolean m_96638_() {
        return isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** Stand-in client hook: a click at x,y (GUI units); a left click inside a button runs its action. */
    public boolean mouseClicked(double x, double y, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }
        // A copy, since an action may rebuild the widgets or close the screen.
        for (Button widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(x, y)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKeyDown(int key) {
        return GLFW.glfwGetKey(Minecraft.m_91087_().m_91268_().m_85439_(), key) == GLFW.GLFW_PRESS;
    }
}
