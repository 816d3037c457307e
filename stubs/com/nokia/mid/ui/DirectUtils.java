/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics fills
 * polygons row by row, each row an RGB image with alpha, so the colour blends over what is drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
            {
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++)
                {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int[] row = new int[0];
                for (int y = top; y < bottom; y++)
                {
                    // Crossings of the scan line through the middle of the row (even-odd rule).
                    int[] cross = new int[nPoints];
                    int count = 0;
                    for (int i = 0; i < nPoints; i++)
                    {
                        int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                        int x2 = xPoints[xOffset + (i + 1) % nPoints], y2 = yPoints[yOffset + (i + 1) % nPoints];
                        if ((y1 <= y) != (y2 <= y))
                        {
                            cross[count++] = x1 + (int) ((long) (x2 - x1) * (2 * (y - y1) + 1) / (2 * (y2 - y1)));
                        }
                    }
                    java.util.Arrays.sort(cross, 0, count);
                    for (int i = 0; i + 1 < count; i += 2)
                    {
                        int width = cross[i + 1] - cross[i];
                        if (width <= 0)
                        {
                            continue;
                        }
                        if (row.length < width)
                        {
                            row = new int[width];
                        }
                        java.util.Arrays.fill(row, 0, width, argbColor);
                        g.drawImage(Image.createRGBImage(row, width, 1, true), cross[i], y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        };
    }
}
