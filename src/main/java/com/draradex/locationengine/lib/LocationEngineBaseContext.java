/*
 * Gathers the engine's shared services into one holder and hands each of them a reference back to
 * it. A caller fills the nested Builder through chained setters, then calls build(). build()
 * passes the builder to the private constructor, which reads every value through the builder's
 * null-checking getters and wraps the three runner-service factories in a new
 * DurableThreadPoolFactory. Only after that does it pass itself to each component's
 * setLocationEngineContext. The second build overload copies the references of an existing context
 * instead. The engine reference is the only mutable field and is attached after construction
 * through setLocationEngine.
 */
package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.concurrent.DurableThreadPoolFactory;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnerService;
import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.concurrent.RunnerServiceFactory;
import com.draradex.locationengine.lib.concurrent.ScheduledRunnerService;
import com.draradex.locationengine.lib.data.BatteryDataService;
import com.draradex.locationengine.lib.data.ErrorDataService;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.data.LocationGroundTruthDataService;
import com.draradex.locationengine.lib.data.NetworkLocationDataService;
import com.draradex.locationengine.lib.data.PassiveLocationDataService;
import com.draradex.locationengine.lib.data.ProximityDataService;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.data.SignificantMotionDataService;
import com.draradex.locationengine.lib.data.WakeLockDataService;
import com.draradex.locationengine.lib.data.WifiScanDataService;

/**
 * Every field except mLocationEngine is final, so the services a context exposes are fixed once
 * the constructor returns. To use different services, fill a new Builder and build again.
 */
public final class LocationEngineBaseContext implements LocationEngineContext
{
	/**
	 * Reads each value through the Builder getters, which throw NullPointerException naming the
	 * first unset field in the order of these assignments. For example, with both the battery and
	 * the Wi-Fi service missing, the message is batteryDataService, because that getter runs
	 * first. If any getter throws, no setLocationEngineContext call has happened yet, since all of
	 * them come after the assignments.
	 */
	private LocationEngineBaseContext(Builder builder)
	{
		debug = builder.getDebug();
		batteryDataService = builder.getBatteryDataService();
		errorDataService = builder.getErrorDataService();
		locationDataService = builder.getLocationDataService();
		locationEngineProperties = builder.getLocationEngineProperties();
		locationEngineSimpleDataStore = builder.getLocationEngineSimpleDataStore();
		locationGroundTruthDataService = builder.getLocationGroundTruthDataService();
		networkLocationDataService = builder.getNetworkLocationDataService();
		passiveLocationDataService = builder.getPassiveLocationDataService();
		proximityDataService = builder.getProximityDataService();
		sensorDataService = builder.getSensorDataService();
		significantMotionDataService = builder.getSignificantMotionDataService();
		// A fresh factory is made for every context built from a Builder. Java evaluates the three
		// getter arguments left to right, so a missing runnerServiceFactory is reported before a
		// missing scheduled or network-location factory.
		threadPoolFactory =
			new DurableThreadPoolFactory<>(
				builder.getRunnerServiceFactory(),
				builder.getScheduledRunnerServiceFactory(),
				builder.getNetworkLocationRunnerServiceFactory());
		wakeLockDataService = builder.getWakeLockDataService();
		wifiScanDataService = builder.getWifiScanDataService();
		// Back-references are handed out only after every field is assigned, so a component that
		// reads another service from the context inside its own setLocationEngineContext finds
		// that field already set. mLocationEngine is still null at this point, because it is
		// attached only later through setLocationEngine.
		threadPoolFactory.setLocationEngineContext(this);
		batteryDataService.setLocationEngineContext(this);
		errorDataService.setLocationEngineContext(this);
		locationDataService.setLocationEngineContext(this);
		locationEngineProperties.setLocationEngineContext(this);
		locationEngineSimpleDataStore.setLocationEngineContext(this);
		locationGroundTruthDataService.setLocationEngineContext(this);
		networkLocationDataService.setLocationEngineContext(this);
		passiveLocationDataService.setLocationEngineContext(this);
		proximityDataService.setLocationEngineContext(this);
		sensorDataService.setLocationEngineContext(this);
		significantMotionDataService.setLocationEngineContext(this);
		wakeLockDataService.setLocationEngineContext(this);
		wifiScanDataService.setLocationEngineContext(this);
	}

