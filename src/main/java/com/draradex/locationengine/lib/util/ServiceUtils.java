/*
 * Maintains listener collections by object identity rather than equals(). Registering skips an
 * instance that is already present, and unregistering removes the first identical instance through
 * the iterator. Each method returns whether the collection changed.
 */
package com.draradex.locationengine.lib.util;

import java.util.Collection;
import java.util.Iterator;

public class ServiceUtils {
	private ServiceUtils() {
	}

	public static <T> boolean registerListener(Collection<T> listeners, T listener) {
		for (T listenerLoop : listeners) {
			if (listener == listenerLoop) {
				return false;
			}
		}
		listeners.add(listener);
		return true;
	}

	public static <T> boolean unregisterListener(Collection<T> listeners, T listener) {
		for (Iterator<T> i = listeners.iterator(); i.hasNext();) {
			if (listener == i.next()) {
				i.remove();
				return true;
			}
		}
		return false;
	}
}
