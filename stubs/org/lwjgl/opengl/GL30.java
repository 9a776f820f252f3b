// Stand-in for LWJGL's OpenGL 3.0 bindings (host stub): framebuffer constants; blits do nothing.
package org.lwjgl.opengl;

public class GL30 extends GL11 {
    public static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6, GL_READ_FRAMEBUFFER = 0x8CA8,
            GL_DRAW_FRAMEBUFFER = 0x8CA9, GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;

    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
            int dstX1, int dstY1, int mask, int filter) {
    }
}
