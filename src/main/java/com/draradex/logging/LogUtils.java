package com.draradex.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogUtils {
	private LogUtils() {
	}

	public static void addHandler(Logger logger, Handler handler) {
		/*
		 * add the specific handler to the logger if one has not already been added
		 */

		Handler[] handlers = logger.getHandlers();
		// The guard treats a null handler array like an empty one.
		int numberOfHandlers = handlers != null ? handlers.length : 0;
		for (int i = 0; i < numberOfHandlers; i++) {
			// Duplicates are detected by class, so a second handler of the same class is ignored
			// even if configured differently.
			if (handlers[i].getClass().equals(handler.getClass())) {
				/*
				 * handler exists
				 */
				return;
			}
		}

		/*
		 * handler does not exist
		 */
		logger.addHandler(handler);
	}

	public static void fine(String name, String msg) {
		Logger.getLogger(name).fine(msg);
	}

	public static void info(String name, String msg) {
		Logger.getLogger(name).info(msg);
	}

	/*
	 * This method initializes and returns the root logger with the supplied level.
	 */
	public static Logger initRootLogger(Level level) {
		/*
		 * get the root logger
		 */
		Logger rootLogger = Logger.getLogger("");

		/*
		 * remove all existing handlers
		 */
		for (Handler handler : rootLogger.getHandlers()) {
			// getHandlers returns an array, so removing handlers while looping over it does not
			// disturb the loop.
			rootLogger.removeHandler(handler);
		}

		/*
		 * set the level
		 */
		rootLogger.setLevel(level);

		/*
		 * return the root logger - may be used to add handlers
		 */
		return rootLogger;
	}

	public static void log(String name, Level level, String msg) {
		Logger.getLogger(name).log(level, msg);
	}

	public static void severe(String name, String msg) {
		Logger.getLogger(name).severe(msg);
	}

	public static void severe(String name, Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The whole stack trace is logged as a single message.
		e.printStackTrace(pw);
		Logger.getLogger(name).severe(sw.toString());
	}
}
