/*
 * Formats each record as a single line: logger name, time in milliseconds and raw message, joined
 * by " :: ". When a BatteryLogger is attached, the line also gets power state and, if a fuel gauge
 * exists, charge, current and voltage. A set crypto key encrypts the line through
 * CryptoUtils.encrypt before the trailing carriage return is added.
 */
package com.draradex.logging;

import com.draradex.crypto.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class MyLogFormatter extends Formatter {

	BatteryLogger mBatteryLogger;
	String mCryptoKey;

	@Override
	public String format(LogRecord r) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(r.getLoggerName()).append(" :: ").append(r.getMillis()).append(" :: ").append(r.getMessage());
			BatteryLogger batteryLogger = mBatteryLogger;
			if (batteryLogger != null) {
				sb.append(" :: ").append(batteryLogger.isPowerConnected() ? "connected" : "disconnected");

				if (batteryLogger.hasBatteryFuelGauge()) {
					sb.append(" :: ").append(batteryLogger.getBatteryChargeCounter()) //
							.append(" :: ").append(batteryLogger.getBatteryCurrentAverage()) //
							.append(" :: ").append(batteryLogger.getBatteryVoltage());
				}
			}
			String result = mCryptoKey != null ? CryptoUtils.encrypt(sb.toString(), mCryptoKey) : sb.toString();
			return result + "\r";
		} catch (UnsupportedEncodingException error) {
			error.printStackTrace();
			// An encoding failure yields an empty string for this record.
			return "";
		}
	}

	public void setBatteryLogger(BatteryLogger batteryLogger) {
		mBatteryLogger = batteryLogger;
	}
	
	public void setCryptoKey(String key) {
		mCryptoKey = key;
	}
}
