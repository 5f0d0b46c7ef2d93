/*
 * Drives the location engine through EngineHost to test how the heartbeat broadcast restarts
 * LocationEngineService. The first test adds a geofence and waits for an ingress. It then kills
 * the process state, sends a heartbeat and checks that the restart intent carries processKilled.
 * Finally it checks that leaving the fence gives an egress for the same id. The second test loads
 * the heartbeat receiver class through a class loader of its own, so the class's statics start
 * blank, and checks that its first heartbeat starts the service with processKilled set.
 */
package com.draradex.locationengine.apklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexGeofenceEventReceiver;
import com.draradex.android.sdk.location.DraradexLocationProviderApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineHeartbeatTest {
    /**
     * Static, so every Receiver instance records into one list, including any created from the
     * class passed to addGeofence; the test that reads it clears it first.
     */
    static final List<DraradexGeofenceEvent> EVENTS = new ArrayList<>();

    /**
     * Public and static with a no-argument constructor, so it can be created from its class alone.
     */
    public static class Receiver extends DraradexGeofenceEventReceiver {
        @Override
        protected void onGeofenceEvent(Context context, DraradexGeofenceEvent geofenceEvent) {
            EVENTS.add(geofenceEvent);
        }
    }

    /**
     * Checks the title and ticker text, and that the small icon points to a real resource.
     */
    static void assertForeground(Notification notification) {
        // draradex.properties and drawable/draradex
        assertEquals("Valdanex", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Location service running", notification.tickerText.toString());
        assertNotEquals(0, notification.getSmallIcon().getResId());
    }

    @Test
    public void heartbeatRestartsTheServiceAfterAProcessKillWithItsIngressKept() {
        EVENTS.clear();
        EngineHost host = new EngineHost();
        // no Wi-Fi scans: the engine samples GPS
        WifiManager wifiManager = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
        shadowOf(wifiManager).setIsScanAlwaysAvailable(false);
        // An empty IntentFilter matches no action, so this receiver gets only broadcasts addressed
        // to it directly.
        host.app.registerReceiver(new Receiver(), new IntentFilter());
        // The egress point used later, 0.02 degrees of latitude north, is about 2.2 km from this
        // centre.
        DraradexLocationProviderApi.getInstance(host.app).addGeofence("home", 40.0, -75.0, 100, Receiver.class);
        // Runs what addGeofence started, so that the heartbeat and engine services exist before
        // their notifications are read.
        host.pump();
        // the heartbeat service went foreground, started the service in the foreground, and was told to shut down
        assertForeground(shadowOf(host.heartbeat.get()).getLastForegroundNotification());
        assertForeground(shadowOf(host.service.get()).getLastForegroundNotification());

        // stepUntil gives up after 40 steps, so the ingress must arrive within them.
        host.stepUntil(40.0, -75.0, () -> EVENTS.size() == 1);
        assertTrue(EVENTS.get(0).isIngress());

        // the process dies; the passive location updates keep their PendingIntent
        host.kill();
        // This service object starts with the singletons cleared by kill, as in a fresh process.
        host.newService();
        // Moves the receiver's static timestamp 300000 ms (five minutes) into the past before the
        // heartbeat arrives; the restart checked below depends on that gap.
        LocationEngineServiceHeartbeatBroadcastReceiver.sTimestamp -= 5 * 60 * 1000L;
        host.app.sendBroadcast(new Intent("com.draradex.locationengine.apklib.locationEngine.intent.action.HEARTBEAT"));
        // The broadcast is delivered on the main looper, so it must be idled before the started
        // service can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent queued, so the pump below still runs it on the new service.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(LocationEngineService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("processKilled", false));
        // Runs the restart, and any other started service, before fixes arrive at the new point.
        host.pump();

        // only the restored ingress state makes leaving the fence an egress
        host.stepUntil(40.02, -75.0, () -> EVENTS.size() == 2);
        assertTrue(EVENTS.get(1).isEgress());
        assertEquals("home", EVENTS.get(1).getGeofenceId());
    }

    @Test
    public void firstHeartbeatInANewProcessStartsTheService() throws Exception {
        EngineHost host = new EngineHost();
        // a new process loads the receiver class afresh: here a class loader of its own does
        String name = LocationEngineServiceHeartbeatBroadcastReceiver.class.getName();
        ClassLoader parent = LocationEngineServiceHeartbeatBroadcastReceiver.class.getClassLoader();
        // Reads the receiver's compiled bytes through the parent loader, so the same class can be
        // defined a second time.
        byte[] bytes = Files.readAllBytes(Paths.get(parent.getResource(name.replace('.', '/') + ".class").toURI()));
        // Only the receiver class is defined anew and every other class comes from the parent, so
        // only the receiver's own statics start fresh.
        Class<?> fresh = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                return className.equals(name) ? defineClass(className, bytes, 0, bytes.length) : super.loadClass(className, resolve);
            }
        }.loadClass(name);
        ((BroadcastReceiver) fresh.getDeclaredConstructor().newInstance())
                .onReceive(host.app, new Intent("com.draradex.locationengine.apklib.locationEngine.intent.action.HEARTBEAT"));
        // onReceive starts the service directly, without a looper idle, so the intent is queued as
        // soon as the call returns.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(LocationEngineService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("processKilled", false));
    }
}
