// Stand-in for Minecraft's Window (host stub): a window of fixed pixel size and GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    /** The size in GUI units, rounded up: 1280 pixels at scale 2 give 640. */
    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
