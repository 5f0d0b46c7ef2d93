/*
 * Collects location fixes in arrival order into a cluster, widening a bounding box around each fix
 * and tracking the min, max and total great-circle distance between consecutive fixes. Only add
 * updates the list, frame and statistics together, and the average and center getters derive their
 * results from that state. The copy constructor carries over only the timestamp and frame, so the
 * copy's list starts empty and its distance statistics start at their initial values.
 */
package com.draradex.locationengine.lib.geofence.model;

import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.MapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModelClusterData implements Serializable {
    private static final long serialVersionUID = 2519754126390386858L;
    private ArrayList<ModelLocationData> locationDataList = new ArrayList<>();
    /**
     * With fewer than two fixes no step is measured, so getMaxDistance returns Double.MIN_VALUE
     * and getMinDistance returns Double.MAX_VALUE.
     */
    private double maxDistance = Double.MIN_VALUE;
    private double minDistance = Double.MAX_VALUE;
    private double totalDistance;
    private long timestamp;
    private BoundingBox frame;

    public ModelClusterData() {

    }

    public ModelClusterData(ModelClusterData copy) {
        this.timestamp = copy.getTimestamp();
        this.frame = new BoundingBox(copy.getFrame());
    }

    public void add(ModelLocationData modelLocationData) {
        if (frame == null) {
            frame = new BoundingBox();
        }
        frame.add(modelLocationData.getLatitude(), modelLocationData.getLongitude());
        // Each step is measured to the last stored fix before the new one is appended: fixes A, B,
        // C with steps of 10 m and 30 m give max 30, min 10 and total 40.
        int size = locationDataList.size();
        if (size > 0) {
            ModelLocationData previous = locationDataList.get(size - 1);
            double distance = MapUtils.greatCircleDistanceInMetersUsingWGS84(
                    previous.getLatitude(),
                    previous.getLongitude(),
                    modelLocationData.getLatitude(),
                    modelLocationData.getLongitude()
            );
            if (distance > maxDistance) {
                maxDistance = distance;
            }
            if (distance < minDistance) {
                minDistance = distance;
            }
            totalDistance += distance;
        }
        locationDataList.add(modelLocationData);
    }

    public double getAverageDistance() {
        double averageDistance = 0;
        int size = locationDataList.size();
        if (size > 1) {
            // Divides by the number of steps, one less than the number of fixes: a 40 m total over
            // three fixes gives 20; zero or one fix gives 0.
            averageDistance = totalDistance / ((size - 1) * 1.0);
        }
        return averageDistance;
    }

    public double getCenterLatitude() {
        // Double.MAX_VALUE marks that no frame exists yet.
        double latitude = Double.MAX_VALUE;
        if (frame != null) {
            latitude = frame.getCenter(14).getLatitude();
        }
        return latitude;
    }

    public double getCenterLongitude() {
        double longitude = Double.MAX_VALUE;
        if (frame != null) {
            longitude = frame.getCenter(14).getLongitude();
        }
        return longitude;
    }

    public int getClusterDataSize() {
        int size = 0;
        if (locationDataList != null) {
            size = locationDataList.size();
        }
        return size;
    }

    /**
     * The live list is returned, so entries added through it skip the frame and distance updates.
     */
    public List<ModelLocationData> getLocationDataList() {
        return locationDataList;
    }

    public double getMaxDistance() {
        return maxDistance;
    }

    public double getMinDistance() {
        return minDistance;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public BoundingBox getFrame() {
        return frame;
    }

    public void setFrame(BoundingBox frame) {
        this.frame = frame;
    }
}
