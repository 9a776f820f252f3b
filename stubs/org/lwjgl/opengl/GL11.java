// Stand-in for LWJGL's OpenGL 1.1 bindings (host stub): there is no GL context, queries answer the default state.
package org.lwjgl.opengl;

import net.minecraft.client.Minecraft;

public class GL11 {
    public static final int GL_COLOR_BUFFER_BIT = 0x4000, GL_VIEWPORT = 0x0BA2, GL_SCISSOR_TEST = 0x0C11, GL_LINEAR = 0x2601;

    public static int glGetInteger(int name) {
        return 0;
    }

    public static void glGetIntegerv(int name, int[] values) {
        // The viewport covers the whole window, as it does outside any render target.
        if (name == GL_VIEWPORT && Minecraft.getInstance() != null) {
            values[2] = Minecraft.getInstance().getWindow().getWidth();
            values[3] = Minecraft.getInstance().getWindow().getHeight();
        }
    }

    public static boolean glIsEnabled(int capability) {
        return false;
    }
}