	/**
	 * Copies the fifteen references from another context as they are, without null checks and
	 * without calling setLocationEngineContext, so the components are not told about this new
	 * context. A null returned by the source is stored and returned by the matching getter here.
	 * The thread pool factory is shared rather than newly created. mLocationEngine starts null
	 * even when the source is a LocationEngineBaseContext with an engine attached.
	 */
	private LocationEngineBaseContext(LocationEngineContext locationEngineContext)
	{
		debug = locationEngineContext.getDebug();
		batteryDataService = locationEngineContext.getBatteryDataService();
		errorDataService = locationEngineContext.getErrorDataService();
		locationDataService = locationEngineContext.getLocationDataService();
		locationEngineProperties = locationEngineContext.getLocationEngineProperties();
		locationEngineSimpleDataStore = locationEngineContext.getLocationEngineSimpleDataStore();
		locationGroundTruthDataService = locationEngineContext.getLocationGroundTruthDataService();
		networkLocationDataService = locationEngineContext.getNetworkLocationDataService();
		passiveLocationDataService = locationEngineContext.getPassiveLocationDataService();
		proximityDataService = locationEngineContext.getProximityDataService();
		sensorDataService = locationEngineContext.getSensorDataService();
		significantMotionDataService = locationEngineContext.getSignificantMotionDataService();
		threadPoolFactory = locationEngineContext.getThreadPoolFactory();
		wakeLockDataService = locationEngineContext.getWakeLockDataService();
		wifiScanDataService = locationEngineContext.getWifiScanDataService();
	}

	@Override
	public BatteryDataService getBatteryDataService()
	{
		return batteryDataService;
	}

	/**
	 * Fixed at construction. With a Builder it is false unless setDebug(true) was called, since
	 * the builder field is a boolean that defaults to false.
	 */
	@Override
	public boolean getDebug()
	{
		return debug;
	}

	@Override
	public ErrorDataService getErrorDataService()
	{
		return errorDataService;
	}

	@Override
	public LocationDataService getLocationDataService()
	{
		return locationDataService;
	}

	/**
	 * Not part of LocationEngineContext, so callers holding only the interface cannot reach it.
	 * Returns null until setLocationEngine has been called on this instance.
	 */
	public LocationEngine getLocationEngine()
	{
		return mLocationEngine;
	}

	@Override
	public LocationEngineProperties getLocationEngineProperties()
	{
		return locationEngineProperties;
	}

	@Override
	public LocationEngineSimpleDataStore getLocationEngineSimpleDataStore()
	{
		return locationEngineSimpleDataStore;
	}

	@Override
	public LocationGroundTruthDataService getLocationGroundTruthDataService()
	{
		return locationGroundTruthDataService;
	}

	@Override
	public NetworkLocationDataService getNetworkLocationDataService()
	{
		return networkLocationDataService;
	}

	@Override
	public PassiveLocationDataService getPassiveLocationDataService()
	{
		return passiveLocationDataService;
	}

	@Override
	public ProximityDataService getProximityDataService()
	{
		return proximityDataService;
	}

	@Override
	public SensorDataService getSensorDataService()
	{
		return sensorDataService;
	}

	@Override
	public SignificantMotionDataService getSignificantMotionDataService()
	{
		return significantMotionDataService;
	}

	/**
	 * Declared with the raw type, matching the interface, so callers see the factory without type
	 * arguments.
	 */
	@Override
	public DurableThreadPoolFactory getThreadPoolFactory()
	{
		return threadPoolFactory;
	}

	@Override
	public WakeLockDataService getWakeLockDataService()
	{
		return wakeLockDataService;
	}

	@Override
	public WifiScanDataService getWifiScanDataService()
	{
		return wifiScanDataService;
	}

