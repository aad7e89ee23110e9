/*
 * Stand-in for the Nokia UI API (no registry serves it): hands out a DirectGraphics that draws
 * through MIDP's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Graphics so that the Nokia drawing calls work on it. drawPixels widens each 4-bit
 * channel to 8 bits by multiplying by 17, so 15 gives 255, then flips and turns the block. Both
 * drawPixels and fillPolygon paint into an ARGB array that is drawn as one image with its top-left
 * corner at the given point. setARGBColor keeps only the RGB bits.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new MidpDirectGraphics(g);
    }

    private static class MidpDirectGraphics implements DirectGraphics
    {
        private final Graphics g;

        MidpDirectGraphics(Graphics g)
        {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
                int y, int width, int height, int manipulation, int format)
        {
            if (width <= 0 || height <= 0)
                return;
            boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
            int quarterTurns = ((manipulation & (FLIP_HORIZONTAL - 1)) / 90) % 4;
            boolean sideways = (quarterTurns & 1) != 0;
            int outWidth = sideways ? height : width;
            int outHeight = sideways ? width : height;
            boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    int p = pixels[offset + row * scanlength + col];
                    int a = alpha ? ((p >> 12) & 15) * 17 : 255;
                    int colour = (a << 24) | (((p >> 8) & 15) * 17 << 16) | (((p >> 4) & 15) * 17 << 8)
                            | ((p & 15) * 17);
                    // flip first, then turn counter-clockwise
                    int c = flip ? width - 1 - col : col;
                    int outX, outY;
                    switch (quarterTurns)
                    {
                    case 1:
                        outX = row;
                        outY = width - 1 - c;
                        break;
                    case 2:
                        outX = width - 1 - c;
                        outY = height - 1 - row;
                        break;
                    case 3:
                        outX = height - 1 - row;
                        outY = c;
                        break;
                    default:
                        outX = c;
                        outY = row;
                    }
                    argb[outY * outWidth + outX] = colour;
                }
            }
            draw(argb, x, y, outWidth, outHeight, alpha);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                int argbColor)
        {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++)
            {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            if (nPoints < 3 || right <= left || bottom <= top)
                return;
            int width = right - left, height = bottom - top;
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    // even-odd test at the pixel's centre
                    double px = left + col + 0.5, py = top + row + 0.5;
                    boolean inside = false;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                    {
                        double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                        double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                        if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
                            inside = !inside;
                    }
                    if (inside)
                        argb[row * width + col] = argbColor;
                }
            }
            draw(argb, left, top, width, height, true);
        }

        // drawn as an image, so that the clip and the screen's edges hold
        private void draw(int[] argb, int x, int y, int width, int height, boolean alpha)
        {
            g.drawImage(Image.createRGBImage(argb, width, height, alpha), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void setARGBColor(int argbColor)
        {
            g.setColor(argbColor & 0xFFFFFF);
        }
    }
}
