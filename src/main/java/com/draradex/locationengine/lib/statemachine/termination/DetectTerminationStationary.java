/*
 * Decides when a device that was at rest starts moving again, by combining several wakeup sources
 * into a single end event. A start message clears the saved locations and wifi scan, resumes the
 * timer pool, and subscribes to proximity, passive location and wifi scan sources. It also
 * subscribes to significant motion wakeups, or arms a 60000 ms timer where those are unavailable.
 * A sensor, proximity or timer wakeup unsubscribes these sources and asks for a one-shot motion
 * check; locations and scans are instead compared with the last kept data. A negative result
 * resubscribes and a positive one yields STATIONARY_END. The sensor, proximity, location and scan
 * wakeups share one throttle timestamp, and the wake lock taken by the timer is held until a check
 * result or the end message releases it.
 */
package com.draradex.locationengine.lib.statemachine.termination;

import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.model.ModelWifiScanData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;
import com.draradex.locationengine.lib.statemachine.feature.PassiveLocationDetection;
import com.draradex.locationengine.lib.statemachine.feature.Proximity;
import com.draradex.locationengine.lib.statemachine.feature.SignificantMotion;
import com.draradex.locationengine.lib.statemachine.feature.WifiScanMonitor;
import com.draradex.locationengine.lib.util.LocationFilter;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;
import com.draradex.maputils.MapUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * State machine actor that detects the end of a stationary episode.
 * <p>
 * After a "STATIONARY_START" message, it watches significant motion wakeups (or a timeout when these are not supported), proximity changes, passive
 * locations and wifi scans. When movement is detected, a "STATIONARY_END" message is sent back to the actor that started it.
 */
public class DetectTerminationStationary extends StateMachineActor<LocationEngineModuleContext> {

	/**
	 * Posted by the timeout task; its handler skips the throttle and unsubscribes the wakeup
	 * sources before requesting a motion check.
	 */
	public static final String MESSAGES_CHECK_STATIONARY_END = "CHECK_STATIONARY_END";

	/**
	 * Raised internally when movement is found, then handed on to sourceActor with the reply
	 * target cleared.
	 */
	public static final String MESSAGES_STATIONARY_END = "STATIONARY_END";

	/**
	 * Begins an episode; onMessage reacts only to this message and ignores every other.
	 */
	public static final String MESSAGES_STATIONARY_START = "STATIONARY_START";

	/**
	 * Also the key for requesting and removing the wake lock, so each request and release must use
	 * this same value.
	 */
	static final String TAG = "DetectTerminationStationary";

	/**
	 * Minimum gap in milliseconds between handled wakeups, compared against
	 * System.currentTimeMillis(); a wakeup 20000 ms after the last handled one is dropped, one
	 * 40000 ms after is handled.
	 */
	static final long sThrottleTime = 32000L;

	/**
	 * tracks current location sample
	 */
	ModelLocationData mCurrentLocation;

	/**
	 * tracks fused location
	 */
	ModelLocationData mFusedPosition;

	/**
	 * time of the last handled wakeup, used for throttling
	 */
	long mWakeupTime;

	/**
	 * list of wifi scan data for internal matching
	 */
	Queue<ModelWifiScanData> mWifiScanDataQueue = new ConcurrentLinkedQueue<ModelWifiScanData>();

	/**
	 * schedules the timeout task when significant motion wakeup is not available
	 */
	ScheduledDurableThreadPool mStationaryEndDetectThreadPool;

	/**
	 * timeout task that acquires a wake lock and requests a stationary end check
	 */
	Runnable mStationaryEndDetectRunnable;

	/**
	 * state machine actor for passive location detection
	 */
	PassiveLocationDetection mPassiveLocationDetection;

	/**
	 * state machine actor for proximity change detection
	 */
	Proximity mProximity;

	/**
	 * state machine actor for significant motion check
	 */
	SignificantMotion mSignificantMotion;

	/**
	 * state machine actor for significant motion wakeup
	 */
	SignificantMotion mSignificantMotionWakeup;