	/**
	 * The only setter on the context. It can be called again to replace the engine, and passing
	 * null clears it. Module contexts wrapping this instance read the engine through it on each
	 * call, so they see the change too.
	 */
	public void setLocationEngine(LocationEngine locationEngine)
	{
		mLocationEngine = locationEngine;
	}

	/**
	 * Collects settings in package-private fields. Setters only store their argument, null
	 * included, and return this for chaining; all checking happens in the getters when build()
	 * runs. Calling a setter twice keeps the last value.
	 */
	public static final class Builder
	{
		/**
		 * Fails with NullPointerException unless every service and all three runner-service
		 * factories are set; debug is the only optional value. The builder can be reused. Each
		 * call yields a context with its own thread pool factory but the same service instances,
		 * which then receive setLocationEngineContext again with the newest context.
		 */
		public LocationEngineBaseContext build()
		{
			return new LocationEngineBaseContext(this);
		}

		/**
		 * Ignores every value stored in this builder and delegates entirely to the copying
		 * constructor, so no setters need to have been called.
		 */
		public LocationEngineBaseContext build(LocationEngineContext locationEngineContext)
		{
			return new LocationEngineBaseContext(locationEngineContext);
		}

		/**
		 * Each getter of this form copies the field to a local and throws NullPointerException
		 * with the field name as its message when it is null; otherwise it returns the value. The
		 * constructor relies on these getters for all its checks.
		 */
		public BatteryDataService getBatteryDataService()
		{
			BatteryDataService batteryDataService = this.batteryDataService;

			if (batteryDataService == null)
			{
				throw new NullPointerException("batteryDataService");
			}

			return batteryDataService;
		}

		/**
		 * Unlike the other getters, this one has no check, since a boolean cannot be null.
		 */
		public boolean getDebug()
		{
			return debug;
		}

		public ErrorDataService getErrorDataService()
		{
			ErrorDataService errorDataService = this.errorDataService;

			if (errorDataService == null)
			{
				throw new NullPointerException("errorDataService");
			}

			return errorDataService;
		}

		public LocationDataService getLocationDataService()
		{
			LocationDataService locationDataService = this.locationDataService;

			if (locationDataService == null)
			{
				throw new NullPointerException("locationDataService");
			}

			return locationDataService;
		}

		public LocationEngineProperties getLocationEngineProperties()
		{
			LocationEngineProperties locationEngineProperties = this.locationEngineProperties;

			if (locationEngineProperties == null)
			{
				throw new NullPointerException("locationEngineProperties");
			}

			return locationEngineProperties;
		}

		public LocationEngineSimpleDataStore getLocationEngineSimpleDataStore()
		{
			LocationEngineSimpleDataStore locationEngineSimpleDataStore = this.locationEngineSimpleDataStore;

			if (locationEngineSimpleDataStore == null)
			{
				throw new NullPointerException("locationEngineSimpleDataStore");
			}

			return locationEngineSimpleDataStore;
		}

		public LocationGroundTruthDataService getLocationGroundTruthDataService()
		{
			LocationGroundTruthDataService locationGroundTruthDataService = this.locationGroundTruthDataService;
			if (locationGroundTruthDataService == null)
			{
				throw new NullPointerException("locationGroundTruthDataService");
			}

			return locationGroundTruthDataService;
		}

		public NetworkLocationDataService getNetworkLocationDataService()
		{
			NetworkLocationDataService networkLocationDataService = this.networkLocationDataService;

			if (networkLocationDataService == null)
			{
				throw new NullPointerException("networkLocationDataService");
			}

			return networkLocationDataService;
		}

		/**
		 * This factory and the other two runner-service factories are not stored in the context
		 * itself; they only feed the DurableThreadPoolFactory that the constructor creates.
		 */
		public RunnerServiceFactory<NetworkLocationRunnerService> getNetworkLocationRunnerServiceFactory()
		{
			RunnerServiceFactory<NetworkLocationRunnerService> networkLocationRunnerServiceFactory =
				this.networkLocationRunnerServiceFactory;

			if (networkLocationRunnerServiceFactory == null)
			{
				throw new NullPointerException("networkLocationRunnerServiceFactory");
			}

			return networkLocationRunnerServiceFactory;
		}

