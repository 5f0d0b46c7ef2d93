/*
 * Reports proximity-sensor readings to the engine while started. The constructor looks up the
 * default proximity sensor once. Each start creates a fresh listener and keeps it only if the
 * sensor manager accepted the registration. The listener forwards event.values[0], the proximity
 * distance, to broadcastProximityChange through a back-reference to this service. stop and the
 * destroy hook unregister the listener and cut that back-reference, so events delivered afterwards
 * are ignored.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.data.ProximityDataService;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Map;

/**
 * Provides proximity sensor readings.
 *
 */
public class DefaultProximityDataService extends ProximityDataService<LocationEngineContext> {
    static final String TAG = "DefaultProximityDataService";

    Context mContext;
    SensorManager mSensorManager;
    /**
     * Null when the device has no proximity sensor; start then registers nothing.
     */
    Sensor mProximity;
    /**
     * Set only between start and stop or destroy.
     */
    InternalProximityListener mProximityListener;

    /**
     * Constructs a default.
     *
     * @param context context
     */
    public DefaultProximityDataService(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing sensor manager or a device without a proximity sensor leaves mProximity null.
        // onStart then skips registration on every call.
        mProximity = (mSensorManager != null) ? mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.ProximityDataService#onDestroyProximityDataService()
     */
    @Override
    protected void onDestroyProximityDataService() {
        InternalProximityListener listener = mProximityListener;
        if (listener != null) {
            SensorManager sensorManager = mSensorManager;
            // The back-reference is cut even when the sensor manager is null, so the listener
            // cannot call into a destroyed service.
            if (sensorManager != null)
                sensorManager.unregisterListener(listener);

            listener.mService = null;
            mProximityListener = null;
        }

        mProximity = null;
        mSensorManager = null;
        mContext = null;
    }

    /**
     * Proximity listener.
     *
     */
    static class InternalProximityListener implements SensorEventListener {

        DefaultProximityDataService mService;

        InternalProximityListener(DefaultProximityDataService service) {
            mService = service;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The service is read into a local once, so a concurrent stop that clears mService
            // cannot turn it null between the check and the call.
            DefaultProximityDataService service = mService;
            // The base keeps the first reading as baseline and drops unchanged ones.
            if ((service != null) && (event.sensor.getType() == Sensor.TYPE_PROXIMITY))
                service.broadcastProximityChange(event.values[0]);
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.LocationEngineServiceComponent#onStart(java.util.Map)
     */
    @Override
    protected void onStart(Map<String, Object> args) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "starting");

        SensorManager sensorManager = mSensorManager;
        Sensor proximity = mProximity;

        // mProximityListener == null keeps a repeated start from registering a second listener.
        if ((sensorManager != null) && (proximity != null) && (mProximityListener == null)) {
            InternalProximityListener listener = new InternalProximityListener(this);
            // The listener is stored only on success. After a failed registration the field stays
            // null, which lets the next start try again and gives stop nothing to unregister.
            if (sensorManager.registerListener(listener, proximity, SensorManager.SENSOR_DELAY_NORMAL))
                mProximityListener = listener;
            else
                LogUtils.log(TAG, ConfigurableLevel.FINE, "proximity registration failed");
        }
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.LocationEngineServiceComponent#onStop(java.util.Map)
     */
    @Override
    protected void onStop(Map<String, Object> args) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "stopping");

        SensorManager sensorManager = mSensorManager;
        InternalProximityListener listener = mProximityListener;

        // Unregistering comes first. The back-reference is cut afterwards for any events already
        // on their way.
        if ((sensorManager != null) && (listener != null)) {
            sensorManager.unregisterListener(listener);
            // Readings still queued find no service and are dropped.
            listener.mService = null;
            // Clearing the field lets a later start register a new listener.
            mProximityListener = null;
        }
    }
}
