package com.draradex.locationengine.apklib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.draradex.locationengine.apklib.geofence.DefaultGeofenceManager;
import com.draradex.locationengine.apklib.geofence.LocationEngineGeofenceServiceController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host for the SDK and engine under Robolectric: runs the services that are
 * started (Robolectric only records them), hands LocationEngineService's real binder to bindService,
 * moves the clock (which fires the scheduled alarms) and feeds GPS and network fixes.
 */
public class EngineHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    public ServiceController<LocationEngineService> service;
    public ServiceController<LocationEngineHeartbeatService> heartbeat;
    int mStartId;
    long mTime = 1000000L;

    public EngineHost() {
        kill();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // a device always has this sticky broadcast; the battery service reads it on start
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ShadowAlarmManager.setAutoSchedule(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        newService();
    }

    /**
     * What a process death takes with it: the running engine (its objects would otherwise go on
     * answering fixes here) and the SDK, application, geofence store and client database singletons.
     */
    public void kill() {
        if (service != null)
            service.destroy();
        try {
            LocationEngineApplication.sInstance = null;
            LocationEngineDatabase.sInstance = null;
            for (Class<?> c : new Class<?>[] { DefaultGeofenceManager.class, DraradexLocationProviderApi.class }) {
                java.lang.reflect.Field f = c.getDeclaredField("sInstance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new, created LocationEngineService object; bindService gets its binder. */
    public void newService() {
        service = Robolectric.buildService(LocationEngineService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationEngineService.class), service.get().onBind(null));
    }

    public LocationEngineGeofenceServiceController controller() {
        return service.get().getLocationEngineServiceController(LocationEngineGeofenceServiceController.class);
    }

    /** Runs the started services (in the order started) and what the main looper holds, until both are empty. */
    public void pump() {
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                if ((intent = shadowOf(app).getNextStartedService()) == null)
                    return;
            }
            if (LocationEngineService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++mStartId);
            } else {
                if (heartbeat == null)
                    heartbeat = Robolectric.buildService(LocationEngineHeartbeatService.class).create();
                heartbeat.withIntent(intent).startCommand(0, ++mStartId);
            }
        }
    }

    /** Lets seconds pass (alarms fire), then a GPS and a network fix at the point arrive. */
    public void step(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pump();
        fix(LocationManager.GPS_PROVIDER, latitude, longitude, 10);
        fix(LocationManager.NETWORK_PROVIDER, latitude, longitude, 30);
        pump();
    }

    /** Steps at the point until done holds; fails after a bounded number of steps. */
    public void stepUntil(double latitude, double longitude, BooleanSupplier done) {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
            // a small drift keeps consecutive fixes distinct, as real ones are
            step(latitude + i * 1e-6, longitude);
        if (!done.getAsBoolean())
            throw new AssertionError("no result after 40 steps");
    }

    void fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(mTime += 1000);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }
}
