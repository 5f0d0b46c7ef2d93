/*
 * Tracks the device position in repeating rounds and turns each accepted position into geofence
 * ingress, egress, passive and proximity broadcasts. A round starts with the update message.
 * startLocationDataUpdates picks GPS or network sampling, and the matching handler keeps the best
 * sample until one passes the accuracy and age limits or a timeout ends sampling. The result goes
 * through setPosition and monitorGeofences. scheduleNextGeofencerUpdate then arms a delayed
 * runnable and a Wi-Fi scan wake-up, and that runnable either starts the next round at once or
 * waits on the significant motion sensor. Hint flags and their previous-round copies are shared by
 * these steps: they tighten thresholds, shorten delays, and hold back an egress from a network
 * position until a second sample confirms it.
 */
package com.draradex.locationengine.lib.geofence;

import static com.draradex.logging.ConfigurableLevel.FINE;

import com.draradex.locationengine.lib.LocationEngineProperties;
import com.draradex.locationengine.lib.concurrent.DurableLocationEngineServiceComponent;
import com.draradex.locationengine.lib.concurrent.DurableThreadPoolFactory;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataService;
import com.draradex.locationengine.lib.geofence.model.ModelClusterData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceBreachData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceLocationData;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.model.ModelSensorDataArray;
import com.draradex.locationengine.lib.model.ModelWifiScanData;
import com.draradex.locationengine.lib.util.LocationFilter;
import com.draradex.locationengine.lib.util.TimeUtils;
import com.draradex.logging.LogUtils;
import com.draradex.maputils.MapUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every handler first copies the fields it needs into locals and does nothing when any of them is
 * null. Calls that arrive before onLocationEngineContext, or after onDestroy, are therefore
 * ignored. The service registers itself with each location, motion and Wi-Fi source as the
 * listener for every interface it implements.
 */
public class LocationEngineGeofenceService extends DurableLocationEngineServiceComponent<LocationEngineGeofenceContext> implements LocationDataService.OnLocationDataListener, NetworkLocationDataService.OnNetworkLocationDataListener, PassiveLocationDataService.OnPassiveLocationDataListener, SignificantMotionDataService.OnSignificantMotionListener, SignificantMotionDataService.OnSignificantMotionTimeoutListener, WifiScanDataService.OnWifiScanDataWakeUpListener, NetworkLocationDataService.OnNetworkLocationUpdateTimeoutListener, LocationDataService.OnLocationUpdateTimeoutListener {

	/**
	 * The five listener interfaces are fed by the matching broadcast methods. Egress, ingress and
	 * passive listeners get the position plus a queue of breaches. Proximity listeners get the
	 * closest breach, or null when a check returned no events. Significant motion listeners get
	 * whether motion counted as detected.
	 */
	public static interface OnGeofenceEgressListener {
		void onGeofenceEgress(ModelGeofenceLocationData geofenceLocationData);
	}

	public static interface OnGeofenceIngressListener {
		void onGeofenceIngress(ModelGeofenceLocationData geofenceLocationData);
	}

	public static interface OnGeofencePassiveListener {
		void onGeofencePassive(ModelGeofenceLocationData geofenceLocationData);
	}

	public static interface OnGeofenceProximityListener {
		void onGeofenceProximity(ModelGeofenceBreachData breach);
	}

	public static interface OnGeofenceSignificantMotionListener {
		void onGeofenceSignificantMotion(boolean detected);
	}

	/**
	 * TAG also names the wake lock. The requests in onStart and in the geofencer update runnable
	 * pair with the removals in scheduleNextGeofencerUpdate and onStop.
	 */
	static final String TAG = "LocationEngineGeofenceService";

	/**
	 * The only message number onMessage answers; sending it starts a new sampling round through
	 * startLocationDataUpdates.
	 */
	static final int MESSAGES_UPDATE_GEOFENCER = 0;

	/**
	 * Milliseconds by which the position timeout is pushed back after each rejected sample. It is
	 * also the base from which the retry delay after timeouts is derived.
	 */
	static final long sTimeoutDelayTime = 60000L;

	/**
	 * Set to 1 by onWifiScanDataWakeUp when the Wi-Fi surroundings changed, and reset to 0 each
	 * time the wake-up is armed. The geofencer update runnable reads it to decide whether to skip
	 * the significant motion sensor.
	 */
	AtomicInteger mSignificantMotionFlag = new AtomicInteger(0);

	/**
	 * When true, monitorGeofences also sends every breach event of a check to the passive
	 * listeners.
	 */
	boolean mDebug;

	LocationEngineProperties mLocationEngineProperties;

	GeofenceDataService mGeofenceDataService;

	LocationDataService mLocationDataService;

	SignificantMotionDataService mSignificantMotionDataService;

	WakeLockDataService mWakeLockDataService;

	WifiScanDataService mWifiScanDataService;

	/**
	 * Idle delay before the next round when no cluster hint or timeout is pending.
	 * detectClusterHint also uses it for the reach radius, dividing by 1000 as if it were
	 * milliseconds.
	 */
	final long mGeofencerUpdateDelayTimeLong;

	/**
	 * Idle delay while a cluster hint is active. While any hint is active, half of it is also the
	 * maximum age of a network sample.
	 */
	final long mGeofencerUpdateDelayTimeShort;

	/**
	 * Best GPS sample of the current round. startLocationDataUpdates seeds it with maximal
	 * accuracy and age so the first real sample replaces it, and it is null while network sampling
	 * is in use.
	 */
	ModelLocationData mCurrentGpsLocation;

	/**
	 * Network counterpart of mCurrentGpsLocation; it is null while GPS sampling is in use.
	 */
	ModelLocationData mCurrentNetworkLocation;

	NetworkLocationDataService mNetworkLocationDataService;

	PassiveLocationDataService mPassiveLocationDataService;

	/**
	 * Holds the last Wi-Fi scan. Each wake-up compares the new scan against it and then replaces
	 * its contents.
	 */
	Queue<ModelWifiScanData> mWifiScanDataQueue = new ConcurrentLinkedQueue<ModelWifiScanData>();

	/**
	 * Counts, per geofence, egresses from network positions that were rolled back while awaiting
	 * confirmation; a one-element array serves as a mutable counter. An entry is removed when the
	 * egress fires or another kind of event arrives for that geofence. timeoutNetworkHint fires
	 * and removes all entries.
	 */
	Map<ModelGeofenceKey, int[]> mEgressConfidences = new ConcurrentHashMap<ModelGeofenceKey, int[]>();

	/**
	 * Last accepted position, set only by setPosition; its timestamp is the reference that every
	 * new sample must exceed.
	 */
	ModelLocationData mPosition;

	/**
	 * Position accepted before mPosition; clusterData compares the two to see whether the provider
	 * switched between GPS and network.
	 */
	ModelLocationData mPosition_0;

	Queue<OnGeofenceEgressListener> mGeofenceEgressListeners = new ConcurrentLinkedQueue<OnGeofenceEgressListener>();

	Queue<OnGeofenceIngressListener> mGeofenceIngressListeners = new ConcurrentLinkedQueue<OnGeofenceIngressListener>();

	Queue<OnGeofencePassiveListener> mGeofencePassiveListeners = new ConcurrentLinkedQueue<OnGeofencePassiveListener>();

	Queue<OnGeofenceProximityListener> mGeofenceProximityListeners = new ConcurrentLinkedQueue<OnGeofenceProximityListener>();

	Queue<OnGeofenceSignificantMotionListener> mGeofenceSignificantMotionListeners = new ConcurrentLinkedQueue<OnGeofenceSignificantMotionListener>();

	/**
	 * Scheduled by scheduleNextGeofencerUpdate on mGeofencerUpdateThreadPool; it decides how the
	 * next round begins.
	 */
	Runnable mGeofencerUpdateRunnable;

	/**
	 * Runs on mPositionUpdateTimeoutThreadPool when sampling takes too long, and forces the best
	 * sample so far to be evaluated.
	 */
	Runnable mPositionUpdateTimeoutRunnable;

	ScheduledDurableThreadPool mGeofencerUpdateThreadPool;

	ScheduledDurableThreadPool mPositionUpdateTimeoutThreadPool;

	/**
	 * 0 while network sampling is active, 1 while GPS sampling is active. stopLocationDataUpdates
	 * and the timeout runnable use it to pick the source to act on.
	 */
	int mProvider;

	/**
	 * Set to 1 when an egress was rolled back and must be confirmed. While it is 1, samples at an
	 * unchanged position are rejected, network age is capped at half the short delay, and a GPS or
	 * network timeout fires the held egresses. The _0 field keeps the previous round's value.
	 */
	int mNetworkHint;

	int mNetworkHint_0;

	/**
	 * Set to 1 after a network timeout when GPS is enabled, so the next startLocationDataUpdates
	 * picks GPS. It is cleared once GPS is chosen, which makes the fallback last one round.
	 */
	int mNetworkTimeout;

