/*
 * An immutable holder of one rendition's pixel width and height and its horizontal and vertical
 * DPI.
 */
package com.imagetrust.tc.model.object;

/**
 * Pixel size and resolution of one page rendition.
 */
public class RenditionInfo {

    private final int width;
    private final int height;
    /**
     * The resolution is kept per axis; the Example program passes 150 for both.
     */
    private final double dpiX;
    private final double dpiY;

    public RenditionInfo(int width, int height, double dpiX, double dpiY) {
        this.width = width;
        this.height = height;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public double getDpiX() { return dpiX; }
    public double getDpiY() { return dpiY; }
}
