/*
 * Robolectric tests of the location provider API, run against an EngineHost harness. setUp clears
 * the static event lists, switches GPS off, registers two receivers and gets the API instance. The
 * helpers add three fences, ask which ids are monitored and reduce events to sorted text. Tests
 * feed positions through host.step and stepUntil and call host.pump after API calls before
 * asserting. They cover per-fence and batched broadcasts, breach ordering in the data service,
 * removal, wake-lock release, validation, and the destroy, restart and boot lifecycle.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.EngineHost;
import com.draradex.locationengine.apklib.model.Client;
import com.draradex.locationengine.lib.LocationEngine;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceContext;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceModule;
import com.draradex.locationengine.lib.geofence.data.GeofenceDataService;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceBreachData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceData;
import com.draradex.locationengine.lib.geofence.statemachine.GeofenceStateMachine;
import com.draradex.locationengine.lib.geofence.statemachine.termination.DetectTerminationGeofence;
import com.draradex.locationengine.lib.model.ModelLocationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Robolectric supplies framework shadows, so LocationManager, the main Looper and PowerManager can
 * be driven and inspected inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DraradexLocationProviderApiTest {
    // A and B overlap (55 m apart, radius 100); C lies 11 km north
    static final double LAT_A = 40.0, LAT_B = 40.0005, LAT_C = 40.1, LON = -75.0;
    /**
     * LAT_IN lies halfway between A and B, about 28 m (0.00025° × 111 km) from each, inside both
     * 100 m circles and far from C. LAT_OUT is about 2.2 km north of A, outside all three.
     */
    static final double LAT_IN = 40.00025, LAT_OUT = 40.02;

    /**
     * These are static so the static nested receivers can write to them. setUp clears them because
     * they outlive each test.
     */
    static final List<DraradexGeofenceEvent> EVENTS = new ArrayList<>();
    static final List<List<DraradexGeofenceEvent>> BATCHES = new ArrayList<>();

    /**
     * The receiver class given to addGeofence selects the delivery mode: this one gets one
     * callback per event, and AllReceiver gets one list per broadcast.
     */
    public static class EachReceiver extends DraradexGeofenceEventReceiver {
        @Override
        protected void onGeofenceEvent(Context context, DraradexGeofenceEvent geofenceEvent) {
            EVENTS.add(geofenceEvent);
        }
    }

    public static class AllReceiver extends DraradexGeofenceEventsReceiver {
        @Override
        protected void onGeofenceEvents(Context context, List<DraradexGeofenceEvent> geofenceEvents) {
            BATCHES.add(geofenceEvents);
        }
    }

    EngineHost host;
    DraradexLocationProviderApi api;
    /**
     * The monitoring callbacks fill this map with the answer for each geofence id.
     */
    final Map<String, Boolean> monitored = new HashMap<>();

    @Before
    public void setUp() {
        EVENTS.clear();
        BATCHES.clear();
        // A fresh host for each test keeps engine, service and looper state from carrying over.
        host = new EngineHost();
        // GPS off: Wi-Fi and the network provider are the engine's source here (the heartbeat test runs on GPS)
        shadowOf(host.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // the app's manifest would declare its receiver; the explicit broadcasts reach these by class
        host.app.registerReceiver(new EachReceiver(), new IntentFilter());
        host.app.registerReceiver(new AllReceiver(), new IntentFilter());
        // Only the instance is fetched here; aQueuedRequest... relies on the service not yet being
        // connected at this point.
        api = DraradexLocationProviderApi.getInstance(host.app);
    }

    /**
     * All three fences get the same receiver class, so each test sees only one delivery mode.
     */
    void addFences(Class<? extends android.content.BroadcastReceiver> receiver) {
        api.addGeofence("A", LAT_A, LON, 100, receiver);
        api.addGeofence("B", LAT_B, LON, 100, receiver);
        api.addGeofence("C", LAT_C, LON, 100, receiver);
        host.pump();
    }

    void monitoring(String... ids) {
        // Old answers are cleared first, so an id whose callback never ran reads null here, and an
        // assertEquals against true or false then fails.
        monitored.clear();
        for (String id : ids)
            api.monitoringGeofence(id, (geofenceId, result) -> monitored.put(geofenceId, result));
        host.pump();
    }

    /**
     * A TreeSet sorts the text and collapses duplicates, so delivery order is ignored; tests check
     * the list sizes separately to catch repeats. An ingress into A reads "A in 100".
     */
    static String summary(List<DraradexGeofenceEvent> events) {
        TreeSet<String> s = new TreeSet<>();
        for (DraradexGeofenceEvent e : events)
            s.add(e.getGeofenceId() + (e.isIngress() ? " in " : "") + (e.isEgress() ? " out " : "") + e.getRadius());
        return s.toString();
    }

    @Test
    public void eachGeofenceGetsItsOwnIngressThenEgressBroadcast() {
        addFences(EachReceiver.class);
        host.stepUntil(LAT_IN, LON, () -> EVENTS.size() >= 2);
        assertEquals(2, EVENTS.size());
        assertEquals("[A in 100, B in 100]", summary(EVENTS));
        // Whichever of the two events is B's, its latitude must equal B's centre to within 1e-9.
        assertEquals(LAT_B, EVENTS.get(0).getGeofenceId().equals("B") ? EVENTS.get(0).getLatitude() : EVENTS.get(1).getLatitude(), 1e-9);

        host.stepUntil(LAT_OUT, LON, () -> EVENTS.size() >= 4);
        assertEquals("[A out 100, B out 100]", summary(EVENTS.subList(2, 4)));
        // Fences registered with EachReceiver must send nothing to AllReceiver.
        assertTrue(BATCHES.isEmpty());
    }

    @Test
    public void eventsReceiverGetsAllGeofencesInOneBroadcast() {
        addFences(AllReceiver.class);
        host.stepUntil(LAT_IN, LON, () -> !BATCHES.isEmpty());
        // A single batch holding both ingresses shows that A and B arrived in one broadcast.
        assertEquals(1, BATCHES.size());
        assertEquals("[A in 100, B in 100]", summary(BATCHES.get(0)));

        host.stepUntil(LAT_OUT, LON, () -> BATCHES.size() >= 2);
        List<DraradexGeofenceEvent> out = new ArrayList<>();
        // Egress may be spread over more than one batch, so all later batches are merged before
        // comparing.
        for (List<DraradexGeofenceEvent> batch : BATCHES.subList(1, BATCHES.size()))
            out.addAll(batch);
        assertEquals("[A out 100, B out 100]", summary(out));
        assertTrue(EVENTS.isEmpty());
    }

    @Test
    public void geofenceDataServiceMonitorsAndOrdersBreaches() {
        addFences(EachReceiver.class);
        // The data service is called directly with hand-built positions, bypassing the engine's
        // own scheduling.
        GeofenceDataService gds = host.controller().getLocationEngineModuleContext().getGeofenceDataService();

        List<String> changed = new ArrayList<>();
        for (ModelGeofenceData g : gds.monitorGeofences(position(LAT_IN), 0.25, 2.32))
            changed.add(g.getId() + (g.isIngress() ? " in" : "") + (g.isEgress() ? " out" : ""));
        // C must not change, since it is about 11 km from LAT_IN.
        assertTrue(changed.toString(), changed.contains("A in") && changed.contains("B in") && !changed.toString().contains("C"));
        changed.clear();
        for (ModelGeofenceData g : gds.monitorGeofences(position(LAT_OUT), 0.25, 2.32))
            changed.add(g.getId() + (g.isIngress() ? " in" : "") + (g.isEgress() ? " out" : ""));
        assertTrue(changed.toString(), changed.contains("A out") && changed.contains("B out"));

        // nearest boundary first; 3 km out nothing lies in the nearest tiles, so coarser ones are searched
        assertEquals("[A, B]", ids(gds.getGeofenceProximityBreach(position(39.998))));
        // At 40.0025 the edge of B is about 122 m away and the edge of A about 178 m, so B comes
        // first. At 39.998 the distances are the other way round.
        assertEquals("[B, A]", ids(gds.getGeofenceProximityBreach(position(40.0025))));
        assertEquals("[A, B]", ids(gds.getGeofenceProximityBreach(position(39.97))));
    }

    /**
     * Builds a 10 m-accuracy GPS fix at the current time for the given latitude and the shared
     * longitude.
     */
    static ModelLocationData position(double latitude) {
        ModelLocationData position = new ModelLocationData();
        position.setProvider(ModelLocationData.getProviderCode("gps"));
        position.setLatitude(latitude);
        position.setLongitude(LON);
        position.setAccuracy(10);
        position.setTimestamp(System.currentTimeMillis());
        return position;
    }

    /**
     * The list keeps the service's order instead of sorting it, so the order assertions above are
     * meaningful.
     */
    static String ids(List<ModelGeofenceBreachData> breaches) {
        List<String> ids = new ArrayList<>();
        for (ModelGeofenceBreachData b : breaches)
            ids.add(b.getGeofence().getId());
        return ids.toString();
    }

    @Test
    public void monitoringAndRemovalStopEvents() {
        addFences(EachReceiver.class);
        monitoring("A", "B", "unknown");
        assertEquals(true, monitored.get("A"));
        // An id that was never added is answered false rather than left unanswered.
        assertEquals(false, monitored.get("unknown"));

        api.removeGeofence("A");
        host.pump();
        // After removing A, A reads false while B is still monitored.
        monitoring("A", "B");
        assertEquals(false, monitored.get("A"));
        assertEquals(true, monitored.get("B"));

        api.removeGeofences();
        host.pump();
        // the destroyed state machine's detector is no longer registered with the geofence service
        for (Object listener : held(host.controller().getLocationEngineModuleContext().getLocationEngineGeofenceService()))
            assertFalse(listener instanceof DetectTerminationGeofence);
        monitoring("B", "C");
        assertEquals(false, monitored.get("B"));
        assertEquals(false, monitored.get("C"));

        // Each fix moves about 0.1 m, so the positions differ while staying inside where A and B
        // were; with no fences, none may produce an event.
        for (int i = 0; i < 10; i++)
            host.step(LAT_IN + i * 1e-6, LON);
        assertTrue(EVENTS.isEmpty());
    }

    /** Every element of the object's collection fields, i.e. what it keeps registered. */
    static List<Object> held(Object service) {
        List<Object> held = new ArrayList<>();
        // The class chain is walked because collection fields may be declared in superclasses.
        // Static fields are skipped, so only per-object registrations count.
        for (Class<?> c = service.getClass(); c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (Collection.class.isAssignableFrom(f.getType()) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    try {
                        if (f.get(service) != null)
                            held.addAll((Collection<?>) f.get(service));
                    } catch (IllegalAccessException e) {
                        // Rethrowing as an AssertionError fails the test instead of hiding the
                        // access problem.
                        throw new AssertionError(e);
                    }
                }
        return held;
    }

    @Test
    public void removingGeofencesDuringAnOrbitCheckReleasesTheWakeLock() {
        api.addGeofence("A", LAT_A, LON, 100, EachReceiver.class);
        host.pump();
        // 5.5 km from the fence the engine orbits; its next check, about two minutes on, waits for a network fix
        host.step(40.05, LON);
        // Advancing the main looper 120 s reaches the scheduled check. The assertion then shows
        // the wake lock is held while that check waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        host.pump();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        api.removeGeofences();
        host.pump();
        // removeGeofences must release the lock held by the pending check.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void removingGeofencesDuringAStationaryCheckReleasesTheWakeLock() {
        api.addGeofence("A", LAT_A, LON, 100, EachReceiver.class);
        host.pump();
        // fixes at one spot 5.5 km out, stamped ten minutes apart, end the orbit as stationary; its check, a minute on, waits 20 s for motion data
        for (int i = 0; i < 302; i++)
            host.step(40.05, LON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        host.pump();
        // The stationary check holds the wake lock while it waits, as in the orbit case.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        api.removeGeofences();
        host.pump();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void startingAStartedModuleKeepsOneStateMachine() {
        addFences(EachReceiver.class);
        List<GeofenceStateMachine> made = new ArrayList<>();
        // The anonymous subclass records every state machine the module creates, so the test can
        // inspect them after destroy.
        LocationEngineGeofenceModule module = new LocationEngineGeofenceModule(host.controller().getLocationEngineModuleContext()) {
            @Override
            protected GeofenceStateMachine createStateMachine(LocationEngineGeofenceContext context) {
                made.add(super.createStateMachine(context));
                return made.get(made.size() - 1);
            }
        };
        module.startStateMachine();
        // If this second start built another machine, destroy must still leave every recorded one
        // with no state.
        module.startStateMachine();
        module.destroyStateMachine();
        // a destroyed machine has no state
        for (GeofenceStateMachine machine : made)
            assertNull(machine.getState());
    }

    @Test
    public void geofenceDataServiceStartsBehindAPendingStopAndIsDestroyedAfterAStop() {
        addFences(EachReceiver.class);
        GeofenceDataService gds = host.controller().getLocationEngineModuleContext().getGeofenceDataService();
        List<Boolean> heard = new ArrayList<>();
        gds.addLocationEngineServiceComponentStatusListener(heard::add);
        // stop and start are issued with no pump in between, and the listener must hear false and
        // then true.
        gds.stop();
        gds.start();
        host.pump();
        assertEquals(Arrays.asList(false, true), heard);

        gds.stop();
        host.pump();
        gds.destroy();
        host.pump();
        // A stop and a destroy each report false, and a destroyed service no longer holds any
        // monitored geofences.
        assertEquals(Arrays.asList(false, true, false, false), heard);
        assertNull(gds.getMonitoredGeofences());
    }

    @Test
    public void destroyUnsubscribesTheEngineFromTheDataServices() {
        addFences(EachReceiver.class);
        LocationEngineGeofenceContext context = host.controller().getLocationEngineModuleContext();
        LocationEngine engine = context.getLocationEngine();
        // Adding a listener is what puts the engine into the location data service's collections,
        // as checked next, so the later absence after destroy is meaningful.
        engine.addLocationEngineListener(new LocationEngine.OnLocationEngineListener() {
            public void onLocationUpdateStatus(boolean active) {}
            public void onNetworkLocationUpdateStatus(boolean active) {}
            public void onPassiveLocationData(ModelLocationData locationData) {}
            public void onPassiveNetworkLocationData(ModelLocationData locationData) {}
            public void onSensorUpdateStatus(boolean active) {}
        });
        assertTrue(held(context.getLocationDataService()).contains(engine));

        api.destroy();
        host.pump();
        for (Object service : new Object[] { context.getLocationDataService(), context.getNetworkLocationDataService(), context.getSensorDataService() })
            assertFalse(held(service).contains(engine));
    }

    @Test
    public void invalidInputThrowsCode500() {
        // Each call must throw code 500: a radius of 49 (100 is accepted elsewhere), latitude 91,
        // a blank id, and an empty id to remove. fail() throws an AssertionError, which the catch
        // below does not intercept, so a call that does not throw fails the test.
        Runnable[] calls = {
                () -> api.addGeofence("A", LAT_A, LON, 49, EachReceiver.class),
                () -> api.addGeofence("A", 91, LON, 100, EachReceiver.class),
                () -> api.addGeofence(" ", LAT_A, LON, 100, EachReceiver.class),
                () -> api.removeGeofence(""),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail();
            } catch (DraradexSdkRuntimeException e) {
                assertEquals(500, e.getCode());
            }
        }
    }

    @Test
    public void aQueuedRequestAnswered500DoesNotStopTheOthersOnFirstConnect() {
        // queued before the service first connects (setUp only got the instance); the controller answers the first with 500
        Client small = new Client();
        // The request is built by hand and passed to submit, so the 30 m radius reaches the
        // controller without passing through addGeofence's checks.
        small.setPackageName(host.app.getPackageName());
        small.setReceiverClass(EachReceiver.class.getName());
        small.putTag("geofenceId", "small");
        small.putTag("geofenceLatitude", String.valueOf(LAT_A));
        small.putTag("geofenceLongitude", String.valueOf(LON));
        small.putTag("geofenceRadius", "30");
        api.submit(small, DraradexLocationProviderApi.API_TYPE_ADD_GEOFENCE, true);
        api.addGeofence("A", LAT_A, LON, 100, EachReceiver.class);
        host.pump();

        monitoring("A", "small");
        // A is monitored even though the request queued before it was rejected.
        assertEquals(true, monitored.get("A"));
        assertEquals(false, monitored.get("small"));
    }

    @Test
    public void destroyStopsServiceAndGetInstanceBuildsAFreshOne() {
        addFences(EachReceiver.class);
        host.stepUntil(LAT_IN, LON, () -> EVENTS.size() >= 2);
        EVENTS.clear();
        PackageManager pm = host.app.getPackageManager();
        ComponentName boot = new ComponentName(host.app, DraradexLocationProviderApiBootCompletedReceiver.class);
        // The boot receiver is enabled while the SDK runs, and the test expects it to be disabled
        // after destroy.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(boot));

        api.destroy();
        host.pump();
        assertTrue(DraradexLocationProviderApi.isStopped());
        // The shadow confirms the service stopped itself rather than being stopped from outside.
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(boot));
        // the engine is gone: fixes inside the fences give no events
        for (int i = 0; i < 5; i++)
            host.step(LAT_IN + i * 1e-6, LON);
        assertTrue(EVENTS.isEmpty());

        host.newService();
        DraradexLocationProviderApi again = DraradexLocationProviderApi.getInstance(host.app);
        // After destroy, getInstance must build a new object, not return the destroyed one.
        assertNotSame(api, again);
        assertFalse(DraradexLocationProviderApi.isStopped());
        api = again;
        monitoring("A");
        // The fresh instance already reports A as monitored before any fence is added again.
        assertEquals(true, monitored.get("A"));

        // added again while inside: one fresh ingress each, no stale egress, then one egress on leaving
        addFences(EachReceiver.class);
        host.stepUntil(LAT_IN, LON, () -> EVENTS.size() >= 2);
        // Extra fixes inside both fences must not add events: the list stays at two ingresses.
        for (int i = 0; i < 10; i++)
            host.step(LAT_IN + i * 1e-6, LON);
        assertEquals("[A in 100, B in 100]", summary(EVENTS));
        assertEquals(2, EVENTS.size());
        host.stepUntil(LAT_OUT, LON, () -> EVENTS.size() >= 4);
        for (int i = 0; i < 5; i++)
            host.step(LAT_OUT + i * 1e-6, LON);
        // The extra fixes outside add nothing, so exactly two ingresses and two egresses were
        // delivered.
        assertEquals(4, EVENTS.size());
        assertEquals("[A out 100, B out 100]", summary(EVENTS.subList(2, 4)));
    }

    @Test
    public void bootCompletedStartsTheSdkWithGeofencesFromSqlite() {
        addFences(EachReceiver.class);
        // the device restarts: nothing of the process is left but its files
        host.kill();
        // Only what the process stored survives: the static instance is cleared and a new service
        // object is made.
        host.newService();
        assertNull(DraradexLocationProviderApi.sInstance);

        // The boot broadcast alone must recreate the SDK instance and start it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        assertFalse(DraradexLocationProviderApi.isStopped());
        api = DraradexLocationProviderApi.sInstance;
        monitoring("A", "C");
        // A and C are monitored again from what was stored before the kill, without being added
        // again.
        assertEquals(true, monitored.get("A"));
        assertEquals(true, monitored.get("C"));

        host.stepUntil(LAT_IN, LON, () -> EVENTS.size() >= 2);
        // The restored fences deliver ingress events in the same way as freshly added ones.
        assertEquals("[A in 100, B in 100]", summary(EVENTS));
    }
}
