/*
 * Keeps an index of the geofences held by the GeofenceManager, bucketed by the zoom-15 quadkey of
 * each geofence's latitude and longitude, and works out which geofences the current position is
 * near, inside or leaving. onStart fills the index and registers a listener. The listener hands
 * the manager's add, remove and update callbacks to sendMessage with a code that onMessage maps
 * back to the matching handler, and onStop clears everything and unregisters. monitorGeofences,
 * called with each new position and thresholds, rebuilds the monitored queue and the ingress queue
 * of entered geofences, which isWithin, triggerEgress and rollbackEgress then read or adjust.
 * Shared lists are guarded by locking on the map or queue object itself, and most methods copy
 * fields into locals and skip their work once onDestroy has nulled them.
 */
package com.draradex.locationengine.lib.geofence.data;

import com.draradex.locationengine.lib.concurrent.DurableLocationEngineServiceComponent;
import com.draradex.locationengine.lib.geofence.GeofenceManager;
import com.draradex.locationengine.lib.geofence.LocationEngineGeofenceContext;
import com.draradex.locationengine.lib.geofence.Params;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceBreachData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;
import com.draradex.maputils.MapUtils;
import com.draradex.maputils.Tile3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements the status listener itself so that onMessage can call the same three handlers
 * directly; the manager is given mGeofenceManagerStatusListener instead, whose back reference
 * onDestroy can cut.
 */
public class GeofenceDataService extends DurableLocationEngineServiceComponent<LocationEngineGeofenceContext> implements GeofenceManager.OnGeofenceManagerStatusListener {

    // distance threshold for calculating egress
    AtomicLong mEgressDistanceThresholdHolder = new AtomicLong(Double.doubleToLongBits(Params.GEOFENCE_DISTANCE_EGRESS_THRESH_HIGH));

    // distance threshold for calculating ingress
    AtomicLong mIngressDistanceThresholdHolder = new AtomicLong(Double.doubleToLongBits(Params.GEOFENCE_DISTANCE_INGRESS_THRESH_HIGH));

    /**
     * Orders breaches by ascending getDistance, so after sorting the nearest geofence comes first;
     * Double.compare gives NaN a fixed place after every other value, so it does not break the
     * sort.
     */
    Comparator<ModelGeofenceBreachData> mComparator = new Comparator<ModelGeofenceBreachData>() {
        @Override
        public int compare(ModelGeofenceBreachData lhs, ModelGeofenceBreachData rhs)
        {
            return Double.compare(lhs.getDistance(), rhs.getDistance());
        }
    };

    /**
     * Registered with the manager in onStart and removed in onStop; onDestroy clears its back
     * reference so callbacks arriving later do nothing.
     */
    InternalGeofenceManagerStatusListener mGeofenceManagerStatusListener = new InternalGeofenceManagerStatusListener(this);

    // mapping of quadkey -> geofences
    Map<String, List<ModelGeofenceData>> mQuadkeyGeofences = new ConcurrentHashMap<>();

    /**
     * Geofences the position is currently inside; ingress() and rollbackEgress only add a key that
     * is not already present, while monitorGeofences, triggerEgress and onGeofenceRemoved take
     * entries out.
     */
    Queue<ModelGeofenceData> mIngressGeofences = new ConcurrentLinkedQueue<>();

    /**
     * Rebuilt from scratch on each monitorGeofences pass and handed out live by
     * getMonitoredGeofences and monitorGeofences, so callers see later changes to it.
     */
    Queue<ModelGeofenceData> mMonitoredGeofences = new ConcurrentLinkedQueue<>();

    /**
     * Set by onLocationEngineContext; onStart does nothing while it is null.
     */
    GeofenceManager mGeofenceManager;

    static final String TAG = "GeofenceDataService";

    /**
     * Message codes sent by the internal listener and switched on in onMessage; the three values
     * must stay distinct.
     */
    final static int MESSAGES_ON_GEOFENCE_ADDED = 0;

    final static int MESSAGES_ON_GEOFENCE_REMOVED = 1;

    final static int MESSAGES_ON_GEOFENCE_UPDATED = 2;

    /**
     * Last position given to monitorGeofences; triggerEgress measures against it. It is null
     * before the first pass and after onStop.
     */
    ModelLocationData mPosition;

