/*
 * Handles a proximity query: it takes the location carried by the message, or the data service's
 * latest position when none is given, logs it, asks the data service for the proximity breaches at
 * that location and posts the breach list back to the sender under the same message name. The data
 * service is taken from the context once at construction and cleared in onDestroy, after which
 * queries get no reply.
 */
package com.draradex.locationengine.lib.geofence.statemachine.feature;

import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceContext;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataService;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceBreachData;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.List;

/**
 * Answers a GEOFENCE_PROXIMITY message by replying to its sender with the list of proximity breaches
 * for the given location, or for the latest known one.
 */
public class GeofenceMonitor extends StateMachineActor<LocationEngineGeofenceContext>
{
	public static final String MESSAGES_GEOFENCE_PROXIMITY = "GEOFENCE_PROXIMITY";
	
	static final String TAG = "GeofenceMonitor";
	
    GeofenceDataService mGeofenceDataService;
    
	public GeofenceMonitor(LocationEngineGeofenceContext context)
	{
		super(context);
		
		mGeofenceDataService = context.getGeofenceDataService();
	}

	@Override
	protected final void onDestroy()
	{
		mGeofenceDataService = null;
	}
	
	@Override
	protected void onMessage(StateMachineActor replyTo, String message, Object object)
	{
		// The check is by reference, so only the constant itself (or an identical interned
		// literal) matches; any other message is ignored.
		if(message == MESSAGES_GEOFENCE_PROXIMITY)
		{
			// Reads the field once, so the null check and the calls below use the same reference
			// even if onDestroy clears the field meanwhile.
			GeofenceDataService geofenceDataService = mGeofenceDataService;
			
	    	// After onDestroy the field is null and the sender gets no reply at all.
	    	if(geofenceDataService != null)
	    	{
	    		// The payload must be a ModelLocationData or null; any other type throws
	    		// ClassCastException.
	    		ModelLocationData locationData = (ModelLocationData) object;
            	
            	if(locationData == null)
            	{
                	// fall back to the latest known position
            		locationData = geofenceDataService.getPosition();
            	}	
            	
                // The logging reads every field of locationData, so the fallback position from
                // getPosition has to be non-null here.
                LogUtils.log(TAG, ConfigurableLevel.FINE, "locationData=" +
                		locationData.getTimestamp() + ", " + 
                		locationData.getProviderString() + ", " + 
                		locationData.getLatitude() + ", " + locationData.getLongitude() + ", " + locationData.getAltitude() + ", " + 
                		locationData.getSpeed() + ", " + 
                		locationData.getBearing() + ", " +                		 
                		locationData.getAccuracy() + ", " +             		
                		locationData.getAge());
                
	            List<ModelGeofenceBreachData> geofenceBreachData = geofenceDataService.getGeofenceProximityBreach(locationData);

		    	replyTo.postMessage(this, message, geofenceBreachData);
	    	}
		}
	}

	@Override
	protected void onReplyToMessage(StateMachineActor replyTo, StateMachineActor replyToSender, String replyToMessage, Object replyToObject)
	{}
}