	/**
	 * Rounds in a row that ended without a position; setPosition and onStart reset it. While it is
	 * nonzero, the runnable retries at once and scheduleNextGeofencerUpdate uses the timeout-based
	 * delay.
	 */
	int mNumTimeouts;

	/**
	 * Network timeouts since the last accepted network position or onStart; its parity decides
	 * whether onNetworkLocationUpdateTimeout falls back to GPS.
	 */
	int mNumNetworkTimeouts;

	/**
	 * Samples counted in the current network round; reaching MAX_NETWORK_SAMPLES ends the round.
	 * mNumGpsSamples plays the same role for GPS.
	 */
	int mNumNetworkSamples;

	int mNumGpsSamples;

	/**
	 * Set to 1 by detectClusterHint when the two newest clusters move across a geofence edge. It
	 * shortens the next idle delay and, together with mDrivingHint, makes startLocationDataUpdates
	 * choose GPS. The _0 field keeps the previous round's value.
	 */
	int mClusterHint;

	int mClusterHint_0;

	/**
	 * 1 when detectClusterHint judged the movement between the two newest clusters to be at
	 * driving speed, 0 otherwise.
	 */
	int mDrivingHint;

	int mDrivingHint_0;

	/**
	 * Two slots of recent position clusters, filled from index 0 with the newest in the highest
	 * used slot; onStart allocates the array.
	 */
	ModelClusterData[] mClusterDataArray;

	/**
	 * Copies of the two clusters that last raised a cluster hint, kept so that the same pair does
	 * not raise it again.
	 */
	ModelClusterData[] mClusterHintArray;

	/**
	 * Read from the geofencePassiveLocationUpdates property in onStart. When true, passive updates
	 * are requested while waiting between rounds and removed when the next round begins.
	 */
	boolean mPassiveLocationUpdates;

	/**
	 * The two delays are the idle wait between rounds without and with a cluster hint.
	 */
	public LocationEngineGeofenceService(final long geofencerUpdateDelayTimeLong, final long geofencerUpdateDelayTimeShort) {
		super(TAG);
		mGeofencerUpdateDelayTimeLong = geofencerUpdateDelayTimeLong;
		mGeofencerUpdateDelayTimeShort = geofencerUpdateDelayTimeShort;
	}

	/**
	 * Registration and removal lock the same queue that the broadcast methods iterate under, so a
	 * listener set never changes in the middle of a broadcast. registerListener and
	 * unregisterListener are inherited.
	 */
	public void addGeofenceEgressListener(final OnGeofenceEgressListener listener) {
		Queue<OnGeofenceEgressListener> listeners = mGeofenceEgressListeners;
		if (listeners != null) {
			synchronized (listeners) {
				registerListener(listeners, listener);
			}
		}
	}

	public void addGeofenceIngressListener(final OnGeofenceIngressListener listener) {
		Queue<OnGeofenceIngressListener> listeners = mGeofenceIngressListeners;
		if (listeners != null) {
			synchronized (listeners) {
				registerListener(listeners, listener);
			}
		}
	}

	public void addGeofencePassiveListener(final OnGeofencePassiveListener listener) {
		Queue<OnGeofencePassiveListener> listeners = mGeofencePassiveListeners;
		if (listeners != null) {
			synchronized (listeners) {
				registerListener(listeners, listener);
			}
		}
	}

	public void addGeofenceProximityListener(final OnGeofenceProximityListener listener) {
		Queue<OnGeofenceProximityListener> listeners = mGeofenceProximityListeners;
		if (listeners != null) {
			synchronized (listeners) {
				registerListener(listeners, listener);
			}
		}
	}

	public void addGeofenceSignificantMotionListener(final OnGeofenceSignificantMotionListener listener) {
		Queue<OnGeofenceSignificantMotionListener> listeners = mGeofenceSignificantMotionListeners;
		if (listeners != null) {
			synchronized (listeners) {
				registerListener(listeners, listener);
			}
		}
	}

