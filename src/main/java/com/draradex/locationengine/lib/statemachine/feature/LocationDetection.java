/*
 * Runs one location fix per request. A LOCATION_DETECTION or COARSE_LOCATION_DETECTION message
 * registers this actor with the location data service and schedules a timeout. Each delivered
 * sample is then filtered against accuracy and age limits, and the best sample is posted back to
 * the requester under the request's own message name. If no acceptable sample turns up after
 * enough tries, or the timer or the service reports a timeout, the requester gets
 * LOCATION_DETECTION_TIMEOUT instead. The requester and its message are held as the reply-to pair,
 * and every outcome stops updates and clears that pair.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.Params;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

public class LocationDetection extends StateMachineActor<LocationEngineModuleContext> implements LocationDataService.OnLocationDataListener, LocationDataService.OnLocationUpdateTimeoutListener {
	static final String TAG = LocationDetection.class.getSimpleName();
	
    public static final String MESSAGES_LOCATION_DETECTION = "LOCATION_DETECTION";
    public static final String MESSAGES_LOCATION_DETECTION_TIMEOUT = "LOCATION_DETECTION_TIMEOUT";
    public static final String MESSAGES_COARSE_LOCATION_DETECTION = "COARSE_LOCATION_DETECTION";
    
    ScheduledDurableThreadPool mLocationDetectTimeoutThreadPool;
    Runnable mLocationDetectTimeoutRunnable;
    
	LocationDataService mLocationDataService;
	/**
	 * Count of samples that missed the limits; reaching Params.MAX_GPS_SAMPLES ends the request,
	 * and setting it straight to that value forces the final check.
	 */
	int mNumGpsSamples;
	/**
	 * Best sample so far; each request starts it as a blank record with maximal accuracy and age,
	 * so any real sample can beat it.
	 */
	ModelLocationData mCurrentGpsLocation;
	/**
	 * Position passed with the request; samples not newer than its timestamp are skipped, and with
	 * no position every positive timestamp counts as newer.
	 */
	ModelLocationData mPosition;

	
    public LocationDetection(LocationEngineModuleContext locationEngineModuleContext) {
        super(locationEngineModuleContext);

        mLocationDetectTimeoutThreadPool = locationEngineModuleContext.getThreadPoolFactory().createScheduledDurableThreadPool("locationDetectTimeoutThreadPool");

        // Fires when a request runs too long: it forces the count to the limit and calls
        // onLocationData with null, so the best sample so far is judged and either returned or
        // turned into a timeout reply.
        mLocationDetectTimeoutRunnable = new Runnable() {
            public void run() {
                stopLocationDataUpdates();
                
                mNumGpsSamples = Params.MAX_GPS_SAMPLES;
                
                onLocationData(null);
            }
        };
        
        mLocationDataService = locationEngineModuleContext.getLocationDataService();
    }

    @Override
    protected final void onDestroy() {
    	// Unregisters both listeners so the service stops calling back; this runs from
    	// StateMachineActor.destroy after the message pool has been emptied.
    	if (mLocationDataService != null) {
    		mLocationDataService.removeLocationDataUpdates(this);
    		mLocationDataService.removeLocationUpdateTimeoutListener(this);
    		mLocationDataService = null;
    	}
       
    	mCurrentGpsLocation = null;
    	mPosition = null;
        mLocationDetectTimeoutRunnable = null;
        
        if (mLocationDetectTimeoutThreadPool != null) {
        	mLocationDetectTimeoutThreadPool.destroy();
        	mLocationDetectTimeoutThreadPool = null;
        }
    }

	/**
	 * Check if new data is better than best data and reply with the best data once enough samples were processed
	 */
	@Override
	public void onLocationData(ModelLocationData data) {
    	LogUtils.log(TAG, ConfigurableLevel.FINE, "onLocationData:" + mNumGpsSamples);

    	String replyToMessage = getReplyToMessage();
		ModelLocationData bestData = mCurrentGpsLocation;
    	StateMachineActor stateMachineActor = getReplyToSender();

        if (replyToMessage != null && bestData != null && stateMachineActor != null) {
            // Compared by reference, so only the constant instance gets the fine limits; the
            // coarse message gets the looser ones, 1350 accuracy and 20000 age.
            boolean locationDetect = replyToMessage == MESSAGES_LOCATION_DETECTION;
            double accuracyThreshold = locationDetect ? 150.0 : 1350.0;
            double ageThreshold = locationDetect ? 5000.0 : 20000.0;
            
			// if new location data was delivered
			if (data != null) {
				ModelLocationData position = mPosition;
				long elapsedTime = data.getTimestamp() - (position != null ? position.getTimestamp() : 0);

				// if data is newer than the last known position
				if (elapsedTime > 0) {
					// if current iteration produced good enough data
					double accuracy = data.getAccuracy();
					long age = data.getAge();
					
					if (accuracy <= accuracyThreshold && age <= ageThreshold) {
						mCurrentGpsLocation = data;
						// A sample within the limits ends the search at once by jumping the count
						// to the limit.
						mNumGpsSamples = Params.MAX_GPS_SAMPLES;
					}
					else {
						LogUtils.log(TAG, ConfigurableLevel.FINE, "filtered gps location:accuracy=" + accuracy + ",age=" + age);

						// Keeps the sample as best if it is no less accurate and strictly younger;
						// e.g. accuracy 2000 and age 1000 on a coarse request misses the limits
						// but still beats the blank initial best, whose values are MAX_VALUE.
						if (accuracy <= bestData.getAccuracy() && age < bestData.getAge()) {
							mCurrentGpsLocation = data;
						}

        				mNumGpsSamples++;
					}
				}
				else {
					LogUtils.log(TAG, ConfigurableLevel.FINE, "filtered gps location:elapsedTime=" + elapsedTime);
					mNumGpsSamples++;
				}
			}
			
			// if enough samples were processed
			if (mNumGpsSamples == Params.MAX_GPS_SAMPLES) {
				data = mCurrentGpsLocation;
		    	stopLocationDataUpdates();

				// if a location was received
				if (data.getTimestamp() > 0) {
					double accuracy = data.getAccuracy();
					long age = data.getAge();

					if (accuracy <= accuracyThreshold && age <= ageThreshold) {
						LogUtils.log(TAG, ConfigurableLevel.FINE,
								"currentGpsLocation=" + data.getTimestamp() + ", " + data.getProviderString() + ", " + 
								data.getLatitude() + ", " + data.getLongitude() + ", " + data.getAltitude() + ", " + data.getSpeed() + ", " + data.getBearing() + ", " + data.getAccuracy() + ", " + data.getAge());

				    	// Clearing the pair first lets the next request reach onMessage, and makes
				    	// a later timer run or sample return early.
				    	setReplyTo(null, null);
						reply(stateMachineActor, replyToMessage, data);
					}
					else {
						LogUtils.log(TAG, ConfigurableLevel.FINE, "filtered best gps location:accuracy=" + accuracy + ",age=" + age);
						
						// The best sample still misses the limits, so the requester gets a timeout
						// reply instead of data.
						onLocationUpdateTimeout();
					}
				}
				else {
					LogUtils.log(TAG, ConfigurableLevel.FINE, "filtered outdated gps locations");
					
					onLocationUpdateTimeout();
				}
			}
		}
	}

    /**
     * Timeout getting a location data set
     */
	@Override
	public void onLocationUpdateTimeout() {
    	LogUtils.log(TAG, ConfigurableLevel.FINE, "onLocationUpdateTimeout");
    	
		StateMachineActor stateMachineActor = getReplyToSender();
        
        if (stateMachineActor != null) {
        	stopLocationDataUpdates();

        	// Cleared before replying, so a pending timer run or stray sample finds no reply-to
        	// sender and does nothing more.
        	setReplyTo(null, null);
            reply(stateMachineActor, MESSAGES_LOCATION_DETECTION_TIMEOUT, null);
        }
	}

    @Override
    protected void onMessage(StateMachineActor sender, String message, Object obj) {
        if (message == MESSAGES_LOCATION_DETECTION || message == MESSAGES_COARSE_LOCATION_DETECTION) { 
            ScheduledDurableThreadPool locationDetectTimeoutThreadPool = mLocationDetectTimeoutThreadPool;
            
            if (locationDetectTimeoutThreadPool != null) {
				// The request object must be a ModelLocationData or null; null means there is no
				// earlier position to compare timestamps against.
				mPosition = (ModelLocationData)obj;
                mNumGpsSamples = 0;
				mCurrentGpsLocation = new ModelLocationData();
				mCurrentGpsLocation.setAccuracy(Double.MAX_VALUE);
				mCurrentGpsLocation.setAge(Long.MAX_VALUE);

				// While this pair is set, receiveMessage routes incoming messages to
				// onReplyToMessage, which ignores them, so a second request is dropped until this
				// one ends.
				setReplyTo(sender, message);
				// stopLocationDataUpdates suspends this pool, so it is resumed before the new
				// timeout is scheduled.
				locationDetectTimeoutThreadPool.resume();
            	startLocationDataUpdates();
            }
        }
    }

	@Override
	protected void onReplyToMessage(StateMachineActor replyToSender, StateMachineActor sender, String message, Object obj) {
	}
	
	void startLocationDataUpdates() {
		LocationDataService locationDataService = mLocationDataService;
    	ScheduledDurableThreadPool locationDetectTimeoutThreadPool = mLocationDetectTimeoutThreadPool;
    	Runnable locationDetectTimeoutRunnable = mLocationDetectTimeoutRunnable;
    	
        if (locationDataService != null && locationDetectTimeoutThreadPool != null && locationDetectTimeoutRunnable != null) {
        	locationDataService.requestLocationDataUpdates(this);
        	locationDataService.addLocationUpdateTimeoutListener(this);

        	// Runs only when all three fields are still set, so after onDestroy nothing is
        	// registered or scheduled.
        	locationDetectTimeoutThreadPool.schedule(locationDetectTimeoutRunnable, 180000L);
        }
	}
	
	void stopLocationDataUpdates() {
		LocationDataService locationDataService = mLocationDataService;
        ScheduledDurableThreadPool locationDetectTimeoutThreadPool = mLocationDetectTimeoutThreadPool;
        
        if (locationDataService != null && locationDetectTimeoutThreadPool != null) {
        	locationDataService.removeLocationDataUpdates(this);
        	locationDataService.removeLocationUpdateTimeoutListener(this);
        	
        	locationDetectTimeoutThreadPool.suspend();
        }
	}

}