	/**
	 * state machine actor for wifi scan wakeup
	 */
	WifiScanMonitor mWifiScanMonitor;

	/**
	 * Selects the wakeup mode through hasSignificantMotionWakeUp(); start and stop do nothing
	 * while it is null, as after onDestroy.
	 */
	SignificantMotionDataService mSignificantMotionDataService;

	/**
	 * Holds the lock taken by the timeout task until a check finds no motion or the end message is
	 * handled.
	 */
	WakeLockDataService mWakeLockDataService;

	WifiScanDataService mWifiScanDataService;

	/**
	 * constructor for detection of stationary end
	 */
	public DetectTerminationStationary(LocationEngineModuleContext context) {
		super(context);

		// initialization
		mStationaryEndDetectThreadPool = context.getThreadPoolFactory().createScheduledDurableThreadPool("stationaryEndDetectThreadPool");
		// The task reads mWakeLockDataService when it runs, so after onDestroy has nulled it, a
		// late run neither takes the lock nor posts a check.
		mStationaryEndDetectRunnable = new Runnable() {

			@Override
			public void run() {
				WakeLockDataService wakeLockDataService = mWakeLockDataService;
				if (wakeLockDataService != null) {
					wakeLockDataService.requestWakeLock(TAG);
					postMessage(DetectTerminationStationary.this, MESSAGES_CHECK_STATIONARY_END);
				}
			}
		};
		mPassiveLocationDetection = new PassiveLocationDetection(context);
		mProximity = new Proximity(context);
		mSignificantMotion = new SignificantMotion(context);
		// A second SignificantMotion instance keeps the wakeup subscription apart from the
		// one-shot checks sent to mSignificantMotion, so each is switched on and off by messages
		// to its own actor.
		mSignificantMotionWakeup = new SignificantMotion(context);
		mWifiScanMonitor = new WifiScanMonitor(context);
		mSignificantMotionDataService = context.getSignificantMotionDataService();
		mWakeLockDataService = context.getWakeLockDataService();
		mWifiScanDataService = context.getWifiScanDataService();
	}

	/**
	 * Detect movement by fusing the location with the fused position. If the distance is at least the combined accuracy, stationary end is posted.
	 *
	 * @param location location change data
	 */
	void detectMovement(ModelLocationData location) {
		LogUtils.log(TAG, ConfigurableLevel.FINE, "detectMovement");

		ModelLocationData fusedPosition = mFusedPosition;
		// The first accepted location becomes the fused position itself, so later fusions change
		// that same object, which mCurrentLocation also refers to until the next call.
		if (fusedPosition == null) {
			mFusedPosition = location;
		} else {
			final double latitude = fusedPosition.getLatitude();
			final double longitude = fusedPosition.getLongitude();
			final double accuracy = fusedPosition.getAccuracy();
			final double latitude2 = location.getLatitude();
			final double longitude2 = location.getLongitude();
			final double accuracy2 = location.getAccuracy();
			double distance = MapUtils.greatCircleDistanceInMetersUsingWGS84(latitude, longitude, latitude2, longitude2);
			double sumOfVariance = accuracy * accuracy + accuracy2 * accuracy2;
			// n is the distance in units of the combined accuracy; with accuracies 30 and 40 the
			// combined value is sqrt(900 + 1600) = 50, so a 60 m jump gives n = 1.2 and ends the
			// episode, while 25 m gives n = 0.5.
			double n = distance / Math.sqrt(sumOfVariance);
			LogUtils.log(TAG, ConfigurableLevel.FINE, "n=" + n);
			// Returning here skips updating mCurrentLocation and resubscribing, since the end
			// handler stops the sources.
			if (n >= 1) {
				postMessage(this, MESSAGES_STATIONARY_END);
				return;
			}
			// Inverse-variance fusion: continuing 30 and 40, updatedAccuracy = sqrt(900 * 1600 /
			// 2500) = 24, and the weights are 576/900 = 0.64 and 576/1600 = 0.36, summing to 1, so
			// the fused point leans toward the more accurate sample and its accuracy shrinks.
			final double updatedAccuracy = Math.sqrt((accuracy * accuracy * accuracy2 * accuracy2) / sumOfVariance);
			final double varianceRatio1 = updatedAccuracy * updatedAccuracy / (accuracy * accuracy);
			final double varianceRatio2 = updatedAccuracy * updatedAccuracy / (accuracy2 * accuracy2);
			fusedPosition.setLatitude(latitude * varianceRatio1 + latitude2 * varianceRatio2);
			fusedPosition.setLongitude(longitude * varianceRatio1 + longitude2 * varianceRatio2);
			fusedPosition.setAccuracy(updatedAccuracy);
			LogUtils.log(TAG, ConfigurableLevel.FINE, "fusedPosition=" + fusedPosition);
		}

		// Becomes the reference for the LocationFilter and elapsed time checks on the next passive
		// location.
		mCurrentLocation = location;

		// Resubscribes the sources that the passive location handler unsubscribed before calling
		// this method.
		startSignificantMotionWakeup();
	}

