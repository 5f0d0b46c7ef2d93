package com.draradex.locationengine.lib.geofence;

public class Params extends com.draradex.locationengine.lib.Params
{

   //approx speed while walking (onFoot)
   public static final double GEOFENCE_SPEED_ON_FOOT = 3.1;

   //approx speed while driving (inVehicle)
   public static final double GEOFENCE_SPEED_IN_VEHICLE = 77.67;

   //min distance to maintain between orbited groups
   public static final double GEOFENCE_MIN_ORBIT_DISTANCE_THRESH = 1609.34;

   //min distance to maintain between clustered groups
   public static final double GEOFENCE_MIN_CLUSTER_DISTANCE_THRESH = 536.44;

   /**
    * 60 × 60 × 1000 = 3,600,000 milliseconds, which is one hour.
    */
   public static final long GEOFENCE_MAX_ORBIT_DELAY_TIME = (60L * 60L * 1000L);

   /**
    * The low and high ingress thresholds are the same value, 0.25.
    */
   public static final double GEOFENCE_DISTANCE_INGRESS_THRESH_LOW = 0.25;

   public static final double GEOFENCE_DISTANCE_INGRESS_THRESH_HIGH = 0.25;

   public static final double GEOFENCE_DISTANCE_EGRESS_THRESH_LOW = 0.67;

   public static final double GEOFENCE_DISTANCE_EGRESS_THRESH_HIGH = 2.32;

   public static final boolean GEOFENCE_PASSIVE_FLAG = true;

}
