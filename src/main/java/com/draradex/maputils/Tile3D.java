package com.draradex.maputils;

/**
 * A map tile: x is the column, y the row and z the zoom (level of detail)
 */
public class Tile3D {
    private int x;
    private int y;
    private int z;

    public Tile3D() {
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

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }
}
