// Stand-in for the GLFW binding (org.lwjgl.glfw, shipped with Minecraft): the game window's keyboard and mouse.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

/** Key and button states are set by the stand-in client; the window handle is not checked. */
public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_REPEAT = 2;

    public static final int GLFW_MOD_SHIFT = 1;
    public static final int GLFW_MOD_CONTROL = 2;

    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;

    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_0 = 48, GLFW_KEY_1 = 49, GLFW_KEY_2 = 50, GLFW_KEY_3 = 51, GLFW_KEY_4 = 52;
    public static final int GLFW_KEY_5 = 53, GLFW_KEY_6 = 54, GLFW_KEY_7 = 55, GLFW_KEY_8 = 56, GLFW_KEY_9 = 57;
    public static final int GLFW_KEY_A = 65, GLFW_KEY_B = 66, GLFW_KEY_C = 67, GLFW_KEY_D = 68, GLFW_KEY_E = 69;
    public static final int GLFW_KEY_F = 70, GLFW_KEY_G = 71, GLFW_KEY_H = 72, GLFW_KEY_I = 73, GLFW_KEY_J = 74;
    public static final int GLFW_KEY_K = 75, GLFW_KEY_L = 76, GLFW_KEY_M = 77, GLFW_KEY_N = 78, GLFW_KEY_O = 79;
    public static final int GLFW_KEY_P = 80, GLFW_KEY_Q = 81, GLFW_KEY_R = 82, GLFW_KEY_S = 83, GLFW_KEY_T = 84;
    public static final int GLFW_KEY_U = 85, GLFW_KEY_V = 86, GLFW_KEY_W = 87, GLFW_KEY_X = 88, GLFW_KEY_Y = 89;
    public static final int GLFW_KEY_Z = 90;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_END = 269;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;

    private static final Set<Integer> KEYS_DOWN = new HashSet<>();
    private static final Set<Integer> BUTTONS_DOWN = new HashSet<>();

    private GLFW() {
    }

    /**
     * Key states here form one set shared by all window handles, whereas GLFW reports the last
     * state recorded for the given window.
     */
    public static int glfwGetKey(long window, int key) {
        return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** The printed name of a letter or digit key (letters lowercase); null for other keys. */
    public static String glfwGetKeyName(int key, int scancode) {
        // GLFW also names punctuation and keypad keys, follows the keyboard layout and reads the
        // scancode when the key is unknown; this stub ignores the scancode and fixes the letters.
        if (key >= GLFW_KEY_A && key <= GLFW_KEY_Z) {
            return String.valueOf((char) (key - GLFW_KEY_A + 'a'));
        }
        return key >= GLFW_KEY_0 && key <= GLFW_KEY_9 ? String.valueOf((char) key) : null;
    }

    /** Stand-in client hook: a key goes down or up. */
    public static void setKeyState(int key, boolean down) {
        if (down) {
            KEYS_DOWN.add(key);
        } else {
            KEYS_DOWN.remove(key);
        }
    }

    /** Stand-in client hook: a mouse button goes down or up. */
    public static void setMouseButtonState(int button, boolean down) {
        if (down) {
            BUTTONS_DOWN.add(button);
        } else {
            BUTTONS_DOWN.remove(button);
        }
    }
}
