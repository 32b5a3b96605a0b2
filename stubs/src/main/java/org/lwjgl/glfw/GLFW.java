// Stand-in for LWJGL 3's GLFW (needs the game's native window): only the members this project calls.
package org.lwjgl.glfw;

import java.util.HashSet;
import java.util.Set;

public final class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_1 = 49;
    public static final int GLFW_KEY_G = 71;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;

    // What is held down: set by the console, as the devices would.
    private static final Set<Integer> KEYS_DOWN = new HashSet<>();
    private static final Set<Integer> MOUSE_BUTTONS_DOWN = new HashSet<>();

    private GLFW() {
    }

    /**
     * The window argument is ignored, unlike GLFW, which reads that window's key. Here the state
     * comes only from setKeyDown, which GLFW lacks.
     */
    public static int glfwGetKey(long window, int key) {
        return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static int glfwGetMouseButton(long window, int button) {
        return MOUSE_BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) KEYS_DOWN.add(key);
        else KEYS_DOWN.remove(key);
    }

    public static void setMouseButtonDown(int button, boolean down) {
        if (down) MOUSE_BUTTONS_DOWN.add(button);
        else MOUSE_BUTTONS_DOWN.remove(button);
    }
}
