package com.melvolin.halfordsbikemiles.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Measures the time between start and stop; while running it measures up to now.
 */
public class StopWatch {

	private long startTime = 0;
	private long stopTime = 0;
	private boolean running = false;

	public void start() {
		this.startTime = System.currentTimeMillis();
		this.running = true;
	}

	public void stop() {
		this.stopTime = System.currentTimeMillis();
		this.running = false;
	}

	public long getElapsedTime() {
		if (startTime == 0)
			return 0;
		return (running ? System.currentTimeMillis() : stopTime) - startTime;
	}

	public long getElapsedTimeSecs() {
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