		public PassiveLocationDataService getPassiveLocationDataService()
		{
			PassiveLocationDataService passiveLocationDataService = this.passiveLocationDataService;

			if (passiveLocationDataService == null)
			{
				throw new NullPointerException("passiveLocationDataService");
			}

			return passiveLocationDataService;
		}

		public ProximityDataService getProximityDataService()
		{
			ProximityDataService proximityDataService = this.proximityDataService;

			if (proximityDataService == null)
			{
				throw new NullPointerException("proximityDataService");
			}

			return proximityDataService;
		}

		public RunnerServiceFactory<RunnerService> getRunnerServiceFactory()
		{
			RunnerServiceFactory<RunnerService> runnerServiceFactory = this.runnerServiceFactory;

			if (runnerServiceFactory == null)
			{
				throw new NullPointerException("runnerServiceFactory");
			}

			return runnerServiceFactory;
		}

		public RunnerServiceFactory<ScheduledRunnerService> getScheduledRunnerServiceFactory()
		{
			RunnerServiceFactory<ScheduledRunnerService> scheduledRunnerServiceFactory =
				this.scheduledRunnerServiceFactory;

			if (scheduledRunnerServiceFactory == null)
			{
				throw new NullPointerException("scheduledRunnerServiceFactory");
			}

			return scheduledRunnerServiceFactory;
		}

		public SensorDataService getSensorDataService()
		{
			SensorDataService sensorDataService = this.sensorDataService;

			if (sensorDataService == null)
			{
				throw new NullPointerException("sensorDataService");
			}

			return sensorDataService;
		}

		public SignificantMotionDataService getSignificantMotionDataService()
		{
			SignificantMotionDataService significantMotionDataService = this.significantMotionDataService;

			if (significantMotionDataService == null)
			{
				throw new NullPointerException("significantMotionDataService");
			}

			return significantMotionDataService;
		}

		public WakeLockDataService getWakeLockDataService()
		{
			WakeLockDataService wakeLockDataService = this.wakeLockDataService;

			if (wakeLockDataService == null)
			{
				throw new NullPointerException("wakeLockDataService");
			}

			return wakeLockDataService;
		}

		public WifiScanDataService getWifiScanDataService()
		{
			WifiScanDataService wifiScanDataService = this.wifiScanDataService;

			if (wifiScanDataService == null)
			{
				throw new NullPointerException("wifiScanDataService");
			}

			return wifiScanDataService;
		}

		public Builder setBatteryDataService(BatteryDataService batteryDataService)
		{
			this.batteryDataService = batteryDataService;
			// Returning the builder lets calls chain, as in new
			// Builder().setDebug(true).setBatteryDataService(b) and so on, ending in build().
			return this;
		}

		public Builder setDebug(boolean debug)
		{
			this.debug = debug;
			return this;
		}

		public Builder setErrorDataService(ErrorDataService errorDataService)
		{
			this.errorDataService = errorDataService;
			return this;
		}

		public Builder setLocationDataService(LocationDataService locationDataService)
		{
			this.locationDataService = locationDataService;
			return this;
		}

		public Builder setLocationEngineProperties(LocationEngineProperties locationEngineProperties)
		{
			this.locationEngineProperties = locationEngineProperties;
			return this;
		}

		public Builder setLocationEngineSimpleDataStore(
			LocationEngineSimpleDataStore locationEngineSimpleDataStore)
		{
			this.locationEngineSimpleDataStore = locationEngineSimpleDataStore;
			return this;
		}

		public Builder setLocationGroundTruthDataService(
			LocationGroundTruthDataService locationGroundTruthDataService)
		{
			this.locationGroundTruthDataService = locationGroundTruthDataService;
			return this;
		}

		public Builder setNetworkLocationDataService(NetworkLocationDataService networkLocationDataService)
		{
			this.networkLocationDataService = networkLocationDataService;
			return this;
		}

