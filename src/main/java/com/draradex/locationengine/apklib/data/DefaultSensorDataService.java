/*
 * Connects the accelerometer, gravity, gyroscope and pressure sensors to the handlers supplied by
 * the SensorDataService base. Each sensor type has one listener, created with the instance and
 * reused across every register and unregister. register asks the sensor manager for the type's
 * default sensor and stores the handler on the listener only if registration succeeded. unregister
 * clears the handler, so any events that arrive later are dropped. The check methods report
 * whether the device lists at least one sensor of the type. The destroy hook unregisters all four
 * listeners and cuts their back-references.
 */
package com.draradex.locationengine.apklib.data;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.data.SensorEventHandler;
import com.draradex.locationengine.lib.data.SingleSensorEventHandler;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.List;

/**
 * Provides accelerometer, gravity, gyroscope and pressure readings.
 *
 */
public class DefaultSensorDataService extends SensorDataService<LocationEngineContext> {
    static final String TAG = "DefaultSensorDataService";

    Context mContext;
    SensorManager mSensorManager;
    /**
     * One listener per sensor type, created once and reused, so each unregister call removes the
     * same instance its register call added.
     */
    InternalSensorListener mAccelListener = new InternalSensorListener(this, Sensor.TYPE_ACCELEROMETER);
    InternalSensorListener mGravityListener = new InternalSensorListener(this, Sensor.TYPE_GRAVITY);
    InternalSensorListener mGyroListener = new InternalSensorListener(this, Sensor.TYPE_GYROSCOPE);
    InternalSensorListener mPressureListener = new InternalSensorListener(this, Sensor.TYPE_PRESSURE);

    /**
     * Constructs a default.
     *
     * @param context context
     */
    public DefaultSensorDataService(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Sensor listener for one sensor type. A three-axis sensor feeds mHandler, pressure feeds
     * mSingleHandler; both are null while unregistered, and events then are dropped.
     */
    static class InternalSensorListener implements SensorEventListener {
        DefaultSensorDataService mService;
        /**
         * The listener reacts only to events whose sensor type equals mType. The same value
         * selects the sensor that register asks for.
         */
        final int mType;
        SensorEventHandler mHandler;
        SingleSensorEventHandler mSingleHandler;

        InternalSensorListener(DefaultSensorDataService service, int type) {
            mService = service;
            mType = type;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Both handlers are read once into locals, so an unregister running at the same time
            // cannot null them between the check and the call.
            SensorEventHandler handler = mHandler;
            SingleSensorEventHandler singleHandler = mSingleHandler;

            // Exceptions from the handlers are logged and swallowed, so they do not reach the
            // sensor dispatch thread.
            try {
                // A cleared mService, set by the destroy hook, stops all delivery even if a
                // handler is still attached.
                if ((mService != null) && (event.sensor.getType() == mType)) {
                    // The three-axis handler is tried first and receives the whole values array.
                    // Only the pressure listener has mSingleHandler set, and it receives just
                    // values[0].
                    if (handler != null)
                        handler.onSensorEvent(event.timestamp, event.values);
                    else if (singleHandler != null)
                        singleHandler.onSingleSensorEvent(event.timestamp, event.values[0]);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                LogUtils.log(TAG, ConfigurableLevel.FINE, "ERROR[" + ex.getMessage() + "]");
            }
        }
    }

    /**
     * Tells whether a type exists by listing every sensor of that type, not by registering one. It
     * returns false once destroy has cleared the sensor manager.
     */
    boolean check(int type) {
        SensorManager sensorManager = mSensorManager;
        List<Sensor> sensors = (sensorManager != null) ? sensorManager.getSensorList(type) : null;
        return (sensors != null) && (sensors.size() > 0);
    }

    /**
     * The handler is stored only after a successful registration.
     */
    boolean register(InternalSensorListener listener, SensorEventHandler handler, SingleSensorEventHandler singleHandler) {
        boolean registered = false;

        SensorManager sensorManager = mSensorManager;
        if ((sensorManager != null) && (listener != null)) {
            // getDefaultSensor returns null when the device lacks the type. The && then skips
            // registerListener and reports failure.
            Sensor sensor = sensorManager.getDefaultSensor(listener.mType);
            registered = (sensor != null) && sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            // On failure the handlers keep their old values. After an unregister those are null,
            // so a failed register leaves the listener silent.
            if (registered) {
                listener.mHandler = handler;
                listener.mSingleHandler = singleHandler;
            }
            // Logs the numeric sensor type together with the outcome, once per register attempt.
            LogUtils.log(TAG, ConfigurableLevel.FINE, "sensor " + listener.mType + (registered ? " registered" : " registration failed"));
        }

        return registered;
    }

    void unregister(InternalSensorListener listener) {
        SensorManager sensorManager = mSensorManager;
        if ((sensorManager != null) && (listener != null)) {
            sensorManager.unregisterListener(listener);
            // The handlers are cleared after unregisterListener, so events already queued see null
            // and are ignored by onSensorChanged.
            listener.mHandler = null;
            listener.mSingleHandler = null;
        }
    }

    @Override
    protected boolean checkAccel() {
        return check(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    protected boolean checkGravity() {
        return check(Sensor.TYPE_GRAVITY);
    }

    @Override
    protected boolean checkGyro() {
        return check(Sensor.TYPE_GYROSCOPE);
    }

    @Override
    protected boolean checkPressure() {
        return check(Sensor.TYPE_PRESSURE);
    }

    @Override
    protected boolean registerAccel(SensorEventHandler handler) {
        // The three-axis types pass their handler in the first slot and null for the single-value
        // one, so onSensorChanged calls handler.onSensorEvent.
        return register(mAccelListener, handler, null);
    }

    @Override
    protected boolean registerGravity(SensorEventHandler handler) {
        return register(mGravityListener, handler, null);
    }

    @Override
    protected boolean registerGyro(SensorEventHandler handler) {
        return register(mGyroListener, handler, null);
    }

    @Override
    protected boolean registerPressure(SingleSensorEventHandler handler) {
        // Pressure uses the single-value slot. With mHandler null, onSensorChanged falls through
        // to onSingleSensorEvent with values[0].
        return register(mPressureListener, null, handler);
    }

    @Override
    protected void unregisterAccel() {
        unregister(mAccelListener);
    }

    @Override
    protected void unregisterGravity() {
        unregister(mGravityListener);
    }

    @Override
    protected void unregisterGyro() {
        unregister(mGyroListener);
    }

    @Override
    protected void unregisterPressure() {
        unregister(mPressureListener);
    }

    /* (non-Javadoc)
     * @see com.draradex.locationengine.lib.data.SensorDataService#onDestroySensorDataService()
     */
    @Override
    protected void onDestroySensorDataService() {
        // Unregisters whatever is still registered and cuts the back-references, so a callback
        // that arrives late does nothing.
        InternalSensorListener[] listeners = { mAccelListener, mGravityListener, mGyroListener, mPressureListener };
        for (InternalSensorListener listener : listeners) {
            // The null check covers a second destroy, since the listener fields are nulled after
            // the first one.
            if (listener != null) {
                unregister(listener);
                // Cutting mService makes onSensorChanged ignore events even if one arrives after
                // unregistering.
                listener.mService = null;
            }
        }

        // With the listener fields nulled, a later register call gets null and returns false, and
        // a later unregister does nothing.
        mAccelListener = null;
        mGravityListener = null;
        mGyroListener = null;
        mPressureListener = null;
        mSensorManager = null;
        mContext = null;
    }
}
