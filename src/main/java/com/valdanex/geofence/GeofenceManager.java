package com.valdanex.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.android.sdk.location.DraradexGeofenceEvent;
import com.draradex.android.sdk.location.DraradexLocationProviderApi;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanex.geofence.models.SimpleGeofence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's geofencing: keeps the web app's geofences (the SDK carries only id, position and
 * radius), registers them with the SDK, and hands out the crossings GeofenceEventReceiver records.
 */
public class GeofenceManager {

    private static final String PREFS_FILE = "geofences";
    private static final String GEOFENCES_KEY = "geofences";
    private static final String CROSSINGS_KEY = "crossings";
    private static final String SERVICE_STARTED_KEY = "serviceStarted";

    private final Context context;

    public GeofenceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    static synchronized List<SimpleGeofence> storedGeofences(Context context) {
        String json = store(context).getString(GEOFENCES_KEY, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<List<SimpleGeofence>>(){}.getType());
    }

    /**
     * Keeps the list in place of the one before, and registers it again if the service was started:
     * only the geofences the new list drops leave the SDK, so the others keep their ingress state.
     */
    public void setGeofences(List<SimpleGeofence> geofences) {
        List<SimpleGeofence> previous;
        synchronized (GeofenceManager.class) {
            previous = storedGeofences(context);
            store(context).edit().putString(GEOFENCES_KEY, new Gson().toJson(geofences)).commit();
        }
        if (store(context).getBoolean(SERVICE_STARTED_KEY, false)) {
            Set<String> kept = new HashSet<>();
            for (SimpleGeofence geofence : geofences) {
                kept.add(geofence.getId());
            }
            DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(context);
            for (SimpleGeofence geofence : previous) {
                // a blank id was never added (the SDK refuses it)
                if (!kept.contains(geofence.getId()) && !geofence.getId().trim().isEmpty()) {
                    api.removeGeofence(geofence.getId());
                }
            }
            startGeofenceService();
        }
    }

    /**
     * Adds the stored geofences to the SDK, which updates one it already holds in place (keeping
     * its ingress state); one the SDK refuses is logged and skipped.
     */
    public void startGeofenceService() {
        store(context).edit().putBoolean(SERVICE_STARTED_KEY, true).commit();
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(context);
        for (SimpleGeofence geofence : storedGeofences(context)) {
            try {
                api.addGeofence(geofence.getId(), Double.parseDouble(geofence.getLatitude()),
                        Double.parseDouble(geofence.getLongitude()), geofence.getRadius(), GeofenceEventReceiver.class);
            } catch (DraradexSdkRuntimeException | NumberFormatException e) {
                Log.e("myValdanexMobile", "Geofence " + geofence.getId() + " not added: " + e.getMessage());
            }
        }
    }

    public void stopGeofenceService() {
        store(context).edit().putBoolean(SERVICE_STARTED_KEY, false).commit();
        DraradexLocationProviderApi api = DraradexLocationProviderApi.getInstance(context);
        api.removeGeofences();
        api.destroy();
    }

    /**
     * The crossings recorded since the last call, as a JSON array; the call drains them.
     */
    public String getGeofenceCrossingsAsJSON() {
        synchronized (GeofenceManager.class) {
            SharedPreferences store = store(context);
            String crossings = store.getString(CROSSINGS_KEY, "[]");
            store.edit().remove(CROSSINGS_KEY).commit();
            return crossings;
        }
    }

    /**
     * Records an ingress or egress of a stored geofence as a crossing; other events are dropped.
     */
    static void recordCrossing(Context context, DraradexGeofenceEvent event) {
        if (!event.isIngress() && !event.isEgress()) {
            return;
        }
        synchronized (GeofenceManager.class) {
            for (SimpleGeofence geofence : storedGeofences(context)) {
                if (!geofence.getId().equals(event.getGeofenceId())) {
                    continue;
                }
                SharedPreferences store = store(context);
                try {
                    JSONArray crossings = new JSONArray(store.getString(CROSSINGS_KEY, "[]"));
                    JSONObject crossing = new JSONObject();
                    crossing.put("id", geofence.getId());
                    crossing.put("name", geofence.getName());
                    crossing.put("transition", event.isIngress() ? "enter" : "exit");
                    crossing.put("href", event.isIngress() ? geofence.getHrefEnter() : geofence.getHrefExit());
                    crossing.put("hrefAcknowledge", geofence.getHrefAcknowledge());
                    crossing.put("time", event.getLocation() != null ? event.getLocation().getTime() : System.currentTimeMillis());
                    crossings.put(crossing);
                    store.edit().putString(CROSSINGS_KEY, crossings.toString()).commit();
                } catch (JSONException e) {
                    Log.e("myValdanexMobile", "Failed to record geofence crossing: " + e.getMessage());
                }
                return;
            }
        }
    }
}
