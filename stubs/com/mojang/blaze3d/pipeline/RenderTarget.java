// Stand-in for Minecraft's RenderTarget (host stub): a framebuffer that only keeps its size and an id.
package com.mojang.blaze3d.pipeline;

import java.util.concurrent.atomic.AtomicInteger;

public class RenderTarget {
    private static final AtomicInteger IDS = new AtomicInteger();
    public int width;
    public int height;
    public int frameBufferId;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.frameBufferId = IDS.incrementAndGet();
    }

    /**
     * Does nothing here; Minecraft binds the framebuffer.
     */
    public void bindWrite(boolean setViewport) {
    }

    public void destroyBuffers() {
        frameBufferId = -1;
    }
}
