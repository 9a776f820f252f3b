// Stand-in for Minecraft's Screenshot (host stub): reading a render target gives an image of its size; nothing is drawn, so its pixels are black.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {
    }

    /**
     * Always black here; Minecraft's copies the target's drawn pixels.
     */
    public static NativeImage takeScreenshot(RenderTarget target) {
        NativeImage image = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++)
            for (int x = 0; x < target.width; x++) image.setPixelRGBA(x, y, 0xFF000000);
        return image;
    }
}
