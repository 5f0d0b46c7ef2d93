/*
 * Watches a device that is circling outside nearby geofences and decides when that orbit ends:
 * when it comes within reach of a geofence, or when it stays put too long. It then reports the end
 * to the actor that started it. GEOFENCE_ORBIT_START resets state and asks the geofence monitor
 * for proximity. Each proximity reply either ends the orbit or sets a timer from the travel time
 * to the nearest geofence at an assumed fast speed. When the timer fires, network or coarse
 * detection runs, and passive GPS fixes can pre-empt it. Each accepted fix goes through
 * detectMovement, which fuses near-identical fixes and requests proximity again.
 */
package com.draradex.locationengine.lib.geofence.statemachine.termination;

import com.draradex.locationengine.lib.concurrent.NetworkLocationDurableThreadPool;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnable;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceContext;
import com.draradex.locationengine.lib.geofence.Params;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceBreachData;
import com.draradex.locationengine.lib.geofence.statemachine.feature.GeofenceMonitor;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;
import com.draradex.locationengine.lib.statemachine.feature.LocationDetection;
import com.draradex.locationengine.lib.statemachine.feature.NetworkLocationDetection;
import com.draradex.locationengine.lib.statemachine.feature.PassiveLocationDetection;
import com.draradex.locationengine.lib.util.LocationFilter;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;
import com.draradex.maputils.MapUtils;

import java.util.List;

/**
 * 
 * when we are in an orbit around a geofence, we estimate when we might exit the orbit and then set a
 * timer based on that time.
 */
public class DetectTerminationGeofenceOrbit extends StateMachineActor<LocationEngineGeofenceContext> {

    /**
     * Sent when the device is inside a geofence or within the minimum orbit distance of one; the
     * orbit-end branch of onReplyToMessage forwards it.
     */
    public static final String MESSAGES_GEOFENCE_ORBIT_END = "GEOFENCE_ORBIT_END";

    /**
     * Sent by detectMovement when fixes have stayed within two combined accuracies of the fused
     * position for at least ten minutes.
     */
    public static final String MESSAGES_GEOFENCE_ORBIT_END_STATIONARY = "GEOFENCE_ORBIT_END_STATIONARY";

    /**
     * Received in onMessage to begin monitoring; the sender becomes the reply-to target until the
     * orbit ends.
     */
    public static final String MESSAGES_GEOFENCE_ORBIT_START = "GEOFENCE_ORBIT_START";

    /** The Constant TAG. */
    static final String TAG = "DetectTerminationGeofenceOrbit";

    /** The assumed fast travel speed in meters per second. */
    static final double sFastSpeed = 34.7215968;

    /** The Constant sThrottleTime. */
    static final long sThrottleTime = 1000L * 15L;

    /** The Constant sTimeoutDelayTime. */
    static final long sTimeoutDelayTime = 1000L * 60L * 10L;

    /** The current location. */
    ModelLocationData mCurrentLocation;

    /**
     * Accuracy-weighted average of the fixes seen since the last detected movement. Its timestamp
     * is only set when a fix replaces it, so it marks the start of the current stationary period.
     * It holds the location object itself, so fusing changes that object in place.
     */
    ModelLocationData mFusedPosition;

    /**
     * geofence monitor
     */
    GeofenceMonitor mGeofenceMonitor;

    /**
     * Used instead of network detection when network location is disabled but location is enabled,
     * and as a fallback after odd-numbered network timeouts.
     */
    LocationDetection mCoarseLocationDetection;

    /**
     * network location detection.
     */
    NetworkLocationDetection mNetworkLocationDetection;

    /**
     * Callback run by the thread pool when a scheduled check is due. Network location data
     * arriving through the pool comes in via runOnNetworkLocationData.
     */
    NetworkLocationRunnable mGeofenceOrbitEndDetectRunnable;

    /**
     * Switched on (true) while waiting for the next timer and off (false) while an active
     * detection runs or the orbit has ended.
     */
    PassiveLocationDetection mPassiveLocationDetection;

