/*
 * Drives the geofence bridge through one long scenario against a simulated location engine. A
 * fence list is set, the service started, and fixes are fed until the "geofences" preferences hold
 * a "crossings" key, whose crossings the bridge hands out once and then clears. Each stage builds
 * on the state the one before leaves: the stored list, whether the service runs, and which fence
 * the position is in. The stages therefore cannot be reordered. onlyCrossing asserts that exactly
 * one crossing is pending and returns it.
 */
package com.valdanex.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.draradex.locationengine.apklib.EngineHost;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GeofencingTest extends AppTestBase {

    /**
     * Three fences: 'small' (30 m) and 'home' (100 m) share a centre, and 'office' lies 0.1°
     * north. Coordinates come both as JSON strings and as numbers, and both home and office are
     * entered later, so both forms are accepted.
     */
    private static final String FENCES = "["
            + "{\"id\":\"small\",\"name\":\"Too small\",\"latitude\":\"40.0\",\"longitude\":\"-75.0\",\"radius\":30,"
            + "\"hrefAcknowledge\":\"https://h/ack/small\",\"hrefEnter\":\"https://h/in/small\",\"hrefExit\":\"https://h/out/small\"},"
            + "{\"id\":\"home\",\"name\":\"Home\",\"latitude\":40.0,\"longitude\":-75.0,\"radius\":100,"
            + "\"hrefAcknowledge\":\"https://h/ack/home\",\"hrefEnter\":\"https://h/in/home\",\"hrefExit\":\"https://h/out/home\"},"
            + "{\"id\":\"office\",\"name\":\"Office\",\"latitude\":\"40.1\",\"longitude\":\"-75.0\",\"radius\":100,"
            + "\"hrefAcknowledge\":\"https://h/ack/office\",\"hrefEnter\":\"https://h/in/office\",\"hrefExit\":\"https://h/out/office\"}]";

    /**
     * Reading the crossings drains them, so call this once per expected event; the failure message
     * carries the whole array.
     */
    private JSONObject onlyCrossing() throws Exception {
        JSONArray crossings = new JSONArray(bridge.getGeofenceCrossings());
        assertEquals(crossings.toString(), 1, crossings.length());
        return crossings.getJSONObject(0);
    }

    @Test
    public void aFixInsideAFenceBecomesOneCrossingThatIsDrained() throws Exception {
        EngineHost host = new EngineHost();
        SharedPreferences store = activity.getSharedPreferences("geofences", Context.MODE_PRIVATE);
        bridge.setGeofences(FENCES);
        bridge.startGeofenceService();
        host.pump();

        // 0.00025° of latitude is about 28 m north of home's centre. That is inside its 100 m
        // radius and also inside the 30 m 'small' fence, yet only home is expected to report.
        host.stepUntil(40.00025, -75.0, () -> store.contains("crossings"));
        JSONObject entered = onlyCrossing();
        assertEquals("home", entered.getString("id"));
        assertEquals("Home", entered.getString("name"));
        assertEquals("enter", entered.getString("transition"));
        assertEquals("https://h/in/home", entered.getString("href"));
        assertEquals("https://h/ack/home", entered.getString("hrefAcknowledge"));
        assertTrue(entered.getLong("time") > 0);
        // A second read returns an empty array, since fetching the crossings clears them.
        assertEquals("[]", bridge.getGeofenceCrossings());

        // started again, or the same list again, while inside: no second enter
        bridge.startGeofenceService();
        bridge.setGeofences(FENCES);
        host.pump();
        // Ten fixes 1e-6° (about 0.1 m) apart keep the device inside home, so neither the restart
        // nor the repeated list may replay the enter.
        for (int i = 0; i < 10; i++)
            host.step(40.00025 + i * 1e-6, -75.0);
        assertEquals("[]", bridge.getGeofenceCrossings());

        // invalid JSON leaves the stored list (and its hrefs) as it was
        bridge.setGeofences("[{\"id\":\"home\",\"name\":\"Renamed\"}]");
        // Neither this text nor the preceding list, whose entry has no coordinates, radius or
        // hrefs, replaces the stored fences: the exit below still carries the old name and href.
        bridge.setGeofences("not json");
        // 40.02 is about 2.2 km north of home, far outside its radius, so an exit is produced.
        host.stepUntil(40.02, -75.0, () -> store.contains("crossings"));
        JSONObject exited = onlyCrossing();
        assertEquals("Home", exited.getString("name"));
        assertEquals("exit", exited.getString("transition"));
        assertEquals("https://h/out/home", exited.getString("href"));

        // a new list while the service runs is registered in place of the old one
        bridge.setGeofences(FENCES.replace("40.1", "40.03"));
        // The replaced "40.1" occurs only in office's latitude, so office moves to 40.03, about
        // 3.3 km north of home.
        host.pump();
        host.stepUntil(40.03, -75.0, () -> store.contains("crossings"));
        JSONObject office = onlyCrossing();
        assertEquals("office", office.getString("id"));
        assertEquals("enter", office.getString("transition"));

        // off and on again while inside: exactly one enter, then one exit on leaving
        bridge.stopGeofenceService();
        host.pump();
        // Stopping the service also leaves the location provider API stopped.
        assertTrue(DraradexLocationProviderApi.isStopped());
        host.newService();
        bridge.startGeofenceService();
        host.pump();
        host.stepUntil(40.03, -75.0, () -> store.contains("crossings"));
        // The restart finds the device already inside office; after that first crossing, ten more
        // nearby fixes must add nothing, so exactly one enter is pending.
        for (int i = 0; i < 10; i++)
            host.step(40.03 + i * 1e-6, -75.0);
        assertEquals("enter", onlyCrossing().getString("transition"));
        // 40.05 is about 2.2 km north of the moved office, so this yields its exit.
        host.stepUntil(40.05, -75.0, () -> store.contains("crossings"));
        assertEquals("exit", onlyCrossing().getString("transition"));

        // a fence dropped from the list leaves the SDK
        JSONArray withoutOffice = new JSONArray(FENCES);
        // Index 2 is office, the last entry of FENCES.
        withoutOffice.remove(2);
        bridge.setGeofences(withoutOffice.toString());
        host.pump();
        Map<String, Boolean> monitored = new HashMap<>();
        // Each query reports through the callback, recorded here as id to monitored flag.
        DraradexLocationProviderApi.getInstance(activity).monitoringGeofence("office", monitored::put);
        DraradexLocationProviderApi.getInstance(activity).monitoringGeofence("home", monitored::put);
        host.pump();
        // TreeMap sorts the keys so the string is stable: home stays monitored while office is
        // gone.
        assertEquals("{home=true, office=false}", new TreeMap<>(monitored).toString());
    }
}
