/*
 * Publishes java.util.logging records through LogcatHandler and reads back the logcat priorities
 * that ShadowLog recorded for the tag. It checks the level mapping, and that clearing
 * ConfigurableLevel.LOGCAT stops ConfigurableLevel.FINE records reaching logcat.
 */
package com.draradex.locationengine.apklib.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.draradex.logging.ConfigurableLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@RunWith(RobolectricTestRunner.class)
public class LogcatHandlerTest {

    static List<Integer> publish(Level... levels) {
        // ShadowLog is cleared first, so only this call's entries are counted.
        ShadowLog.clear();
        LogcatHandler handler = new LogcatHandler();
        for (Level level : levels) {
            LogRecord record = new LogRecord(level, "message");
            record.setLoggerName("Tag");
            handler.publish(record);
        }
        List<Integer> types = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tag"))
            types.add(item.type);
        return types;
    }

    @Test
    public void mapsLevelsToLogcatPriorities() {
        // Seven records give six entries: FINEST and FINER map to VERBOSE, FINE to DEBUG, INFO,
        // WARNING and SEVERE to INFO, WARN and ERROR, and CONFIG writes nothing.
        assertEquals(Arrays.asList(Log.VERBOSE, Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR),
                publish(Level.FINEST, Level.FINER, ConfigurableLevel.FINE, Level.INFO, Level.WARNING, Level.SEVERE, Level.CONFIG));

        // LOGCAT is static, so it is restored in finally to keep the next tests unaffected.
        ConfigurableLevel.LOGCAT = false;
        try {
            assertEquals(Arrays.asList(Log.INFO), publish(ConfigurableLevel.FINE, Level.INFO));
        } finally {
            ConfigurableLevel.LOGCAT = true;
        }
    }
}
