// Stand-in for Minecraft's TextureTarget (host stub): an off-screen render target of a given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    /**
     * Both flags are ignored here; Minecraft creates GL buffers.
     */
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(width, height);
    }
}