    /**
     * schedules the periodic orbit end checks.
     */
    NetworkLocationDurableThreadPool mGeofenceOrbitEndDetectThreadPool;

    /**
     * Only asked whether location is enabled, to choose coarse detection or a plain reschedule.
     */
    LocationDataService mLocationDataService;

    /**
     * Only asked whether network location is enabled, to prefer network detection in
     * startLocationDataUpdates.
     */
    NetworkLocationDataService mNetworkLocationDataService;

    /** The wake lock data service. */
    WakeLockDataService mWakeLockDataService;

    /**
     * Consecutive timeouts, or checks with no provider available, since the orbit started or
     * detectMovement last accepted a fix. It sets how long getTimeoutDelayTime returns.
     */
    int mNumTimeouts;

    /**
     * Network detection timeouts since the orbit started or the last network fix. Its parity makes
     * the timeout handler alternate: the 1st, 3rd and later odd timeouts try coarse detection, the
     * even ones just reschedule.
     */
    int mNumNetworkTimeouts;

    /**
     * Instantiates a new detect termination geofence orbit.
     * 
     * @param context the context
     */
    public DetectTerminationGeofenceOrbit(LocationEngineGeofenceContext context) {
        // Creates the pool, callback and detection features once. It takes the services from the
        // context so that onDestroy can release them all.
        super(context);

        // the thread pool
        mGeofenceOrbitEndDetectThreadPool = context.getThreadPoolFactory().createNetworkLocationDurableThreadPool("geofenceOrbitEndDetectThreadPool");

        // the callback
        mGeofenceOrbitEndDetectRunnable = new NetworkLocationRunnable() {
            // Timer expiry: takes the wake lock so the device stays awake while a location is
            // detected. That lock is given back when the next check is scheduled.
            @Override
            public void run() {
                LogUtils.log(TAG, ConfigurableLevel.FINE, "run");

                // The service is null only after onDestroy, so a late timer does nothing.
                if (mWakeLockDataService != null) {
                    mWakeLockDataService.requestWakeLock(TAG);
                } else {
                    return;
                }

                startLocationDataUpdates();
            }

            // Handles a network location delivered through the pool. A rejected or missing fix
            // restarts detection right away instead of waiting for another timer.
            @Override
            public void runOnNetworkLocationData(ModelLocationData networkLocation) {
                LogUtils.log(TAG, ConfigurableLevel.FINE, "runOnNetworkLocationData");

                if (mWakeLockDataService != null) {
                    mWakeLockDataService.requestWakeLock(TAG);
                } else {
                    return;
                }

                // With no current location the baseline timestamp is 0, so any positive timestamp
                // passes the elapsed-time test.
                if (networkLocation != null) {
                    final ModelLocationData previousLocation = mCurrentLocation;
                    final long elapsedTime = networkLocation.getTimestamp() - (previousLocation != null ? (previousLocation.getTimestamp()) : 0);
                    final double accuracy = networkLocation.getAccuracy();
                    final long age = networkLocation.getAge();

                    // filters
                    if ((elapsedTime <= 0) || (accuracy > Params.LOCATION_FILTER_NETWORK_ACCURACY) || (age > Params.LOCATION_FILTER_NETWORK_AGE)) {

                        LogUtils.log(TAG, ConfigurableLevel.FINE, "filtered orbit check location:elapsedTime=" + elapsedTime + ",accuracy=" + accuracy + ",age=" + age);

                        // A rejected fix does not reset the timeout counters; it just asks for a
                        // fresh detection.
                        startLocationDataUpdates();

                        return;
                    }

                    // The accepted fix is fused and proximity is re-requested, which leads back
                    // into detectGeofenceProximity.
                    detectMovement(networkLocation);
                } else {
                    LogUtils.log(TAG, ConfigurableLevel.FINE, "null orbit check location");

                    startLocationDataUpdates();
                }
            }
        };

        // geofence monitor
        mGeofenceMonitor = new GeofenceMonitor(context);

        // location detection
        mCoarseLocationDetection = new LocationDetection(context);

        // network location detection
        mNetworkLocationDetection = new NetworkLocationDetection(context);

        // passive location detection
        mPassiveLocationDetection = new PassiveLocationDetection(context);

        // the location data service
        mLocationDataService = context.getLocationDataService();

        // the network location data service
        mNetworkLocationDataService = context.getNetworkLocationDataService();

        // the wake lock data service
        mWakeLockDataService = context.getWakeLockDataService();
    }

