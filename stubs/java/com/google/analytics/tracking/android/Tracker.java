// Stand-in for Google Analytics v3's Tracker (not served): a hit is logged, not sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker
{
	private final String trackingId;

	Tracker(String trackingId)
	{
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params)
	{
		Log.d("GoogleAnalytics", trackingId + " " + params);
	}
}
