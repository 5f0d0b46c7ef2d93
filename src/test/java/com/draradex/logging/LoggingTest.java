/*
 * Exercises file logging: MyLogHandler writes records into a per-subpath folder, rotates files by
 * record time and accepts only levels flagged for this log. LogUtils resets the root logger and
 * keeps at most one handler per class. Tests that touch the shared MYLOG flag or the root logger
 * restore both in finally blocks, so later tests see them unchanged.
 */
package com.draradex.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Millis is set by hand because rotation and the formatter's middle field both read the
	 * record's time.
	 */
	static LogRecord record(Level level, String name, long millis, String msg) {
		LogRecord r = new LogRecord(level, msg);
		r.setLoggerName(name);
		r.setMillis(millis);
		return r;
	}

	File[] logFiles(String subpath) {
		// Picks the one folder whose name ends in __subpath; after sorting by name, files[0] holds
		// the first records written.
		File[] files = new File(mTmp.getRoot(), "draradex/mylog").listFiles((d, n) -> n.endsWith("__" + subpath))[0].listFiles();
		Arrays.sort(files);
		return files;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void handlerRotatesAfterExpiryTime() throws Exception {
		MyLogHandler handler = new MyLogHandler(mTmp.getRoot().getPath(), "rot", new MyLogFormatter());
		handler.setExpiryTime(1000);
		// Windows are 1000 ms starting at 5000: the 6000 record reaches expiry, is still written,
		// and closes file one. The next window ends at 7000, so the 7000 record closes file two
		// and 7100 starts file three.
		for (long t : new long[] { 5000, 5999, 6000, 6500, 7000, 7100 }) {
			handler.publish(record(MyLogLevel.FINE, "T", t, "m" + t));
		}
		handler.close();
		File[] files = logFiles("rot");
		assertEquals(3, files.length);
		assertTrue(files[2].getName().matches("MyLog-\\d{4}(-\\d\\d){5}__rot__002\\.out"));
		// the record that reaches the expiry time still goes into the old file
		assertEquals("T :: 5000 :: m5000\rT :: 5999 :: m5999\rT :: 6000 :: m6000\r", read(files[0]));
		assertEquals("T :: 6500 :: m6500\rT :: 7000 :: m7000\r", read(files[1]));
		assertEquals("T :: 7100 :: m7100\r", read(files[2]));
	}

	@Test
	public void handlerTakesOnlyLevelsFlaggedForMyLog() throws Exception {
		MyLogHandler handler = new MyLogHandler(mTmp.getRoot().getPath(), "lvl", new MyLogFormatter());
		boolean saved = ConfigurableLevel.MYLOG;
		try {
			// Only levels meant for this log pass: a plain SEVERE fails, and a ConfigurableLevel
			// built with false fails. With MYLOG off, a ConfigurableLevel fails while a MyLogLevel
			// still passes.
			assertFalse(handler.isLoggable(record(Level.SEVERE, "T", 1, "plain")));
			assertTrue(handler.isLoggable(record(ConfigurableLevel.FINE, "T", 1, "c")));
			assertFalse(handler.isLoggable(record(new ConfigurableLevel(Level.INFO, null, false), "T", 1, "off")));
			ConfigurableLevel.MYLOG = false;
			assertFalse(handler.isLoggable(record(ConfigurableLevel.SEVERE, "T", 1, "c")));
			assertTrue(handler.isLoggable(record(MyLogLevel.FINEST, "T", 1, "m")));
		} finally {
			ConfigurableLevel.MYLOG = saved;
			handler.close();
		}
	}

	@Test
	public void rootLoggerFeedsTheHandlerOnce() throws Exception {
		Logger root = Logger.getLogger("");
		// The root logger is shared by the whole process, so its handlers and level are put back
		// afterwards.
		Handler[] savedHandlers = root.getHandlers();
		Level savedLevel = root.getLevel();
		MyLogHandler handler = new MyLogHandler(mTmp.getRoot().getPath(), "root", new MyLogFormatter());
		MyLogHandler sameClass = new MyLogHandler(mTmp.getRoot().getPath(), "other", new MyLogFormatter());
		try {
			root.addHandler(new ConsoleHandler());
			assertSame(root, LogUtils.initRootLogger(Level.ALL));
			assertEquals(0, root.getHandlers().length);
			assertEquals(Level.ALL, root.getLevel());

			LogUtils.addHandler(root, handler);
			// The second MyLogHandler is skipped because a handler of its class is already
			// attached; the StreamHandler is still added.
			LogUtils.addHandler(root, sameClass);
			StreamHandler stream = new StreamHandler();
			LogUtils.addHandler(root, stream);
			assertArrayEquals(new Handler[] { handler, stream }, root.getHandlers());

			LogUtils.log("LoggingTest", ConfigurableLevel.FINE, "kept");
			// isLoggable refuses the plain SEVERE record, so the file holds only the kept line.
			LogUtils.severe("LoggingTest", "plain level");
			handler.flush();
			assertTrue(read(logFiles("root")[0]).matches("LoggingTest :: \\d+ :: kept\r"));
		} finally {
			handler.close();
			sameClass.close();
			LogUtils.initRootLogger(savedLevel);
			for (Handler h : savedHandlers) {
				root.addHandler(h);
			}
		}
	}

	@Test
	public void filtersAndSingleLineFormatter() {
		LogRecord a = record(Level.INFO, "a", 42, "hello");
		LogRecord b = record(Level.INFO, "b", 42, "hello");
		HashSet<String> names = new HashSet<String>(Arrays.asList("a"));
		assertTrue(new SimpleInclusionFilter(names).isLoggable(a));
		assertFalse(new SimpleInclusionFilter(names).isLoggable(b));
		assertFalse(new SimpleExclusionFilter(names).isLoggable(a));
		assertTrue(new SimpleExclusionFilter(names).isLoggable(b));

		assertEquals("hello", new SingleLineFormatter().format(a));
		// Wrapping MyLogFormatter gives the name :: millis :: message form ending in a carriage
		// return; used alone, the formatter gives just the message.
		assertEquals("a :: 42 :: hello\r", new SingleLineFormatter(new MyLogFormatter()).format(a));
	}
}