	@Override
	protected final void onDestroy() {
		// (resources)
		mCurrentLocation = null;
		mFusedPosition = null;
		if (mPassiveLocationDetection != null) {
			mPassiveLocationDetection.destroy();
			mPassiveLocationDetection = null;
		}
		if (mProximity != null) {
			mProximity.destroy();
			mProximity = null;
		}
		if (mWifiScanDataQueue != null) {
			mWifiScanDataQueue.clear();
			mWifiScanDataQueue = null;
		}
		// Together with nulling the pool below, this makes later start and stop calls return
		// early, so no new timeout is armed.
		mStationaryEndDetectRunnable = null;
		if (mStationaryEndDetectThreadPool != null) {
			mStationaryEndDetectThreadPool.destroy();
			mStationaryEndDetectThreadPool = null;
		}
		if (mSignificantMotion != null) {
			mSignificantMotion.destroy();
			mSignificantMotion = null;
		}
		if (mSignificantMotionWakeup != null) {
			mSignificantMotionWakeup.destroy();
			mSignificantMotionWakeup = null;
		}
		// With the services nulled, startSignificantMotionWakeup and stopSignificantMotionWakeup
		// become no-ops.
		mSignificantMotionDataService = null;
		// A check still pending holds the wake lock taken by the timer, so it is released here.
		if (mWakeLockDataService != null) {
			mWakeLockDataService.removeWakeLock(TAG);
		}
		mWakeLockDataService = null;
		mWifiScanDataService = null;
		if (mWifiScanMonitor != null) {
			mWifiScanMonitor.destroy();
			mWifiScanMonitor = null;
		}
	}

	@Override
	protected void onMessage(StateMachineActor sourceActor, String message, Object obj) {
		// Messages are matched with ==, so senders must pass these same string constants; Java
		// interns literals with equal text, so literals match each other.
		if (message == MESSAGES_STATIONARY_START) {
			// initialization
			final Queue<ModelWifiScanData> wifiScanDataQueue = mWifiScanDataQueue;
			ScheduledDurableThreadPool stationaryEndDetectThreadPool = mStationaryEndDetectThreadPool;
			// Both are nulled by onDestroy, so a start after destruction is ignored.
			if (wifiScanDataQueue != null && stationaryEndDetectThreadPool != null) {
				// Zero lets the first wakeup of the new episode pass the throttle.
				mWakeupTime = 0;
				// (resources)
				wifiScanDataQueue.clear();
				// With no saved location, the first passive location is judged only by elapsed
				// time, accuracy and age, and then becomes the fused position.
				mCurrentLocation = null;
				mFusedPosition = null;
				// (attributes)
				setReplyTo(sourceActor, message);
				// STATIONARY OPERATION (START)
				stationaryEndDetectThreadPool.resume();
				// Arms either the significant motion wakeup or the 60000 ms timeout, plus the
				// proximity, passive location and wifi scan sources.
				startSignificantMotionWakeup();
			}
		}
	}

