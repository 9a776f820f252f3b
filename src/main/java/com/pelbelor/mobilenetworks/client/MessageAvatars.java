package com.pelbelor.mobilenetworks.client;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Round profile pictures for Messages, drawn with plain fills over the square GramClient images.
 */
final class MessageAvatars {
    private static final int BADGE = 12;
    private static final int BADGE_BLUE = 0xFF197BC3;

    private MessageAvatars() {
    }

    /**
     * Draws a GramClient local image (placeholder while it decodes) and rounds it with the mask.
     */
    static void photo(GuiGraphics g, String localId, int x, int y, int size, int background) {
        // The picture is drawn first, because the mask only paints over it.
        GramClient.image(g, localId, x, y, size);
        mask(g, x, y, size, background);
    }

    /**
     * Paints, row by row, the parts of the square outside its inscribed circle in the background
     * colour, so the picture under it looks round.
     */
    static void mask(GuiGraphics g, int x, int y, int size, int background) {
        for (int row = 0; row < size; row++) {
            int inset = inset(size, row);
            // Middle rows reach the circle's edge and need no fill.
            if (inset <= 0) continue;
            g.fill(x, y + row, x + inset, y + row + 1, background);
            // The right strip mirrors the left one.
            g.fill(x + size - inset, y + row, x + size, y + row + 1, background);
        }
    }

    /**
     * A 12-pixel blue disc with a white tick, its top left corner at (x, y).
     */
    static void verified(GuiGraphics g, int x, int y) {
        for (int row = 0; row < BADGE; row++) {
            int inset = inset(BADGE, row);
            // The badge draws the disc itself rather than masking a square. For example, its first
            // row has inset 4 and spans x + 4 to x + 8.
            g.fill(x + inset, y + row, x + BADGE - inset, y + row + 1, BADGE_BLUE);
        }
        // The tick goes down two steps from (3, 5) and then up four steps to (9, 3), each step
        // a 1x2 pixel block.
        int[][] tick = {{3, 5}, {4, 6}, {5, 7}, {6, 6}, {7, 5}, {8, 4}, {9, 3}};
        for (int[] p : tick) g.fill(x + p[0], y + p[1], x + p[0] + 1, y + p[1] + 2, 0xFFFFFFFF);
    }

    /**
     * Pixels between the square's edge and the circle on the given row, sampled at the row's
     * middle; for example 0 on the middle rows and 10 on the first row of a 28-pixel circle.
     */
    private static int inset(int size, int row) {
        double radius = size / 2.0, dy = row + 0.5 - radius;
        // Since dy is at most radius - 0.5 inside the square, the max only keeps sqrt defined.
        double half = Math.sqrt(Math.max(0, radius * radius - dy * dy));
        return (int) Math.round(radius - half);
    }
}
