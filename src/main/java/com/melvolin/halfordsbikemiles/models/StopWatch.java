/*
 * start stores the start time and sets running, and stop stores the stop time. getElapsedTime
 * reads both, and the seconds and formatted versions are derived from it. Calling start again
 * restarts the count.
 */
package com.melvolin.halfordsbikemiles.models;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Measures the time between start and stop; while running it measures up to now. The clock is
 * SystemClock.elapsedRealtime, which a change of the wall clock does not move.
 */
public class StopWatch {

	private long startTime = 0;
	private long stopTime = 0;
	private boolean running = false;

	public void start() {
		this.startTime = SystemClock.elapsedRealtime();
		this.running = true;
	}

	public void stop() {
		this.stopTime = SystemClock.elapsedRealtime();
		this.running = false;
	}

	public long getElapsedTime() {
		// startTime is 0 only before start has ever been called, because elapsedRealtime counts
		// from boot. So calling stop before start still returns 0.
		if (startTime == 0)
			return 0;
		return (running ? SystemClock.elapsedRealtime() : stopTime) - startTime;
	}

	public long getElapsedTimeSecs() {
		// Integer division truncates: 1999 ms gives 1 s.
		return getElapsedTime() / 1000;
	}

	/**
	 * Formats the elapsed time with a SimpleDateFormat pattern, e.g. "HH : mm : ss" gives
	 * "00 : 01 : 05" after 65 s. UTC keeps the zone offset out of the hours.
	 */
	public String getElapsedTime(String format) {
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.UK);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(new Date(getElapsedTime()));
	}
}
