/*
 * Classifies one location fix against one circular geofence, widening the center distance by the
 * combined accuracy to decide whether the fix is confidently inside (ingress) or confidently
 * outside (egress). All classification happens once in the constructor, from the geofence's
 * center, radius and accuracy and the fix's position and accuracy, and those results are final.
 * Only time and speed are set afterwards through setters, and they stay 0 until then.
 */
package com.draradex.locationengine.lib.geofence.model;

import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.maputils.MapUtils;

import java.io.Serializable;

public class ModelGeofenceBreachData implements Serializable {
    private static final long serialVersionUID = -2013824599085280879L;
    private final ModelGeofenceData geofence;
    private final ModelLocationData position;
    private final double sigma0;
    private final double sigma1;
    private final double nSigmaIngress;
    private final double nSigmaEgress;
    private final double distanceCenter;
    private final double distanceMinIngress;
    private final double distanceMaxIngress;
    private final double distanceMinEgress;
    private final double distanceMaxEgress;
    private final boolean ingress;
    private final boolean egress;
    private final double distance;
    private double speed;
    private long time;

    public ModelGeofenceBreachData(ModelGeofenceData geofence, ModelLocationData position, double nIngress, double nEgress) {
        this.geofence = geofence;
        this.position = position;

        double latitude0 = geofence.getLatitude();
        double longitude0 = geofence.getLongitude();
        double sigma0 = geofence.getAccuracy();
        double radius0 = geofence.getRadius();
        double latitude1 = position.getLatitude();
        double longitude1 = position.getLongitude();
        double sigma1 = position.getAccuracy();
        double distanceCenter = MapUtils.greatCircleDistanceInMetersUsingWGS84(latitude0, longitude0, latitude1, longitude1);
        // The two accuracies combine as a root sum of squares: 3 and 4 give a sigma of 5, so an
        // nIngress of 2 gives an ingress margin of 10 m on each side of the center distance.
        double sigma = Math.sqrt(sigma0 * sigma0 + sigma1 * sigma1);
        double nSigmaIngress = nIngress * sigma;
        double nSigmaEgress = nEgress * sigma;
        double distanceMinIngress = distanceCenter - nSigmaIngress;
        double distanceMaxIngress = distanceCenter + nSigmaIngress;
        double distanceMinEgress = distanceCenter - nSigmaEgress;
        double distanceMaxEgress = distanceCenter + nSigmaEgress;
        // The fix counts as inside when even the far edge of the band lies within the radius, or
        // when the near edge drops below zero. With a center distance of 50 m, a margin of 10 m
        // and a radius of 100 m, 60 < 100 marks ingress.
        boolean ingress = distanceMaxIngress < radius0 || distanceMinIngress < 0;
        // The fix counts as outside only when the near edge of the egress band lies beyond the
        // radius: a center distance of 150 m, a margin of 10 m and a radius of 100 m give 140 >
        // 100.
        boolean egress = distanceMinEgress > radius0;

        // Distance is the clearance past the boundary: 100 - 60 = 40 m inside and 140 - 100 = 40 m
        // outside. It stays 0 when neither flag holds, and also when ingress came only from the
        // near edge dropping below zero. Ingress is tested first, so egress sets the distance only
        // when ingress is false.
        double distance = 0;
        if (ingress) {
            if (distanceMaxIngress < radius0) {
                distance = radius0 - distanceMaxIngress;
            }
        }
        else if (egress) {
            distance = distanceMinEgress - radius0;
        }

        this.sigma0 = sigma0;
        this.sigma1 = sigma1;
        this.nSigmaIngress = nSigmaIngress;
        this.nSigmaEgress = nSigmaEgress;
        this.distanceCenter = distanceCenter;
        this.distanceMinIngress = distanceMinIngress;
        this.distanceMaxIngress = distanceMaxIngress;
        this.distanceMinEgress = distanceMinEgress;
        this.distanceMaxEgress = distanceMaxEgress;
        this.ingress = ingress;
        this.egress = egress;
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "ModelGeofenceBreachData{" +
                "geofence=" + geofence +
                ", position=" + position +
                ", sigma0=" + sigma0 +
                ", sigma1=" + sigma1 +
                ", nSigmaIngress=" + nSigmaIngress +
                ", nSigmaEgress=" + nSigmaEgress +
                ", distanceCenter=" + distanceCenter +
                ", distanceMinIngress=" + distanceMinIngress +
                ", distanceMaxIngress=" + distanceMaxIngress +
                ", distanceMinEgress=" + distanceMinEgress +
                ", distanceMaxEgress=" + distanceMaxEgress +
                ", ingress=" + ingress +
                ", egress=" + egress +
                ", distance=" + distance +
                ", time=" + time +
                ", speed=" + speed +
                '}';
    }

    public ModelGeofenceData getGeofence() {
        return geofence;
    }

    public ModelLocationData getPosition() {
        return position;
    }

    public double getSigma0() {
        return sigma0;
    }

    public double getSigma1() {
        return sigma1;
    }

    public double getnSigmaIngress() {
        return nSigmaIngress;
    }

    public double getnSigmaEgress() {
        return nSigmaEgress;
    }

    public double getDistanceCenter() {
        return distanceCenter;
    }

    public double getDistanceMinIngress() {
        return distanceMinIngress;
    }

    public double getDistanceMaxIngress() {
        return distanceMaxIngress;
    }

    public double getDistanceMinEgress() {
        return distanceMinEgress;
    }

    public double getDistanceMaxEgress() {
        return distanceMaxEgress;
    }

    public boolean isIngress() {
        return ingress;
    }

    public boolean isEgress() {
        return egress;
    }

    public double getDistance() {
        return distance;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
