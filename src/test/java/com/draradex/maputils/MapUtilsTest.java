/*
 * Checks MapUtils geometry against known values. It covers great-circle distance and bearings, the
 * short angle between two bearings, and pixel, tile and quadkey conversions that must round-trip.
 * It also covers a bounding box's Mercator centre and a point's distance to the nearest part of a
 * box.
 */
package com.draradex.maputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapUtilsTest {

    @Test
    public void distanceAndBearing() {
        // one degree of latitude on the 6372797.56 m sphere
        assertEquals(111226.3, MapUtils.greatCircleDistanceInMetersUsingWGS84(0, 0, 1, 0), 1.0);
        // A latitude beyond 90 degrees is reported as -1 rather than as a distance.
        assertEquals(-1.0, MapUtils.greatCircleDistanceInMetersUsingWGS84(91, 0, 0, 0), 0.0);
        // Bearings are degrees clockwise from north: east is 90, west 270 and north 0.
        assertEquals(90f, MapUtils.calculateBearing(0, 0, 0, 1), 1e-3f);
        assertEquals(270f, MapUtils.calculateBearing(0, 0, 0, -1), 1e-3f);
        assertEquals(0f, MapUtils.calculateBearing(0, 0, 1, 0), 1e-3f);
    }

    @Test
    public void bearingDifferentialTakesTheShortWayRound() {
        // The differential takes the smaller way round: 350 to 10 crosses north and gives 20, -170
        // is read as 190 and lies 20 from 170, and 0 against 180 gives 180.
        assertEquals(20f, MapUtils.calculateBearingDifferential(10f, 30f), 1e-4f);
        assertEquals(20f, MapUtils.calculateBearingDifferential(350f, 10f), 1e-4f);
        assertEquals(20f, MapUtils.calculateBearingDifferential(10f, 350f), 1e-4f);
        assertEquals(20f, MapUtils.calculateBearingDifferential(-170f, 170f), 1e-4f);
        assertEquals(180f, MapUtils.calculateBearingDifferential(0f, 180f), 1e-4f);
    }

    @Test
    public void pixelTileAndQuadkeyRoundTrip() {
        // At zoom 0 the map is 256 pixels wide, so latitude and longitude 0 fall on pixel 128,
        // 128.
        Pixel2D pixel = MapUtils.geoToPixel(0, 0, 0, null);
        assertEquals(128, pixel.getX());
        assertEquals(128, pixel.getY());
        LatLng origin = MapUtils.pixelToGeo(128, 128, 0, null);
        assertEquals(0.0, origin.getLatitude(), 1e-9);
        assertEquals(0.0, origin.getLongitude(), 1e-9);

        // coordToKey2 builds each digit as the x bit plus twice the y bit, from the high bit down,
        // so x 3, y 1 gives 1 then 3. coordToKey uses its own digits, and keyToCoord reads that
        // form back.
        assertEquals("24", MapUtils.coordToKey(3, 1, 2));
        assertEquals("13", MapUtils.coordToKey2(3, 1, 2));
        Tile3D tile = MapUtils.keyToCoord("24", null);
        assertEquals(3, tile.getX());
        assertEquals(1, tile.getY());
        assertEquals(2, tile.getZ());

        // the caller's tile is filled in place
        double lat = 47.6097, lon = -122.3331;
        Tile3D coord = new Tile3D();
        assertSame(coord, MapUtils.geoToCoord(lat, lon, 15, coord));
        String key = MapUtils.geoToKey(lat, lon, 15);
        assertEquals(15, key.length());
        assertEquals(key, MapUtils.coordToKey(coord.getX(), coord.getY(), 15));
        Tile3D back = MapUtils.keyToCoord(key, new Tile3D());
        assertEquals(coord.getX(), back.getX());
        assertEquals(coord.getY(), back.getY());
        assertEquals(15, back.getZ());

        // A tile's box must contain the point that picked the tile and must cover exactly that one
        // tile at the same level.
        BoundingBox tileBox = MapUtils.calculateBounds(key);
        assertTrue(tileBox.contains(lat, lon));
        assertEquals("[" + key + "]", MapUtils.calculateQuadkeys(tileBox, 15).toString());
    }

    @Test
    public void boundingBoxCentreIsTheMercatorMidpoint() {
        // Arguments read north, west, south, east, as the second box (60, 0, 0, 20) shows with its
        // longitude centre of 10.
        BoundingBox bb = new BoundingBox(10.0, -10.0, -10.0, 10.0);
        LatLng centre = bb.getCenter(15);
        assertEquals(0.0, centre.getLatitude(), 1e-3);
        assertEquals(0.0, centre.getLongitude(), 1e-3);

        // 0..60 degrees: the projected midpoint lies north of 30
        centre = new BoundingBox(60.0, 0.0, 0.0, 20.0).getCenter(15);
        // The midpoint in projected y maps back to about 35.26 degrees, while longitude, which is
        // linear in Mercator, stays at 10.
        assertEquals(35.26, centre.getLatitude(), 0.01);
        assertEquals(10.0, centre.getLongitude(), 1e-3);
    }

    @Test
    public void minDistanceIsToTheNearestPointOfTheBox() {
        BoundingBox bb = new BoundingBox(1.0, 0.0, 0.0, 1.0);
        double degree = MapUtils.greatCircleDistanceInMetersUsingWGS84(0, 0, 1, 0);
        // beyond the top side: to the side, not to the left/right sides' extended lines
        assertEquals(degree, MapUtils.calculateMinDistance(bb, 2, 0.5), 1.0);
        // beyond a corner: to the corner
        assertEquals(MapUtils.greatCircleDistanceInMetersUsingWGS84(2, 2, 1, 1), MapUtils.calculateMinDistance(bb, 2, 2), 1.0);
        // inside: to the nearest side
        assertEquals(MapUtils.greatCircleDistanceInMetersUsingWGS84(0.5, 0.1, 0.5, 0), MapUtils.calculateMinDistance(bb, 0.5, 0.1), 1.0);
    }
}