	@Override
	protected void onReplyToMessage(StateMachineActor sourceActor, StateMachineActor replyToActor, String message, Object obj) {
		// A handled sensor or proximity wakeup swaps the standing subscriptions for one motion
		// check, whose answer arrives as CHECK_SIGNIFICANT_MOTION.
		if (message == "CHECK_SIGNIFICANT_MOTION_WAKEUP" || message == "CHECK_PROXIMITY_CHANGE") {
			SignificantMotion significantMotion = mSignificantMotion;
			if (significantMotion != null) {
				long systemTime = System.currentTimeMillis();
				// mWakeupTime is shared with the passive location and wifi handlers, so a wakeup
				// from any of them throttles the others for 32000 ms.
				if (systemTime - mWakeupTime > sThrottleTime) {
					mWakeupTime = systemTime;
					stopSignificantMotionWakeup();
					significantMotion.postMessage(this, "CHECK_SIGNIFICANT_MOTION", true);
				} else {
					LogUtils.log(TAG, ConfigurableLevel.FINE, message + " throttled");
				}
			}
		} else if (message == MESSAGES_CHECK_STATIONARY_END) {
			// The timer path neither checks nor updates mWakeupTime.
			SignificantMotion significantMotion = mSignificantMotion;
			if (significantMotion != null) {
				stopSignificantMotionWakeup();
				// get movement state of target device based on motion detection
				significantMotion.postMessage(this, "CHECK_SIGNIFICANT_MOTION", true);
			}
		} else if (message == "CHECK_SIGNIFICANT_MOTION") {
			// initialization
			SignificantMotion significantMotion = mSignificantMotion;
			WakeLockDataService wakelockDataService = mWakeLockDataService;
			// A true result ends the episode with the wake lock still held, for the end handler to
			// release; a false result resubscribes and releases it here.
			if (significantMotion != null && wakelockDataService != null) {
				// skip next check, until restarted
				significantMotion.postMessage(this, "CHECK_SIGNIFICANT_MOTION", false);
				// evaluate the event object
				boolean isSignificantMotion = (Boolean) obj;
				if (isSignificantMotion) {
					postMessage(this, MESSAGES_STATIONARY_END);
				} else {
					startSignificantMotionWakeup();
					wakelockDataService.removeWakeLock(TAG);
				}
			}
		} else if (message == "SIGNIFICANT_MOTION_TIMEOUT") {
			// This reply ends the episode directly, without a motion check.
			postMessage(this, MESSAGES_STATIONARY_END);
		} else if (message == "PASSIVE_LOCATION_DETECTION") {
			// initialization
			long systemTime = System.currentTimeMillis();
			// The timestamp is updated before filtering, so a sample that is then dropped still
			// blocks the next 32000 ms of wakeups.
			if (systemTime - mWakeupTime > sThrottleTime) {
				mWakeupTime = systemTime;
				ModelLocationData location = (ModelLocationData) obj;
				ModelLocationData currentLocation = mCurrentLocation;
				// filter passive location change data unless it is sane
				if (currentLocation != null && !LocationFilter.throttle(currentLocation, location, sThrottleTime, 1)) {
					LogUtils.log(TAG, ConfigurableLevel.FINE, "passive location filtered");
				} else {
					// Without a current location the elapsed time is the raw timestamp, so the
					// first sample passes this test whenever its timestamp is positive.
					long elapsedTime = location.getTimestamp() - (currentLocation != null ? currentLocation.getTimestamp() : 0);
					double accuracy = location.getAccuracy();
					long age = location.getAge();
					// Samples with accuracy above 450 or age above 20000 are logged and dropped;
					// for example, accuracy 500 is rejected after the throttle was already
					// consumed.
					if (elapsedTime > 0 && accuracy <= 450.0 && age <= 20000L) {
						// Unsubscribes first because detectMovement either ends the episode or
						// resubscribes.
						stopSignificantMotionWakeup();
						detectMovement(location);
					} else {
						LogUtils.log(TAG, ConfigurableLevel.FINE, "filtered passive location:elapsedTime=" + elapsedTime + ",accuracy=" + accuracy + ",age=" + age);
					}
				}
			} else {
				LogUtils.log(TAG, ConfigurableLevel.FINE, message + " throttled");
			}
		} else if (message == "WIFI_SCAN_WAKEUP") {
			// initialization
			final Queue<ModelWifiScanData> wifiScanDataQueue = mWifiScanDataQueue;
			SignificantMotion significantMotion = mSignificantMotion;
			if (wifiScanDataQueue != null && significantMotion != null) {
				long systemTime = System.currentTimeMillis();
				if (systemTime - mWakeupTime > sThrottleTime) {
					mWakeupTime = systemTime;
					@SuppressWarnings("unchecked")
					List<ModelWifiScanData> wifiScanDataList = (List<ModelWifiScanData>) obj;
					final int size = wifiScanDataList.size();
					int hits = 0;
					int n = 0;
					// The queue holds the previous accepted scan; the loop scores it against the
					// new list and empties it, then the new list replaces it.
					synchronized (wifiScanDataQueue) {
						Iterator<ModelWifiScanData> iterator = wifiScanDataQueue.iterator();
						while (iterator.hasNext()) {
							ModelWifiScanData source = iterator.next();
							// With an empty new list nothing can match, yet each old entry is
							// still removed and counted, giving a ratio of 0 when the queue was
							// not empty.
							if (size > 0) {
								String sourceBssid = source.getBssid();
								// An access point is identified by its BSSID, or by its SSID when
								// the BSSID is null or blank; entries with neither count toward n
								// but never as hits.
								String id = sourceBssid != null && sourceBssid.trim().length() > 0 ? sourceBssid : source.getSsid();
								if (id != null && id.trim().length() > 0) {
									for (int i = 0; i < size; ++i) {
										ModelWifiScanData target = wifiScanDataList.get(i);
										String targetBssid = target.getBssid();
										String targetId = targetBssid != null && targetBssid.trim().length() > 0 ? targetBssid : target.getSsid();
										// The break makes each previous entry count at most once,
										// even if several new entries share its id.
										if (id.equals(targetId)) {
											hits += 1;
											break;
										}
									}
								}
							}
							iterator.remove();
							++n;
						}
						for (int i = 0; i < size; ++i) {
							wifiScanDataQueue.add(wifiScanDataList.get(i));
						}
					}
					LogUtils.log(TAG, ConfigurableLevel.FINE, "hits=" + hits + ",n=" + n + ",%=" + (n > 0 ? (1D * hits) / (1D * n) : 0D));
					// A check is triggered when n is 0, as for the first scan of an episode, or
					// when half or fewer previous entries are seen again; 2 of 4 gives 0.5 and
					// checks, while 3 of 4 gives 0.75 and leaves the subscriptions as they are.
					if (n == 0 || (1D * hits) / (1D * n) <= (1D / 2D)) {
						LogUtils.log(TAG, ConfigurableLevel.FINE, "wifi scan wakeup; check signficant motion");
						stopSignificantMotionWakeup();
						significantMotion.postMessage(this, "CHECK_SIGNIFICANT_MOTION", true);
					}
				} else {
					LogUtils.log(TAG, ConfigurableLevel.FINE, message + " throttled");
				}
			}
		} else if (message == MESSAGES_STATIONARY_END) {
			// initialization
			ScheduledDurableThreadPool stationaryEndDetectThreadPool = mStationaryEndDetectThreadPool;
			WakeLockDataService wakelockDataService = mWakeLockDataService;
			// Both are nulled by onDestroy, so an end message after destruction is dropped.
			if (stationaryEndDetectThreadPool != null && wakelockDataService != null) {
				// (wakeup)
				stopSignificantMotionWakeup();
				// stop stationary end detection
				stationaryEndDetectThreadPool.suspend();
				// reset
				setReplyTo(null, null);
				// Message and payload go on to sourceActor unchanged, and the wake lock is
				// released only after that post.
				sourceActor.postMessage(sourceActor, message, obj);
				// wake release
				wakelockDataService.removeWakeLock(TAG);
			}
		}
	}

