/*
 * Delegates to the wrapped formatter if one was given. Otherwise it returns the record's raw
 * message with nothing appended.
 */
package com.draradex.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SingleLineFormatter extends Formatter {
	Formatter mFormatter;

	public SingleLineFormatter() {
	}

	public SingleLineFormatter(Formatter formatter) {
		mFormatter = formatter;
	}

	@Override
	public String format(LogRecord r) {
		return mFormatter != null ? mFormatter.format(r) : r.getMessage();
	}
}
