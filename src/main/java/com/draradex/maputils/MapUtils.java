package com.draradex.maputils;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * <p>
 * Utility class provides mapping functions
 * </p>
 */
public class MapUtils {
    private static final double DEGREES_TO_RADIANS = Math.PI / 180.0D;
    private static final double EARTH_RADIUS_METERS = 6371008.0D;
    private static final double METERS_PER_SECOND_TO_MILES_PER_HOUR = 2.23693629d;
    private static final double RADIANS_TO_DEGREES = 180.0D / Math.PI;
    private static final int TILE_SIZE = 256;

    /**
     * Haversine central angle between two points given in degrees, returned in radians. For
     * example, one degree of latitude apart gives about 0.01745.
     */
    public static double arcInRadians(double lat1, double lon1, double lat2, double lon2) {
        double sinDeltaLatDiv2 = sin((lat1 - lat2) * DEGREES_TO_RADIANS * 0.5D);
        double sinDeltaLngDiv2 = sin((lon1 - lon2) * DEGREES_TO_RADIANS * 0.5D);
        
        return 2.0D * asin(sqrt((sinDeltaLatDiv2 * sinDeltaLatDiv2)
                                 + (cos(lat1 * DEGREES_TO_RADIANS) * cos(lat2 * DEGREES_TO_RADIANS) * (sinDeltaLngDiv2 * sinDeltaLngDiv2))));
    }
    
    public static float calculateBearing(double StartLatDeg, double StartLongDeg, double EndLatDeg,
            double EndLongDeg) {
        // 0.0174532925 is PI/180, converting degrees to radians.
        double Phi1 = StartLatDeg * 0.0174532925;
        double Phi2 = EndLatDeg * 0.0174532925;
        double DeltaLamb = EndLongDeg * 0.0174532925
                - StartLongDeg * 0.0174532925;
        float Y = (float) (sin(DeltaLamb) * cos(Phi2));
        float X = (float) (cos(Phi1) * sin(Phi2)
                - (sin(Phi1) * cos(Phi2) * cos(DeltaLamb)));
        float Theta = (float) atan2(Y, X);
        // Adding 360 before the modulo maps atan2's (-180, 180] into [0, 360), measured clockwise
        // from north. Due east, from (0,0) to (0,1), gives 90.
        return ((Theta * 180.0F / 3.1415927F) + 360.0F) % 360.0F;
    }
    
    public static float calculateBearingDifferential(float bearingInDegrees1, float bearingInDegrees2) {
        // Swap so bearingInDegrees1 holds the larger bearing.
        if (!(bearingInDegrees2 < bearingInDegrees1)) {
            float temp = bearingInDegrees2;
            bearingInDegrees2 = bearingInDegrees1;
            bearingInDegrees1 = temp;
        }
        float b1 = bearingInDegrees1;
        float b2 = bearingInDegrees2;
        // Shift by 360 when that brings the two bearings closer, so 350 and 10 give 20, not 340.
        if (b1 > 180.0f && abs(b1 - 360.0f - b2) < abs(b1 - b2)) {
            b1 -= 360.0f;
        } else if (b2 < 0.0f && abs(b2 + 360.0f - b1) < abs(b1 - b2)) {
            b2 += 360.0f;
        }
        return abs(b2 - b1);
    }
    
    /**
     * Simple bounds calculation around a point
     * 
     * @param lat latitute
     * @param lon longitude
     * @param radius radius in meters
     * @return
     */
    public static BoundingBox calculateBounds(double lat, double lon, double radius) {
        // Half-widths in degrees. A 1000 m radius gives about 0.008993 degrees of latitude and, at
        // latitude 60, about 0.017986 degrees of longitude.
        double lonDegreeDiff = calculateLongitudeSpanOnSameLatitudeLevel(lat, lon, radius);
        double latDegreeDiff = calculateLatitudeSpanOnSameLongitudialLine(radius);
        
        BoundingBox bb = new BoundingBox();
        bb.add(lat - latDegreeDiff, lon - lonDegreeDiff);
        bb.add(lat + latDegreeDiff, lon + lonDegreeDiff);
        
        return bb;
    }
    
