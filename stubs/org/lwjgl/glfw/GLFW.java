// Stand-in for LWJGL's GLFW bindings (host stub): only the constants the mod and the stand-in input use.
package org.lwjgl.glfw;

public final class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_KEY_SPACE = 32, GLFW_KEY_ESCAPE = 256, GLFW_KEY_ENTER = 257, GLFW_KEY_BACKSPACE = 259, GLFW_KEY_DELETE = 261,
            GLFW_KEY_RIGHT = 262, GLFW_KEY_LEFT = 263, GLFW_KEY_DOWN = 264, GLFW_KEY_UP = 265, GLFW_KEY_HOME = 268,
            GLFW_KEY_END = 269, GLFW_KEY_KP_ENTER = 335;

    private GLFW() {
    }
}
