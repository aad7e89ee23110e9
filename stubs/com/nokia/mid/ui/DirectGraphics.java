/*
 * Stand-in for the Nokia UI API (no registry serves it): the drawing calls the game makes beyond
 * MIDP's Graphics. DirectUtils.getDirectGraphics gives one that draws through MIDP's Graphics.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws 16-bit pixels, format TYPE_USHORT_4444_ARGB or 444 (RGB). manipulation is 0,
     * FLIP_HORIZONTAL and a counter-clockwise rotation of 90, 180 or 270 degrees, or their sum.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void setARGBColor(int argbColor);
}