	/**
	 * Each broadcast calls listeners in queue order while holding the queue lock. An exception
	 * from one listener is printed and logged, and the remaining listeners still run. After
	 * onDestroy the queue is null and nothing is sent.
	 */
	protected void broadcastGeofenceEgress(final ModelGeofenceLocationData geofenceLocationData) {
		LogUtils.log(TAG, FINE, "broadcast geofence egress");
		Queue<OnGeofenceEgressListener> listeners = mGeofenceEgressListeners;
		if (listeners != null) {
			synchronized (listeners) {
				for (OnGeofenceEgressListener listener : listeners) {
					try {
						listener.onGeofenceEgress(geofenceLocationData);
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	protected void broadcastGeofenceIngress(final ModelGeofenceLocationData geofenceLocationData) {
		LogUtils.log(TAG, FINE, "broadcast geofence ingress");
		Queue<OnGeofenceIngressListener> listeners = mGeofenceIngressListeners;
		if (listeners != null) {
			synchronized (listeners) {
				for (OnGeofenceIngressListener listener : listeners) {
					try {
						listener.onGeofenceIngress(geofenceLocationData);
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	protected void broadcastGeofencePassive(final ModelGeofenceLocationData geofenceLocationData) {
		LogUtils.log(TAG, FINE, "broadcast geofence passive");
		Queue<OnGeofencePassiveListener> listeners = mGeofencePassiveListeners;
		if (listeners != null) {
			synchronized (listeners) {
				for (OnGeofencePassiveListener listener : listeners) {
					try {
						listener.onGeofencePassive(geofenceLocationData);
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	protected void broadcastGeofenceProximity(final ModelGeofenceBreachData breach) {
		LogUtils.log(TAG, FINE, "broadcast geofence proximity");
		Queue<OnGeofenceProximityListener> listeners = mGeofenceProximityListeners;
		if (listeners != null) {
			synchronized (listeners) {
				for (OnGeofenceProximityListener listener : listeners) {
					try {
						listener.onGeofenceProximity(breach);
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	protected void broadcastGeofenceSignificantMotion(final boolean detected) {
		LogUtils.log(TAG, FINE, "broadcast geofence significant motion:" + detected);
		Queue<OnGeofenceSignificantMotionListener> listeners = mGeofenceSignificantMotionListeners;
		if (listeners != null) {
			synchronized (listeners) {
				for (OnGeofenceSignificantMotionListener listener : listeners) {
					try {
						listener.onGeofenceSignificantMotion(detected);
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	/**
	 * Adds the current position to the newest cluster or starts a new one. The newest cluster is
	 * taken as slot count-of-non-null minus one, which relies on slots filling from index 0. The
	 * position joins that cluster when the cluster is empty, or when the current and previous
	 * positions came from different providers (one GPS, one network). Otherwise a new cluster
	 * stamped with this position's time is started.
	 */
	void clusterData() {
		final ModelLocationData position = mPosition;
		final ModelClusterData[] clusterDataArray = mClusterDataArray;
		final ModelClusterData[] clusterHintArray = mClusterHintArray;
		if ((position != null) && (clusterDataArray != null) && (clusterHintArray != null)) {
			final ModelLocationData position_0 = mPosition_0;
			int numClusterDataArray = 0;
			for (int i = 0; i < clusterDataArray.length; i++) {
				ModelClusterData clusterData = clusterDataArray[i];
				if (clusterData != null) {
					++numClusterDataArray;
				}
			}
			LogUtils.log(TAG, FINE, "numClusterDataArray=" + numClusterDataArray);
			ModelClusterData clusterData = null;
			if (numClusterDataArray > 0) {
				clusterData = clusterDataArray[numClusterDataArray - 1];
			}
			// True only for a provider switch. A previous network position followed by a GPS
			// position stays in one cluster; two GPS positions in a row do not.
			boolean networkCluster = ((position_0 != null) && ((position.isGps() && position_0.isNetwork()) || (position.isNetwork() && position_0.isGps())));
			LogUtils.log(TAG, FINE, "networkCluster=" + (networkCluster ? 1 : 0));
			if ((clusterData != null) && (networkCluster || (clusterData.getClusterDataSize() < 1))) {
				// add to current cluster
				LogUtils.log(TAG, FINE, "clusterDataSize=" + clusterData.getClusterDataSize());
			}
			else {
				clusterData = new ModelClusterData();
				clusterData.setTimestamp(position.getTimestamp());
				// now shift items from index 1 to 0
				if (numClusterDataArray > 1) {
					for (int i = 0; i < numClusterDataArray - 1; i++) {
						clusterDataArray[i] = clusterDataArray[i + 1];
					}
					numClusterDataArray = 1;
				}
				clusterDataArray[numClusterDataArray] = clusterData;
			}
			// The position is added after the branch so a newly created cluster holds it as its
			// first member.
			clusterData.add(position);
		}
	}

	/**
	 * Compares the two newest clusters and raises mClusterHint when their movement suggests
	 * crossing a monitored geofence before the next long-delay round. It needs both cluster slots
	 * filled and runs only from monitorGeofences after a check that returned events.
	 */
	void detectClusterHint() {
		LogUtils.log(TAG, FINE, "detectClusterHint");
		final ModelClusterData[] clusterDataArray = mClusterDataArray;
		final ModelClusterData[] clusterHintArray = mClusterHintArray;
		final GeofenceDataService geofenceDataService = mGeofenceDataService;
		if ((clusterDataArray != null) && (clusterHintArray != null) && (geofenceDataService != null)) {
			final ModelClusterData p0 = clusterDataArray[0];
			final ModelClusterData p1 = clusterDataArray[1];
			if ((p0 != null) && (p1 != null)) {
				final ModelClusterData p_0 = clusterHintArray[0];
				final ModelClusterData p_1 = clusterHintArray[1];
				// A repeated call with the same two clusters does nothing. The copies stored when a
				// hint is raised are compared field by field, so a hint is raised only once per pair
				// of clusters.
				if ((p_0 != null) && (p_0.getTimestamp() == p0.getTimestamp()) && (p_0.getCenterLatitude() == p0.getCenterLatitude()) && (p_0.getCenterLongitude() == p0.getCenterLongitude()) && (p_1 != null) && (p_1.getTimestamp() == p1.getTimestamp()) && (p_1.getCenterLatitude() == p1.getCenterLatitude()) && (p_1.getCenterLongitude() == p1.getCenterLongitude())) {
					LogUtils.log(TAG, FINE, "cluster has not moved since last update");
				}
				else {
					final long t0 = p0.getTimestamp();
					final long t1 = p1.getTimestamp();
					final double latP0 = p0.getCenterLatitude();
					final double lngP0 = p0.getCenterLongitude();
					final double latP1 = p1.getCenterLatitude();
					final double lngP1 = p1.getCenterLongitude();
					final double distance = MapUtils.greatCircleDistanceInMetersUsingWGS84(latP0, lngP0, latP1, lngP1);
					LogUtils.log(TAG, FINE, "t0=" + t0);
					LogUtils.log(TAG, FINE, "t1=" + t1);
					LogUtils.log(TAG, FINE, "p0=" + latP0 + "," + lngP0);
					LogUtils.log(TAG, FINE, "p1=" + latP1 + "," + lngP1);
					LogUtils.log(TAG, FINE, "distance=" + distance);
					// Clusters at the same point skip the whole evaluation, which also avoids
					// computing a speed from zero movement.
					if (distance > 0) {
						// With millisecond timestamps this is metres per second: 300 m between
						// clusters 60000 ms apart gives 1000 * 300 / 60000 = 5 m/s. Driving means
						// the converted value is at least 10 mph.
						final float speed = 1000f * (float) (distance / (t1 - t0));
						final double mph = MapUtils.convertToMph(speed);
						final boolean driving = (mph >= 10);
						LogUtils.log(TAG, FINE, "speed=" + mph + ",driving=" + driving);
						final double clusterSpeed = driving ? Params.GEOFENCE_SPEED_IN_VEHICLE : Params.GEOFENCE_SPEED_ON_FOOT;
						final double clusterSpeedMetersPerSecond = clusterSpeed * 0.44704; // mph * 0.44704 yields m/s
						// Reach radius is how far the device could move at the assumed speed
						// during one long delay. For example, at an assumed 5 mph with a 300000 ms
						// delay: 5 * 0.44704 = 2.2352 m/s, times 300 s = 670.56 m.
						final double p1CircleRadius = clusterSpeedMetersPerSecond * mGeofencerUpdateDelayTimeLong / 1000;
						LogUtils.log(TAG, FINE, "p1CircleRadius=" + p1CircleRadius);
						// The driving hint is set from speed alone, even when no geofence turns
						// out to be threatened.
						mDrivingHint = driving ? 1 : 0;
						for (ModelGeofenceData geofence : geofenceDataService.getMonitoredGeofences()) {
							double latG = geofence.getLatitude();
							double lngG = geofence.getLongitude();
							double radius = geofence.getRadius();
							// A move counts only if it changes the distance to the geofence centre
							// by at least a fifth of the radius, for example 20 m for a 100 m
							// geofence.
							double distanceThreshold = 0.20 * radius;
							final double distanceCenterP0 = MapUtils.greatCircleDistanceInMetersUsingWGS84(latG, lngG, latP0, lngP0);
							final double distanceCenterP1 = MapUtils.greatCircleDistanceInMetersUsingWGS84(latG, lngG, latP1, lngP1);
							LogUtils.log(TAG, FINE, "distanceThreshold=" + distanceThreshold);
							LogUtils.log(TAG, FINE, "distanceCenterP0=" + distanceCenterP0);
							LogUtils.log(TAG, FINE, "distanceCenterP1=" + distanceCenterP1);
							boolean threat = false;
							// Geofences whose centre lies farther than the minimum cluster
							// distance threshold from the newer cluster cannot raise a hint.
							if (distanceCenterP1 <= Params.GEOFENCE_MIN_CLUSTER_DISTANCE_THRESH) {
								if (geofenceDataService.isWithin(geofence)) {
									// Inside the geofence, a threat needs a move away of at least
									// the threshold and a reach circle that is not wholly inside
									// the geofence. Example: radius 100 and centre distances 10
									// then 40 give 30 >= 20. With a reach of 670.56, 40 <= 100 -
									// 670.56 fails, so circleOverlap is not 1 and a threat is
									// raised.
									if (distanceCenterP1 - distanceCenterP0 >= distanceThreshold) {
										int circleOverlap = circleOverlap(distanceCenterP1, radius, p1CircleRadius);
										if (circleOverlap != 1) {
											threat = true;
											LogUtils.log(TAG, FINE, "cluster moving away from geofence; cluster hint detected");
										}
									}
								}
								else {
									// Outside the geofence, a threat needs a move closer of at
									// least the threshold and a reach circle that touches the
									// geofence, meaning circleOverlap is not 0.
									if (distanceCenterP0 - distanceCenterP1 >= distanceThreshold) {
										int circleOverlap = circleOverlap(distanceCenterP1, radius, p1CircleRadius);
										if (circleOverlap != 0) {
											threat = true;
											LogUtils.log(TAG, FINE, "cluster moving towards geofence; cluster hint detected");
										}
									}
								}
								// Storing copies of the pair marks it as handled; several
								// threatened geofences simply rewrite the same copies.
								if (threat) {
									clusterHintArray[0] = new ModelClusterData(p0);
									clusterHintArray[1] = new ModelClusterData(p1);
									mClusterHint = 1;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the geofence check for mPosition with the ingress and egress distance thresholds, then
	 * sorts the returned events into passive, ingress and egress broadcasts. It then decides
	 * whether the round ends normally or a confirming round starts at once.
	 */
	void monitorGeofences() {
		final GeofenceDataService geofenceDataService = mGeofenceDataService;
		final ModelLocationData position = mPosition;
		final Map<ModelGeofenceKey, int[]> egressConfidences = mEgressConfidences;
		if ((geofenceDataService != null) && (position != null) && (egressConfidences != null)) {
			final boolean network = position.isNetwork();
			// The egress threshold drops to the low value only for a network position whose
			// previous round carried a network or cluster hint.
			double d_egress = Params.GEOFENCE_DISTANCE_EGRESS_THRESH_HIGH;
			if (network && (mNetworkHint_0 == 1 || mClusterHint_0 == 1)) {
				d_egress = Params.GEOFENCE_DISTANCE_EGRESS_THRESH_LOW;
			}
			LogUtils.log(TAG, FINE, "networkHint_0=" + mNetworkHint_0 + ",clusterHint_0=" + mClusterHint_0 + ",d_ingress=" + Params.GEOFENCE_DISTANCE_INGRESS_THRESH_HIGH + ",d_egress=" + d_egress);
			Queue<ModelGeofenceData> events = geofenceDataService.monitorGeofences(position, Params.GEOFENCE_DISTANCE_INGRESS_THRESH_HIGH, d_egress);
			// Clustering runs after the check for every position, whether or not events were
			// returned.
			clusterData();
			// With no events, proximity listeners receive null and the round ends normally;
			// detectClusterHint is not run.
			if (events.peek() == null) {
				broadcastGeofenceProximity(null);
				scheduleNextGeofencerUpdate();
			}
			else // fire events
			{
				Queue<ModelGeofenceBreachData> ingress = null;
				Queue<ModelGeofenceBreachData> egress = null;
				Queue<ModelGeofenceBreachData> passive = null;
				if (mDebug) {
					passive = new LinkedList<ModelGeofenceBreachData>();
				}
				int removeEgressConfidences = 0;
				// Long.MAX_VALUE widened to double serves as the starting minimum. The breach with
				// the smallest distance across all events, of any kind, becomes the proximity
				// breach.
				double distance = Long.MAX_VALUE;
				ModelGeofenceBreachData closestBreach = null;
				for (ModelGeofenceData event : events) {
					ModelGeofenceKey key = event.getKey();
					ModelGeofenceBreachData breach = event.getBreach();
					if (passive != null) {
						passive.add(breach);
					}
					if (event.isIngress()) {
						if (ingress == null) {
							ingress = new LinkedList<ModelGeofenceBreachData>();
						}
						ingress.add(breach);
					}
					else {
						if (event.isEgress()) {
							// An egress from a network position with no cluster hint in the
							// previous round needs confirmation. The first time, the counter is 0
							// and 0 + 1 < 2, so the egress is rolled back in the data service,
							// counted and not broadcast. The next time, the counter is 1 and 1 + 1
							// < 2 fails, so the egress is broadcast and the entry removed. GPS
							// egresses, and those after a cluster hint, go out at once.
							if (network && mClusterHint_0 == 0) {
								int[] egressConfidence = egressConfidences.get(key);
								if (egressConfidence == null) {
									egressConfidence = new int[] {
											0 };
									egressConfidences.put(key, egressConfidence);
								}
								LogUtils.log(TAG, FINE, "egressConfidence=" + egressConfidence[0]);
								if (egressConfidence[0] + 1 < 2) {
									++removeEgressConfidences;
									++egressConfidence[0];
									geofenceDataService.rollbackEgress(event);
								}
								else {
									if (egress == null) {
										egress = new LinkedList<ModelGeofenceBreachData>();
									}
									egress.add(breach);
									egressConfidences.remove(key);
								}
							}
							else {
								LogUtils.log(TAG, FINE, "network=" + network + ",clusterHint_0=" + mClusterHint_0);
								if (egress == null) {
									egress = new LinkedList<ModelGeofenceBreachData>();
								}
								egress.add(breach);
								egressConfidences.remove(key);
							}
						}
						else {
							// Any other kind of event for the geofence drops a pending egress
							// confirmation.
							egressConfidences.remove(key);
						}
					}
					double d = breach.getDistance();
					if (d < distance) {
						distance = d;
						closestBreach = breach;
					}
				}
				// Broadcast order is passive, then ingress, then egress, and each is sent only
				// when its queue has entries.
				if ((passive != null) && passive.peek() != null) {
					ModelGeofenceLocationData passiveData = new ModelGeofenceLocationData(position);
					passiveData.setContext("passive");
					passiveData.setGeofenceBreachQueue(passive);
					broadcastGeofencePassive(passiveData);
				}
				if ((ingress != null) && (ingress.peek() != null)) {
					ModelGeofenceLocationData ingressData = new ModelGeofenceLocationData(position);
					ingressData.setContext("ingress");
					ingressData.setGeofenceBreachQueue(ingress);
					broadcastGeofenceIngress(ingressData);
				}
				if ((egress != null) && (egress.peek() != null)) {
					ModelGeofenceLocationData egressData = new ModelGeofenceLocationData(position);
					egressData.setContext("egress");
					egressData.setGeofenceBreachQueue(egress);
					broadcastGeofenceEgress(egressData);
				}
				// A rollback starts a confirming round at once with mNetworkHint set, skipping
				// detectClusterHint, the proximity broadcast and scheduling. The wake lock stays
				// held, because only scheduleNextGeofencerUpdate and onStop remove it.
				if (removeEgressConfidences > 0) {
					LogUtils.log(TAG, FINE, "possible false breach; running geofencer update immediately");
					mNetworkHint = 1;
					sendMessage(MESSAGES_UPDATE_GEOFENCER);
				}
				else {
					// detectClusterHint runs before scheduling so that a new cluster hint already
					// shortens the delay chosen in scheduleNextGeofencerUpdate.
					detectClusterHint();
					broadcastGeofenceProximity(closestBreach);
					scheduleNextGeofencerUpdate();
				}
			}
		}
	}

	/**
	 * Drops every reference, clears the queues and maps, and destroys both thread pools.
	 * Afterwards each method finds null in its snapshot and returns without acting.
	 */
	@Override
	protected final void onDestroy() {
		mSignificantMotionFlag = null;
		mGeofenceDataService = null;
		mLocationDataService = null;
		mLocationEngineProperties = null;
		if (mEgressConfidences != null) {
			mEgressConfidences.clear();
			mEgressConfidences = null;
		}
		if (mClusterDataArray != null) {
			if (mClusterDataArray[0] != null) {
				mClusterDataArray[0] = null;
			}
			if (mClusterDataArray[1] != null) {
				mClusterDataArray[1] = null;
			}
			mClusterDataArray = null;
		}
		if (mClusterHintArray != null) {
			if (mClusterHintArray[0] != null) {
				mClusterHintArray[0] = null;
			}
			if (mClusterHintArray[1] != null) {
				mClusterHintArray[1] = null;
			}
			mClusterHintArray = null;
		}
		mCurrentGpsLocation = null;
		mCurrentNetworkLocation = null;
		mPosition = null;
		mPosition_0 = null;
		mNetworkLocationDataService = null;
		mPassiveLocationDataService = null;
		if (mWifiScanDataQueue != null) {
			mWifiScanDataQueue.clear();
			mWifiScanDataQueue = null;
		}
		if (mGeofenceEgressListeners != null) {
			mGeofenceEgressListeners.clear();
			mGeofenceEgressListeners = null;
		}
		if (mGeofenceIngressListeners != null) {
			mGeofenceIngressListeners.clear();
			mGeofenceIngressListeners = null;
		}
		if (mGeofencePassiveListeners != null) {
			mGeofencePassiveListeners.clear();
			mGeofencePassiveListeners = null;
		}
		if (mGeofenceProximityListeners != null) {
			mGeofenceProximityListeners.clear();
			mGeofenceProximityListeners = null;
		}
		if (mGeofenceSignificantMotionListeners != null) {
			mGeofenceSignificantMotionListeners.clear();
			mGeofenceSignificantMotionListeners = null;
		}
		mGeofencerUpdateRunnable = null;
		mPositionUpdateTimeoutRunnable = null;
		if (mGeofencerUpdateThreadPool != null) {
			mGeofencerUpdateThreadPool.destroy();
			mGeofencerUpdateThreadPool = null;
		}
		if (mPositionUpdateTimeoutThreadPool != null) {
			mPositionUpdateTimeoutThreadPool.destroy();
			mPositionUpdateTimeoutThreadPool = null;
		}
		mSignificantMotionDataService = null;
		mWakeLockDataService = null;
		mWifiScanDataService = null;
	}

	/**
	 * Collects GPS samples for one round. A sample within the GPS accuracy and age limits ends
	 * sampling at once by setting the count to MAX_GPS_SAMPLES. A weaker sample replaces the best
	 * only if it is no less accurate and strictly younger; it also pushes the timeout back and
	 * counts one sample. Once the count equals the maximum, the best sample is checked again and
	 * either becomes the position or the round is handled as a timeout. A null argument comes from
	 * the timeout runnable, which has already set the count to the maximum.
	 */
	@Override
	public void onLocationData(final ModelLocationData locationData) {
		LogUtils.log(TAG, FINE, "onLocationData:" + mNumGpsSamples);
		final ModelLocationData currentLocation = mCurrentGpsLocation;
		final ScheduledDurableThreadPool threadPool = mPositionUpdateTimeoutThreadPool;
		final Runnable runnable = mPositionUpdateTimeoutRunnable;
		// mCurrentGpsLocation is null while network sampling is active, so GPS samples arriving
		// then are ignored.
		if ((currentLocation != null) && (threadPool != null) && (runnable != null)) {
			if (locationData != null) {
				// Only samples newer than the current position pass; with no position yet, the
				// reference time is 0.
				long timeDifferential = locationData.getTimestamp() - (mPosition != null ? mPosition.getTimestamp() : 0);
				if (timeDifferential > 0) {
					// While a network or cluster hint is active, a sample at the same latitude and
					// longitude as the current position is rejected, so that a hint can only be
					// settled by a new reading.
					if ((mPosition == null) || ((mNetworkHint == 0) && (mClusterHint == 0)) || (LocationFilter.notEqualLatLng(locationData, mPosition))) {
						double accuracyMeters = locationData.getAccuracy();
						long age = locationData.getAge();
						if ((accuracyMeters <= Params.LOCATION_FILTER_GPS_ACCURACY) && (age <= Params.LOCATION_FILTER_GPS_AGE)) {
							mCurrentGpsLocation = locationData;
							mNumGpsSamples = Params.MAX_GPS_SAMPLES;
						}
						else {
							LogUtils.log(TAG, FINE, "filtered gps location:accuracy=" + accuracyMeters + ",age=" + age);
							if ((accuracyMeters <= currentLocation.getAccuracy()) && (age < currentLocation.getAge())) {
								mCurrentGpsLocation = locationData;
							}
							threadPool.reschedule(runnable, sTimeoutDelayTime);
							++mNumGpsSamples;
						}
					}
					else {
						LogUtils.log(TAG, FINE, "filtered outdated gps location:networkHint=" + mNetworkHint + ",clusterHint=" + mClusterHint);
						threadPool.reschedule(runnable, sTimeoutDelayTime);
						++mNumGpsSamples;
					}
				}
				else {
					LogUtils.log(TAG, FINE, "filtered gps location:elapsedTime=" + timeDifferential);
					threadPool.reschedule(runnable, sTimeoutDelayTime);
					++mNumGpsSamples;
				}
			}
			if (mNumGpsSamples == Params.MAX_GPS_SAMPLES) {
				ModelLocationData bestLocation = mCurrentGpsLocation;
				// Sampling is stopped and the pending timeout cancelled before the best sample is
				// evaluated.
				stopLocationDataUpdates();
				// A best sample without a positive timestamp is treated as no sample at all.
				if (bestLocation.getTimestamp() > 0) {
					double accuracyMeters = bestLocation.getAccuracy();
					long age = bestLocation.getAge();
					if ((accuracyMeters <= Params.LOCATION_FILTER_GPS_ACCURACY) && (age <= Params.LOCATION_FILTER_GPS_AGE)) {
						setPosition(bestLocation);
						LogUtils.log(TAG, FINE, "currentPosition=" + bestLocation.getTimestamp() + ", " + bestLocation.getProviderString() + ", " + bestLocation.getLatitude() + ", " + bestLocation.getLongitude() + ", " + bestLocation.getAltitude() + ", " + bestLocation.getSpeed() + ", " + bestLocation.getBearing() + ", " + bestLocation.getAccuracy() + ", " + bestLocation.getAge());
						monitorGeofences();
					}
					else {
						LogUtils.log(TAG, FINE, "filtered best gps location:accuracy=" + accuracyMeters + ",age=" + age);
						onLocationUpdateTimeout();
					}
				}
				else {
					LogUtils.log(TAG, FINE, "filtered outdated gps locations");
					onLocationUpdateTimeout();
				}
			}
		}
	}

	@Override
	protected void onLocationEngineContext(LocationEngineGeofenceContext locationEngineContext) {
		DurableThreadPoolFactory threadPoolFactory = locationEngineContext.getThreadPoolFactory();
		mGeofencerUpdateThreadPool = threadPoolFactory.createScheduledDurableThreadPool("geofencerUpdateThreadPool");
		mGeofencerUpdateRunnable = new Runnable()

		{

			// Fires after the idle delay and takes the wake lock for the coming round. If a Wi-Fi
			// wake-up already flagged motion, a round starts at once. Otherwise the wake-up is
			// stopped, and a round starts at once if the last round timed out. Failing both, the
			// significant motion sensor and its timeout listener are armed, and their callbacks
			// decide.
			@Override
			public void run() {
				WakeLockDataService wakeLockDataService = mWakeLockDataService;
				PassiveLocationDataService passiveLocationDataService = mPassiveLocationDataService;
				AtomicInteger significantMotionFlag = mSignificantMotionFlag;
				SignificantMotionDataService significantMotionDataService = mSignificantMotionDataService;
				if ((wakeLockDataService != null) && (passiveLocationDataService != null) && (significantMotionFlag != null) && (significantMotionDataService != null)) {
					wakeLockDataService.requestWakeLock(TAG);
					if (mPassiveLocationUpdates) {
						passiveLocationDataService.removePassiveLocationDataUpdates(LocationEngineGeofenceService.this);
					}
					if (significantMotionFlag.get() == 1) {
						LogUtils.log(TAG, FINE, "significant motion detected; running geofencer update immediately");
						broadcastGeofenceSignificantMotion(true);
						sendMessage(MESSAGES_UPDATE_GEOFENCER);
					}
					else {
						stopSignificantMotionWakeup();
						if (mNumTimeouts > 0) {
							sendMessage(MESSAGES_UPDATE_GEOFENCER);
						}
						else {
							significantMotionDataService.requestSignificantMotion(LocationEngineGeofenceService.this);
							significantMotionDataService.addSignificantMotionTimeoutListener(LocationEngineGeofenceService.this);
						}
					}
				}
			}
		};
		mPositionUpdateTimeoutThreadPool = threadPoolFactory.createScheduledDurableThreadPool("positionUpdateTimeoutThreadPool");
		mPositionUpdateTimeoutRunnable = new Runnable()

		{

			// Ends sampling for the active provider by forcing its sample count to the maximum and
			// passing null, so the handler evaluates the best sample seen so far.
			@Override
			public void run() {
				stopLocationDataUpdates();
				if (mProvider == 0) {
					mNumNetworkSamples = Params.MAX_NETWORK_SAMPLES;
					onNetworkLocationData(null);
				}
				else if (mProvider == 1) {
					mNumGpsSamples = Params.MAX_GPS_SAMPLES;
					onLocationData(null);
				}
			}
		};
		mDebug = locationEngineContext.getDebug();
		mLocationEngineProperties = locationEngineContext.getLocationEngineProperties();
		mGeofenceDataService = locationEngineContext.getGeofenceDataService();
		mLocationDataService = locationEngineContext.getLocationDataService();
		mNetworkLocationDataService = locationEngineContext.getNetworkLocationDataService();
		mPassiveLocationDataService = locationEngineContext.getPassiveLocationDataService();
		mSignificantMotionDataService = locationEngineContext.getSignificantMotionDataService();
		mWakeLockDataService = locationEngineContext.getWakeLockDataService();
		mWifiScanDataService = locationEngineContext.getWifiScanDataService();
	}

	/**
	 * A GPS round ended without a usable sample. It counts a timeout, stops sampling, fires any
	 * held egresses when a network hint is pending, and schedules the next attempt with the
	 * timeout-based delay.
	 */
	@Override
	public void onLocationUpdateTimeout() {
		LogUtils.log(TAG, FINE, "onLocationUpdateTimeout");
		++mNumTimeouts;
		stopLocationDataUpdates();
		if (mNetworkHint == 1) {
			timeoutNetworkHint();
		}
		scheduleNextGeofencerUpdate();
	}

	/**
	 * Each update message starts exactly one sampling round; other numbers are ignored.
	 */
	@Override
	protected void onMessage(final int number, Object object) {
		if (number == MESSAGES_UPDATE_GEOFENCER) {
			startLocationDataUpdates();
		}
	}

	/**
	 * Network counterpart of onLocationData, with two differences. While any hint is active, the
	 * age limit drops to half the short delay, so a 60000 ms short delay allows 30000 ms. Also
	 * under a hint, any rejected sample ends sampling at once instead of waiting for more. A
	 * usable result also resets the network timeout count.
	 */
	@Override
	public void onNetworkLocationData(final ModelLocationData locationData) {
		LogUtils.log(TAG, FINE, "onNetworkLocationData:" + mNumNetworkSamples);
		final ModelLocationData currentLocation = mCurrentNetworkLocation;
		final ScheduledDurableThreadPool threadPool = mPositionUpdateTimeoutThreadPool;
		final Runnable runnable = mPositionUpdateTimeoutRunnable;
		if ((currentLocation != null) && (threadPool != null) && (runnable != null)) {
			if (locationData != null) {
				long timeDifferential = locationData.getTimestamp() - (mPosition != null ? mPosition.getTimestamp() : 0);
				if (timeDifferential > 0) {
					if ((mPosition == null) || ((mNetworkHint == 0) && (mClusterHint == 0)) || (LocationFilter.notEqualLatLng(locationData, mPosition))) {
						double accuracyMeters = locationData.getAccuracy();
						long age = locationData.getAge();
						long ageMaximum = ((mNetworkHint == 1) || (mClusterHint == 1)) ? (mGeofencerUpdateDelayTimeShort / 2) : Params.LOCATION_FILTER_WIFI_AGE;
						if ((accuracyMeters <= Params.LOCATION_FILTER_WIFI_ACCURACY) && (age <= ageMaximum)) {
							mCurrentNetworkLocation = locationData;
							mNumNetworkSamples = Params.MAX_NETWORK_SAMPLES;
						}
						else {
							LogUtils.log(TAG, FINE, "filtered network location:accuracy=" + accuracyMeters + ",age=" + age);
							if ((accuracyMeters <= currentLocation.getAccuracy()) && (age < currentLocation.getAge())) {
								mCurrentNetworkLocation = locationData;
							}
							// Under a hint the round ends on the first rejected sample. The best
							// sample so far is then checked against the limits and, failing them,
							// is handled as a network timeout.
							if ((mNetworkHint == 1) || (mClusterHint == 1)) {
								mNumNetworkSamples = Params.MAX_NETWORK_SAMPLES;
							}
							else {
								threadPool.reschedule(runnable, sTimeoutDelayTime);
								++mNumNetworkSamples;
							}
						}
					}
					else {
						LogUtils.log(TAG, FINE, "filtered outdated network location:networkHint=" + mNetworkHint + ",clusterHint=" + mClusterHint);
						if ((mNetworkHint == 1) || (mClusterHint == 1)) {
							mNumNetworkSamples = Params.MAX_NETWORK_SAMPLES;
						}
						else {
							threadPool.reschedule(runnable, sTimeoutDelayTime);
							++mNumNetworkSamples;
						}
					}
				}
				else {
					LogUtils.log(TAG, FINE, "filtered network location:elapsedTime=" + timeDifferential);
					if ((mNetworkHint == 1) || (mClusterHint == 1)) {
						mNumNetworkSamples = Params.MAX_NETWORK_SAMPLES;
					}
					else {
						threadPool.reschedule(runnable, sTimeoutDelayTime);
						++mNumNetworkSamples;
					}
				}
			}
			if (mNumNetworkSamples == Params.MAX_NETWORK_SAMPLES) {
				ModelLocationData bestLocation = mCurrentNetworkLocation;
				stopLocationDataUpdates();
				if (bestLocation.getTimestamp() > 0) {
					double accuracyMeters = bestLocation.getAccuracy();
					long age = bestLocation.getAge();
					long ageMaximum = ((mNetworkHint == 1) || (mClusterHint == 1)) ? (mGeofencerUpdateDelayTimeShort / 2) : Params.LOCATION_FILTER_WIFI_AGE;
					if ((accuracyMeters <= Params.LOCATION_FILTER_WIFI_ACCURACY) && (age <= ageMaximum)) {
						mNumNetworkTimeouts = 0;
						setPosition(bestLocation);
						LogUtils.log(TAG, FINE, "currentPosition=" + bestLocation.getTimestamp() + ", " + bestLocation.getProviderString() + ", " + bestLocation.getLatitude() + ", " + bestLocation.getLongitude() + ", " + bestLocation.getAltitude() + ", " + bestLocation.getSpeed() + ", " + bestLocation.getBearing() + ", " + bestLocation.getAccuracy() + ", " + bestLocation.getAge());
						monitorGeofences();
					}
					else {
						LogUtils.log(TAG, FINE, "filtered best network location:accuracy=" + accuracyMeters + ",age=" + age);
						onNetworkLocationUpdateTimeout();
					}
				}
				else {
					LogUtils.log(TAG, FINE, "filtered outdated network locations");
					onNetworkLocationUpdateTimeout();
				}
			}
		}
	}

	/**
	 * A network round ended without a usable sample. If GPS is enabled and either a hint is active
	 * or this is an odd-numbered network timeout, mNetworkTimeout is flagged and a round restarts
	 * at once so that startLocationDataUpdates picks GPS. Otherwise, held egresses fire when a
	 * network hint is pending and the next attempt is scheduled. Example without hints: timeouts 1
	 * and 3 fall back to GPS, while 2 and 4 wait.
	 */
	@Override
	public void onNetworkLocationUpdateTimeout() {
		LogUtils.log(TAG, FINE, "onNetworkLocationUpdateTimeout");
		LocationDataService locationDataService = mLocationDataService;
		if (locationDataService != null) {
			++mNumTimeouts;
			++mNumNetworkTimeouts;
			stopLocationDataUpdates();
			if ((locationDataService.isLocationEnabled()) && ((mNetworkHint == 1) || (mClusterHint == 1) || (mNumNetworkTimeouts % 2 == 1))) {
				mNetworkTimeout = 1;
				startLocationDataUpdates();
			}
			else {
				if (mNetworkHint == 1) {
					timeoutNetworkHint();
				}
				scheduleNextGeofencerUpdate();
			}
		}
	}

	/**
	 * Handles passive samples while waiting between rounds. Without hints, a sample must differ
	 * from the current position according to LocationFilter.notEqual; under a hint, it must differ
	 * in latitude and longitude. The accuracy and age limits follow the sample's provider, with
	 * the network age halved under a hint. An accepted sample replaces the scheduled round:
	 * passive updates and the Wi-Fi wake-up stop, the pending geofencer update is cancelled, and
	 * geofences are checked directly. Rejected samples change nothing.
	 */
	@Override
	public void onPassiveLocationData(final ModelLocationData locationData) {
		LogUtils.log(TAG, FINE, "onPassiveLocationData");
		PassiveLocationDataService passiveLocationDataService = mPassiveLocationDataService;
		ScheduledDurableThreadPool threadPool = mGeofencerUpdateThreadPool;
		if ((passiveLocationDataService != null) && (threadPool != null)) {
			long timeDifferential = locationData.getTimestamp() - (mPosition != null ? mPosition.getTimestamp() : 0);
			if (timeDifferential > 0) {
				if ((mPosition == null) || (((mNetworkHint == 0) && (mClusterHint == 0) && LocationFilter.notEqual(locationData, mPosition)) || (((mNetworkHint == 1) || (mClusterHint == 1)) && LocationFilter.notEqualLatLng(locationData, mPosition)))) {
					double accuracyMeters = locationData.getAccuracy();
					long age = locationData.getAge();
					boolean gps = locationData.isGps();
					double accuracyMaximum = gps ? Params.LOCATION_FILTER_GPS_ACCURACY : Params.LOCATION_FILTER_WIFI_ACCURACY;
					long ageMaximum = gps ? Params.LOCATION_FILTER_GPS_AGE : ((mNetworkHint == 1) || (mClusterHint == 1)) ? (mGeofencerUpdateDelayTimeShort / 2) : Params.LOCATION_FILTER_WIFI_AGE;
					if ((accuracyMeters <= accuracyMaximum) && (age <= ageMaximum)) {
						setPosition(locationData);
						// cancel all scheduled geofencer updates
						passiveLocationDataService.removePassiveLocationDataUpdates(this);
						stopSignificantMotionWakeup();
						threadPool.cancel();
						LogUtils.log(TAG, FINE, "currentPosition=" + locationData.getTimestamp() + ", " + locationData.getProviderString() + ", " + locationData.getLatitude() + ", " + locationData.getLongitude() + ", " + locationData.getAltitude() + ", " + locationData.getSpeed() + ", " + locationData.getBearing() + ", " + locationData.getAccuracy() + ", " + locationData.getAge());
						monitorGeofences();
					}
					else {
						LogUtils.log(TAG, FINE, "filtered " + locationData.getProviderString() + " location:accuracy=" + accuracyMeters + ",age=" + age);
					}
				}
				else {
					LogUtils.log(TAG, FINE, "filtered outdated " + locationData.getProviderString() + " location:networkHint=" + mNetworkHint + ",clusterHint" + mClusterHint);
				}
			}
			else {
				LogUtils.log(TAG, FINE, "filtered " + locationData.getProviderString() + " location:elapsedTime=" + timeDifferential);
			}
		}
	}

	/**
	 * Both sensor registrations are removed first, so each arming yields one callback. Motion
	 * starts a round at once. No motion moves the hints into their previous-round copies and
	 * clears them, then waits another idle delay, which is the long one because the sensor is only
	 * armed when no timeouts are pending.
	 */
	@Override
	public void onSignificantMotion(ModelSensorDataArray sensorDataArray, boolean detected) {
		final SignificantMotionDataService significantMotionDataService = mSignificantMotionDataService;
		if (significantMotionDataService != null) {
			significantMotionDataService.removeSignificantMotion(this);
			significantMotionDataService.removeSignificantMotionTimeoutListener(this);
			if (detected) {
				LogUtils.log(TAG, FINE, "significant motion detected; running geofencer update immediately");
				broadcastGeofenceSignificantMotion(detected);
				sendMessage(MESSAGES_UPDATE_GEOFENCER);
			}
			else {
				LogUtils.log(TAG, FINE, "no significant motion detected; schedule next geofencer update");
				resetLocationDataFlags();
				broadcastGeofenceSignificantMotion(detected);
				scheduleNextGeofencerUpdate();
			}
		}
	}

	/**
	 * A sensor timeout is treated as detected motion, so positions are still refreshed when the
	 * sensor reports nothing.
	 */
	@Override
	public void onSignificantMotionTimeout() {
		final SignificantMotionDataService significantMotionDataService = mSignificantMotionDataService;
		if (significantMotionDataService != null) {
			LogUtils.log(TAG, FINE, "significant motion timeout; running geofencer update immediately");
			significantMotionDataService.removeSignificantMotion(this);
			significantMotionDataService.removeSignificantMotionTimeoutListener(this);
			broadcastGeofenceSignificantMotion(true);
			sendMessage(MESSAGES_UPDATE_GEOFENCER);
		}
	}

	/**
	 * Takes the wake lock, clears the timeout counts and both positions, allocates the two-slot
	 * cluster arrays, reads the passive updates property and resets the hints. It then resumes
	 * both pools before requesting the first round.
	 */
	@Override
	protected void onStart(Map<String, Object> args) {
		LogUtils.log(TAG, FINE, "starting");
		WakeLockDataService wakeLockDataService = mWakeLockDataService;
		LocationEngineProperties locationEngineProperties = mLocationEngineProperties;
		ScheduledDurableThreadPool geofencerUpdateThreadPool = mGeofencerUpdateThreadPool;
		ScheduledDurableThreadPool positionUpdateTimeoutThreadPool = mPositionUpdateTimeoutThreadPool;
		if ((wakeLockDataService != null) && (locationEngineProperties != null) && (geofencerUpdateThreadPool != null) && (positionUpdateTimeoutThreadPool != null)) {
			wakeLockDataService.requestWakeLock(TAG);
			mNumTimeouts = 0;
			mNumNetworkTimeouts = 0;
			mPosition = null;
			mPosition_0 = null;
			mClusterDataArray = new ModelClusterData[2];
			mClusterHintArray = new ModelClusterData[2];
			// load configurable properties
			mPassiveLocationUpdates = locationEngineProperties.getBooleanProperty("geofencePassiveLocationUpdates");
			resetLocationDataFlags();
			geofencerUpdateThreadPool.resume();
			positionUpdateTimeoutThreadPool.resume();
			sendMessage(MESSAGES_UPDATE_GEOFENCER);
		}
	}

	/**
	 * Runs only while every field it touches is still present. It clears the last Wi-Fi scan,
	 * pending egress confirmations and the egress, ingress, passive and proximity listener queues.
	 * It then removes the sensor, passive and Wi-Fi registrations, stops sampling, suspends both
	 * pools and releases the wake lock.
	 */
	@Override
	protected void onStop(Map<String, Object> args) {
		LogUtils.log(TAG, FINE, "stopping");
		Queue<ModelWifiScanData> wifiScanDataQueue = mWifiScanDataQueue;
		Map<ModelGeofenceKey, int[]> egressConfidences = mEgressConfidences;
		Queue<OnGeofenceEgressListener> geofenceEgressListeners = mGeofenceEgressListeners;
		Queue<OnGeofenceIngressListener> geofenceIngressListeners = mGeofenceIngressListeners;
		Queue<OnGeofencePassiveListener> geofencePassiveListeners = mGeofencePassiveListeners;
		Queue<OnGeofenceProximityListener> geofenceProximityListeners = mGeofenceProximityListeners;
		SignificantMotionDataService significantMotionDataService = mSignificantMotionDataService;
		PassiveLocationDataService passiveLocationDataService = mPassiveLocationDataService;
		ScheduledDurableThreadPool geofencerUpdateThreadPool = mGeofencerUpdateThreadPool;
		ScheduledDurableThreadPool positionUpdateTimeoutThreadPool = mPositionUpdateTimeoutThreadPool;
		WakeLockDataService wakeLockDataService = mWakeLockDataService;
		if ((wifiScanDataQueue != null) && (egressConfidences != null) && (geofenceEgressListeners != null) && (geofenceIngressListeners != null) && (geofencePassiveListeners != null) && (geofenceProximityListeners != null) && (significantMotionDataService != null) && (passiveLocationDataService != null) && (geofencerUpdateThreadPool != null) && (positionUpdateTimeoutThreadPool != null) && (wakeLockDataService != null)) {
			wifiScanDataQueue.clear();
			egressConfidences.clear();
			geofenceEgressListeners.clear();
			geofenceIngressListeners.clear();
			geofencePassiveListeners.clear();
			geofenceProximityListeners.clear();
			// remove all listeners
			significantMotionDataService.removeSignificantMotion(this);
			significantMotionDataService.removeSignificantMotionTimeoutListener(this);
			if (mPassiveLocationUpdates) {
				passiveLocationDataService.removePassiveLocationDataUpdates(this);
			}
			stopSignificantMotionWakeup();
			stopLocationDataUpdates();
			geofencerUpdateThreadPool.suspend();
			positionUpdateTimeoutThreadPool.suspend();
			wakeLockDataService.removeWakeLock(TAG);
		}
	}

	@Override
	public void onWifiScanDataWakeUp(List<ModelWifiScanData> wifiScanData) {
		LogUtils.log(TAG, FINE, "onWifiScanDataWakeUp");
		final Queue<ModelWifiScanData> wifiScanDataQueue = mWifiScanDataQueue;
		final AtomicInteger significantMotionFlag = mSignificantMotionFlag;
		if ((wifiScanDataQueue != null) && (significantMotionFlag != null)) {
			int numWifiScanData = wifiScanData.size();
			int hits = 0;
			int n = 0;
			synchronized (wifiScanDataQueue) {
				for (Iterator<ModelWifiScanData> i = wifiScanDataQueue.iterator(); i.hasNext();) {
					ModelWifiScanData previousScanData = i.next();
					// With an empty new scan nothing can match, so every previous entry only adds
					// to n and the flag is set.
					if (numWifiScanData > 0) {
						String previousId = previousScanData.getBssid();
						if ((previousId == null) || (previousId.trim().length() == 0)) {
							previousId = previousScanData.getSsid();
						}
						if ((previousId != null) && (previousId.trim().length() > 0)) {
							for (int j = 0; j < numWifiScanData; j++) {
								ModelWifiScanData scanData = wifiScanData.get(j);
								String scanId = scanData.getBssid();
								if ((scanId == null) || (scanId.trim().length() == 0)) {
									scanId = scanData.getSsid();
								}
								if (previousId.equals(scanId)) {
									++hits;
									break;
								}
							}
						}
					}
					i.remove();
					++n;
				}
				for (int i = 0; i < numWifiScanData; i++) {
					wifiScanDataQueue.add(wifiScanData.get(i));
				}
			}
			LogUtils.log(TAG, FINE, "hits=" + hits + ",n=" + n + ",%=" + (n > 0 ? (1.0 * hits / n) : 0));
			if ((n == 0) || (1.0 * hits / n <= 0.50)) {
				LogUtils.log(TAG, FINE, "wifi scan wakeup; signficant motion flag set");
				significantMotionFlag.set(1);
				stopSignificantMotionWakeup();
			}
		}
	}

	/**
	 * Removal takes the same lock as broadcasting, so it waits for a broadcast in progress to
	 * finish.
	 */
	public void removeGeofenceEgressListener(final OnGeofenceEgressListener listener) {
		Queue<OnGeofenceEgressListener> listeners = mGeofenceEgressListeners;
		if (listeners != null) {
			synchronized (listeners) {
				unregisterListener(listeners, listener);
			}
		}
	}

	public void removeGeofenceIngressListener(final OnGeofenceIngressListener listener) {
		Queue<OnGeofenceIngressListener> listeners = mGeofenceIngressListeners;
		if (listeners != null) {
			synchronized (listeners) {
				unregisterListener(listeners, listener);
			}
		}
	}

	public void removeGeofencePassiveListener(final OnGeofencePassiveListener listener) {
		Queue<OnGeofencePassiveListener> listeners = mGeofencePassiveListeners;
		if (listeners != null) {
			synchronized (listeners) {
				unregisterListener(listeners, listener);
			}
		}
	}

	public void removeGeofenceProximityListener(final OnGeofenceProximityListener listener) {
		Queue<OnGeofenceProximityListener> listeners = mGeofenceProximityListeners;
		if (listeners != null) {
			synchronized (listeners) {
				unregisterListener(listeners, listener);
			}
		}
	}

	public void removeGeofenceSignificantMotionListener(final OnGeofenceSignificantMotionListener listener) {
		Queue<OnGeofenceSignificantMotionListener> listeners = mGeofenceSignificantMotionListeners;
		if (listeners != null) {
			synchronized (listeners) {
				unregisterListener(listeners, listener);
			}
		}
	}

	/**
	 * Moves each hint into its _0 copy and clears it, so values raised in one round steer the
	 * next: monitorGeofences reads the _0 copies for thresholds and confirmation, and
	 * startLocationDataUpdates reads both. It is called from setPosition, onStart and after no
	 * motion is detected.
	 */
	void resetLocationDataFlags() {
		mNetworkHint_0 = mNetworkHint;
		mNetworkHint = 0;
		mNetworkTimeout = 0;
		mClusterHint_0 = mClusterHint;
		mClusterHint = 0;
		mDrivingHint_0 = mDrivingHint;
		mDrivingHint = 0;
	}

	/**
	 * Ends a round. After timeouts, the delay comes from TimeUtils.getDecayTime over the 60000 ms
	 * base with the timeout count; with a cluster hint it is the short delay; otherwise the long
	 * one. It then schedules the runnable, requests passive updates when configured, arms the
	 * Wi-Fi wake-up, which clears the motion flag, and finally releases the wake lock.
	 */
	void scheduleNextGeofencerUpdate() {
		LogUtils.log(TAG, FINE, "scheduleNextGeofencerUpdate");
		ScheduledDurableThreadPool threadPool = mGeofencerUpdateThreadPool;
		final Runnable runnable = mGeofencerUpdateRunnable;
		PassiveLocationDataService passiveLocationDataService = mPassiveLocationDataService;
		WakeLockDataService wakeLockDataService = mWakeLockDataService;
		if ((threadPool != null) && (runnable != null) && (passiveLocationDataService != null) && (wakeLockDataService != null)) {
			long nextGeofencerUpdateDelayTime = 0;
			if (mNumTimeouts > 0) {
				nextGeofencerUpdateDelayTime = sTimeoutDelayTime - TimeUtils.getDecayTime(sTimeoutDelayTime, 0.025, mNumTimeouts);
				LogUtils.log(TAG, FINE, "numTimeouts=" + mNumTimeouts);
			}
			else if (mClusterHint == 1) {
				nextGeofencerUpdateDelayTime = mGeofencerUpdateDelayTimeShort;
			}
			else {
				nextGeofencerUpdateDelayTime = mGeofencerUpdateDelayTimeLong;
			}
			LogUtils.log(TAG, FINE, "geofencer next update:" + nextGeofencerUpdateDelayTime);
			threadPool.schedule(runnable, nextGeofencerUpdateDelayTime);
			if (mPassiveLocationUpdates) {
				passiveLocationDataService.requestPassiveLocationDataUpdates(this);
			}
			startSignificantMotionWakeup();
			wakeLockDataService.removeWakeLock(TAG);
		}
	}

	/**
	 * Keeps the previous position for clustering, clears the timeout count and moves the hints
	 * into their previous-round copies. Each caller runs monitorGeofences right after, which reads
	 * those copies.
	 */
	void setPosition(final ModelLocationData position) {
		mPosition_0 = mPosition;
		mPosition = position;
		mNumTimeouts = 0;
		resetLocationDataFlags();
	}

	/**
	 * Chooses one provider per round and removes the other provider's registrations. Either branch
	 * resets the sample count and seeds the best-sample placeholder with maximal accuracy and age,
	 * so any real sample is at least as good in the handlers' comparison.
	 */
	void startLocationDataUpdates() {
		WifiScanDataService wifiScanDataService = mWifiScanDataService;
		NetworkLocationDataService networkLocationDataService = mNetworkLocationDataService;
		LocationDataService locationDataService = mLocationDataService;
		if ((wifiScanDataService != null) && (networkLocationDataService != null) && (locationDataService != null)) {
			boolean wifiScan = wifiScanDataService.hasWifiScan();
			boolean network = networkLocationDataService.isNetworkLocationEnabled();
			boolean gps = locationDataService.isLocationEnabled();
			LogUtils.log(TAG, FINE, "wifiScan=" + (wifiScan ? 1 : 0) + ",network=" + (network ? 1 : 0) + ",gps=" + (gps ? 1 : 0));
			// Sampling is impossible only when GPS is off and the network path lacks either Wi-Fi
			// scanning or network location; that case counts as a timeout and schedules a retry.
			if (((wifiScan == false) || (network == false)) && (gps == false)) {
				++mNumTimeouts;
				if (mNetworkHint == 1) {
					timeoutNetworkHint();
				}
				scheduleNextGeofencerUpdate();
			}
			else {
				LogUtils.log(TAG, FINE, "startLocationDataUpdates:wifiScan=" + (wifiScan ? 1 : 0) + ",networkHint=" + mNetworkHint + ",networkTimeout=" + mNetworkTimeout + ",clusterHint=" + mClusterHint + ",clusterHint_0=" + mClusterHint_0 + ",drivingHint=" + mDrivingHint + ",drivingHint_0=" + mDrivingHint_0);
				// GPS is chosen when there is no Wi-Fi scan or network location, when network
				// sampling just timed out, or when a driving cluster hint is in effect. That hint
				// counts either now or in the previous round followed by a network confirmation.
				if (gps && ((wifiScan == false) || (network == false) || (mNetworkTimeout == 1) || ((mNetworkHint == 1) && (mClusterHint_0 == 1) && (mDrivingHint_0 == 1)) || ((mClusterHint == 1) && (mDrivingHint == 1)))) {
					mNumGpsSamples = 0;
					mCurrentGpsLocation = new ModelLocationData();
					mCurrentGpsLocation.setAccuracy(Double.MAX_VALUE);
					mCurrentGpsLocation.setAge(Long.MAX_VALUE);
					mCurrentNetworkLocation = null;
					// Clearing the flag here limits the GPS fallback after a network timeout to
					// this one round.
					mNetworkTimeout = 0;
					// GPS only
					networkLocationDataService.removeNetworkLocationDataUpdates(this);
					networkLocationDataService.removeNetworkLocationUpdateTimeoutListener(this);
					locationDataService.requestLocationDataUpdates(this);
					locationDataService.addLocationUpdateTimeoutListener(this);
					mProvider = 1;
				}
				else {
					mNumNetworkSamples = 0;
					mCurrentNetworkLocation = new ModelLocationData();
					mCurrentNetworkLocation.setAccuracy(Double.MAX_VALUE);
					mCurrentNetworkLocation.setAge(Long.MAX_VALUE);
					mCurrentGpsLocation = null;
					// network only
					locationDataService.removeLocationDataUpdates(this);
					locationDataService.removeLocationUpdateTimeoutListener(this);
					networkLocationDataService.requestNetworkLocationDataUpdates(this);
					networkLocationDataService.addNetworkLocationUpdateTimeoutListener(this);
					mProvider = 0;
				}
			}
		}
	}

	/**
	 * The flag is cleared before registering, so only scans delivered after this point can set it.
	 */
	void startSignificantMotionWakeup() {
		LogUtils.log(TAG, FINE, "startSignificantMotionWakeup");
		AtomicInteger significantMotionFlag = mSignificantMotionFlag;
		WifiScanDataService wifiScanDataService = mWifiScanDataService;
		if ((significantMotionFlag != null) && (wifiScanDataService != null)) {
			significantMotionFlag.set(0);
			wifiScanDataService.requestWifiScanDataWakeUp(this);
		}
	}

	/**
	 * Unregisters only the provider named by mProvider and cancels any pending position timeout;
	 * the handlers call it again when a round ends.
	 */
	void stopLocationDataUpdates() {
		LogUtils.log(TAG, FINE, "stopLocationDataUpdates");
		NetworkLocationDataService networkLocationDataService = mNetworkLocationDataService;
		LocationDataService locationDataService = mLocationDataService;
		ScheduledDurableThreadPool positionUpdateTimeoutThreadPool = mPositionUpdateTimeoutThreadPool;
		if ((networkLocationDataService != null) && (locationDataService != null) && (positionUpdateTimeoutThreadPool != null)) {
			if (mProvider == 0) {
				networkLocationDataService.removeNetworkLocationDataUpdates(this);
				networkLocationDataService.removeNetworkLocationUpdateTimeoutListener(this);
			}
			else if (mProvider == 1) {
				locationDataService.removeLocationDataUpdates(this);
				locationDataService.removeLocationUpdateTimeoutListener(this);
			}
			positionUpdateTimeoutThreadPool.cancel();
		}
	}

	/**
	 * Stops Wi-Fi wake-ups; both the runnable and an accepted passive sample call it before a
	 * round starts.
	 */
	void stopSignificantMotionWakeup() {
		LogUtils.log(TAG, FINE, "stopSignificantMotionWakeup");
		WifiScanDataService wifiScanDataService = mWifiScanDataService;
		if (wifiScanDataService != null) {
			wifiScanDataService.removeWifiScanDataWakeUp(this);
		}
	}

	/**
	 * Used when no confirming position arrives. Every held egress is triggered in the data service
	 * and broadcast together with the current position. Geofences for which triggerEgress returns
	 * null are dropped without a broadcast. The confirmation map is emptied and the network hint
	 * cleared.
	 */
	void timeoutNetworkHint() {
		LogUtils.log(TAG, FINE, "timeoutNetworkHint");
		Map<ModelGeofenceKey, int[]> egressConfidences = mEgressConfidences;
		GeofenceDataService geofenceDataService = mGeofenceDataService;
		if ((egressConfidences != null) && (geofenceDataService != null)) {
			ModelGeofenceBreachData breach = null;
			Queue<ModelGeofenceBreachData> egress = new LinkedList<ModelGeofenceBreachData>();
			Set<ModelGeofenceKey> keys = egressConfidences.keySet();
			synchronized (egressConfidences) {
				for (Iterator<ModelGeofenceKey> i = keys.iterator(); i.hasNext();) {
					ModelGeofenceKey key = i.next();
					breach = geofenceDataService.triggerEgress(key);
					if (breach != null) {
						egress.add(breach);
					}
					i.remove();
				}
			}
			if (egress.peek() != null) {
				ModelGeofenceLocationData egressData = new ModelGeofenceLocationData(mPosition);
				egressData.setContext("egress");
				egressData.setGeofenceBreachQueue(egress);
				broadcastGeofenceEgress(egressData);
			}
			mNetworkHint = 0;
		}
	}

	/**
	 * Returns 0 when circle r2 at centre distance d lies outside circle r1, 1 when it lies wholly
	 * within r1, and 2 when their edges cross. Example with r1 = 100 and r2 = 30: d = 140 gives 0,
	 * d = 60 gives 1, and d = 100 gives 2. When r2 exceeds r1, r1 - r2 is negative and a
	 * non-negative d never yields 1.
	 */
	int circleOverlap(double d, double r1, double r2) {
		int status = 0;
		if (d > r1 + r2) {
			status = 0;
		}
		else if (d <= r1 - r2) {
			status = 1;
		}
		else {
			status = 2;
		}
		return status;
	}

}
