// Stand-in for Minecraft's NativeImage (host stub): pixels kept in an int array, one ABGR int per pixel as in the game.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useStbFree is ignored and pixels sit in a zeroed Java array, whereas Minecraft's NativeImage
     * allocates native memory.
     */
    public NativeImage(int width, int height, boolean useStbFree) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels()[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels()[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside image of size " + width + "x" + height);
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
