/*
 * Callback through which asynchronous operations here hand back their result.
 */
package com.valdanex.util;

public interface PendingResult<T> {

    void finishWithResult(T result);

}