		public Builder setNetworkLocationRunnerServiceFactory(
			RunnerServiceFactory<NetworkLocationRunnerService> networkLocationRunnerServiceFactory)
		{
			this.networkLocationRunnerServiceFactory = networkLocationRunnerServiceFactory;
			return this;
		}

		public Builder setPassiveLocationDataService(PassiveLocationDataService passiveLocationDataService)
		{
			this.passiveLocationDataService = passiveLocationDataService;
			return this;
		}

		public Builder setProximityDataService(ProximityDataService proximityDataService)
		{
			this.proximityDataService = proximityDataService;
			return this;
		}

		public Builder setRunnerServiceFactory(RunnerServiceFactory<RunnerService> runnerServiceFactory)
		{
			this.runnerServiceFactory = runnerServiceFactory;
			return this;
		}

		public Builder setScheduledRunnerServiceFactory(
			RunnerServiceFactory<ScheduledRunnerService> scheduledRunnerServiceFactory)
		{
			this.scheduledRunnerServiceFactory = scheduledRunnerServiceFactory;
			return this;
		}

		public Builder setSensorDataService(SensorDataService sensorDataService)
		{
			this.sensorDataService = sensorDataService;
			return this;
		}

		public Builder setSignificantMotionDataService(
			SignificantMotionDataService significantMotionDataService)
		{
			this.significantMotionDataService = significantMotionDataService;
			return this;
		}

		public Builder setWakeLockDataService(WakeLockDataService wakeLockDataService)
		{
			this.wakeLockDataService = wakeLockDataService;
			return this;
		}

		public Builder setWifiScanDataService(WifiScanDataService wifiScanDataService)
		{
			this.wifiScanDataService = wifiScanDataService;
			return this;
		}

		/**
		 * Package-private, so code in the same package can assign these directly without the
		 * setters. build() still checks them through the getters.
		 */
		boolean debug;
		BatteryDataService batteryDataService;
		ErrorDataService errorDataService;
		LocationDataService locationDataService;
		LocationEngineProperties locationEngineProperties;
		LocationEngineSimpleDataStore locationEngineSimpleDataStore;
		LocationGroundTruthDataService locationGroundTruthDataService;
		NetworkLocationDataService networkLocationDataService;
		PassiveLocationDataService passiveLocationDataService;
		ProximityDataService proximityDataService;
		/**
		 * Three separate factories, one per runner-service type, which the context's constructor
		 * combines into a single DurableThreadPoolFactory.
		 */
		RunnerServiceFactory<RunnerService> runnerServiceFactory;
		RunnerServiceFactory<ScheduledRunnerService> scheduledRunnerServiceFactory;
		RunnerServiceFactory<NetworkLocationRunnerService> networkLocationRunnerServiceFactory;
		SensorDataService sensorDataService;
		SignificantMotionDataService significantMotionDataService;
		WakeLockDataService wakeLockDataService;
		WifiScanDataService wifiScanDataService;
	}

	/**
	 * Package-private and, apart from mLocationEngine, final. The getters return them directly,
	 * without copying.
	 */
	final boolean debug;
	final BatteryDataService batteryDataService;
	final ErrorDataService errorDataService;
	final LocationDataService locationDataService;
	/**
	 * The only non-final field; it is null after either constructor until setLocationEngine runs.
	 */
	LocationEngine mLocationEngine;
	final LocationEngineProperties locationEngineProperties;
	final LocationEngineSimpleDataStore locationEngineSimpleDataStore;
	final LocationGroundTruthDataService locationGroundTruthDataService;
	final NetworkLocationDataService networkLocationDataService;
	final PassiveLocationDataService passiveLocationDataService;
	final ProximityDataService proximityDataService;
	final SensorDataService sensorDataService;
	final SignificantMotionDataService significantMotionDataService;
	final DurableThreadPoolFactory threadPoolFactory;
	final WakeLockDataService wakeLockDataService;
	final WifiScanDataService wifiScanDataService;
}
