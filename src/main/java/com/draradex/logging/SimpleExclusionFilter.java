/*
 * Passes only records whose logger name is not in the set. The set is kept by reference, so later
 * edits to it apply.
 */
package com.draradex.logging;

import java.util.HashSet;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class SimpleExclusionFilter implements Filter {

	HashSet<String> mExcludedLoggerNames;

	public SimpleExclusionFilter(HashSet<String> excludedLoggerNames) {
		mExcludedLoggerNames = excludedLoggerNames;
	}

	@Override
	public boolean isLoggable(LogRecord r) {
		return !mExcludedLoggerNames.contains(r.getLoggerName());
	}
}
