/*
 * Source of battery and power readings that MyLogFormatter appends to log lines.
 */
package com.draradex.logging;

public interface BatteryLogger {
	long getBatteryChargeCounter();

	int getBatteryCurrentAverage();

	int getBatteryVoltage();

	boolean hasBatteryFuelGauge();

	boolean isPowerConnected();
}
