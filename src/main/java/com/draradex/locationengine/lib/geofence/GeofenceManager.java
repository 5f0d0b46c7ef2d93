/*
 * Keeps the set of geofences in memory, each one unique by its ModelGeofenceKey, and tells status
 * listeners about adds, removals and updates. Each change scans the geofence queue while holding
 * its lock and records whether anything changed. The matching broadcast runs after that lock is
 * released, and only when a change happened. destroy clears and nulls both queues; after that,
 * changes do nothing, lookups return null and counts return zero.
 */
package com.draradex.locationengine.lib.geofence;

import com.draradex.locationengine.lib.Destroyable;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceData;
import com.draradex.locationengine.lib.geofence.model.ModelGeofenceKey;
import com.draradex.locationengine.lib.util.ServiceUtils;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager implements Destroyable, LocationEngineContextAware<LocationEngineGeofenceContext>
{

   public static interface OnGeofenceManagerStatusListener
   {

      public void onGeofenceAdded(ModelGeofenceData geofence);

      public void onGeofenceRemoved(ModelGeofenceData geofence);

      public void onGeofenceUpdated(ModelGeofenceData geofence);
   }

   static final String TAG = "GeofenceManager";

   /**
    * Concurrent queue of geofences; addGeofence keeps at most one entry per key.
    */
   Queue<ModelGeofenceData> mGeofences;
   Queue<OnGeofenceManagerStatusListener> mGeofenceManagerStatusListeners;

   public GeofenceManager()
   {

      mGeofences = new ConcurrentLinkedQueue<ModelGeofenceData>();
      mGeofenceManagerStatusListeners = new ConcurrentLinkedQueue<OnGeofenceManagerStatusListener>();
   }

   public void addGeofence(ModelGeofenceData geofence)
   {

      LogUtils.log(TAG, ConfigurableLevel.FINE, "adding geofence:" + geofence);

      Queue<ModelGeofenceData> geofences = mGeofences;
      if (geofences != null)
      {
         ModelGeofenceKey key = geofence.getKey();
         synchronized (geofences)
         {
            // A geofence whose key is already present is ignored: the stored entry stays and no
            // listener is notified.
            for (ModelGeofenceData other : geofences)
            {
               if (key.equals(other.getKey()))
               {
                  return;
               }
            }

            geofences.add(geofence);
         }

         // Called outside the geofence lock, so listener callbacks run without holding it.
         broadcastGeofenceAdded(geofence);
      }
   }

   public void addGeofenceManagerStatusListener(OnGeofenceManagerStatusListener listener)
   {

      Queue<OnGeofenceManagerStatusListener> listeners = mGeofenceManagerStatusListeners;
      if (listeners != null)
      {
         synchronized (listeners)
         {
            // Holding the listener lock serializes registration with broadcasts, which iterate
            // under the same lock.
            ServiceUtils.registerListener(listeners, listener);
         }
      }
   }

   protected void broadcastGeofenceAdded(ModelGeofenceData geofence)
   {

      Queue<OnGeofenceManagerStatusListener> listeners = mGeofenceManagerStatusListeners;
      if (listeners != null)
      {
         synchronized (listeners)
         {
            // Each listener is called in queue order; an exception from one is logged and the loop
            // continues with the next.
            for (OnGeofenceManagerStatusListener listener : listeners)
            {
               try
               {
                  listener.onGeofenceAdded(geofence);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
                  LogUtils.severe(TAG, e);
               }
            }
         }
      }
   }

   protected void broadcastGeofenceRemoved(ModelGeofenceData geofence)
   {

      Queue<OnGeofenceManagerStatusListener> listeners = mGeofenceManagerStatusListeners;
      if (listeners != null)
      {
         synchronized (listeners)
         {
            // Same delivery rules as broadcastGeofenceAdded: in queue order, under the listener
            // lock, with failures logged and skipped.
            for (OnGeofenceManagerStatusListener listener : listeners)
            {
               try
               {
                  listener.onGeofenceRemoved(geofence);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
                  LogUtils.severe(TAG, e);
               }
            }
         }
      }
   }

   protected void broadcastGeofenceUpdated(ModelGeofenceData geofence)
   {

      Queue<OnGeofenceManagerStatusListener> listeners = mGeofenceManagerStatusListeners;
      if (listeners != null)
      {
         synchronized (listeners)
         {
            // Same delivery rules as the other broadcasts; listeners receive the caller's geofence
            // object, not the stored entry.
            for (OnGeofenceManagerStatusListener listener : listeners)
            {
               try
               {
                  listener.onGeofenceUpdated(geofence);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
                  LogUtils.severe(TAG, e);
               }
            }
         }
      }
   }

   @Override
   public final void destroy()
   {

      // Both queues are cleared and nulled before the subclass onDestroy hook runs.
      if (mGeofences != null)
      {
         mGeofences.clear();
         mGeofences = null;
      }

      if (mGeofenceManagerStatusListeners != null)
      {
         mGeofenceManagerStatusListeners.clear();
         mGeofenceManagerStatusListeners = null;
      }

      onDestroy();
   }

   public ModelGeofenceData getGeofence(ModelGeofenceKey key)
   {

      Queue<ModelGeofenceData> geofences = mGeofences;
      if (geofences != null)
      {
         synchronized (geofences)
         {
            // Linear scan that returns the first geofence whose key matches; null if none matches
            // or the manager is destroyed.
            for (ModelGeofenceData geofence : geofences)
            {
               if (key.equals(geofence.getKey()))
                  return geofence;
            }
         }
      }

      return null;
   }

   public Queue<ModelGeofenceData> getGeofences()
   {

      LogUtils.log(TAG, ConfigurableLevel.FINE, "getGeofences");

      // Returns the live internal queue, not a copy, so callers see later changes; it is null
      // after destroy.
      return mGeofences;
   }

   public List<ModelGeofenceData> getGeofences(String owner)
   {

      Queue<ModelGeofenceData> geofences = mGeofences;
      if (geofences != null)
      {
         ArrayList<ModelGeofenceData> results = new ArrayList<ModelGeofenceData>();
         // Iterates without the lock and relies on the concurrent queue's iterator. It returns an
         // empty list when the owner has no geofences and null after destroy. owner must be
         // non-null because equals is called on it.
         for (ModelGeofenceData geofence : geofences)
         {
            if (owner.equals(geofence.getOwner()))
            {
               results.add(geofence);
            }
         }

         return results;
      }

      return null;
   }

   public int getNumGeofences(String owner)
   {

      int count = 0;
      Queue<ModelGeofenceData> geofences = mGeofences;
      if (geofences != null)
      {
         // Same owner match as getGeofences(owner), but only counted; returns 0 after destroy.
         for (ModelGeofenceData geofence : geofences)
         {
            if (owner.equals(geofence.getOwner()))
            {
               ++count;
            }
         }
      }

      return count;
   }

   protected void onDestroy()
   {

   }

   protected void onLocationEngineContext(LocationEngineGeofenceContext context)
   {

   }

   public void removeGeofence(ModelGeofenceData geofence)
   {

      LogUtils.log(TAG, ConfigurableLevel.FINE, "removing geofence:" + geofence);

      Queue<ModelGeofenceData> geofences = mGeofences;
      if (geofences != null)
      {
         ModelGeofenceKey key = geofence.getKey();
         boolean found = false;
         synchronized (geofences)
         {
            // Removes only the first entry with a matching key, using the iterator so the queue is
            // changed in place.
            for (Iterator<ModelGeofenceData> i = geofences.iterator(); i.hasNext();)
            {
               ModelGeofenceData other = i.next();
               if (key.equals(other.getKey()))
               {
                  i.remove();

                  found = true;
                  break;
               }
            }
         }

         if (found)
         {
            // Listeners get the argument passed in, which may be a different instance from the
            // entry that was removed.
            broadcastGeofenceRemoved(geofence);
         }
      }
   }

   public void removeGeofenceManagerStatusListener(OnGeofenceManagerStatusListener listener)
   {

      Queue<OnGeofenceManagerStatusListener> listeners = mGeofenceManagerStatusListeners;
      if (listeners != null)
      {
         synchronized (listeners)
         {
            ServiceUtils.unregisterListener(listeners, listener);
         }
      }
   }

   @Override
   public final void setLocationEngineContext(LocationEngineGeofenceContext context)
   {

      // Final, so subclasses see the context only through onLocationEngineContext.
      onLocationEngineContext(context);
   }

   public void updateGeofence(ModelGeofenceData geofence)
   {

      LogUtils.log(TAG, ConfigurableLevel.FINE, "updating geofence:" + geofence);

      Queue<ModelGeofenceData> geofences = mGeofences;
      if (geofences != null)
      {
         ModelGeofenceKey key = geofence.getKey();
         boolean changed = false;
         synchronized (geofences)
         {
            for (ModelGeofenceData other : geofences)
            {
               if (key.equals(other.getKey()))
               {
                  // modify decides whether the stored entry counts as changed; only then are
                  // listeners notified. A missing key leaves changed false.
                  if (geofence.modify(other))
                  {
                     changed = true;
                  }
                  break;
               }
            }
         }

         if (changed)
         {
            broadcastGeofenceUpdated(geofence);
         }
      }
   }
}
