/*
 * Wraps a RunnerService so submitted commands can be suspended and cancelled as a group. submit
 * wraps each command in a DurableThreadPoolRunnable taken from a reuse queue or newly made,
 * records it in mPending under its hashCode, hands it to the runner service and stores the
 * returned handle. suspend sets the flag and cancels every pending entry through its handle, and
 * while suspended obtain returns null so new submits are dropped. After destroy the fields are
 * null and the methods do nothing.
 */
package com.draradex.locationengine.lib.concurrent;

import com.draradex.locationengine.lib.Destroyable;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DurableThreadPool implements Destroyable {

    static final String TAG = "DurableThreadPool";
    String mId;
    Map<Integer, DurableThreadPoolRunnable> mPending;
    /**
     * 0 while running and 1 while suspended; null after destroy.
     */
    AtomicInteger mSuspended;
    /**
     * Finished runnables wait here for reuse by obtain.
     */
    Queue<DurableThreadPoolRunnable> mRunnablePool;
    RunnerService mRunnerService;

    public DurableThreadPool(String id, RunnerService runnerService) {
        mSuspended = new AtomicInteger(0);
        mPending = new ConcurrentHashMap<Integer, DurableThreadPoolRunnable>();
        mRunnablePool = new ConcurrentLinkedQueue<DurableThreadPoolRunnable>();
        mId = id;
        mRunnerService = runnerService;
    }

    public void cancel() {
        Map<Integer, DurableThreadPoolRunnable> pending = mPending;
        RunnerService runnerService = mRunnerService;
        if (pending != null && runnerService != null) {
            Collection<DurableThreadPoolRunnable> runnables = pending.values();
            synchronized (pending) {
                // A null handle, possible when cancel runs between obtain and setHandle, skips the
                // runner cancel, but the entry is still destroyed and removed. Cancelled runnables
                // are not returned to mRunnablePool.
                for (Iterator<DurableThreadPoolRunnable> iterator = runnables.iterator(); iterator.hasNext();) {
                    DurableThreadPoolRunnable pendingRunnable = iterator.next();
                    Object handle = pendingRunnable.getHandle();
                    if (handle != null) {
                        runnerService.cancel(handle);
                    }
                    pendingRunnable.destroy();
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Nulling mId and mSuspended first makes obtain return null, so submit does nothing from
        // here on.
        mId = null;
        mSuspended = null;
        if (mPending != null) {
            Collection<DurableThreadPoolRunnable> runnables = mPending.values();
            synchronized (mPending) {
                for (Iterator<DurableThreadPoolRunnable> iterator = runnables.iterator(); iterator.hasNext();) {
                    DurableThreadPoolRunnable pendingRunnable = iterator.next();
                    Object handle = pendingRunnable.getHandle();
                    if (handle != null && mRunnerService != null) {
                        mRunnerService.cancel(handle);
                    }
                    pendingRunnable.destroy();
                    iterator.remove();
                }
            }
            mPending = null;
        }
        if (mRunnablePool != null) {
            synchronized (mRunnablePool) {
                for (Iterator<DurableThreadPoolRunnable> iterator = mRunnablePool.iterator(); iterator.hasNext();) {
                    DurableThreadPoolRunnable poolRunnable = iterator.next();
                    poolRunnable.destroy();
                    iterator.remove();
                }
            }
            mRunnablePool = null;
        }
        // The runner service is destroyed last, after every pending handle has been cancelled
        // through it.
        if (mRunnerService != null) {
            mRunnerService.destroy();
            mRunnerService = null;
        }
    }

    public String getId() {
        return mId;
    }

    public RunnerService getRunnerService() {
        return mRunnerService;
    }

    protected DurableThreadPoolRunnable newDurableThreadPoolRunnable() {
        return new DurableThreadPoolRunnable(this);
    }

    protected synchronized DurableThreadPoolRunnable obtain() {
        DurableThreadPoolRunnable runnable = null;
        AtomicInteger suspended = mSuspended;
        Queue<DurableThreadPoolRunnable> runnablePool = mRunnablePool;
        Map<Integer, DurableThreadPoolRunnable> pending = mPending;
        String id = mId;
        // Any field nulled by destroy makes this return null.
        if (suspended != null && runnablePool != null && pending != null && id != null) {
            if (suspended.get() == 0) {
                if (runnablePool.peek() != null) {
                    DurableThreadPoolRunnable pooledRunnable = runnablePool.remove();
                    // A pooled runnable whose getThreadPool() is null is discarded and a fresh one
                    // is made instead.
                    if (pooledRunnable.getThreadPool() != null) {
                        runnable = pooledRunnable;
                    }
                }
                if (runnable == null) {
                    runnable = newDurableThreadPoolRunnable();
                }
                // Registered before submit hands it to the runner service, so suspend can cancel
                // it; pending() removes it by the same hashCode key.
                pending.put(runnable.hashCode(), runnable);
            } else {
                LogUtils.log(TAG, ConfigurableLevel.FINER, "threadPool suspended: " + id);
            }
        }
        return runnable;
    }

    /**
     * Removes the runnable's entry and reports whether it was still there: true the first time,
     * false once cancel or an earlier call has removed it, and false after destroy.
     */
    boolean pending(DurableThreadPoolRunnable runnable) {
        Map<Integer, DurableThreadPoolRunnable> pending = mPending;
        if (pending != null && pending.remove(runnable.hashCode()) != null) {
            return true;
        }
        return false;
    }

    void recycle(DurableThreadPoolRunnable runnable) {
        Queue<DurableThreadPoolRunnable> runnablePool = mRunnablePool;
        if (runnablePool != null) {
            // Clearing command and handle before queueing means a reused runnable carries nothing
            // from its last run.
            runnable.setCommand(null);
            runnable.setHandle(null);
            runnablePool.add(runnable);
        }
    }

    public void resume() {
        AtomicInteger suspended = mSuspended;
        // Acts only in the suspended state, so calling it while running changes nothing.
        if (suspended != null && suspended.get() == 1) {
            suspended.set(0);
        }
    }

    /**
     * Synchronized on the pool like obtain, so two submits can't interleave their obtain and
     * handle storage. The handle is stored only after runnerService.submit returns.
     */
    public synchronized void submit(Runnable command) {
        RunnerService runnerService = mRunnerService;
        if (runnerService != null) {
            DurableThreadPoolRunnable runnable = obtain();
            if (runnable != null) {
                runnable.setCommand(command);
                Object handle = runnerService.submit(runnable);
                runnable.setHandle(handle);
            }
        }
    }

    public void suspend() {
        AtomicInteger suspended = mSuspended;
        if (suspended != null && suspended.get() == 0) {
            // The flag is set before cancel, so submits arriving during the cancel loop already
            // get null from obtain.
            suspended.set(1);
            cancel();
        }
    }
}
