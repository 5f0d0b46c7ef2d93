/*
 * Geofence module that binds the geofence context to a new GeofenceStateMachine.
 */
package com.draradex.locationengine.lib.geofence;

import com.draradex.locationengine.lib.LocationEngineModule;
import com.draradex.locationengine.lib.geofence.statemachine.GeofenceStateMachine;

public class LocationEngineGeofenceModule extends LocationEngineModule<LocationEngineGeofenceContext, GeofenceStateMachine>
{

   public LocationEngineGeofenceModule(LocationEngineGeofenceContext context)
   {

      super(context);
   }

   /**
    * Builds a new state machine from the context the framework passes in.
    */
   @Override
   protected GeofenceStateMachine createStateMachine(LocationEngineGeofenceContext context)
   {

      return new GeofenceStateMachine(context);
   }
}
