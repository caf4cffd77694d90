// Stand-in for Google Play services' LocationRequest (not served in this old form): the interval
// that LocationClient hands on to LocationManager.
package com.google.android.gms.location;

public final class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	long interval = 3600000;

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis)
	{
		interval = millis;
		return this;
	}

	/**
	 * LocationClient asks every provider that there is, so the priority changes nothing here.
	 */
	public LocationRequest setPriority(int priority)
	{
		return this;
	}
}