	/**
	 * Subscribes the sources for one wait period and returns without effect if any collaborator is
	 * null, as after onDestroy; called on start, after a motion check finds nothing, and after a
	 * fused location shows no movement.
	 */
	void startSignificantMotionWakeup() {
		LogUtils.log(TAG, ConfigurableLevel.FINE, "startSignificantMotionWakeup");
		SignificantMotionDataService significantMotionDataService = mSignificantMotionDataService;
		SignificantMotion significantMotionWakeup = mSignificantMotionWakeup;
		ScheduledDurableThreadPool stationaryEndDetectThreadPool = mStationaryEndDetectThreadPool;
		Runnable stationaryEndDetectRunnable = mStationaryEndDetectRunnable;
		Proximity proximity = mProximity;
		PassiveLocationDetection passiveLocationDetection = mPassiveLocationDetection;
		WifiScanMonitor wifiScanMonitor = mWifiScanMonitor;
		if (significantMotionDataService == null || significantMotionWakeup == null || stationaryEndDetectThreadPool == null || stationaryEndDetectRunnable == null || proximity == null
				|| passiveLocationDetection == null || wifiScanMonitor == null) {
			return;
		}
		// stopSignificantMotionWakeup asks the same capability question, so each start is undone
		// by the matching kind of stop.
		if (significantMotionDataService.hasSignificantMotionWakeUp()) {
			// STATIONARY OBJECT WAKEUP (START)
			significantMotionWakeup.postMessage(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", true);
		} else {
			// timeout based check
			stationaryEndDetectThreadPool.reschedule(stationaryEndDetectRunnable, 60000L);
		}
		// start the other movement sources
		proximity.postMessage(this, "CHECK_PROXIMITY_CHANGE", true);
		passiveLocationDetection.postMessage(this, "PASSIVE_LOCATION_DETECTION", true);
		wifiScanMonitor.postMessage(this, "WIFI_SCAN_WAKEUP", true);
	}

	/**
	 * Reverses startSignificantMotionWakeup with false flags or by cancelling the pool's timer,
	 * returning early on the same null checks apart from the timeout task.
	 */
	void stopSignificantMotionWakeup() {
		LogUtils.log(TAG, ConfigurableLevel.FINE, "stopSignificantMotionWakeup");
		SignificantMotionDataService significantMotionDataService = mSignificantMotionDataService;
		SignificantMotion significantMotionWakeup = mSignificantMotionWakeup;
		ScheduledDurableThreadPool stationaryEndDetectThreadPool = mStationaryEndDetectThreadPool;
		Proximity proximity = mProximity;
		PassiveLocationDetection passiveLocationDetection = mPassiveLocationDetection;
		WifiScanMonitor wifiScanMonitor = mWifiScanMonitor;
		if (significantMotionDataService == null || significantMotionWakeup == null || stationaryEndDetectThreadPool == null || proximity == null || passiveLocationDetection == null
				|| wifiScanMonitor == null) {
			return;
		}
		if (significantMotionDataService.hasSignificantMotionWakeUp()) {
			// STATIONARY OBJECT WAKEUP (STOP)
			significantMotionWakeup.postMessage(this, "CHECK_SIGNIFICANT_MOTION_WAKEUP", false);
		} else {
			// timeout based stop
			stationaryEndDetectThreadPool.cancel();
		}
		// stop the other movement sources
		proximity.postMessage(this, "CHECK_PROXIMITY_CHANGE", false);
		passiveLocationDetection.postMessage(this, "PASSIVE_LOCATION_DETECTION", false);
		wifiScanMonitor.postMessage(this, "WIFI_SCAN_WAKEUP", false);
	}
}
