package com.draradex.locationengine.apklib.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.draradex.locationengine.lib.data.SensorDataService;
import com.draradex.locationengine.lib.model.ModelSensorData;
import com.draradex.locationengine.lib.model.ModelSingleSensorData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultSensorDataServiceTest {

    /**
     * Implements both listener kinds, so one object can register as active and as passive; only
     * pressure is recorded, and the other callbacks do nothing.
     */
    static class Recorder implements SensorDataService.OnSensorDataListener, SensorDataService.OnPassiveSensorDataListener {
        final List<ModelSingleSensorData> pressure = new ArrayList<>();
        final List<ModelSingleSensorData> passivePressure = new ArrayList<>();

        public void onAccelData(ModelSensorData data) { }
        public void onGravityData(ModelSensorData data) { }
        public void onGyroData(ModelSensorData data) { }
        public void onPressureData(ModelSingleSensorData data) { pressure.add(data); }
        public void onPassiveAccelData(ModelSensorData data) { }
        public void onPassiveGravityData(ModelSensorData data) { }
        public void onPassiveGyroData(ModelSensorData data) { }
        public void onPassivePressureData(ModelSingleSensorData data) { passivePressure.add(data); }
    }

    final Context app = RuntimeEnvironment.getApplication();
    final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final Sensor pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    final Recorder recorder = new Recorder();
    /**
     * Wall-clock milliseconds at set-up; reading times and expected stamps are offsets from it.
     */
    long start;

    @Before
    public void setUp() {
        // Added before the service is created and asked for updates.
        shadowOf(sensorManager).addSensor(pressureSensor);
        DefaultSensorDataService service = new DefaultSensorDataService(app);
        service.addPassiveSensorDataListener(recorder);
        service.requestSensorDataUpdates(recorder);
        start = System.currentTimeMillis();
    }

    /** Sends one pressure reading, taken the given milliseconds after the service started. */
    void send(long afterMillis, float value) {
        // Turns a wall-clock offset into the nanosecond clock: now in nanos, plus the milliseconds
        // from now to the target times 1,000,000. For example, afterMillis 20 with 5 ms already
        // passed adds 15,000,000 ns.
        long nanos = System.nanoTime() + (start + afterMillis - System.currentTimeMillis()) * 1000000L;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressureSensor).setValues(new float[] { value }).setTimestamp(nanos).build(), pressureSensor);
    }

    @Test
    public void pressureAveragesReachActiveAndPassiveListenersStampedInTheirWindow() {
        send(10, 1000f);
        send(20, 1002f);
        // the first reading past the 66 ms window closes it
        send(200, 990f);
        // Only the closed window is reported; the 990 reading opens a new window that is still
        // pending.
        assertEquals(1, recorder.pressure.size());
        // (1000 + 1002) / 2 = 1001; the reading of 990 is not part of it.
        assertEquals(1001.0, recorder.pressure.get(0).getX(), 1e-9);
        // stamped at that window's centre, within 33 ms of its readings
        assertEquals(15, recorder.pressure.get(0).getTimestamp() - start, 33);
        // List equality means the passive listener received equal data in the same order.
        assertEquals(recorder.pressure, recorder.passivePressure);
    }
}