    /**
     * Detect geofence proximity.
     * 
     * @param currentGeofenceBreachList the current geofence breach list
     */
    void detectGeofenceProximity(List<ModelGeofenceBreachData> currentGeofenceBreachList) {
        // Chooses between ending the orbit and arming the next check. It scans every breach, ends
        // the orbit on the first one that is not an egress or is within the minimum orbit
        // distance, and otherwise derives the delay from the nearest distance. A null or empty
        // list gives the maximum orbit delay.
        LogUtils.log(TAG, ConfigurableLevel.FINE, "detectGeofenceProximity");

        // A null list counts as zero breaches.
        final int numCurrentGeofenceBreaches = (currentGeofenceBreachList != null ? currentGeofenceBreachList.size() : 0);
        LogUtils.log(TAG, ConfigurableLevel.FINE, "numGeofenceProximityBreachList=" + numCurrentGeofenceBreaches);

        // with no geofences nearby, just repeat on the maximum timeout
        long delayTime = Params.GEOFENCE_MAX_ORBIT_DELAY_TIME;

        // we will compute the timer based on an assumed fast speed and check again once that timer triggers.
        if (numCurrentGeofenceBreaches > 0) {
            // check if we are within radius of any of the geofences in our near orbit map
            // find nearest geofence
            double minimumGeofenceDistance = Double.MAX_VALUE;
            for (int i = 0; i < numCurrentGeofenceBreaches; i++) {
                final ModelGeofenceBreachData currentGeofenceBreach = currentGeofenceBreachList.get(i);
                // a breach that isn't an egress means we are within a geofence radius,
                // so terminate the orbit
                if (currentGeofenceBreach.isEgress() == false) {
                    LogUtils.log(TAG, ConfigurableLevel.FINE, "ending orbit check: within geofence radius");
                    postMessage(this, MESSAGES_GEOFENCE_ORBIT_END);
                    return;
                }

                // check to see if we are within the orbit radius of the geofence
                final double currentGeofenceDistance = currentGeofenceBreach.getDistance();
                // Because this returns before the minimum is taken, the remaining distance
                // computed below is always positive.
                if (currentGeofenceDistance <= Params.GEOFENCE_MIN_ORBIT_DISTANCE_THRESH) {
                    // terminate orbit
                    LogUtils.log(TAG, ConfigurableLevel.FINE, "ending orbit check: within geofence orbit " + currentGeofenceDistance);
                    postMessage(this, MESSAGES_GEOFENCE_ORBIT_END);
                    return;
                }

                if (currentGeofenceDistance < minimumGeofenceDistance) {
                    minimumGeofenceDistance = currentGeofenceDistance;
                }
            }

            // calculate how long it would take to reach the orbit radius at the fast speed
            final double remainingDistance = minimumGeofenceDistance - Params.GEOFENCE_MIN_ORBIT_DISTANCE_THRESH;
            // Travel time in milliseconds at sFastSpeed, truncated toward zero. For example,
            // 3472.15968 m remaining / 34.7215968 m/s × 1000 = 100000 ms, a 100-second delay.
            final long geofenceEndOrbitTriggerTime = Double.valueOf(remainingDistance / sFastSpeed * 1000.0).longValue();

            // Far geofences are still rechecked no later than the maximum orbit delay.
            delayTime = Math.min(geofenceEndOrbitTriggerTime, Params.GEOFENCE_MAX_ORBIT_DELAY_TIME);
        }

        // enforce a minimum delay
        if (delayTime < 15000L) {
            LogUtils.log(TAG, ConfigurableLevel.FINE, "adjusting delayTime:" + delayTime);
            // A floor of 15 s, the same as sThrottleTime, so a geofence just beyond the threshold
            // does not make the timer fire almost at once.
            delayTime = 15000L;
        }

        // loop again on that time
        LogUtils.log(TAG, ConfigurableLevel.FINE, "scheduling next orbit end check:" + delayTime);
        // This also turns passive detection on and releases the wake lock, ending the current
        // check.
        scheduleNextOrbitEndCheck(delayTime);
    }

