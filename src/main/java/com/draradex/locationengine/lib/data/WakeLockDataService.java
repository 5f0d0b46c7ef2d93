/*
 * Reference-counts wake-lock requests by requestor name and starts the service when the first
 * requestor appears, then stops it when none are left. Each start or stop notifies the status
 * listeners with true or false. stop also clears every count, so any stop ends all outstanding
 * requests at once.
 */
package com.draradex.locationengine.lib.data;

import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.LocationEngineContextAware;
import com.draradex.locationengine.lib.LocationEngineServiceComponent;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class WakeLockDataService<T extends LocationEngineContext> extends LocationEngineServiceComponent implements LocationEngineContextAware<T> {

	static final String TAG = "WakeLockDataService";

	/**
	 * Each count is a one-element array, so it can be changed in place without putting the entry
	 * back into the map.
	 */
	Map<String, int[]> mWakeLockRequestors;
	Queue<OnWakeLockDataServiceStatusListener> mWakeLockDataServiceStatusListeners;

	public WakeLockDataService() {
		mWakeLockRequestors = new ConcurrentHashMap<>();
		mWakeLockDataServiceStatusListeners = new ConcurrentLinkedQueue<>();
	}

	public void addWakeLockDataServiceStatusListener(OnWakeLockDataServiceStatusListener l) {

		if (mWakeLockDataServiceStatusListeners != null) {

			synchronized (mWakeLockDataServiceStatusListeners) {
				registerListener(mWakeLockDataServiceStatusListeners, l);
			}
		}
	}

	public int getNumWakeLocks() {

		int n = 0;
		Map<String, int[]> requestors = mWakeLockRequestors;

		if (requestors != null) {

			Set<String> keys = requestors.keySet();

			synchronized (requestors) {

				for (String requestor : keys) {
					// Sums the counts of all requestors; for example, A with 2 and B with 1 gives
					// 3.
					n += requestors.get(requestor)[0];
				}
			}
		}

		return n;
	}

	@Override
	protected final void onDestroy() {

		Map<String, int[]> requestors = mWakeLockRequestors;

		if (requestors != null) {
			requestors.clear();
			mWakeLockRequestors = null;
		}

		Queue<OnWakeLockDataServiceStatusListener> listeners = mWakeLockDataServiceStatusListeners;

		if (listeners != null) {
			listeners.clear();
			mWakeLockDataServiceStatusListeners = null;
		}

		onDestroyWakeLockDataService();
	}

	protected void onDestroyWakeLockDataService() {

	}

	protected void onLocationEngineContext(T context) {

	}

	/**
	 * All requestors are cleared, not just the named one; the name only appears in the log.
	 */
	public void purgeWakeLock(String requestor) {

		Map<String, int[]> requestors = mWakeLockRequestors;

		if (requestors != null) {

			LogUtils.log(TAG, ConfigurableLevel.FINE, "purgeWakeLock:requestor=" + requestor + ",numWakeLocks=" + getNumWakeLocks());

			requestors.clear();

			stop();
		}
	}

	public void removeWakeLock(String requestor) {

		Map<String, int[]> requestors = mWakeLockRequestors;

		if (requestors != null) {

			Set<String> keys = requestors.keySet();

			synchronized (requestors) {

				Iterator<String> iterator = keys.iterator();

				while (iterator.hasNext()) {

					String key = iterator.next();

					if (!key.equals(requestor)) {
						continue;
					}

					int[] count = requestors.get(key);
					// The count is decremented but never goes below 0. For example, A at 2 drops
					// to 1 and stays, and a second removal takes it to 0 and deletes the entry.
					count[0] = Math.max(count[0] - 1, 0);

					if (count[0] == 0) {
						iterator.remove();
					}

					break;
				}

				// stop is called whenever the map ends up empty, even if the requestor was not
				// found.
				if (requestors.size() == 0) {
					stop();
				}
			}
		}
	}

	public void requestWakeLock(String requestor) {

		Map<String, int[]> requestors = mWakeLockRequestors;

		if (requestors != null) {

			Set<String> keys = requestors.keySet();

			synchronized (requestors) {

				for (String key : keys) {

					if (!key.equals(requestor)) {
						continue;
					}

					// A requestor that is already present only has its count raised and returns
					// without calling start again.
					requestors.get(key)[0]++;

					return;
				}

				requestors.put(requestor, new int[] { 1 });

				// Only the first requestor in an empty map starts the service.
				if (requestors.size() == 1) {
					start();
				}
			}
		}
	}

	@Override
	public final void setLocationEngineContext(T context) {
		onLocationEngineContext(context);
	}

	@Override
	public final void start(Map<String, Object> params) {

		Queue<OnWakeLockDataServiceStatusListener> listeners = mWakeLockDataServiceStatusListeners;

		if (listeners != null) {

			// The subclass acquires the lock before the listeners are told it is held.
			onStart(params);

			synchronized (listeners) {

				for (OnWakeLockDataServiceStatusListener l : listeners) {
					try {
						l.onWakeLock(true);
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	@Override
	public final void stop(Map<String, Object> params) {

		Map<String, int[]> requestors = mWakeLockRequestors;
		Queue<OnWakeLockDataServiceStatusListener> listeners = mWakeLockDataServiceStatusListeners;

		if (requestors != null && listeners != null) {

			// Clearing the counts here means a stop from any path resets every requestor to
			// nothing.
			requestors.clear();

			onStop(params);

			synchronized (listeners) {

				for (OnWakeLockDataServiceStatusListener l : listeners) {

					try {
						l.onWakeLock(false);
					}
					catch (Exception e) {
						e.printStackTrace();
						LogUtils.severe(TAG, e);
					}
				}
			}
		}
	}

	public interface OnWakeLockDataServiceStatusListener {
		void onWakeLock(boolean wakeLock);
	}
}
