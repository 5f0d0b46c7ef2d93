/*
 * Runs geofence monitoring as a message-driven cycle among three states: geofence, stationary and
 * geofence orbit. Each state's start message is forwarded to that state's termination detector,
 * and the matching end messages switch the state and post the next state's start message back to
 * this machine. Location messages carry a ModelGeofenceLocationData and are broadcast. Ingress and
 * egress messages also update the list of entered geofence keys, which is kept serialized under
 * ingressGeofenceKeys in the simple data store. Both save methods read that list, change it and
 * write it back only when something changed.
 */
package com.draradex.locationengine.lib.geofence.statemachine;

import com.draradex.locationengine.lib.LocationEngineSimpleDataStore;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceContext;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceBreachData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceLocationData;
import com.draradex.locationengine.lib.geofence.statemachine.termination.DetectTerminationGeofence;
import com.draradex.locationengine.lib.geofence.statemachine.termination.DetectTerminationGeofenceOrbit;
import com.draradex.locationengine.lib.geofence.util.Deserializer;
import com.draradex.locationengine.lib.geofence.util.Serializer;
import com.draradex.locationengine.lib.statemachine.StateMachine;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;
import com.draradex.locationengine.lib.statemachine.termination.DetectTerminationStationary;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

public class GeofenceStateMachine extends StateMachine<LocationEngineGeofenceContext> {
    static final String TAG = "GeofenceStateMachine";
    static final String STATES_GEOFENCE_STATE = "GEOFENCE_STATE";
    static final String STATES_STATIONARY_STATE = "STATIONARY_STATE";
    static final String STATES_GEOFENCE_ORBIT_STATE = "GEOFENCE_ORBIT_STATE";
    /**
     * Each detector is built in the constructor, sent its state's start message, and destroyed and
     * nulled in onDestroyStateMachine, after which the null checks in receiveMessage skip
     * forwarding.
     */
    DetectTerminationGeofence mDetectTerminationGeofence;
    DetectTerminationGeofenceOrbit mDetectTerminationGeofenceOrbit;
    DetectTerminationStationary mDetectTerminationStationary;
    LocationEngineSimpleDataStore mLocationEngineSimpleDataStore;

    public GeofenceStateMachine(LocationEngineGeofenceContext locationEngineGeofenceContext) {
        // The machine begins in the geofence state, and start posts the GEOFENCE_START that sets
        // the geofence detector running.
        super(locationEngineGeofenceContext, STATES_GEOFENCE_STATE);
        mLocationEngineSimpleDataStore = locationEngineGeofenceContext.getLocationEngineSimpleDataStore();
        mDetectTerminationGeofence = new DetectTerminationGeofence(locationEngineGeofenceContext);
        mDetectTerminationGeofenceOrbit = new DetectTerminationGeofenceOrbit(locationEngineGeofenceContext);
        mDetectTerminationStationary = new DetectTerminationStationary(locationEngineGeofenceContext);
    }

    @Override
    protected void onDestroyStateMachine() {
        if (mDetectTerminationGeofence != null) {
            mDetectTerminationGeofence.destroy();
            mDetectTerminationGeofence = null;
        }
        if (mDetectTerminationGeofenceOrbit != null) {
            mDetectTerminationGeofenceOrbit.destroy();
            mDetectTerminationGeofenceOrbit = null;
        }
        if (mDetectTerminationStationary != null) {
            mDetectTerminationStationary.destroy();
            mDetectTerminationStationary = null;
        }
        // With the store dropped, both save methods do nothing after destruction.
        mLocationEngineSimpleDataStore = null;
    }

