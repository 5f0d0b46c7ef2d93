/*
 * Extends a copied location fix with a context label, meant to be one of the three constants here,
 * and the queue of geofence breaches found for that fix.
 */
package com.draradex.locationengine.lib.geofence.model;

import com.draradex.locationengine.lib.model.ModelLocationData;

import java.util.Queue;

public class ModelGeofenceLocationData extends ModelLocationData {
    private static final long serialVersionUID = 1433104209078515662L;
    public static final String PASSIVE_CONTEXT = "passive";
    public static final String INGRESS_CONTEXT = "ingress";
    public static final String EGRESS_CONTEXT = "egress";
    private String context;
    private Queue<ModelGeofenceBreachData> geofenceBreachQueue;

    /**
     * Only the fix is copied; the context and breach queue stay null until set, and the state
     * machine's ingress and egress handlers skip a null queue.
     */
    public ModelGeofenceLocationData(ModelLocationData copy) {
        super(copy);
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Queue<ModelGeofenceBreachData> getGeofenceBreachQueue() {
        return geofenceBreachQueue;
    }

    public void setGeofenceBreachQueue(Queue<ModelGeofenceBreachData> geofenceBreachQueue) {
        this.geofenceBreachQueue = geofenceBreachQueue;
    }
}
