/*
 * Passes only records whose logger name is in the set. The set is kept by reference, so later
 * edits to it apply.
 */
package com.draradex.logging;

import java.util.HashSet;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class SimpleInclusionFilter implements Filter {

	HashSet<String> mIncludedLoggerNames;

	public SimpleInclusionFilter(HashSet<String> includedLoggerNames) {
		mIncludedLoggerNames = includedLoggerNames;
	}

	@Override
	public boolean isLoggable(LogRecord r) {
		return mIncludedLoggerNames.contains(r.getLoggerName());
	}
}
