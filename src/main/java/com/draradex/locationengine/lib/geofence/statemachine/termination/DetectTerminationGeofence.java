/*
 * Runs one geofence session and decides when it ends. START registers this actor with the geofence
 * service for egress, ingress, proximity and significant-motion events (passive too in debug
 * mode), starts the service and records the sender; egress, ingress and passive events are then
 * posted on to that recorded sender. Proximity and motion events instead decide termination,
 * posting END_ORBIT or END to this actor, and onReplyToMessage reacts to either by removing the
 * listeners, stopping the service and forwarding the end message. onDestroy performs the same
 * removal and stop.
 */
package com.draradex.locationengine.lib.geofence.statemachine.termination;

import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceContext;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceService;
import com.draradex.locationengine.lib.geofence.Params;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceBreachData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;

public class DetectTerminationGeofence extends StateMachineActor<LocationEngineGeofenceContext> implements 
	LocationEngineGeofenceService.OnGeofenceEgressListener,
	LocationEngineGeofenceService.OnGeofenceIngressListener,
	LocationEngineGeofenceService.OnGeofencePassiveListener,
	LocationEngineGeofenceService.OnGeofenceProximityListener,
	LocationEngineGeofenceService.OnGeofenceSignificantMotionListener
{
	public static final String MESSAGES_GEOFENCE_START = "GEOFENCE_START";
	public static final String MESSAGES_GEOFENCE_INGRESS_LOCATION = "GEOFENCE_INGRESS_LOCATION";
	public static final String MESSAGES_GEOFENCE_EGRESS_LOCATION = "GEOFENCE_EGRESS_LOCATION";	
	public static final String MESSAGES_GEOFENCE_PASSIVE_LOCATION = "GEOFENCE_PASSIVE_LOCATION";
	public static final String MESSAGES_GEOFENCE_END_ORBIT = "GEOFENCE_END_ORBIT";
	public static final String MESSAGES_GEOFENCE_END = "GEOFENCE_END";
		
	static final String TAG = "DetectTerminationGeofence";
	
    LocationEngineGeofenceService mLocationEngineGeofenceService;
    
    /**
     * Time in milliseconds of the first reading without significant motion in the current still
     * period; zero means no such period is being timed.
     */
    long mStationaryTimestamp; // non-zero while stationary
    
    /**
     * Read once in the constructor, so the passive listener is added at START and removed at end
     * under the same setting.
     */
    boolean mDebug;

	public DetectTerminationGeofence(LocationEngineGeofenceContext context)
	{
		super(context);
		
		mDebug = context.getDebug();
		mLocationEngineGeofenceService = context.getLocationEngineGeofenceService();
	}

	@Override
	protected final void onDestroy()
	{
		// Unregisters the listeners and stops the service as an end message does; nulling the
		// field makes later START and end handling skip.
		if(mLocationEngineGeofenceService != null)
		{
			mLocationEngineGeofenceService.removeGeofenceEgressListener(this);
			mLocationEngineGeofenceService.removeGeofenceIngressListener(this);
			mLocationEngineGeofenceService.removeGeofencePassiveListener(this);
			mLocationEngineGeofenceService.removeGeofenceProximityListener(this);
			mLocationEngineGeofenceService.removeGeofenceSignificantMotionListener(this);
			mLocationEngineGeofenceService.stop();
			mLocationEngineGeofenceService = null;
		}
	}
	
	@Override
	public void onGeofenceEgress(ModelGeofenceLocationData locationData)
	{
		// When getReplyToSender returns null the event is dropped, not queued.
		StateMachineActor replyTo = getReplyToSender(); 
		
		if(replyTo != null)			
		{
			replyTo.postMessage(this, MESSAGES_GEOFENCE_EGRESS_LOCATION, locationData);
		}
	}	

	@Override
	public void onGeofenceIngress(ModelGeofenceLocationData locationData)
	{	
		StateMachineActor replyTo = getReplyToSender(); 
		
		if(replyTo != null)			
		{
			replyTo.postMessage(this, MESSAGES_GEOFENCE_INGRESS_LOCATION, locationData);
		}
	}	

	@Override
	public void onGeofencePassive(ModelGeofenceLocationData locationData)
	{
		StateMachineActor replyTo = getReplyToSender(); 
		
		if(replyTo != null)			
		{
			replyTo.postMessage(this, MESSAGES_GEOFENCE_PASSIVE_LOCATION, locationData);
		}
	}	
	
	@Override
	public void onGeofenceProximity(ModelGeofenceBreachData breachData)
	{
		// end orbit
		
		if(
			breachData == null ||
			(breachData.isEgress() &&
			breachData.getDistance() > Params.GEOFENCE_MIN_ORBIT_DISTANCE_THRESH)) // one mile
		{
	    	// Posted to this actor rather than acted on here; the teardown for END_ORBIT sits in
	    	// onReplyToMessage.
	    	postMessage(this, MESSAGES_GEOFENCE_END_ORBIT);
		}
	 }	
	
	@Override
	public void onGeofenceSignificantMotion(boolean significantMotion)
	{
		if(!significantMotion)
		{
			long now = System.currentTimeMillis();
			
			// The first still reading only starts the clock, so at least two readings are needed
			// before END.
			if(mStationaryTimestamp == 0)
			{
				mStationaryTimestamp = now;
			}
			else if(now - mStationaryTimestamp >= (long) (3.0F * 60.0F * 1000.0F)) // three minutes
			{
		    	// The timestamp is not reset here, so each later still reading posts END again
		    	// until significant motion is seen or START runs.
		    	postMessage(this, MESSAGES_GEOFENCE_END);
			}
		}
		else
		{
			mStationaryTimestamp = 0;
		}
	 }		
	
	@Override
	protected void onMessage(StateMachineActor replyTo, String message, Object object)
	{
		// Compared by reference, like every message check in this class.
		if(message == MESSAGES_GEOFENCE_START)
		{
	    	LocationEngineGeofenceService locationEngineGeofenceService = mLocationEngineGeofenceService;
	    	
	    	if(locationEngineGeofenceService != null)
	    	{
	    		// Clears any still period left from a previous run so the three-minute count
	    		// starts fresh.
	    		mStationaryTimestamp = 0;
	    		
	    			// register geofence listeners
	    		
	    		locationEngineGeofenceService.addGeofenceEgressListener(this);
	    		locationEngineGeofenceService.addGeofenceIngressListener(this);
	    		
	    		if(mDebug)
	    		{
	    			locationEngineGeofenceService.addGeofencePassiveListener(this);
	    		}
	    		
	    		locationEngineGeofenceService.addGeofenceProximityListener(this);
	    		locationEngineGeofenceService.addGeofenceSignificantMotionListener(this);
	    		
	    		locationEngineGeofenceService.start();
	    		
	    		// Records the START sender; the listener callbacks forward their events to the
	    		// sender returned by getReplyToSender.
	    		setReplyTo(replyTo, message);    		
	    	}
		}
	}

	@Override
	protected void onReplyToMessage(StateMachineActor replyTo, StateMachineActor replyToSender, String replyToMessage, Object replyToObject)
	{
		if(
			replyToMessage == MESSAGES_GEOFENCE_END ||
			replyToMessage == MESSAGES_GEOFENCE_END_ORBIT)
		{
	    	LocationEngineGeofenceService locationEngineGeofenceService = mLocationEngineGeofenceService;
	    	
	    	if(locationEngineGeofenceService != null)
	    	{ 	    	
	    			// unregister geofence listeners

	    		locationEngineGeofenceService.removeGeofenceEgressListener(this);
	    		locationEngineGeofenceService.removeGeofenceIngressListener(this);
	    		
	    		if(mDebug)
	    		{
	    			locationEngineGeofenceService.removeGeofencePassiveListener(this);
	    		}
	    		
	    		locationEngineGeofenceService.removeGeofenceProximityListener(this);
	    		locationEngineGeofenceService.removeGeofenceSignificantMotionListener(this);    
	    		
	    		locationEngineGeofenceService.stop();
	    		
	    		setReplyTo(null, null); 
	    		
	    		// Forwards the end message, END or END_ORBIT, to replyTo with replyTo itself
	    		// passed as the sender.
	    		replyTo.postMessage(replyTo, replyToMessage);
	    	}
		}
	}
}
