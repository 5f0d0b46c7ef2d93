package com.draradex.maputils;

/**
 * Global pixel coordinates at a zoom level, y growing southward
 */
public class Pixel2D {
    private int x;
    private int y;

    public Pixel2D() {
    }

    public Pixel2D(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
