// Stand-in for Minecraft's Button widget (net.minecraft.client.gui.components, part of the host game).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A labelled box that runs its action when clicked. */
public final class Button {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Collects label, action and bounds. */
    public static final class Builder {
        private final Component label;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width;
        private int height;

        private Builder(Component label, OnPress onPress) {
            this.label = label;
            this.onPress = onPress;
        }

        /** Bounds: x, y, width, height. */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(this);
        }
    }

    private final Component label;
    private final OnPress onPress;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    private Button(Builder builder) {
        this.label = builder.label;
        this.onPress = builder.onPress;
        this.x = builder.x;
        this.y = builder.y;
        this.width = builder.width;
        this.height = builder.height;
    }

    public static Builder m_253074_(Component label, OnPress onPress) {
        return new Builder(label, onPress);
    }

    /** Draws the box with its label centred. */
    public void render(GuiGraphics graphics, Font font) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF6F6F6F);
        String text = label.getString();
        graphics.m_280488_(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    /** Runs the action if x,y lies inside the box; true if it did. */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) {
            return false;
        }
        onPress.onPress(this);
        return true;
    }
}
