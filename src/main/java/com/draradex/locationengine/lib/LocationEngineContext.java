/*
 * Declares the read-only accessors through which components reach the engine's shared services,
 * debug flag and thread pool factory. LocationEngineBaseContext holds the instances and
 * LocationEngineModuleContext forwards each call to one, so code written against this interface
 * works with either.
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
 * Has no setter and no engine accessor; attaching an engine goes through the concrete base
 * context.
 */
public interface LocationEngineContext {
	BatteryDataService getBatteryDataService();
	boolean getDebug();
	ErrorDataService getErrorDataService();
	LocationDataService getLocationDataService();
	LocationEngineProperties getLocationEngineProperties();
	LocationEngineSimpleDataStore getLocationEngineSimpleDataStore();
	LocationGroundTruthDataService getLocationGroundTruthDataService();
	NetworkLocationDataService getNetworkLocationDataService();
	PassiveLocationDataService getPassiveLocationDataService();
	ProximityDataService getProximityDataService();
	SensorDataService getSensorDataService();
	SignificantMotionDataService getSignificantMotionDataService();
	/**
	 * Raw type, so implementations and callers use the factory without type arguments.
	 */
	DurableThreadPoolFactory getThreadPoolFactory();
	WakeLockDataService getWakeLockDataService();
	WifiScanDataService getWifiScanDataService();
}
