/*
 * Routes java.util.logging records to Android logcat, using the record's logger name as the tag
 * and a SingleLineFormatter for the message text.
 */
package com.draradex.locationengine.apklib.util;

import android.util.Log;

import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.SingleLineFormatter;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogcatHandler extends Handler {
    public LogcatHandler() {
        setFormatter(new SingleLineFormatter());
    }
    public LogcatHandler(Formatter formatter) {
        setFormatter(new SingleLineFormatter(formatter));
    }
    @Override
    public void publish(LogRecord logRecord) {
        Level level = logRecord.getLevel();

        // A ConfigurableLevel whose getLogcat is false is dropped before any formatting; other
        // Level types go straight on to the mapping below.
        if (level instanceof ConfigurableLevel) {
            ConfigurableLevel configurableLevel = (ConfigurableLevel) level;

            if (!configurableLevel.getLogcat())
                return;
        }

        int levelValue = level.intValue();

        // Only exact matches of the standard values are written: FINEST and FINER go to verbose,
        // FINE goes to debug, and INFO, WARNING and SEVERE go to their namesakes. CONFIG (700), or
        // a custom value such as 850, matches none of these and is silently dropped.
        if (Level.FINEST.intValue() == levelValue || Level.FINER.intValue() == levelValue)
            Log.v(logRecord.getLoggerName(), getFormatter().format(logRecord));
        else if (Level.FINE.intValue() == levelValue)
            Log.d(logRecord.getLoggerName(), getFormatter().format(logRecord));
        else if (Level.INFO.intValue() == levelValue)
            Log.i(logRecord.getLoggerName(), getFormatter().format(logRecord));
        else if (Level.WARNING.intValue() == levelValue)
            Log.w(logRecord.getLoggerName(), getFormatter().format(logRecord));
        else if (Level.SEVERE.intValue() == levelValue)
            Log.e(logRecord.getLoggerName(), getFormatter().format(logRecord));
    }

    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public void flush() {
        // nothing to do
    }
}