    /**
     * Reusable tile holder for monitorGeofences, created in onStart and nulled in onStop and
     * onDestroy, so monitorGeofences skips its work whenever the service is not started.
     */
    Tile3D mCoord;

    /**
     * Static, so it reaches the service only through mService, which onDestroy sets to null.
     */
    static class InternalGeofenceManagerStatusListener implements GeofenceManager.OnGeofenceManagerStatusListener {

        GeofenceDataService mService;

        InternalGeofenceManagerStatusListener(GeofenceDataService service) {
            mService = service;
        }

        @Override
        public void onGeofenceAdded(ModelGeofenceData geofenceData) {
            // Reads mService once into a local, so a concurrent onDestroy cannot null it between
            // the check and the call.
            GeofenceDataService geofenceDataService = mService;
            if (geofenceDataService != null) {
                geofenceDataService.sendMessage(MESSAGES_ON_GEOFENCE_ADDED, geofenceData);
            }
        }

        @Override
        public void onGeofenceRemoved(ModelGeofenceData geofenceData) {
            GeofenceDataService geofenceDataService = mService;
            if (geofenceDataService != null) {
                geofenceDataService.sendMessage(MESSAGES_ON_GEOFENCE_REMOVED, geofenceData);
            }
        }

        @Override
        public void onGeofenceUpdated(ModelGeofenceData geofenceData) {
            GeofenceDataService geofenceDataService = mService;
            if (geofenceDataService != null) {
                geofenceDataService.sendMessage(MESSAGES_ON_GEOFENCE_UPDATED, geofenceData);
            }
        }
    }

    public GeofenceDataService() {
        super(TAG);
    }