    /**
     * Merges the new fix into the fused position, or restarts it. It records the fix as current,
     * clears mNumTimeouts and asks the monitor for proximity with it. The monitor replies
     * GEOFENCE_PROXIMITY, which reschedules or ends the orbit. The stationary early return skips
     * all of that.
     */
    void detectMovement(ModelLocationData latestLocation) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "detectMovement");

        final GeofenceMonitor geofenceMonitor = mGeofenceMonitor;

        if (geofenceMonitor != null) {
            ModelLocationData fusedPosition = mFusedPosition;
            if (fusedPosition == null) {
                // The first fix after orbit start becomes the fused position directly.
                mFusedPosition = latestLocation;
            } else {
                final double rLatitude = fusedPosition.getLatitude();
                final double rLongitude = fusedPosition.getLongitude();
                final double rAccuracy = fusedPosition.getAccuracy();
                final double aLatitude = latestLocation.getLatitude();
                final double aLongitude = latestLocation.getLongitude();
                final double aAccuracy = latestLocation.getAccuracy();
                final double delta = MapUtils.greatCircleDistanceInMetersUsingWGS84(rLatitude, rLongitude, aLatitude, aLongitude);

                final double accuracySquared1 = (rAccuracy * rAccuracy);
                final double accuracySquared2 = (aAccuracy * aAccuracy);
                final double accuracySquared = accuracySquared1 + accuracySquared2;
                final double sigma = Math.sqrt(accuracySquared);
                // Distance measured in combined standard deviations. For example, accuracies 30 m
                // and 40 m give sigma 50 m, so 80 m apart gives n = 1.6 and fusion, while 100 m
                // gives n = 2.0 and a reset.
                final double n = delta / sigma;
                LogUtils.log(TAG, ConfigurableLevel.FINE, "n=" + n);
                if (n >= 2.0) {
                    // Two or more sigmas counts as movement: the new fix starts a fresh fused
                    // position and stationary period.
                    mFusedPosition = latestLocation;
                } else {
                    // stationary for too long ends the orbit
                    final long timestampDiff = latestLocation.getTimestamp() - fusedPosition.getTimestamp();
                    // 600000 ms is ten minutes measured from when the fused position was set.
                    // Fused updates never move that timestamp, so a slowly wandering device still
                    // ends the orbit.
                    if (timestampDiff >= 600000L) {
                        postMessage(this, MESSAGES_GEOFENCE_ORBIT_END_STATIONARY);
                        return;
                    }

                    // Inverse-variance weighting: variance = r²a²/(r²+a²), and the weights below
                    // work out to a²/(r²+a²) and r²/(r²+a²), which sum to 1. With r = 30 and a =
                    // 40: variance 576, new accuracy 24, weights 0.64 and 0.36.
                    final double product = accuracySquared1 * aAccuracy * aAccuracy;
                    final double ars = Math.sqrt(product / accuracySquared);
                    final double variance = ars * ars;

                    // latitude
                    final double rTerm = rLatitude * (variance / accuracySquared1);
                    final double aTerm = aLatitude * (variance / accuracySquared2);
                    final double newLatitude = rTerm + aTerm;
                    fusedPosition.setLatitude(newLatitude);

                    // longitude
                    final double rTermL = rLongitude * (variance / accuracySquared1);
                    final double aTermL = aLongitude * (variance / accuracySquared2);
                    final double newLongitude = rTermL + aTermL;
                    fusedPosition.setLongitude(newLongitude);

                    // accuracy
                    fusedPosition.setAccuracy(ars);

                    LogUtils.log(TAG, ConfigurableLevel.FINE, "fusedPosition=" + fusedPosition);
                }
            }

            // update the current location
            mCurrentLocation = latestLocation;

            // A usable fix ends any run of timeouts, so getTimeoutDelayTime returns to its
            // zero-timeout value.
            mNumTimeouts = 0;

            // check proximity to geofences
            geofenceMonitor.postMessage(this, "GEOFENCE_PROXIMITY", latestLocation);
        }
    }

    /**
     * The ten-minute base delay minus a decay from TimeUtils with rate 0.015 and the current
     * timeout count. The count is increased by each timeout path and cleared by detectMovement and
     * orbit start.
     */
    long getTimeoutDelayTime() {
        final long result = sTimeoutDelayTime - TimeUtils.getDecayTime(sTimeoutDelayTime, 0.015, mNumTimeouts);
        LogUtils.log(TAG, ConfigurableLevel.FINE, "timeoutDelayTime=" + result + ",numTimeouts=" + mNumTimeouts);
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draradex.locationengine.lib.statemachine.StateMachineActor#onDestroy()
     */
    @Override
    protected final void onDestroy() {
        // geofence monitor
        final GeofenceMonitor geofenceMonitor = mGeofenceMonitor;
        // Each owned feature is destroyed and its field nulled. The null checks in the handlers
        // rely on this to ignore callbacks that arrive later.
        if (geofenceMonitor != null) {
            geofenceMonitor.destroy();
            mGeofenceMonitor = null;
        }

        // location data service
        mLocationDataService = null;

        // location detection
        final LocationDetection coarseLocationDetection = mCoarseLocationDetection;
        if (coarseLocationDetection != null) {
            coarseLocationDetection.destroy();
            mCoarseLocationDetection = null;
        }

        // current location
        mCurrentLocation = null;

        // fused position
        mFusedPosition = null;

        // network location data service
        mNetworkLocationDataService = null;

        // network location detection
        final NetworkLocationDetection networkLocationDetection = mNetworkLocationDetection;
        if (networkLocationDetection != null) {
            networkLocationDetection.destroy();
            mNetworkLocationDetection = null;
        }

        // check orbit thread pool
        final NetworkLocationDurableThreadPool geofenceOrbitThreadPool = mGeofenceOrbitEndDetectThreadPool;
        if (geofenceOrbitThreadPool != null) {
            // Destroying the pool stops any pending check from firing into this destroyed actor.
            geofenceOrbitThreadPool.destroy();
            mGeofenceOrbitEndDetectThreadPool = null;
        }

        // runnable
        mGeofenceOrbitEndDetectRunnable = null;

        // passive location detection
        final PassiveLocationDetection passiveLocationDetection = mPassiveLocationDetection;
        if (passiveLocationDetection != null) {
            passiveLocationDetection.destroy();
            mPassiveLocationDetection = null;
        }

        // wake lock service
        final WakeLockDataService wakeLockDataService = mWakeLockDataService;
        // A check or detection still running holds the wake lock taken at orbit start or by the
        // timer callback, so it is released here.
        if (wakeLockDataService != null) {
            wakeLockDataService.removeWakeLock(TAG);
            mWakeLockDataService = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draradex.locationengine.lib.statemachine.StateMachineActor#onMessage( com.draradex.locationengine.lib.statemachine.StateMachineActor,
     * java.lang.String, java.lang.Object)
     */
    @Override
    protected void onMessage(StateMachineActor sender, String message, Object arg) {
        // GEOFENCE_ORBIT_START
        if (message == MESSAGES_GEOFENCE_ORBIT_START) {
            // All three are needed to start; after onDestroy they are null and the start message
            // is ignored.
            final WakeLockDataService wakeLockDataService = mWakeLockDataService;
            final ScheduledDurableThreadPool geofenceOrbitEndDetectThreadPool = mGeofenceOrbitEndDetectThreadPool;
            final GeofenceMonitor geofenceMonitor = mGeofenceMonitor;

            if ((wakeLockDataService == null) || (geofenceOrbitEndDetectThreadPool == null) || (geofenceMonitor == null)) {
                return;
            }

            // reset values
            mNumTimeouts = 0;
            // Clearing the location and counters keeps state from an earlier orbit out of the
            // first delay and fusion.
            mNumNetworkTimeouts = 0;
            mCurrentLocation = null;
            // The next fix starts a fresh fused position, so the stationary timer restarts with
            // this orbit.
            mFusedPosition = null;

            // acquire the wake lock
            wakeLockDataService.requestWakeLock(TAG);

            // hook up for reply message
            setReplyTo(sender, message);

            // resume the thread pool
            geofenceOrbitEndDetectThreadPool.resume();

            // check within geofence radius
            geofenceMonitor.postMessage(this, "GEOFENCE_PROXIMITY");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.draradex.locationengine.lib.statemachine.StateMachineActor#onReplyToMessage( com.draradex.locationengine.lib.statemachine.StateMachineActor,
     * com.draradex.locationengine.lib.statemachine.StateMachineActor, java.lang.String, java.lang.Object)
     */
    @Override
    protected void onReplyToMessage(StateMachineActor actor, StateMachineActor replyTo, String message, Object arg) {
        // GEOFENCE_PROXIMITY
        if (message == "GEOFENCE_PROXIMITY") {
            // Handler order matters for cost only: messages are matched by reference with ==. That
            // works for string literals and constants because Java interns them, but a string
            // built at runtime with the same text would not match.
            detectGeofenceProximity((List<ModelGeofenceBreachData>) arg);
        } else {
            // PASSIVE_LOCATION_DETECTION
            if (message == "PASSIVE_LOCATION_DETECTION") {
                // A null pool means the actor was destroyed, so late passive fixes are dropped.
                final ScheduledDurableThreadPool geofenceOrbitThreadPool = mGeofenceOrbitEndDetectThreadPool;
                if (geofenceOrbitThreadPool == null) {
                    return;
                }

                final ModelLocationData passiveLocation = (ModelLocationData) arg;
                final ModelLocationData currentLocation = mCurrentLocation;
                // Only GPS fixes from the passive provider can pre-empt the timer.
                if (!passiveLocation.isGps()) {
                    LogUtils.log(TAG, ConfigurableLevel.FINE, "passive location filtered:provider=" + passiveLocation.getProviderString());
                    return;
                }

                // With no current location every GPS fix goes on. Otherwise
                // LocationFilter.throttle, given the 15-second throttle time, decides whether this
                // fix is handled.
                if ((currentLocation == null) || LocationFilter.throttle(currentLocation, passiveLocation, sThrottleTime, 1.0)) {
                    final long elapsedTime = passiveLocation.getTimestamp() - (currentLocation != null ? currentLocation.getTimestamp() : 0);
                    final double accuracy = passiveLocation.getAccuracy();
                    final long age = passiveLocation.getAge();

                    // filters
                    if ((elapsedTime <= 0) || (accuracy > Params.LOCATION_FILTER_NETWORK_ACCURACY) || (age > Params.LOCATION_FILTER_NETWORK_AGE)) {
                        LogUtils.log(TAG, ConfigurableLevel.FINE, "filtered passive location:elapsedTime=" + elapsedTime + ",accuracy=" + accuracy + ",age=" + age);

                        return;
                    }

                    // The pending timer is cancelled because detectMovement's proximity reply will
                    // schedule a new one.
                    geofenceOrbitThreadPool.cancel();

                    detectMovement(passiveLocation);
                } else {
                    LogUtils.log(TAG, ConfigurableLevel.FINE, "passive location filtered:provider=" + passiveLocation.getProviderString());
                }
            } else {
                // NETWORK_LOCATION_DETECTION
                // COARSE_LOCATION_DETECTION
                if ((message == "NETWORK_LOCATION_DETECTION") || (message == "COARSE_LOCATION_DETECTION")) {
                    final ModelLocationData networkLocation = (ModelLocationData) arg;

                    if (message == "NETWORK_LOCATION_DETECTION") {
                        // Only a real network fix clears the network timeout parity; a coarse fix
                        // leaves it alone.
                        mNumNetworkTimeouts = 0;
                    }

                    detectMovement(networkLocation);
                } else {
                    // NETWORK_LOCATION_DETECTION_TIMEOUT
                    if (message == "NETWORK_LOCATION_DETECTION_TIMEOUT") {
                        final LocationDataService locationDataService = mLocationDataService;
                        final LocationDetection coarseLocationDetection = mCoarseLocationDetection;
                        final NetworkLocationDurableThreadPool geofenceOrbitEndDetectThreadPool = mGeofenceOrbitEndDetectThreadPool;
                        final NetworkLocationRunnable geofenceOrbitEndDetectRunnable = mGeofenceOrbitEndDetectRunnable;
                        final PassiveLocationDetection passiveLocationDetection = mPassiveLocationDetection;
                        final WakeLockDataService wakeLockDataService = mWakeLockDataService;

                        // Any null means the actor was destroyed, so the timeout is ignored.
                        if ((locationDataService == null) || (coarseLocationDetection == null) || (geofenceOrbitEndDetectThreadPool == null)
                                || (geofenceOrbitEndDetectRunnable == null) || (passiveLocationDetection == null) || (wakeLockDataService == null)) {
                            return;
                        }

                        mNumTimeouts++;
                        mNumNetworkTimeouts++;

                        // On odd-numbered network timeouts with location enabled, a coarse
                        // detection is tried right away. Otherwise the check waits out the timeout
                        // delay, which grows less with each timeout.
                        if (locationDataService.isLocationEnabled() && ((mNumNetworkTimeouts % 2) == 1)) {
                            // kick off another coarse location detection attempt
                            coarseLocationDetection.postMessage(this, "COARSE_LOCATION_DETECTION", mCurrentLocation);
                        } else {
                            // just repeat it
                            scheduleNextOrbitEndCheck(getTimeoutDelayTime());
                        }
                    } else {
                        // LOCATION_DETECTION_TIMEOUT
                        if (message == "LOCATION_DETECTION_TIMEOUT") {
                            // Coarse detection failing leaves no faster fallback, so only the
                            // timeout count and the rescheduled delay change.
                            mNumTimeouts++;

                            scheduleNextOrbitEndCheck(getTimeoutDelayTime());
                        } else {
                            // GEOFENCE_ORBIT_END
                            // GEOFENCE_ORBIT_END_STATIONARY
                            if ((message == MESSAGES_GEOFENCE_ORBIT_END) || (message == MESSAGES_GEOFENCE_ORBIT_END_STATIONARY)) {
                                final PassiveLocationDetection passiveLocationDetection = mPassiveLocationDetection;
                                final ScheduledDurableThreadPool geofenceOrbitEndDetectThreadPool = mGeofenceOrbitEndDetectThreadPool;
                                final WakeLockDataService wakeLockDataService = mWakeLockDataService;

                                // A null service means onDestroy already released everything.
                                if ((passiveLocationDetection == null) || (geofenceOrbitEndDetectThreadPool == null) || (wakeLockDataService == null)) {
                                    return;
                                }

                                // Passive fixes are switched off and the timer suspended first, so
                                // no further check starts after the end is reported.
                                passiveLocationDetection.postMessage(this, "PASSIVE_LOCATION_DETECTION", Boolean.valueOf(false));

                                // Suspension is undone by resume() when the next
                                // GEOFENCE_ORBIT_START arrives.
                                geofenceOrbitEndDetectThreadPool.suspend();

                                // Clearing the reply-to target means later messages are not
                                // forwarded until a new start sets one.
                                setReplyTo(null, null);

                                // propagate to the actor
                                actor.postMessage(actor, message, arg);

                                // release the wake lock
                                wakeLockDataService.removeWakeLock(TAG);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Schedule next orbit end check.
     * 
     * @param delayTime the delay time
     */
    void scheduleNextOrbitEndCheck(long delayTime) {
        // Arms the next check and goes idle: the timer, passive GPS and wake-lock release happen
        // together. Any missing piece, as after onDestroy, makes this a no-op.
        final ScheduledDurableThreadPool geofenceOrbitThreadPool = mGeofenceOrbitEndDetectThreadPool;
        final NetworkLocationRunnable geofenceOrbitRunnable = mGeofenceOrbitEndDetectRunnable;
        final PassiveLocationDetection passiveLocationDetection = mPassiveLocationDetection;
        final WakeLockDataService wakeLockDataService = mWakeLockDataService;

        if ((geofenceOrbitThreadPool == null) || (geofenceOrbitRunnable == null) || (passiveLocationDetection == null) || (wakeLockDataService == null)) {
            return;
        }

        // Schedules the shared callback after delayTime milliseconds. The passive path cancels it
        // when a GPS fix arrives first.
        geofenceOrbitThreadPool.schedule(geofenceOrbitRunnable, delayTime);
        passiveLocationDetection.postMessage(this, "PASSIVE_LOCATION_DETECTION", Boolean.valueOf(true));

        // The wake lock is released now because nothing runs until the timer fires or a passive
        // fix arrives.
        wakeLockDataService.removeWakeLock(TAG);
    }

    /**
     * Start location data updates.
     */
    void startLocationDataUpdates() {
        // get the services
        final NetworkLocationDataService networkLocationDataService = mNetworkLocationDataService;
        // Each of these services and detection features must be present; a null one means the
        // actor was destroyed.
        final LocationDataService locationDataService = mLocationDataService;
        final PassiveLocationDetection passiveLocationDetection = mPassiveLocationDetection;
        final NetworkLocationDetection networkLocationDetection = mNetworkLocationDetection;
        final LocationDetection coarseLocationDetection = mCoarseLocationDetection;

        if ((networkLocationDataService == null) || (locationDataService == null) || (passiveLocationDetection == null)
                || (networkLocationDetection == null) || (coarseLocationDetection == null)) {
            return;
        }

        final boolean networkLocationEnabled = networkLocationDataService.isNetworkLocationEnabled();
        final boolean locationEnabled = locationDataService.isLocationEnabled();
        // Network location is preferred over coarse detection. Passive detection is turned off in
        // both cases while an active request runs.
        if (networkLocationEnabled || locationEnabled) {
            if (networkLocationEnabled) {
                // start detection
                passiveLocationDetection.postMessage(this, "PASSIVE_LOCATION_DETECTION", Boolean.valueOf(false));
                // The current location, or null on the first check, is passed to the detection
                // feature along with the request.
                networkLocationDetection.postMessage(this, "NETWORK_LOCATION_DETECTION", mCurrentLocation);
            } else {
                // start detection
                passiveLocationDetection.postMessage(this, "PASSIVE_LOCATION_DETECTION", Boolean.valueOf(false));
                coarseLocationDetection.postMessage(this, "COARSE_LOCATION_DETECTION", mCurrentLocation);
            }
        } else {
            // nothing is available, so just repeat the timer
            mNumTimeouts++;

            // With no provider enabled, this counts as a timeout and waits the timeout delay
            // before trying again.
            scheduleNextOrbitEndCheck(getTimeoutDelayTime());
        }
    }
}
