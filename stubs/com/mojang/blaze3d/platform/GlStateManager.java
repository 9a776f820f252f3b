// Stand-in for Minecraft's GlStateManager (host stub): GL state calls do nothing.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    /**
     * Does nothing here, unlike Minecraft, which binds the framebuffer.
     */
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _enableScissorTest() {
    }
}
