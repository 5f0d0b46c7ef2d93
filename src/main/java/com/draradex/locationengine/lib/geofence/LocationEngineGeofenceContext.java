/*
 * Immutable wiring for the geofence module, assembled by a Builder on top of a base context. The
 * base context, geofence data service, geofence manager and geofence service are required: their
 * Builder getters throw NullPointerException, so build fails if any of them is unset. The three
 * runner service factories are optional, and each one that is set is registered with the base
 * context's thread pool factory during construction. After every field is assigned, the
 * constructor passes this context to the data service, the manager and the geofence service.
 */
package com.draradex.locationengine.lib.geofence;

import com.draradex.locationengine.lib.LocationEngineBaseContext;
import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.concurrent.DurableThreadPoolFactory;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnerService;
import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.concurrent.RunnerServiceFactory;
import com.draradex.locationengine.lib.concurrent.ScheduledRunnerService;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataService;

public final class LocationEngineGeofenceContext extends LocationEngineModuleContext
{

   /**
    * Mutable collector of parts; build calls the private constructor, which reads every part
    * through these getters.
    */
   public static final class Builder
   {

      final LocationEngineBaseContext baseContext;
      GeofenceDataService geofenceDataService;
      GeofenceManager geofenceManager;
      LocationEngineGeofenceService locationEngineGeofenceService;
      RunnerServiceFactory<NetworkLocationRunnerService> networkLocationRunnerServiceFactory;
      RunnerServiceFactory<RunnerService> runnerServiceFactory;
      RunnerServiceFactory<ScheduledRunnerService> scheduledRunnerServiceFactory;

      public Builder(LocationEngineBaseContext baseContext)
      {

         this.baseContext = baseContext;
      }

      public LocationEngineGeofenceContext build()
      {

         return new LocationEngineGeofenceContext(this);
      }

      /**
       * Throws with the field name, so a missing required part names itself at build time.
       */
      public LocationEngineBaseContext getBaseContext()
      {

         if (baseContext == null)
            throw new NullPointerException("baseContext");

         return baseContext;
      }

      public GeofenceDataService getGeofenceDataService()
      {

         if (geofenceDataService == null)
            throw new NullPointerException("geofenceDataService");

         return geofenceDataService;
      }

      public GeofenceManager getGeofenceManager()
      {

         if (geofenceManager == null)
            throw new NullPointerException("geofenceManager");

         return geofenceManager;
      }

      public LocationEngineGeofenceService getLocationEngineGeofenceService()
      {

         if (locationEngineGeofenceService == null)
            throw new NullPointerException("locationEngineGeofenceService");

         return locationEngineGeofenceService;
      }

      /**
       * Optional; returns null when unset, and the constructor then skips registering it.
       */
      public RunnerServiceFactory<NetworkLocationRunnerService> getNetworkLocationRunnerServiceFactory()
      {

         return networkLocationRunnerServiceFactory;
      }

      public RunnerServiceFactory<RunnerService> getRunnerServiceFactory()
      {

         return runnerServiceFactory;
      }

      public RunnerServiceFactory<ScheduledRunnerService> getScheduledRunnerServiceFactory()
      {

         return scheduledRunnerServiceFactory;
      }

      public Builder setGeofenceDataService(GeofenceDataService geofenceDataService)
      {

         this.geofenceDataService = geofenceDataService;
         return this;
      }

      public Builder setGeofenceManager(GeofenceManager geofenceManager)
      {

         this.geofenceManager = geofenceManager;
         return this;
      }

      public Builder setLocationEngineGeofenceService(LocationEngineGeofenceService locationEngineGeofenceService)
      {

         this.locationEngineGeofenceService = locationEngineGeofenceService;
         return this;
      }

      public Builder setNetworkLocationRunnerServiceFactory(RunnerServiceFactory<NetworkLocationRunnerService> factory)
      {

         this.networkLocationRunnerServiceFactory = factory;
         return this;
      }

      public Builder setRunnerServiceFactory(RunnerServiceFactory<RunnerService> factory)
      {

         this.runnerServiceFactory = factory;
         return this;
      }

      public Builder setScheduledRunnerServiceFactory(RunnerServiceFactory<ScheduledRunnerService> factory)
      {

         this.scheduledRunnerServiceFactory = factory;
         return this;
      }
   }

   final GeofenceDataService geofenceDataService;
   final GeofenceManager geofenceManager;
   final LocationEngineGeofenceService locationEngineGeofenceService;

   private LocationEngineGeofenceContext(Builder builder)
   {

      // The base context is checked first, so a missing base context fails before any other part
      // is read.
      super(builder.getBaseContext());

      geofenceDataService = builder.getGeofenceDataService();
      geofenceManager = builder.getGeofenceManager();
      locationEngineGeofenceService = builder.getLocationEngineGeofenceService();

      // Factories go to the base context's shared thread pool factory, not to this context.
      DurableThreadPoolFactory threadPoolFactory = builder.getBaseContext().getThreadPoolFactory();

      RunnerServiceFactory<RunnerService> runnerServiceFactory = builder.getRunnerServiceFactory();
      // Only factories that were supplied are registered; unset ones leave the pool factory
      // unchanged.
      if (runnerServiceFactory != null)
         threadPoolFactory.registerRunnerServiceFactory(runnerServiceFactory);

      RunnerServiceFactory<ScheduledRunnerService> scheduledRunnerServiceFactory = builder.getScheduledRunnerServiceFactory();
      if (scheduledRunnerServiceFactory != null)
         threadPoolFactory.registerScheduledRunnerServiceFactory(scheduledRunnerServiceFactory);

      RunnerServiceFactory<NetworkLocationRunnerService> networkLocationRunnerServiceFactory = builder.getNetworkLocationRunnerServiceFactory();
      if (networkLocationRunnerServiceFactory != null)
         threadPoolFactory.registerNetworkLocationRunnerServiceFactory(networkLocationRunnerServiceFactory);

      // Runs last so that any component calling back into this context sees all three final fields
      // already set. The order of the calls is data service, then manager, then geofence service.
      geofenceDataService.setLocationEngineContext(this);
      geofenceManager.setLocationEngineContext(this);
      locationEngineGeofenceService.setLocationEngineContext(this);
   }

   public GeofenceDataService getGeofenceDataService()
   {

      return geofenceDataService;
   }

   public GeofenceManager getGeofenceManager()
   {

      return geofenceManager;
   }

   public LocationEngineGeofenceService getLocationEngineGeofenceService()
   {

      return locationEngineGeofenceService;
   }
}
