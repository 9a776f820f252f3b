/*
 * Draws a small set of flat pixel icons from rectangle fills and outlines, each centred on the
 * given point, so callers pass the middle of a slot rather than a corner. Each enum constant's
 * shape is hard-coded in one switch. app reuses the camera shape on a gradient tile by scaling the
 * pose around the tile's centre. Only the heart reads the filled flag; every other icon draws the
 * same strokes either way.
 */
package com.pelbelor.mobilenetworks.client;

import net.minecraft.client.gui.GuiGraphics;

final class GramIcons {
    enum Icon {
        HEART,
        COMMENT,
        PLUS,
        CAMERA,
        HOME,
        BELL,
        PERSON,
        BACK,
        NEXT,
        DOWN,
        REFRESH,
        TRASH,
        IMAGE,
        CLOSE,
        PIN,
        CHECK
    }

    private GramIcons() {
    }

    /**
     * Fills a size-by-size gradient square, moves the origin to its centre and scales by size/25,
     * so the 18-unit-wide camera fits a 25-unit box. For size 50 the scale is 2 and the camera
     * frame becomes 36 pixels wide. The push/pop pair keeps the transform from leaking into later
     * drawing.
     */
    static void app(GuiGraphics g, int x, int y, int size) {
        g.fillGradient(x, y, x + size, y + size, 0xFFB62B88, 0xFFF49D43);
        g.pose().pushPose();
        g.pose().translate(x + size / 2.0F, y + size / 2.0F, 0);
        float scale = size / 25.0F;
        g.pose().scale(scale, scale, 1);
        draw(g, Icon.CAMERA, 0, 0, 0xFFFFFFFF, false);
        g.pose().popPose();
    }

