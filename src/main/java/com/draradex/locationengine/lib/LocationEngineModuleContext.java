/*
 * Gives a module a LocationEngineContext that forwards every call to a wrapped
 * LocationEngineBaseContext and keeps no state of its own. Each getter reads the base on every
 * call, so a value changed in the base, such as an engine attached later through
 * setLocationEngine, is visible here at once. LocationEngineModule requires this type for the
 * context its state machines are created with.
 */
package com.draradex.locationengine.lib;

import com.draradex.locationengine.lib.concurrent.DurableThreadPoolFactory;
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
 * Wrapper delegating to a LocationEngineBaseContext.
 */
public class LocationEngineModuleContext implements LocationEngineContext {
	/**
	 * Wraps the given base context.
	 */
	public LocationEngineModuleContext(LocationEngineBaseContext baseContext) {
		// There is no null check: a null base is accepted here, and any getter then throws
		// NullPointerException.
		this.baseContext = baseContext;
	}

	@Override
	public BatteryDataService getBatteryDataService() {
		return baseContext.getBatteryDataService();
	}

	@Override
	public boolean getDebug() {
		return baseContext.getDebug();
	}

	@Override
	public ErrorDataService getErrorDataService() {
		return baseContext.getErrorDataService();
	}
	
	/**
	 * Like the base method, this sits outside the interface and returns null until an engine is
	 * attached to the base.
	 */
	public LocationEngine getLocationEngine() {
		return baseContext.getLocationEngine();
	}

	@Override
	public LocationDataService getLocationDataService() {
		return baseContext.getLocationDataService();
	}

	@Override
	public LocationEngineProperties getLocationEngineProperties() {
		return baseContext.getLocationEngineProperties();
	}

	@Override
	public LocationEngineSimpleDataStore getLocationEngineSimpleDataStore() {
		return baseContext.getLocationEngineSimpleDataStore();
	}

	@Override
	public LocationGroundTruthDataService getLocationGroundTruthDataService() {
		return baseContext.getLocationGroundTruthDataService();
	}

	@Override
	public NetworkLocationDataService getNetworkLocationDataService() {
		return baseContext.getNetworkLocationDataService();
	}

	@Override
	public PassiveLocationDataService getPassiveLocationDataService() {
		return baseContext.getPassiveLocationDataService();
	}

	@Override
	public ProximityDataService getProximityDataService() {
		return baseContext.getProximityDataService();
	}

	@Override
	public SensorDataService getSensorDataService() {
		return baseContext.getSensorDataService();
	}

	@Override
	public SignificantMotionDataService getSignificantMotionDataService() {
		return baseContext.getSignificantMotionDataService();
	}

	@Override
	public DurableThreadPoolFactory getThreadPoolFactory() {
		// Returns the factory the base holds, so all modules wrapping one base share one thread
		// pool factory.
		return baseContext.getThreadPoolFactory();
	}

	@Override
	public WakeLockDataService getWakeLockDataService() {
		return baseContext.getWakeLockDataService();
	}

	@Override
	public WifiScanDataService getWifiScanDataService() {
		return baseContext.getWifiScanDataService();
	}
	
	/**
	 * Final, so a wrapper stays tied to one base. Several wrappers may share the same base and
	 * then see the same services.
	 */
	final LocationEngineBaseContext baseContext;
}
