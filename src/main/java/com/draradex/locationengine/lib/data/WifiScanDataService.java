/*
 * Abstract base for a source of wifi scan data that wakes registered listeners and hands them each
 * batch of scans. Listeners live in a concurrent queue: the first registration calls start on the
 * component, and removing the last one calls stop, both with a "type" extra. onStart passes
 * control to onStartWifiScanDataWakeUp only when hasWifiScan is true, while onStop always
 * forwards. After onDestroy clears and nulls the queue, request, remove and broadcast all do
 * nothing.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.locationengine.lib.model.ModelWifiScanData;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class WifiScanDataService<T extends LocationEngineContext> extends LocationEngineServiceComponent implements
      LocationEngineContextAware<T>
{

   public static interface OnWifiScanDataWakeUpListener
   {

      public void onWifiScanDataWakeUp(List<ModelWifiScanData> wifiScans);
   }

   static final String TAG = "WifiScanDataService";
   /**
    * Set to null by onDestroy, so each method copies it into a local and checks for null before
    * using it.
    */
   Queue<OnWifiScanDataWakeUpListener> mWifiScanDataWakeUpListeners;

   public WifiScanDataService()
   {

      mWifiScanDataWakeUpListeners = new ConcurrentLinkedQueue<OnWifiScanDataWakeUpListener>();
   }

   public abstract boolean hasWifiScan();

   protected void onDestroyWifiScanDataService()
   {

   }

   protected void onLocationEngineContext(T context)
   {

   }

   protected abstract void onStartWifiScanDataWakeUp(Map<String, Object> extras);

   protected abstract void onStopWifiScanDataWakeUp(Map<String, Object> extras);

   //we received wifi scan data
   public void broadcastWifiScanDataWakeUp(List<ModelWifiScanData> wifiScans)
   {

      Queue<OnWifiScanDataWakeUpListener> listeners = mWifiScanDataWakeUpListeners;
      if (listeners != null)
      {
         // Broadcasting holds the same queue lock as request and remove, so listeners cannot be
         // added or removed partway through a delivery.
         synchronized (listeners)
         {
            for (OnWifiScanDataWakeUpListener listener : listeners)
            {
               // A listener that throws is logged and skipped, so the remaining listeners still
               // receive the scans.
               try
               {
                  listener.onWifiScanDataWakeUp(wifiScans);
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
   protected final void onDestroy()
   {

      // Clearing and nulling the queue turns every later listener call into a no-op; the subclass
      // hook runs afterwards.
      if (mWifiScanDataWakeUpListeners != null)
      {
         mWifiScanDataWakeUpListeners.clear();
         mWifiScanDataWakeUpListeners = null;
      }

      onDestroyWifiScanDataService();
   }

   @Override
   protected final void onStart(Map<String, Object> extras)
   {

      // When scanning is unavailable the start request is only logged and the subclass wake-up is
      // never started.
      if (!hasWifiScan())
      {
         LogUtils.log(TAG, ConfigurableLevel.FINE, "wifi scan not enabled");
      }
      else
      {
         onStartWifiScanDataWakeUp(extras);

      }
   }

   @Override
   protected final void onStop(Map<String, Object> extras)
   {

      // Unlike onStart, this forwards without checking hasWifiScan.
      onStopWifiScanDataWakeUp(extras);
   }

   public void removeWifiScanDataWakeUp(OnWifiScanDataWakeUpListener listener)
   {

      Queue<OnWifiScanDataWakeUpListener> listeners = mWifiScanDataWakeUpListeners;
      if (listeners != null)
      {
         synchronized (listeners)
         {
            if (unregisterListener(listeners, listener))
            {
               // An empty head means the removed listener was the last one, so the wake-up is
               // stopped. For example, with A and B registered, removing A leaves B at the head
               // and nothing stops; removing B then leaves the queue empty and triggers stop.
               listener = listeners.peek();
               if (listener == null)
               {

                  HashMap<String, Object> extras = new HashMap<String, Object>(1);
                  extras.put("type", "wifiScanDataWakeUp");

                  stop(extras);
               }
            }
         }
      }
   }

   public void requestWifiScanDataWakeUp(OnWifiScanDataWakeUpListener listener)
   {

      Queue<OnWifiScanDataWakeUpListener> listeners = mWifiScanDataWakeUpListeners;
      if (listeners != null)
      {
         synchronized (listeners)
         {
            if (registerListener(listeners, listener))
            {
               // The new listener is at the head only when it went into an empty queue. Adding A
               // to an empty queue starts the wake-up; adding B afterwards leaves A at the head,
               // so start is not called again.
               if (listeners.peek() == listener)
               {

                  HashMap<String, Object> extras = new HashMap<String, Object>(1);
                  extras.put("type", "wifiScanDataWakeUp");

                  start(extras);
               }
            }
         }
      }

   }

   @Override
   public final void setLocationEngineContext(T context)
   {

      // Final, so subclasses receive the context only through onLocationEngineContext.
      onLocationEngineContext(context);
   }

}
