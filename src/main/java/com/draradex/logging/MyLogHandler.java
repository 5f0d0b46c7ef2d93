/*
 * File handler that writes each session to its own directory and starts a new numbered file once
 * records span the expiry interval. The public constructor stamps the directory and file names
 * with the current time and creates the directory. It builds a pattern whose "00%g" token becomes
 * a zero-padded file counter.
 */
package com.draradex.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class MyLogHandler extends FileHandler {

	static String createDir(String path) {
		new File(path).mkdirs();
		return path;
	}

	int mNumFiles;
	long mExpiryTime = 3600000;
	long mTimestamp;
	String mPattern;

	MyLogHandler(String pattern, MyLogFormatter formatter) throws IOException {
		super(pattern);
		mPattern = pattern;
		setFormatter(formatter);
		new File(getFileName() + ".lck").delete();
	}

	public MyLogHandler(String path, String subpath, MyLogFormatter formatter) throws IOException {
		this(path, subpath, new InternalSimpleDateFormat().format(new Date()), formatter);
	}

	MyLogHandler(String path, String subpath, String timestamp, MyLogFormatter formatter) throws IOException {
		/*
		 * creates a directory for the mylog file
		 */
		this(createDir(path + File.separator + "draradex" + File.separator + "mylog" + File.separator + timestamp + "__" + subpath)
				+ File.separator
				+ "MyLog-"
				+ timestamp
				+ "__"
				+ subpath
				+ "__" + "00%g.out", formatter);
	}

	/**
	 * Counter 5 gives "...__005.out". Counters above 999 keep all their digits.
	 */
	String getFileName() {
		StringBuilder sb = new StringBuilder();
		sb.append(mNumFiles);
		while (sb.length() < 3) {
			sb.insert(0, "0");
		}
		return mPattern.replace("00%g", sb.toString());
	}

	@Override
	public boolean isLoggable(LogRecord r) {
		boolean result = false;
		// Only a ConfigurableLevel with its MyLog switch on passes; plain Level records are always
		// rejected.
		if (super.isLoggable(r)) {
			Level l = r.getLevel();
			result = l instanceof ConfigurableLevel && ((ConfigurableLevel) l).getMyLog();
		}
		return result;
	}

	@Override
	public synchronized void publish(LogRecord r) {
		// The record is written before the check, so the record that triggers rotation stays in
		// the old file. With the default one-hour expiry, a first record at 1000 ms sets the
		// reference time, and one at 3601000 ms rotates.
		super.publish(r);
		long timestamp = r.getMillis();
		if (mTimestamp == 0) {
			mTimestamp = timestamp;
		} else if (timestamp >= mTimestamp + mExpiryTime) {
			rotate();
			mTimestamp = timestamp;
		}
	}

	synchronized void rotate() {
		try {
			close();
			// The counter advances before the open, so a failed open still skips a number.
			mNumFiles++;
			setOutputStream(new BufferedOutputStream(new FileOutputStream(getFileName())));
		} catch (IOException e) {
			reportError(null, e, ErrorManager.OPEN_FAILURE);
		}
	}

	public void setExpiryTime(long expiryTime) {
		mExpiryTime = expiryTime;
	}

	/**
	 * Time stamps run from year to second, separated by hyphens, at a fixed GMT-7:00 offset
	 * regardless of the device zone.
	 */
	static class InternalSimpleDateFormat extends SimpleDateFormat {
		InternalSimpleDateFormat() {
			super("yyyy-MM-dd'-'HH-mm-ss");
			setTimeZone(TimeZone.getTimeZone("GMT-7:00"));
		}
	}
}