    /**
     * Returns the geofences around a position as breach records, nearest first, using the
     * thresholds last stored by monitorGeofences or the high defaults. Returns null after
     * onDestroy, and an empty list when no geofence is in reach at any zoom tried.
     */
    public List<ModelGeofenceBreachData> getGeofenceProximityBreach(ModelLocationData position) {
        List<ModelGeofenceBreachData> geofenceBreaches = null;

        LogUtils.log(TAG, ConfigurableLevel.FINE, "getGeofenceProximityBreach");

        AtomicLong ingressDistanceHolder = mIngressDistanceThresholdHolder;
        AtomicLong egressDistanceHolder = mEgressDistanceThresholdHolder;
        Map<String, List<ModelGeofenceData>> quadkeyGeofences = mQuadkeyGeofences;
        Comparator<ModelGeofenceBreachData> comparator = mComparator;

        if (ingressDistanceHolder != null &&
            egressDistanceHolder != null &&
            quadkeyGeofences != null  &&
            comparator != null) {
            geofenceBreaches = new ArrayList<>();

            // Thresholds are kept as the raw bits of a double in an AtomicLong, because Java has
            // no atomic double; longBitsToDouble restores exactly the value doubleToLongBits
            // stored.
            double ingressDistanceThreshold = Double.longBitsToDouble(ingressDistanceHolder.get());
            double egressDistanceThreshold = Double.longBitsToDouble(egressDistanceHolder.get());

            Tile3D coord = new Tile3D();

            // The search starts at zoom 15, the zoom the index is keyed by, and drops two levels
            // per pass (15, 13, 11, 9, 7, 5, 3, 1) until some geofence is found. Each coarser
            // level covers a larger area, so a position far from every geofence still gets results
            // after at most eight passes.
            int indexZoom = 15;

            // widen the zoom level until some geofence is found
            for (int zoom = indexZoom; geofenceBreaches.isEmpty() && zoom > 0; zoom -= 2) {
                // zoom
                MapUtils.geoToCoord(position.getLatitude(), position.getLongitude(), zoom, coord);

                int position_x = coord.getX();

                int position_y = coord.getY();

                // A 3x3 block of tiles centred on the position's tile, so geofences just across a
                // tile edge are not missed.
                int min_x = position_x - 1;

                int max_x = position_x + 1;

                int min_y = position_y - 1;

                int max_y = position_y + 1;

                // span outwards (going one tile out in each direction)

                for (int x = min_x; x <= max_x; x++) {
                    for (int y = min_y; y <= max_y; y++) {
                        // get map key
                        String key = MapUtils.coordToKey(x, y, zoom);

                        // get geofences
                        Set<String> quadkeys = quadkeyGeofences.keySet();

                        // Locks the map while walking its key set and reading the plain
                        // ArrayLists, which add, remove and update change under the same lock.
                        synchronized (quadkeyGeofences) {
                            for (String quadkey : quadkeys) {
                                // A zoom-15 quadkey starts with the key of any coarser tile
                                // containing it, so a prefix match finds every indexed bucket
                                // inside this tile; at zoom 15 it matches the bucket itself. The
                                // whole key set is scanned once for each of the nine tiles.
                                if (quadkey.startsWith(key)) {
                                    List<ModelGeofenceData> geofenceList = quadkeyGeofences.get(quadkey);
                                    int numGeofenceList = 0;
                                    if (geofenceList != null) {
                                        numGeofenceList = geofenceList.size();
                                    }

                                    if (numGeofenceList > 0) {
                                        LogUtils.log(TAG, ConfigurableLevel.FINE, "quadkey=" + quadkey + ",numGeofenceList=" + numGeofenceList);

                                        for (int j = 0; j < numGeofenceList; j++) {
                                            ModelGeofenceData geofence = geofenceList.get(j);

                                            // Each breach is computed for this position with the
                                            // current ingress and egress thresholds; none is
                                            // filtered out, so every geofence in reach is
                                            // returned.
                                            ModelGeofenceBreachData geofenceBreach =
                                                    new ModelGeofenceBreachData(geofence, position, ingressDistanceThreshold, egressDistanceThreshold);

                                            geofenceBreaches.add(geofenceBreach);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Sorted only after the zoom loop, so the nine tiles of the level that produced
            // results are merged into one order.
            Collections.sort(geofenceBreaches, comparator);
        }

        return geofenceBreaches;
    }

    public Queue<ModelGeofenceData> getMonitoredGeofences() {
        return mMonitoredGeofences;
    }

    public ModelLocationData getPosition() {
        return mPosition;
    }

    /**
     * Adds the geofence unless one with an equal key is already queued, returning true only when
     * it was added. The check and the add run under one lock, so two callers cannot both add the
     * same key. Returns false after onDestroy.
     */
    boolean ingress(ModelGeofenceData geofence) {
        Queue<ModelGeofenceData> ingressGeofences = mIngressGeofences;

        if (ingressGeofences != null) {

            ModelGeofenceKey key = geofence.getKey();

            synchronized (ingressGeofences) {
                for (ModelGeofenceData ingressGeofence : ingressGeofences) {
                    ModelGeofenceKey ingressKey = ingressGeofence.getKey();

                    if (key.equals(ingressKey)) {
                        // already in ingress
                        return false;
                    }
                }

                ingressGeofences.add(geofence);

                return true;
            }
        }

        return false;
    }

    /**
     * True when a geofence with an equal key is in the ingress queue; keys are compared rather
     * than instances, so another object for the same geofence also matches.
     */
    public boolean isWithin(ModelGeofenceData geofence) {
        boolean result = false;

        Queue<ModelGeofenceData> ingressGeofences = mIngressGeofences;

        if (ingressGeofences != null) {
            ModelGeofenceKey key = geofence.getKey();

            synchronized (ingressGeofences) {
                for (ModelGeofenceData ingressGeofence : ingressGeofences) {
                    ModelGeofenceKey ingressKey = ingressGeofence.getKey();

                    if (key.equals(ingressKey)) {
                        result = true;

                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Runs one monitoring pass for a new position: stores the thresholds and position, gathers
     * candidates, classifies each one and updates the ingress queue. Synchronized on the service,
     * so passes never overlap. Before onStart or after onStop mCoord is null and the pass is
     * skipped, though the queue is still returned.
     */
    public synchronized Queue<ModelGeofenceData> monitorGeofences(ModelLocationData position, double ingressDistanceThreshold, double egressDistanceThreshold) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "monitorGeofences");

        AtomicLong ingressDistanceHolder = mIngressDistanceThresholdHolder;
        AtomicLong egressDistanceHolder = mEgressDistanceThresholdHolder;
        Tile3D coord = mCoord;
        Queue<ModelGeofenceData> monitoredGeofences = mMonitoredGeofences;
        Map<String, List<ModelGeofenceData>> quadkeyGeofences = mQuadkeyGeofences;
        Queue<ModelGeofenceData> ingressGeofences = mIngressGeofences;

        if (ingressDistanceHolder != null &&
            egressDistanceHolder != null &&
            coord != null &&
            monitoredGeofences != null &&
            quadkeyGeofences != null &&
            ingressGeofences != null) {

            // Stored for getGeofenceProximityBreach and triggerEgress, which take no thresholds of
            // their own.
            ingressDistanceHolder.set(Double.doubleToLongBits(ingressDistanceThreshold));

            egressDistanceHolder.set(Double.doubleToLongBits(egressDistanceThreshold));

            // Also read by getPosition and triggerEgress.
            mPosition = position;

            // Entered geofences go in first, so ones outside the nine tiles are still re-evaluated
            // and can be marked egress, and so the ingress instance wins the key de-duplication
            // below.
            List<ModelGeofenceData> geofences = new ArrayList<>();

            // copy ingress geofences

            synchronized (ingressGeofences) {
                for (ModelGeofenceData ingressGeofence : ingressGeofences) {
                    geofences.add(ingressGeofence);
                }
            }

            // get geofences in the quadkey and surrounding 8 quadkeys

            // zoom
            int indexZoom = 15;

            MapUtils.geoToCoord(position.getLatitude(), position.getLongitude(), indexZoom, coord);

            int position_x = coord.getX();

            int position_y = coord.getY();

            int zoom = coord.getZ();

            int min_x = position_x - 1;

            int max_x = position_x + 1;

            int min_y = position_y - 1;

            int max_y = position_y + 1;

            // span outwards (going one tile out in each direction)

            for (int x = min_x; x <= max_x; x++) {
                for (int y = min_y; y <= max_y; y++) {
                    // get map key
                    String key = MapUtils.coordToKey(x, y, zoom);

                    // Read under the map lock that add, remove and update hold while changing
                    // the plain ArrayLists.
                    synchronized (quadkeyGeofences) {
                        // Exact lookup instead of a prefix scan, since these keys are built at the
                        // same zoom as the index buckets.
                        List<ModelGeofenceData> geofenceList = quadkeyGeofences.get(key);

                        int numGeofenceList = 0;

                        if (geofenceList != null) {
                            numGeofenceList = geofenceList.size();
                        }

                        if (numGeofenceList > 0) {
                            LogUtils.log(TAG, ConfigurableLevel.FINE, "quadkey=" + key + ",numGeofenceList=" + numGeofenceList);

                            geofences.addAll(geofenceList);
                        }
                    }
                }
            }

            // calculate monitored geofences

            Set<ModelGeofenceKey> monitored = new HashSet<>();

            // Keys that breach egress in this pass; they leave the ingress queue only after the
            // loop, outside the monitored-queue lock.
            Set<ModelGeofenceKey> ingressToEgress = new HashSet<>();

            synchronized (monitoredGeofences) {
                // The queue is cleared and refilled under its lock, so a caller iterating it under
                // the same lock never sees a half-built result.
                monitoredGeofences.clear();

                for (int i = 0, numGeofences = geofences.size(); i < numGeofences; i++) {
                    ModelGeofenceData geofence = geofences.get(i);

                    ModelGeofenceKey key = geofence.getKey();

                    // Set.add returns false for a key already seen, so a geofence reached twice,
                    // through the ingress copy and through a tile, is handled once, using the
                    // first instance.
                    if (monitored.add(key)) {
                        ModelGeofenceBreachData geofenceBreach = new ModelGeofenceBreachData(geofence, position, ingressDistanceThreshold, egressDistanceThreshold);

                        LogUtils.log(TAG, ConfigurableLevel.FINE, "geofenceBreach=" + geofenceBreach);

                        // Ingress and egress flags are reset every pass, so they report a change
                        // made by this pass: a geofence entered earlier and still inside ends with
                        // ingress false, because ingress() returns false for it.
                        geofence.setBreach(geofenceBreach);

                        geofence.setIngress(false);

                        geofence.setEgress(false);

                        if (geofenceBreach.isIngress()) {

                            // add geofence to ingress if it isn't already in ingress

                            if (ingress(geofence)) {
                                geofence.setIngress(true);
                            }
                        } else if (geofenceBreach.isEgress()) {

                            // geofence egress (remove from ingress)
                            ingressToEgress.add(key);

                        } else {
                            // A breach that is neither ingress nor egress still counts as inside
                            // when its centre distance is zero and its two sigma values are equal.
                            if (geofenceBreach.getDistanceCenter() == 0 &&
                                geofenceBreach.getSigma0() == geofenceBreach.getSigma1()) {
                                // contained within

                                if (ingress(geofence)) {
                                    geofence.setIngress(true);
                                }
                            }
                        }

                        // Every de-duplicated candidate is monitored, whatever its classification.
                        monitoredGeofences.add(geofence);
                    }
                }
            }

            // remove egress geofences from ingress geofences

            synchronized (ingressGeofences) {
                // Only geofences already in the ingress queue get the egress flag; an egress
                // breach for a geofence never entered changes nothing. Removal goes through the
                // queue's own iterator, which ConcurrentLinkedQueue supports.
                Iterator<ModelGeofenceData> iterator = ingressGeofences.iterator();

                while (iterator.hasNext()) {
                    ModelGeofenceData ingressGeofence = iterator.next();

                    ModelGeofenceKey key = ingressGeofence.getKey();

                    if (ingressToEgress.contains(key)) {
                        ingressGeofence.setEgress(true);

                        iterator.remove();
                    }
                }
            }
        }

        // Returns the field rather than the local, so after onDestroy the result is null.
        return mMonitoredGeofences;
    }

    /**
     * Drops every reference so later calls fall through their null checks, and cuts the listener's
     * back reference so callbacks still arriving from the manager do nothing.
     */
    @Override
    protected final void onDestroy() {
        mEgressDistanceThresholdHolder = null;
        mIngressDistanceThresholdHolder = null;
        mComparator = null;

        mGeofenceManager = null;

        if (mGeofenceManagerStatusListener != null) {
            mGeofenceManagerStatusListener.mService = null;
            mGeofenceManagerStatusListener = null;
        }

        if (mQuadkeyGeofences != null) {
            mQuadkeyGeofences.clear();
            mQuadkeyGeofences = null;
        }

        mPosition = null;

        if (mIngressGeofences != null) {
            mIngressGeofences.clear();
            mIngressGeofences = null;
        }

        if (mMonitoredGeofences != null) {
            mMonitoredGeofences.clear();
            mMonitoredGeofences = null;
        }

        mCoord = null;
    }

    /**
     * Files the geofence under the zoom-15 quadkey of its own coordinates. A key already present
     * in that bucket is left as it is, so repeated adds are harmless; a key filed in another
     * bucket is not looked for.
     */
    @Override
    public void onGeofenceAdded(ModelGeofenceData geofence) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "onGeofenceAdded");

        Map<String, List<ModelGeofenceData>> quadkeyGeofences = mQuadkeyGeofences;

        if (quadkeyGeofences != null) {

            ModelGeofenceKey key = geofence.getKey();

            // zoom
            int zoom = 15;

            String quadkey = MapUtils.geoToKey(geofence.getLatitude(), geofence.getLongitude(), zoom);

            boolean added = false;

            // synchronize in case removing quadkey

            Set<String> quadkeys = quadkeyGeofences.keySet();

            synchronized (quadkeyGeofences) {
                for (String key1 : quadkeys) {
                    if (quadkey.equals(key1)) {
                        List<ModelGeofenceData> geofenceList = quadkeyGeofences.get(key1);

                        for (int i = 0, geofenceListSize = geofenceList.size(); i < geofenceListSize; i++) {
                            ModelGeofenceData geofence1 = geofenceList.get(i);

                            ModelGeofenceKey geofenceKey1 = geofence1.getKey();

                            if (key.equals(geofenceKey1)) {
                                added = true;

                                break;
                            }
                        }

                        if (!added) {
                            geofenceList.add(geofence);

                            added = true;
                        }

                        break;
                    }
                }

                // No bucket exists for this quadkey yet, so a new one is created holding just this
                // geofence.
                if (!added) {
                    List<ModelGeofenceData> geofenceList = new ArrayList<>();

                    geofenceList.add(geofence);

                    quadkeyGeofences.put(quadkey, geofenceList);
                }
            }
        }
    }

    /**
     * Removes the geofence with an equal key from the bucket given by the passed object's
     * coordinates, then from the monitored and ingress queues. The passed coordinates must match
     * where it was filed; onGeofenceUpdated passes the stored instance, whose coordinates place it
     * in its bucket.
     */
    @Override
    public void onGeofenceRemoved(ModelGeofenceData geofence) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "onGeofenceRemoved");

        Map<String, List<ModelGeofenceData>> quadkeyGeofences = mQuadkeyGeofences;

        Queue<ModelGeofenceData> monitoredGeofences = mMonitoredGeofences;

        Queue<ModelGeofenceData> ingressGeofences = mIngressGeofences;

        if (quadkeyGeofences != null && monitoredGeofences != null && ingressGeofences != null) {
            ModelGeofenceKey key = geofence.getKey();

            int zoom = 15;

            int numRemoved = 0;

            String quadkey = MapUtils.geoToKey(geofence.getLatitude(), geofence.getLongitude(), zoom);

            Set<String> quadkeys = quadkeyGeofences.keySet();

            // synchronize in case removing quadkey

            synchronized (quadkeyGeofences) {
                // numRemoved serves as a found flag, so the scan ends after the first
                // removal.
                for (Iterator<String> iterator = quadkeys.iterator(); iterator.hasNext() && numRemoved == 0; ) {
                    String key1 = iterator.next();

                    if (quadkey.equals(key1)) {
                        List<ModelGeofenceData> geofenceList = quadkeyGeofences.get(key1);

                        for (int i = 0, size = geofenceList.size(); i < size; i++) {
                            ModelGeofenceData geofence1 = geofenceList.get(i);

                            ModelGeofenceKey geofenceKey1 = geofence1.getKey();

                            if (key.equals(geofenceKey1)) {
                                geofenceList.remove(i);

                                numRemoved++;

                                break;
                            }
                        }
                    }

                    // Only the bucket just shrunk reaches this check, since numRemoved turns
                    // nonzero only after a removal; an emptied bucket is dropped through the
                    // key-set iterator, which removes it from the map.
                    if (numRemoved > 0 && quadkeyGeofences.get(key1).size() == 0) {

                        iterator.remove();
                    }
                }
            }

            // The queues are touched only when the index actually held the geofence; otherwise
            // they stay unchanged.
            if (numRemoved > 0) {
                synchronized (monitoredGeofences) {
                    // remove monitored geofence
                    for (Iterator<ModelGeofenceData> iterator = monitoredGeofences.iterator();
                         iterator.hasNext(); ) {
                        ModelGeofenceData geofence1 = iterator.next();

                        ModelGeofenceKey geofenceKey1 = geofence1.getKey();

                        if (key.equals(geofenceKey1)) {
                            iterator.remove();

                            break;
                        }
                    }
                }

                synchronized (ingressGeofences) {
                    // remove ingress geofence
                    for (Iterator<ModelGeofenceData> iterator = ingressGeofences.iterator(); iterator.hasNext(); ) {
                        ModelGeofenceData geofence1 = iterator.next();

                        ModelGeofenceKey geofenceKey1 = geofence1.getKey();

                        if (key.equals(geofenceKey1)) {
                            iterator.remove();

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks for the key in every bucket, since the geofence may have moved. If the stored copy
     * sits in the bucket of the new coordinates, modify is called on the incoming object with the
     * stored one; otherwise the stored copy is removed and the incoming one added. A key found
     * nowhere is ignored, not added.
     */
    @Override
    public void onGeofenceUpdated(ModelGeofenceData geofence) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "onGeofenceUpdated");

        Map<String, List<ModelGeofenceData>> quadkeyGeofences = mQuadkeyGeofences;

        if (quadkeyGeofences != null) {
            ModelGeofenceKey key = geofence.getKey();

            int zoom = 15;

            String quadkey = MapUtils.geoToKey(geofence.getLatitude(), geofence.getLongitude(), zoom);

            Set<String> quadkeys = quadkeyGeofences.keySet();

            synchronized (quadkeyGeofences) {
                for (String key1 : quadkeys) {
                    List<ModelGeofenceData> geofenceList = quadkeyGeofences.get(key1);

                    for (int i = 0, numGeofenceList = geofenceList.size(); i < numGeofenceList; i++) {
                        ModelGeofenceData geofence1 = geofenceList.get(i);

                        ModelGeofenceKey geofenceKey1 = geofence1.getKey();

                        if (key.equals(geofenceKey1)) {
                            if (quadkey.equals(key1)) {
                                // same quadkey

                                geofence.modify(geofence1);

                            } else {
                                // remove and add

                                onGeofenceRemoved(geofence1);

                                // Removal used the stored copy's coordinates to find its old
                                // bucket, and the add files the incoming object under its new one.
                                // Both calls re-enter the map lock already held here, which Java
                                // monitors allow, and the loops end right after, so the changed
                                // list is not iterated further.
                                onGeofenceAdded(geofence);

                            }

                            // break from key
                            key = null;

                            break;
                        }
                    }

                    // A null key means the inner loop already handled the match.
                    if (key == null) {
                        // break all
                        break;
                    }
                }
            }
        }
    }

    /**
     * Takes the manager from the context; onStart needs it set before the service starts.
     */
    @Override
    protected void onLocationEngineContext(LocationEngineGeofenceContext inContext) {
        mGeofenceManager = inContext.getGeofenceManager();
    }

    /**
     * Runs the handler for each code the internal listener sends; other codes are ignored, and an
     * object that is not a ModelGeofenceData makes the cast throw.
     */
    @Override
    protected void onMessage(int what, Object object) {
        switch (what) {
            case MESSAGES_ON_GEOFENCE_ADDED:
                onGeofenceAdded((ModelGeofenceData) object);
                break;
            case MESSAGES_ON_GEOFENCE_REMOVED:
                onGeofenceRemoved((ModelGeofenceData) object);
                break;
            case MESSAGES_ON_GEOFENCE_UPDATED:
                onGeofenceUpdated((ModelGeofenceData) object);
                break;
        }
    }

    /**
     * Indexes all of the manager's current geofences by zoom-15 quadkey, restores entered
     * geofences from the key list saved under "ingressGeofenceKeys", and registers the listener
     * last, so change notifications arrive only once the index is built. Does nothing without a
     * manager or after onDestroy.
     */
    @Override
    protected final void onStart(Map<String, Object> state) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "starting");

        GeofenceManager geofenceManager = mGeofenceManager;

        Map<String, List<ModelGeofenceData>> quadkeyGeofences = mQuadkeyGeofences;

        Queue<ModelGeofenceData> ingressGeofences = mIngressGeofences;

        InternalGeofenceManagerStatusListener geofenceStatusListener = mGeofenceManagerStatusListener;

        if (geofenceManager != null &&
            quadkeyGeofences != null &&
            ingressGeofences != null &&
            geofenceStatusListener != null) {

            mCoord = new Tile3D();

            Queue<ModelGeofenceData> geofences = geofenceManager.getGeofences();

            if (geofences != null) {
                List<ModelGeofenceKey> savedKeys = null;

                if (state != null) {
                    savedKeys = (List<ModelGeofenceKey>) state.get("ingressGeofenceKeys");
                }

                for (ModelGeofenceData geofence : geofences) {
                    ModelGeofenceKey key = geofence.getKey();

                    String quadkey = MapUtils.geoToKey(geofence.getLatitude(), geofence.getLongitude(), 15);

                    List<ModelGeofenceData> geofenceList = quadkeyGeofences.get(quadkey);

                    if (geofenceList == null) {
                        geofenceList = new ArrayList<>();

                        quadkeyGeofences.put(quadkey, geofenceList);
                    }

                    geofenceList.add(geofence);

                    LogUtils.log(TAG, ConfigurableLevel.FINE, quadkey + "->" + geofence);

                    // A geofence whose key was saved goes straight into the ingress queue with its
                    // ingress flag set, as if already entered; the first monitorGeofences pass
                    // then re-evaluates it.
                    if (savedKeys != null) {
                        // add ingress geofences

                        for (ModelGeofenceKey savedKey : savedKeys) {
                            if (key.equals(savedKey)) {
                                geofence.setIngress(true);

                                ingressGeofences.add(geofence);

                                LogUtils.log(TAG, ConfigurableLevel.FINE, "adding saved ingress:" + savedKey);

                                break;
                            }
                        }
                    }
                }
            }

            geofenceManager.addGeofenceManagerStatusListener(geofenceStatusListener);
        }
    }

    /**
     * Empties the index and both queues and nulls position and tile, which turns monitorGeofences
     * into a no-op and leaves triggerEgress nothing to find until the next onStart.
     */
    @Override
    protected final void onStop(Map<String, Object> state) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "stopping");

        Map<String, List<ModelGeofenceData>> quadkeyGeofences = mQuadkeyGeofences;

        Queue<ModelGeofenceData> monitoredGeofences = mMonitoredGeofences;

        Queue<ModelGeofenceData> ingressGeofences = mIngressGeofences;

        GeofenceManager geofenceManager = mGeofenceManager;

        InternalGeofenceManagerStatusListener geofenceStatusListener = mGeofenceManagerStatusListener;

        if (quadkeyGeofences != null &&
            monitoredGeofences != null &&
            ingressGeofences != null &&
            geofenceManager != null &&
            geofenceStatusListener != null) {

            quadkeyGeofences.clear();
            monitoredGeofences.clear();
            ingressGeofences.clear();

            mPosition = null;

            mCoord = null;

            geofenceManager.removeGeofenceManagerStatusListener(geofenceStatusListener);
        }
    }

    /**
     * Puts a geofence back in the ingress queue, such as one triggerEgress removed, and clears its
     * egress flag. If its key is already queued nothing changes, flags included; the ingress flag
     * is never touched here.
     */
    public void rollbackEgress(ModelGeofenceData geofence) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "rollbackEgress");

        Queue<ModelGeofenceData> ingressGeofences = mIngressGeofences;
        if (ingressGeofences != null) {
            ModelGeofenceKey key = geofence.getKey();

            synchronized (ingressGeofences) {
                for (ModelGeofenceData ingressGeofence : ingressGeofences) {
                    ModelGeofenceKey ingressKey = ingressGeofence.getKey();

                    if (key.equals(ingressKey)) {
                        // already in ingress
                        return;
                    }
                }

                ingressGeofences.add(geofence);

                geofence.setEgress(false);
            }
        }
    }

    /**
     * Re-checks one entered geofence against the last monitored position and thresholds, and lets
     * it leave only if the breach really is egress, returning that breach. Returns null when the
     * key is not entered, when the breach is not egress (the geofence stays entered), or after
     * onDestroy.
     */
    public ModelGeofenceBreachData triggerEgress(ModelGeofenceKey key) {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "triggerEgress");

        Queue<ModelGeofenceData> ingressGeofences = mIngressGeofences;

        ModelLocationData position = mPosition;

        AtomicLong ingressDistanceHolder = mIngressDistanceThresholdHolder;

        AtomicLong egressDistanceHolder = mEgressDistanceThresholdHolder;

        ModelGeofenceBreachData geofenceBreach = null;

        if (ingressGeofences != null &&
            ingressDistanceHolder != null &&
            egressDistanceHolder != null) {

            synchronized (ingressGeofences) {
                for (Iterator<ModelGeofenceData> iterator = ingressGeofences.iterator(); iterator.hasNext(); ) {
                    ModelGeofenceData ingressGeofence = iterator.next();

                    if (key.equals(ingressGeofence.getKey())) {
                        geofenceBreach = new ModelGeofenceBreachData(ingressGeofence,
                                                                     position,
                                                                     Double.longBitsToDouble(ingressDistanceHolder.get()),
                                                                     Double.longBitsToDouble(egressDistanceHolder.get()));

                        // Removal and flag changes happen under the queue lock, so isWithin and
                        // ingress see the geofence either entered or left, never in between.
                        if (geofenceBreach.isEgress()) {
                            iterator.remove();

                            ingressGeofence.setIngress(false);

                            ingressGeofence.setEgress(true);

                            break;
                        } else {
                            LogUtils.log(TAG, ConfigurableLevel.FINE, "trigger false egress cancelled:" + key);

                            // Cleared so a check that found no egress is not returned as a breach.
                            geofenceBreach = null;
                        }
                    }
                }
            }
        }

        return geofenceBreach;
    }
}