    /**
     * x and y are the icon's centre and color is a packed ARGB int; shapes reach about ten pixels
     * out from that point.
     */
    static void draw(GuiGraphics g, Icon icon, int x, int y, int color, boolean filled) {
        switch (icon) {
            case HEART -> {
                String[] mask = {
                        "01110001110",
                        "11111011111",
                        "11111111111",
                        "11111111111",
                        "01111111110",
                        "00111111100",
                        "00011111000",
                        "00001110000",
                        "00000100000"
                };
                // Each '1' in the 11-by-9 mask becomes one pixel, with column 5 and row 5 landing
                // on the centre point.
                for (int row = 0; row < mask.length; row++) {
                    for (int col = 0; col < mask[row].length(); col++) {
                        // When not filled, only border cells are drawn: cells on the mask's edge,
                        // or cells with a '0' directly above, below, left or right. The edge tests
                        // come first so the neighbour lookups never index outside the mask. Row 3,
                        // column 5 has '1' on all four sides and is skipped, while row 2, column 5
                        // is drawn because the cell above it is '0'.
                        if (mask[row].charAt(col) == '1' && (filled || row == 0 || row == mask.length - 1
                                || col == 0 || col == 10 || mask[row - 1].charAt(col) == '0' || mask[row + 1].charAt(col) == '0'
                                || mask[row].charAt(col - 1) == '0' || mask[row].charAt(col + 1) == '0')) {
                            g.fill(x - 5 + col, y - 5 + row, x - 4 + col, y - 4 + row, color);
                        }
                    }
                }
            }
            case COMMENT -> {
                g.renderOutline(x - 7, y - 6, 15, 11, color);
                g.fill(x - 5, y + 4, x - 3, y + 8, color);
                g.fill(x - 3, y + 4, x, y + 6, color);
            }
            case PLUS -> {
                g.fill(x - 6, y - 1, x + 7, y + 1, color);
                g.fill(x - 1, y - 6, x + 1, y + 7, color);
            }
            case CAMERA -> {
                g.renderOutline(x - 9, y - 7, 18, 15, color);
                g.renderOutline(x - 4, y - 4, 8, 8, color);
                g.fill(x + 5, y - 5, x + 7, y - 3, color);
            }
            case HOME -> {
                // Roof row i spans x-i to x+i, growing from one pixel at y-7 to 13 pixels at y-1,
                // which matches the 13-pixel-wide body outline below.
                for (int i = 0; i < 7; i++) {
                    g.fill(x - i, y - 7 + i, x + i + 1, y - 6 + i, color);
                }
                g.renderOutline(x - 6, y, 13, 8, color);
                g.fill(x - 1, y + 3, x + 2, y + 8, color);
            }
            case BELL -> {
                g.fill(x - 1, y - 9, x + 2, y - 7, color);
                g.fill(x - 3, y - 7, x + 4, y - 5, color);
                g.fill(x - 5, y - 5, x - 3, y - 3, color);
                g.fill(x + 4, y - 5, x + 6, y - 3, color);
                g.fill(x - 6, y - 3, x - 4, y + 4, color);
                g.fill(x + 5, y - 3, x + 7, y + 4, color);
                g.fill(x - 8, y + 4, x + 9, y + 6, color);
                g.fill(x - 1, y + 7, x + 2, y + 9, color);
            }
            case PERSON -> {
                g.fill(x - 2, y - 8, x + 3, y - 6, color);
                g.fill(x - 4, y - 6, x - 2, y - 2, color);
                g.fill(x + 3, y - 6, x + 5, y - 2, color);
                g.fill(x - 2, y - 2, x + 3, y, color);
                g.fill(x - 4, y + 2, x + 5, y + 4, color);
                g.fill(x - 7, y + 4, x - 4, y + 8, color);
                g.fill(x + 5, y + 4, x + 8, y + 8, color);
                g.fill(x - 7, y + 8, x + 8, y + 10, color);
            }
            case BACK, NEXT -> {
                // The sign mirrors one chevron. For NEXT the 2-by-2 blocks start at x+3 and step
                // left as they spread up and down, so the point faces right; BACK starts at x-3
                // and faces left.
                int sign = icon == Icon.BACK ? -1 : 1;
                for (int i = 0; i < 6; i++) {
                    int px = x + sign * (3 - i);
                    g.fill(px, y - i, px + 2, y - i + 2, color);
                    g.fill(px, y + i, px + 2, y + i + 2, color);
                }
            }
            case DOWN -> {
                for (int i = 0; i < 5; i++) {
                    g.fill(x - 5 + i, y - 2 + i, x - 3 + i, y + i, color);
                    g.fill(x + 4 - i, y - 2 + i, x + 6 - i, y + i, color);
                }
            }
            case REFRESH -> {
                g.fill(x - 3, y - 7, x + 3, y - 5, color);
                g.fill(x - 6, y - 5, x - 3, y - 3, color);
                g.fill(x - 8, y - 3, x - 6, y + 3, color);
                g.fill(x - 6, y + 3, x - 3, y + 5, color);
                g.fill(x - 3, y + 5, x + 3, y + 7, color);
                g.fill(x + 3, y + 3, x + 6, y + 5, color);
                g.fill(x + 5, y, x + 7, y + 3, color);
                g.fill(x + 3, y - 5, x + 6, y - 3, color);
                // Arrowhead on the ring: row i runs from x+8-i to x+9, so the rows widen from one
                // to five pixels going down.
                for (int i = 0; i < 5; i++) {
                    g.fill(x + 8 - i, y - 7 + i, x + 9, y - 6 + i, color);
                }
            }
            case TRASH -> {
                g.renderOutline(x - 5, y - 4, 11, 12, color);
                g.fill(x - 7, y - 7, x + 8, y - 5, color);
                g.fill(x - 2, y - 9, x + 3, y - 7, color);
                g.fill(x - 2, y - 1, x - 1, y + 5, color);
                g.fill(x + 2, y - 1, x + 3, y + 5, color);
            }
            case IMAGE -> {
                g.renderOutline(x - 8, y - 7, 17, 15, color);
                for (int i = 0; i < 7; i++) {
                    g.fill(x - 6 + i, y + 4 - i, x - 5 + i, y + 6, color);
                }
                g.fill(x + 4, y - 4, x + 6, y - 2, color);
            }
            case CLOSE -> {
                for (int i = -5; i <= 5; i++) {
                    g.fill(x + i, y + i, x + i + 2, y + i + 2, color);
                    g.fill(x + i, y - i, x + i + 2, y - i + 2, color);
                }
            }
            case PIN -> {
                g.renderOutline(x - 4, y - 7, 9, 9, color);
                for (int i = 0; i < 5; i++) {
                    g.fill(x - 4 + i, y + 2 + i, x + 5 - i, y + 3 + i, color);
                }
            }
            case CHECK -> {
                // A short arm of four blocks descends to the right, then a long arm of eight
                // blocks rises from near its end.
                for (int i = 0; i < 4; i++) {
                    g.fill(x - 6 + i, y + i, x - 4 + i, y + i + 2, color);
                }
                for (int i = 0; i < 8; i++) {
                    g.fill(x - 3 + i, y + 3 - i, x - 1 + i, y + 5 - i, color);
                }
            }
        }
    }
}
