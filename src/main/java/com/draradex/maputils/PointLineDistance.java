/*
 * Holds the result of projecting a point onto a line segment: the distance and the projected
 * coordinates, boxed so they stay null until set. MapUtils.calculatePointLineDistance fills it
 * through the setters.
 */
package com.draradex.maputils;

import java.io.Serializable;

/**
 * Stores the distance between a point and a line segment
 */
public class PointLineDistance implements Serializable {
    private static final long serialVersionUID = -2445806875446865920L;
    
    private Double distance;
    /**
     * The projection lies on the infinite line and can fall past either end, while distance then
     * measures to the nearer endpoint, so callers clip it.
     */
    private Double projectedX;
    private Double projectedY;

    /**
     * @return PointLineDistance as a String object
     */
    @Override
    public String toString() {
        return "PointLineDistance [distance=" + distance + ", projectedX=" + projectedX + ", projectedY=" + projectedY + "]";
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getProjectedX() {
        return projectedX;
    }

    public void setProjectedX(Double projectedX) {
        this.projectedX = projectedX;
    }

    public Double getProjectedY() {
        return projectedY;
    }

    public void setProjectedY(Double projectedY) {
        this.projectedY = projectedY;
    }   
}