    public static BoundingBox calculateBounds(int coordX, int coordY, int zoom) {
        BoundingBox bb = new BoundingBox();
        
        // The tile's first pixel and its last pixel, TILE_SIZE - 1 further on, bound the box. Tile
        // (1, 2) spans pixels 256-511 across and 512-767 down.
        Pixel2D pixel = coordToPixel(coordX, coordY, null);
        LatLng latlng1 = pixelToGeo(pixel.getX(), pixel.getY(), zoom, null);
        LatLng latlng2 = pixelToGeo(pixel.getX() + TILE_SIZE - 1, pixel.getY() + TILE_SIZE - 1, zoom, null);

        bb.add(latlng1.getLatitude(), latlng1.getLongitude());
        bb.add(latlng2.getLatitude(), latlng2.getLongitude());
        
        return bb;
    }
    
    public static BoundingBox calculateBounds(String quadKey) {
        // Keys use digits 1-4, as made by coordToKey. keyToCoord returns null for any other
        // character, which makes the next line throw.
        Tile3D coord = keyToCoord(quadKey, null);
        return calculateBounds(coord.getX(), coord.getY(), coord.getZ());
    }
    
    public static double calculateLongitudeSpanOnSameLatitudeLevel(double lat, double lon, double radius) {
        double longitudeDiff = 0.0D;
        
        // At the poles cos(lat) is zero, so the span is reported as 0 instead of dividing by zero.
        if (!(lat == 90.0D || lat == -90.0D)) {
            longitudeDiff = (radius * RADIANS_TO_DEGREES / (EARTH_RADIUS_METERS * cos(toRadians(lat))));
        }
        
        return longitudeDiff;
    }
    
    /*
     * Minimum distance, in meters, from a point to the four sides of a bounding box
     */
    public static double calculateMinDistance(BoundingBox bb, double lat, double lon) {
        // set initial min distance to distance between starting point and top side of box
        PointLineDistance pointToSide = calculatePointLineDistance(lon, lat, bb.getLeft(), bb.getTop(), bb.getRight(), bb.getTop());
        // calculatePointLineDistance takes x as longitude and y as latitude, so projected Y is the
        // latitude here. The projection is clipped to the box, which is the nearest point of the
        // side. A point inside the box gets its distance to the nearest side, not zero.
        double min = greatCircleDistanceInMetersUsingWGS84(lat, lon, clip(pointToSide.getProjectedY(), bb.getBottom(), bb.getTop()), clip(pointToSide.getProjectedX(), bb.getLeft(), bb.getRight()));
        
        // calculate new min distance relative to the right side of the box, set it if minimum
        pointToSide = calculatePointLineDistance(lon, lat, bb.getRight(), bb.getTop(), bb.getRight(), bb.getBottom());
        double distance = greatCircleDistanceInMetersUsingWGS84(lat, lon, clip(pointToSide.getProjectedY(), bb.getBottom(), bb.getTop()), clip(pointToSide.getProjectedX(), bb.getLeft(), bb.getRight()));
        if (distance < min) {
            min = distance;
        }

        // calculate new min distance relative to the bottom side of the box, set it if minimum
        pointToSide = calculatePointLineDistance(lon, lat, bb.getRight(), bb.getBottom(), bb.getLeft(), bb.getBottom());
        distance = greatCircleDistanceInMetersUsingWGS84(lat, lon, clip(pointToSide.getProjectedY(), bb.getBottom(), bb.getTop()), clip(pointToSide.getProjectedX(), bb.getLeft(), bb.getRight()));
        if (distance < min) {
            min = distance;
        }
        
        // calculate new min distance relative to the left side of the box, set it if minimum
        pointToSide = calculatePointLineDistance(lon, lat, bb.getLeft(), bb.getBottom(), bb.getLeft(), bb.getTop());
        distance = greatCircleDistanceInMetersUsingWGS84(lat, lon, clip(pointToSide.getProjectedY(), bb.getBottom(), bb.getTop()), clip(pointToSide.getProjectedX(), bb.getLeft(), bb.getRight()));
        if (distance < min) {
            min = distance;
        }
        
        return min;
    }
    
