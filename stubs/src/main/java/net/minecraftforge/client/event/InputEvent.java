// Stand-in for Forge's InputEvent (net.minecraftforge.client.event, part of the Forge host): raw keyboard and mouse input.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public final class InputEvent {
    private InputEvent() {
    }

    /** A key press, repeat or release (GLFW key code, scan code, action and modifier bits). */
    public static class Key extends Event {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        public Key(final int key, final int scanCode, final int action, final int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getAction() {
            return action;
        }

        public int getModifiers() {
            return modifiers;
        }
    }

    public abstract static class MouseButton extends Event {
        private final int button;
        private final int action;
        private final int modifiers;

        protected MouseButton(final int button, final int action, final int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getButton() {
            return button;
        }

        public int getAction() {
            return action;
        }

        public int getModifiers() {
            return modifiers;
        }

        /** Posted before the game handles the button; cancelling it keeps the game (and screen) from seeing it. */
        public static class Pre extends MouseButton {
            public Pre(final int button, final int action, final int modifiers) {
                super(button, action, modifiers);
            }
        }
    }

    /** A mouse wheel turn. */
    public static class MouseScrollingEvent extends Event {
        private final double scrollDelta;

        public MouseScrollingEvent(final double scrollDelta) {
            this.scrollDelta = scrollDelta;
        }

        public double getScrollDelta() {
            return scrollDelta;
        }
    }
}
