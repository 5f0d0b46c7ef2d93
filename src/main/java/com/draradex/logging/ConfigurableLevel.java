/*
 * Logging levels that carry optional logcat and MyLog output switches. A null switch falls back to
 * the shared static LOGCAT or MYLOG flag, read at call time. The nine constants here pass null, so
 * they follow those flags, while subclasses can pin the switches.
 */
package com.draradex.logging;

import java.util.logging.Level;

public class ConfigurableLevel extends Level {
	public static final ConfigurableLevel OFF = new ConfigurableLevel(Level.OFF, null, null);
	public static final ConfigurableLevel SEVERE = new ConfigurableLevel(Level.SEVERE, null, null);
	public static final ConfigurableLevel WARNING = new ConfigurableLevel(Level.WARNING, null, null);
	public static final ConfigurableLevel INFO = new ConfigurableLevel(Level.INFO, null, null);
	public static final ConfigurableLevel CONFIG = new ConfigurableLevel(Level.CONFIG, null, null);
	public static final ConfigurableLevel FINE = new ConfigurableLevel(Level.FINE, null, null);
	public static final ConfigurableLevel FINER = new ConfigurableLevel(Level.FINER, null, null);
	public static final ConfigurableLevel FINEST = new ConfigurableLevel(Level.FINEST, null, null);
	public static final ConfigurableLevel ALL = new ConfigurableLevel(Level.ALL, null, null);

	public static boolean LOGCAT = true;
	public static boolean MYLOG = true;

	Boolean mLogcat;
	Boolean mMyLog;

	/**
	 * Copies the name and numeric value from an existing Level, so intValue comparisons match the
	 * standard level.
	 */
	protected ConfigurableLevel(Level level, Boolean logcat, Boolean myLog) {
		super(level.getName(), level.intValue());
		mLogcat = logcat;
		mMyLog = myLog;
	}

	public boolean getLogcat() {
		return mLogcat != null ? mLogcat : LOGCAT;
	}

	public boolean getMyLog() {
		return mMyLog != null ? mMyLog : MYLOG;
	}
}