    /*
     * Projects a point onto a line segment and measures the distance to the segment
     */
    public static PointLineDistance calculatePointLineDistance(double x0, double y0, double x1, double y1, double x2, double y2) {
        // The point is (x0, y0) and the segment runs from (x1, y1) to (x2, y2). A zero-length
        // segment returns null.
        double slopeChangeY = y2 - y1;
        double slopeChangeX = x2 - x1;
        
        if (slopeChangeX == 0.0D && slopeChangeY == 0.0D) {
            return null;
        }
        
        PointLineDistance pl = new PointLineDistance();
        
        // Fraction t along the segment where the perpendicular lands: 0 at the first end, 1 at the
        // second. Point (1, 1) on segment (0, 0)-(2, 0) gives t = 0.5, projection (1, 0), distance
        // 1.
        double fraction = (((x0 - x1) * slopeChangeX) + ((y0 - y1) * slopeChangeY)) / ((slopeChangeX * slopeChangeX) + (slopeChangeY * slopeChangeY));
        // The projection lies on the infinite line, so it falls past the ends when t is outside
        // 0..1. Only the distance is clamped to the segment, and it is planar, in input units.
        pl.setProjectedX(x1 + (fraction * slopeChangeX));
        pl.setProjectedY(y1 + (fraction * slopeChangeY));
        
        // point closest to first point
        if (fraction < 0.0D) {
            pl.setDistance(Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2)));
        }
        // point closest to last point
        else if (fraction > 1.0D) {
            pl.setDistance(Math.sqrt(Math.pow(x2 - x0, 2) + Math.pow(y2 - y0, 2)));
        }
        // point closest to middle of line
        else {
            pl.setDistance(Math.sqrt(Math.pow(pl.getProjectedX() - x0, 2) + Math.pow(pl.getProjectedY() - y0, 2)));
        }
        
        return pl;
    }

    /**
     *
     * Calculates a list of quadkeys for a boundingbox within a zoom level
     * @param bb the boundingbox
     * @param zoom the zoom level
     * @return a list of quadkeys
     */
    public static List<String> calculateQuadkeys(BoundingBox bb, int zoom) {
        List<String> quadKeys = new ArrayList<String>();

        // Ranges are inclusive and columns form the outer loop, so keys come column by column. A
        // 2x3 tile range yields 6 keys.
        int[] coordRange = calculateTileRange(bb, zoom);
        for (int x = coordRange[0]; x <= coordRange[2]; x++) {
            for (int y = coordRange[1]; y <= coordRange[3]; y++) {
                quadKeys.add(coordToKey(x, y, zoom));
            }
        }
        
        return quadKeys;
    }
    
    /**
     * 0.000621371 converts meters to miles, so this is one tile's width in miles at that latitude.
     */
    public static double calculateTileDistance(double lat, int zoom) {
        // tile width in miles
        return groundResolution(lat, zoom) * TILE_SIZE * 0.000621371;
    }

    /**
     *
     * Calculates a range of tiles for boundingboxes within a zoom level
     * @param bb the boundingbox
     * @param zoom the zoom level
     * @return an array of tile coordinates in the order of
     * topleft.column, topleft.row, bottomright.column, bottomright.row, followed by the zoom level
     */
    public static int[] calculateTileRange(BoundingBox bb, int zoom) {
        // Tile indices at a zoom run from 0 to 2^zoom - 1, for example 0-3 at zoom 2.
        int tileCount = mapSizeTiles(zoom);

        // Pixel rows grow southward, so the top edge gives the smallest row and the bottom edge
        // the largest.
        Tile3D topLeft = geoToCoord(bb.getTop(), bb.getLeft(), zoom, null);
        Tile3D bottomRight = geoToCoord(bb.getBottom(), bb.getRight(), zoom, null);

        int minColumn = topLeft.getX();
        int maxColumn = bottomRight.getX();
        int minRow = topLeft.getY();
        int maxRow = bottomRight.getY();

        // clip result between MinimumX/Y to MaximumX/Y
        minColumn = Math.max(minColumn, 0);
        maxColumn = Math.min(maxColumn, tileCount - 1);
        minRow = Math.max(minRow, 0);
        maxRow = Math.min(maxRow, tileCount - 1);

        return new int[] { minColumn, minRow, maxColumn, maxRow, zoom };
    }

    /**
     * Clips a number to the specified minimum and maximum values.
     *
     * @param n The number to clip.
     * @param minValue Minimum allowable value.
     * @param maxValue Maximum allowable value.
     * @return A number value clipped to the min and max values provided.
     */
    private static double clip(double n, double minValue, double maxValue) {
        return Math.min(Math.max(n, minValue), maxValue);
    }

    /**
     * Determines the ground resolution (in meters per pixel) at a specified
     * latitude and level of detail.
     *
     * @param latitude Latitude (in degrees) at which to measure the ground resolution.
     * @param levelOfDetail Level of detail.
     * @return The ground resolution, in meters per pixel.
     */
    public static double groundResolution(double latitude, int levelOfDetail) {
        latitude = clip(latitude, -90, 90);
        // At zoom 0 on the equator, 2 * PI * 6371008 / 256 gives about 156,368 meters per pixel.
        // Each zoom level halves it.
        return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * EARTH_RADIUS_METERS / mapSize(levelOfDetail);
    }

    public static Tile3D geoToCoord(double latitude, double longitude, int levelOfDetail, Tile3D coord) {
        Pixel2D pixel = geoToPixel(latitude, longitude, levelOfDetail, null);
        return pixelToCoord(pixel.getX(), pixel.getY(), levelOfDetail, coord);
    }

    /**
     *
     * Converts a latitude/longitude to a quadkey
     * @param latitude latitude in decimal degrees
     * @param longitude longitude in decimal degrees
     * @param levelOfDetail zoom level
     * @return
     */
    public static String geoToKey(double latitude, double longitude, int levelOfDetail) {
        Tile3D coord = geoToCoord(latitude, longitude, levelOfDetail, null);
        return coordToKey(coord.getX(), coord.getY(), levelOfDetail);
    }

    public static String geoToKey2(double latitude, double longitude, int levelOfDetail) {
        Tile3D coord = geoToCoord(latitude, longitude, levelOfDetail, null);
        return coordToKey2(coord.getX(), coord.getY(), levelOfDetail);

    }
    
    /**
     *
     * Converts a latitude/longitude to a pixel
     * @param latitude latitude in decimal degrees
     * @param longitude longitude in decimal degrees
     * @param levelOfDetail zoom level
     * @return
     */
    public static Pixel2D geoToPixel(double latitude, double longitude, int levelOfDetail, Pixel2D pixel) {
        latitude = clip(latitude, -90.0D, 90.0D);
        longitude = clip(longitude, -180.0D, 180.0D);

        double x = (longitude + 180.0D) / 360.0D;
        double sinLatitude = sin(latitude * PI / 180.0D);
        // At exactly +-90 the log is infinite, and the clip below pins such values to the first or
        // last pixel row.
        double y = 0.5D - Math.log((1.0D + sinLatitude) / (1.0D - sinLatitude)) / (4.0D * PI);

        long mapSize = mapSize(levelOfDetail);

        if (pixel == null) {
            pixel = new Pixel2D();
        }

        // Adding 0.5 before the int cast rounds to the nearest pixel. At zoom 0, latitude 0 and
        // longitude 0 land on pixel (128, 128).
        pixel.setX((int)clip(x * mapSize + 0.5D, 0, mapSize - 1));
        pixel.setY((int)clip(y * mapSize + 0.5D, 0, mapSize - 1));

        return pixel;
    }

    /**
     * Determines the distance between two points, in meters
     * 
     * @param lat1 latitude of point #1
     * @param lon1 longitude of point #1
     * @param lat2 latitude of point #2
     * @param lon2 longitude of point #2
     * @return distance between two points
     */
    public static double greatCircleDistanceInMetersUsingWGS84(double lat1, double lon1, double lat2, double lon2) {
        // Out-of-range input returns -1 instead of a distance, so callers must check for a
        // negative result.
        if (Math.abs(lat1) > 90.0D || Math.abs(lon1) > 180.0D || Math.abs(lat2) > 90.0D || Math.abs(lon2) > 180.0D) {
            return -1.0D;
        }
        
        // This radius differs from EARTH_RADIUS_METERS, so results differ slightly from
        // radians2Dist. One degree of latitude gives about 111,226 m.
        return 6372797.560856D * arcInRadians(lat1, lon1, lat2, lon2);
    }
    
    /**
     *
     * Converts key reference to a coordinate (x, y, z)
     * @param key the quadkey
     * @param coord
     * @return the column, row and zoom
     */
    public static Tile3D keyToCoord(String key, Tile3D coord) {
        int numDigits = key.length();
        int x = 0;
        int y = 0;

        // The first character is the most significant bit. The key length becomes the zoom, and an
        // empty key gives tile (0, 0) at zoom 0. Any character other than 1-4 returns null.
        for (int i = numDigits; i > 0; i--) {
            int mask = 1 << (i - 1);
            switch (key.charAt(numDigits - i)) {
                case '1':
                    continue;
                case '2':
                    x |= mask;
                    continue;
                // '4' falls through into '3' to set both bits, so "24" gives x = 3, y = 1.
                case '4':
                    x |= mask;
                case '3':
                    y |= mask;
                    continue;
            }
            
            return null;
        }

        if (coord == null) {
            coord = new Tile3D();
        }

        coord.setX(x);
        coord.setY(y);
        coord.setZ(numDigits);

        return coord;
    }

    /**
     * Determines the map width and height (in pixels) at a specified level
     * of detail.
     *
     * @param levelOfDetail Level of detail.
     * @return The map width and height in pixels.
     */
    public static long mapSize(int levelOfDetail) {
        // Casting to long before shifting keeps zoom 23 and above from overflowing int: 256 << 23
        // is 2,147,483,648.
        return (long) TILE_SIZE << levelOfDetail;
    }

    /**
     * Determines the map width and height (number of tiles) at a specified level
     * of detail.
     *
     * @param levelOfDetail Level of detail.
     * @returns The map width and height in tiles.
     */
    public static int mapSizeTiles(int levelOfDetail) {
        return (int)Math.pow(2, levelOfDetail);
    }
    
    public static Tile3D pixelToCoord(int pixelX, int pixelY, int levelOfDetail, Tile3D coord) {
        if (coord == null) {
            coord = new Tile3D();
        }
        
        // Integer division maps each run of 256 pixels to one tile, so pixel 511 is tile 1.
        coord.setX(pixelX / TILE_SIZE);
        coord.setY(pixelY / TILE_SIZE);
        coord.setZ(levelOfDetail);
        
        return coord;
    }

    /**
     * Converts a pixel to a latitude/longitude value
     * 
     * @param pixelX pixel x value (which can be different from a x lng)
     * @param pixelY pixel y value (which can be different from a y lat)
     * @param zoom zoom current zoom level
     * @return
     */
    public static LatLng pixelToGeo(int pixelX, int pixelY, int zoom, LatLng latlng) {
        // lastPixel is the last pixel index. Dividing by the full size keeps this the inverse of
        // geoToPixel up to rounding, so pixel 0 maps to longitude -180.
        long lastPixel = mapSize(zoom);
        lastPixel--;
        double x = (clip(pixelX, 0, lastPixel) / ((double)lastPixel + 1)) - 0.5D;
        double y = 0.5D - (clip(pixelY, 0, lastPixel) / ((double)lastPixel + 1));

        if (latlng == null) {
            latlng = new LatLng();
        }
        
        latlng.setLatitude(90D - 360D * Math.atan(Math.exp(-y * 2D * Math.PI)) / Math.PI);
        latlng.setLongitude(360D * x);
        
        return latlng;
    }

    public static double convertToMiles(double meters) {
        return meters / 1609.34D;
    }

    public static double convertToMeters(double miles) {
        return miles * 1609.34D;
    }

    public static double convertToMph(float metersPerSecond) {
        return metersPerSecond * METERS_PER_SECOND_TO_MILES_PER_HOUR;
    }

    public static double radians2Dist(double radians) {
        return radians * EARTH_RADIUS_METERS;
    }

    public static double degrees2Dist(double degrees) {
        return radians2Dist(toRadians(degrees));
    }

    public static BoundingBox resizeBounds(BoundingBox bb, float sizeMultiplier, int zoom) {
        // convert the BoundingBox's latitude and longitude values to pixels
        Pixel2D topLeftPixel = geoToPixel(bb.getTop(), bb.getLeft(), zoom, null);
        Pixel2D bottomRightPixel = geoToPixel(bb.getBottom(), bb.getRight(), zoom, null);

        // calculate the length, in pixels, of the bounds
        int xPixelSpan = bottomRightPixel.getX() - topLeftPixel.getX();
        int yPixelSpan = bottomRightPixel.getY() - topLeftPixel.getY();

        // calculate the center pixel
        int xPixelCenter = topLeftPixel.getX() + (xPixelSpan / 2);
        int yPixelCenter = topLeftPixel.getY() + (yPixelSpan / 2);

        // calculate max map size in pixels at the given zoom level
        int pixelCount = (int) mapSize(zoom);

        // calculate the new top left and bottom right pixels
        Pixel2D newTopLeftPixel = new Pixel2D();
        Pixel2D newBottomRightPixel = new Pixel2D();
        // The scaled span is split evenly around the center and clamped to the map. A 100-pixel
        // span with multiplier 1.5 extends 75 pixels each way.
        newTopLeftPixel.setX(Math.max(xPixelCenter - ((int) (xPixelSpan * sizeMultiplier) / 2), 0));
        newTopLeftPixel.setY(Math.max(yPixelCenter - ((int) (yPixelSpan * sizeMultiplier) / 2), 0));
        newBottomRightPixel.setX(Math.min(xPixelCenter + ((int) (xPixelSpan * sizeMultiplier) / 2), pixelCount));
        newBottomRightPixel.setY(Math.min(yPixelCenter + ((int) (yPixelSpan * sizeMultiplier) / 2), pixelCount));

        // convert the new top left and bottom right pixel values to lat/lng
        LatLng topLeftLatLng = pixelToGeo(newTopLeftPixel.getX(), newTopLeftPixel.getY(), zoom, null);
        LatLng bottomRightLatLng = pixelToGeo(newBottomRightPixel.getX(), newBottomRightPixel.getY(), zoom, null);

        // convert the lat/lng values to a new BoundingBox and return it
        BoundingBox newBounds = new BoundingBox();
        newBounds.add(topLeftLatLng.getLatitude(), topLeftLatLng.getLongitude());
        newBounds.add(bottomRightLatLng.getLatitude(), bottomRightLatLng.getLongitude());
        
        return newBounds;
    }
    
    public static double toDegrees(double radians) {
        return radians * RADIANS_TO_DEGREES;
    }

    public static double toRadians(double degrees) {
        return degrees * DEGREES_TO_RADIANS;
    }

    /**
     * Converts a tile xy coordinate into a quadkey at a specified level of detail.
     *
     * @param tx Tile x coordinate.
     * @param ty Tile y coordinate.
     * @param levelOfDetail Level of detail.
     * @return A string containing the quadkey.
     */
    public static String coordToKey(int tx, int ty, int levelOfDetail) {
        StringBuilder key = new StringBuilder();
        for (int i = levelOfDetail; i > 0; i--) {
            char digit = '1';
            // Most significant bit first. Each digit is '1' plus the x bit plus twice the y bit,
            // so tile (3, 1) at zoom 2 gives "24".
            int mask = 1 << (i - 1);
            if ((tx & mask) != 0) {
                digit++;
            }
            if ((ty & mask) != 0) {
                digit++;
                digit++;
            }
            key.append(digit);
        }
        return key.toString();
    }

    /**
     * Converts a tile xy coordinate into a quadkey at a specified level of detail.
     *
     * @param tx Tile x coordinate.
     * @param ty Tile y coordinate.
     * @param levelOfDetail Level of detail.
     * @return A string containing the quadkey.
     */
    public static String coordToKey2(int tx, int ty, int levelOfDetail) {
        StringBuilder key = new StringBuilder();
        for (int i = levelOfDetail; i > 0; i--) {
            // Same layout as coordToKey but with digits 0-3, so its keys cannot be read by
            // keyToCoord.
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tx & mask) != 0) {
                digit++;
            }
            if ((ty & mask) != 0) {
                digit++;
                digit++;
            }
            key.append(digit);
        }
        return key.toString();
    }

    /**
     * Converts a tile xy coordinate into a pixel xy coordinate
     *
     * @param tx Tile x coordinate.
     * @param ty Tile y coordinate.
     * @return
     */
    public static Pixel2D coordToPixel(int tx, int ty, Pixel2D pixel) {
        if (pixel == null) {
            pixel = new Pixel2D();
        }

        pixel.setX(tx * TILE_SIZE);
        pixel.setY(ty * TILE_SIZE);

        return pixel;
    }
    
    private MapUtils() {
        // static
    }

    public static double calculateLatitudeSpanOnSameLongitudialLine(double radius) {
        // Meters along a meridian to degrees: 1000 m is about 0.008993 degrees.
        return radius / EARTH_RADIUS_METERS * RADIANS_TO_DEGREES;
    }
}
