// Stand-in for Minecraft's RenderSystem (host stub): render state calls do nothing.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void disableScissor() {
    }

    /**
     * Does nothing here, unlike Minecraft, which sets the viewport.
     */
    public static void viewport(int x, int y, int width, int height) {
    }
}
