package com.draradex.maputils;

/**
 * A box is either empty, with all four bounds null, or fully set. Getters return null on an empty
 * box, and the comparison methods then throw when unboxing.
 */
public class BoundingBox {

    /*
    Indicate bounding box boarders by lat/lng, the Bottom & Top are lat, Left & Right are lng. 
    You can of course use paper and pencil to draw a map and divide it into 4 parts by a cross line, 
    the east-west direction is longitude and the south-north is latitude.
    */
    
    private Double minLon;     
    private Double minLat;
    private Double maxLon;
    private Double maxLat;
    
    public BoundingBox() {
    }

    public BoundingBox(BoundingBox bb) {
        minLon = bb.getLeft();
        minLat = bb.getBottom();
        maxLon = bb.getRight();
        maxLat = bb.getTop();
    }
    
    /**
     * Arguments run top, left, bottom, right, which is not the field order.
     */
    public BoundingBox(Double maxLat, Double minLon, Double minLat, Double maxLon) {
        this.minLon = minLon;
        this.minLat = minLat;
        this.maxLon = maxLon;
        this.maxLat = maxLat;
    }
    
    /**
     * Adding the two opposite corners grows this box to cover the other one.
     */
    public void add(BoundingBox bb) {
        add(bb.getTop(), bb.getLeft());
        add(bb.getBottom(), bb.getRight());
    }
    
    public void add(Double lat, Double lng) {
        // if all points are set to null then set both the min & max points to the current point
        if (minLon == null && minLat == null && maxLon == null && maxLat == null) {
            minLon = lng;
            minLat = lat;
            maxLon = lng;
            maxLat = lat;
        } 
        // otherwise, evaluate the current point to make sure each min & max is true
        else {
            // A single point cannot be both below the minimum and above the maximum, so else-if is
            // enough.
            if (lat < minLat) {
                minLat = lat;
            } else if (lat > maxLat) {
                maxLat = lat;
            }

            if (lng < minLon) {
                minLon = lng;
            } else if (lng > maxLon) {
                maxLon = lng;
            }
        }
    }
    
    public void clear() {
        minLon = null;
        minLat = null;
        maxLon = null;
        maxLat = null;
    }
    
    /**
     * Edges are inclusive, so a box contains itself.
     */
    public boolean contains(BoundingBox bb) {
        return getLeft() <= bb.getLeft() && getTop() >= bb.getTop() && getRight() >= bb.getRight() && getBottom() <= bb.getBottom();        
    }
    
    public boolean contains(Double lat, Double lon) {
        return getTop() >= lat && getLeft() <= lon && getBottom() <= lat && getRight() >= lon;  
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        
        if (obj instanceof BoundingBox) {
            BoundingBox bb = (BoundingBox) obj;
            isEquals = getTop().equals(bb.getTop()) && getLeft().equals(bb.getLeft()) && getBottom().equals(bb.getBottom()) && getRight().equals(bb.getRight());
        }
        
        return isEquals;
    }

    /**
     * Get the center of a bounding box
     * 
     * @param zoom zoom level
     * @return lat/lng coordinate at the center of the box
     */
    public LatLng getCenter(int zoom) {
    	// The midpoint is taken in Mercator pixels, so its latitude is generally not the average
    	// of top and bottom.
    	Pixel2D topLeftPixel = MapUtils.geoToPixel(getTop(), getLeft(), zoom, null);
    	Pixel2D bottomRightPixel = MapUtils.geoToPixel(getBottom(), getRight(), zoom, null);
    	
    	Pixel2D centerPix = new Pixel2D(topLeftPixel.getX() + (bottomRightPixel.getX() - topLeftPixel.getX()) / 2, topLeftPixel.getY() + (bottomRightPixel.getY() - topLeftPixel.getY()) / 2);
    	
        return MapUtils.pixelToGeo(centerPix.getX(), centerPix.getY(), zoom, null);
    }
    
    public boolean intersects(BoundingBox bb) {
        // Comparisons are strict, so boxes that only share an edge do not intersect.
        return (getLeft() < bb.getRight() && bb.getLeft() < getRight()) && (getTop() > bb.getBottom()) && (bb.getTop()  > getBottom());        
    }
    
    public Double getBottom() {
        return minLat;
    }

    public Double getLeft() {
        return minLon;
    }

    public Double getRight() {
        return maxLon;
    }

    public Double getTop() {
        return maxLat;
    }

    @Override
    public String toString() {
        return "BoundingBox [top=" + getTop() + ", left=" + getLeft() + ", bottom=" + getBottom() + ", right=" + getRight() + "]";
    }
}