    /**
     * Messages are ignored while no state is set. Ingress and egress fixes are broadcast before
     * the stored key list is updated, and passive fixes are only broadcast. Any exception, such as
     * a ClassCastException from a payload of another type, resets the machine to the geofence
     * state and restarts it.
     */
    @Override
    protected void receiveMessage(StateMachineActor stateMachineActor, String message, Object payload) {
        LogUtils.log(TAG, ConfigurableLevel.INFO, "message = " + message);
        if (getState() != null) {
            try {
                if (message == "GEOFENCE_START") {
                    if (mDetectTerminationGeofence != null) {
                        mDetectTerminationGeofence.postMessage(this, "GEOFENCE_START");
                    }
                } else if (message == "GEOFENCE_EGRESS_LOCATION") {
                    ModelGeofenceLocationData geofenceLocationData = (ModelGeofenceLocationData) payload;
                    broadcastLocationDataUpdate(geofenceLocationData);
                    saveEgress(geofenceLocationData);
                } else if (message == "GEOFENCE_INGRESS_LOCATION") {
                    ModelGeofenceLocationData geofenceLocationData = (ModelGeofenceLocationData) payload;
                    broadcastLocationDataUpdate(geofenceLocationData);
                    saveIngress(geofenceLocationData);
                } else if (message == "GEOFENCE_PASSIVE_LOCATION") {
                    ModelGeofenceLocationData geofenceLocationData = (ModelGeofenceLocationData) payload;
                    broadcastLocationDataUpdate(geofenceLocationData);
                } else if (message == "GEOFENCE_END") {
                    // Geofence end leads to stationary, geofence end with orbit leads to orbit,
                    // stationary end and orbit end lead back to geofence, and orbit end with
                    // stationary leads to stationary. Each change is followed by that state's
                    // start message.
                    transition(STATES_STATIONARY_STATE);
                    postMessage(this, "STATIONARY_START");
                } else if (message == "GEOFENCE_END_ORBIT") {
                    transition(STATES_GEOFENCE_ORBIT_STATE);
                    postMessage(this, "GEOFENCE_ORBIT_START");
                } else if (message == "STATIONARY_START") {
                    if (mDetectTerminationStationary != null) {
                        mDetectTerminationStationary.postMessage(this, "STATIONARY_START");
                    }
                } else if (message == "STATIONARY_END") {
                    transition(STATES_GEOFENCE_STATE);
                    postMessage(this, "GEOFENCE_START");
                } else if (message == "GEOFENCE_ORBIT_START") {
                    if (mDetectTerminationGeofenceOrbit != null) {
                        mDetectTerminationGeofenceOrbit.postMessage(this, "GEOFENCE_ORBIT_START");
                    }
                } else if (message == "GEOFENCE_ORBIT_END") {
                    transition(STATES_GEOFENCE_STATE);
                    postMessage(this, "GEOFENCE_START");
                } else if (message == "GEOFENCE_ORBIT_END_STATIONARY") {
                    transition(STATES_STATIONARY_STATE);
                    postMessage(this, "STATIONARY_START");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.log(TAG, ConfigurableLevel.FINE, "ERROR[" + e.getMessage() + "]");
                // Recovery reuses start, so the geofence detector is sent GEOFENCE_START again.
                transition(STATES_GEOFENCE_STATE);
                start();
            }
        }
    }

    /**
     * Responsible for removing the ingress items in the LocationEngineSimpleDataStore
     *
     * @param geofenceLocationData ModelGeofenceLocationData
     */
    void saveEgress(ModelGeofenceLocationData geofenceLocationData) {
        if (mLocationEngineSimpleDataStore != null) {
            Queue<ModelGeofenceBreachData> breachQueue = geofenceLocationData.getGeofenceBreachQueue();
            // Queue.peek returns null for an empty queue, so a missing or empty breach queue
            // leaves the stored keys untouched.
            if (breachQueue != null && breachQueue.peek() != null) {
                List<ModelGeofenceKey> geofenceKeyList = null;
                String geofenceKeysString = mLocationEngineSimpleDataStore.get("ingressGeofenceKeys");
                if (geofenceKeysString != null) {
                    geofenceKeyList = Deserializer.deserializeGeofenceKeys(geofenceKeysString);
                }
                // With no stored list, or an empty one, there is nothing to remove and nothing is
                // written.
                int count = geofenceKeyList != null ? geofenceKeyList.size() : 0;
                if (count > 0) {
                    int removed = 0;
                    // Each breach removes at most its first matching stored key, and saveIngress
                    // adds a key only when it is absent, so one removal clears it. For example,
                    // stored A, B, C with breaches B, D leaves A, C, with removed at 1.
                    for (ModelGeofenceBreachData modelGeofenceBreachData : breachQueue) {
                        ModelGeofenceKey breachGeofenceKey = modelGeofenceBreachData.getGeofence().getKey();
                        Iterator<ModelGeofenceKey> iterator = geofenceKeyList.iterator();
                        while (iterator.hasNext()) {
                            ModelGeofenceKey geofenceKey = iterator.next();
                            // Keys match through ModelGeofenceKey.equals, which compares id and
                            // owner.
                            if (breachGeofenceKey.equals(geofenceKey)) {
                                iterator.remove();
                                removed++;
                                break;
                            }
                        }
                    }
                    // Writing back only on change avoids rewriting the store when no breach
                    // matched.
                    if (removed > 0) {
                        mLocationEngineSimpleDataStore.add("ingressGeofenceKeys", Serializer.serializeGeofenceKeys(geofenceKeyList));
                    }
                }
            }
        }
    }

    /**
     * Responsible for adding ingress items into the LocationEngineSimpleDataStore
     *
     * @param geofenceLocationData ModelGeofenceLocationData
     */
    void saveIngress(ModelGeofenceLocationData geofenceLocationData) {
        if (mLocationEngineSimpleDataStore != null) {
            Queue<ModelGeofenceBreachData> breachQueue = geofenceLocationData.getGeofenceBreachQueue();
            if (breachQueue != null && breachQueue.peek() != null) {
                List<ModelGeofenceKey> geofenceKeyList = null;
                String geofenceKeysString = mLocationEngineSimpleDataStore.get("ingressGeofenceKeys");
                if (geofenceKeysString != null) {
                    geofenceKeyList = Deserializer.deserializeGeofenceKeys(geofenceKeysString);
                }
                // A missing entry starts a new empty list, so the first ingress creates the stored
                // entry.
                if (geofenceKeyList == null) {
                    geofenceKeyList = new ArrayList<>();
                }
                int added = 0;
                // The list grows inside the loop, so a key repeated within one queue is added
                // once: stored A with breaches A, B, B yields A, B with added at 1.
                for (ModelGeofenceBreachData modelGeofenceBreachData : breachQueue) {
                    ModelGeofenceKey breachGeofenceKey = modelGeofenceBreachData.getGeofence().getKey();
                    boolean contained = false;
                    for (ModelGeofenceKey geofenceKey : geofenceKeyList) {
                        if (breachGeofenceKey.equals(geofenceKey)) {
                            contained = true;
                            break;
                        }
                    }
                    if (!contained) {
                        added++;
                        geofenceKeyList.add(breachGeofenceKey);
                    }
                }
                // Nothing is written when every breach key was already stored.
                if (added > 0) {
                    mLocationEngineSimpleDataStore.add("ingressGeofenceKeys", Serializer.serializeGeofenceKeys(geofenceKeyList));
                }
            }
        }
    }

    /**
     * Also called from the exception handler in receiveMessage to restart the geofence detector.
     */
    @Override
    public void start() {
        postMessage(this, "GEOFENCE_START");
    }
}
