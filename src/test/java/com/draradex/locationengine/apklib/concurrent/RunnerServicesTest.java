/*
 * Checks the runner services that the apklib factories create, driving them through the main
 * looper. Both alarm-scheduled runners run each queued runnable once its delay passes, and they
 * skip one that is cancelled. The plain runner holds a wake lock while runnables are queued, and
 * it releases it when they run, are cancelled or the runner is destroyed.
 */
package com.draradex.locationengine.apklib.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draradex.locationengine.apklib.EngineHost;
import com.draradex.locationengine.apklib.LocationEngineApplication;
import com.draradex.locationengine.lib.LocationEngineContext;
import com.draradex.locationengine.lib.concurrent.NetworkLocationRunnable;
import com.draradex.locationengine.lib.concurrent.RunnerService;
import com.draradex.locationengine.lib.concurrent.ScheduledRunnerService;
import com.draradex.locationengine.lib.model.ModelLocationData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunnerServicesTest {
    /**
     * Field initializers run in order, so the host is built before context reads the application
     * instance.
     */
    final EngineHost host = new EngineHost();
    final LocationEngineContext context = LocationEngineApplication.getInstance().getBaseContext();
    final List<String> ran = new ArrayList<>();

    /**
     * Records its name whether it is run directly or with network location data, so both runner
     * kinds add to ran.
     */
    class Note implements NetworkLocationRunnable {
        final String mName;

        Note(String name) {
            mName = name;
        }

        @Override
        public void run() {
            ran.add(mName);
        }

        @Override
        public void runOnNetworkLocationData(ModelLocationData location) {
            ran.add(mName);
        }
    }

    /**
     * Reads the wake lock created most recently; the tests take it as the runner's.
     */
    static boolean awake() {
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    @Test
    public void alarmRunnersRunEveryQueuedRunnable() {
        for (ScheduledRunnerService runner : new ScheduledRunnerService[] {
                new DefaultScheduledRunnerServiceFactory(host.app).createRunnerService(context, "test"),
                new DefaultNetworkLocationRunnerServiceFactory(host.app).createRunnerService(context, "test") }) {
            ran.clear();
            runner.schedule(new Note("first"), 5000);
            runner.schedule(new Note("second"), 10000);
            // 15 seconds passes both the 5 and the 10 second delays, and EngineHost turned on auto
            // scheduling, so the alarms fire as the clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertEquals(Arrays.asList("first", "second"), ran);
            // one of two queued is cancelled; the other still runs
            Object token = runner.schedule(new Note("third"), 5000);
            runner.schedule(new Note("fourth"), 5000);
            runner.cancel(token);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            // first, second and fourth: cancelling the token removed only third.
            assertEquals(3, ran.size());
            runner.destroy();
        }
    }

    @Test
    public void cancelAfterTheRunnableRanLeavesTheQueuedOneItsWakeLock() {
        RunnerService runner = new DefaultRunnerServiceFactory(host.app).createRunnerService(context, "test");
        // The idle below runs done, so its token then refers to a runnable that has already
        // finished.
        Object done = runner.submit(new Note("done"));
        shadowOf(Looper.getMainLooper()).idle();
        runner.submit(new Note("queued"));
        // Cancelling a token whose runnable already ran must not release the wake lock held for
        // queued.
        runner.cancel(done);
        assertTrue(awake());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("done", "queued"), ran);
        assertFalse(awake());
    }

    @Test
    public void cancelOfARunnableQueuedTwiceReleasesBothWakeLocks() {
        RunnerService runner = new DefaultRunnerServiceFactory(host.app).createRunnerService(context, "test");
        Runnable twice = new Note("twice");
        runner.submit(twice);
        // The same Runnable is queued twice; cancelling the second token removes both entries, so
        // nothing runs and no lock stays held.
        runner.cancel(runner.submit(twice));
        assertFalse(awake());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.isEmpty());
    }

    @Test
    public void destroyReleasesTheWakeLocksOfQueuedRunnables() {
        RunnerService runner = new DefaultRunnerServiceFactory(host.app).createRunnerService(context, "test");
        runner.submit(new Note("a"));
        runner.submit(new Note("b"));
        // Two queued runnables keep the lock held until destroy drops them.
        assertTrue(awake());
        runner.destroy();
        assertFalse(awake());
    }
}
