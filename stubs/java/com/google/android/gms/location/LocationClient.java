// Stand-in for Google Play services' LocationClient (not served in this old form). It hands each
// request on to Android's own LocationManager, which does the work: fixes from the GPS provider,
// and from the network provider too, reach the listener on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient
{
	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks, GooglePlayServicesClient.OnConnectionFailedListener failedListener)
	{
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect()
	{
		callbacks.onConnected(null);
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener)
	{
		android.location.LocationListener forward = new android.location.LocationListener()
		{
			public void onLocationChanged(Location location)
			{
				listener.onLocationChanged(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras)
			{
			}

			public void onProviderEnabled(String provider)
			{
			}

			public void onProviderDisabled(String provider)
			{
			}
		};
		removeLocationUpdates(listener);
		listeners.put(listener, forward);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
		{
			if (locationManager.getAllProviders().contains(provider))
				locationManager.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
		}
	}

	/** Ends the connection, and with it every request still made through this client. */
	public void disconnect()
	{
		for (android.location.LocationListener forward : listeners.values())
			locationManager.removeUpdates(forward);
		listeners.clear();
	}

	public void removeLocationUpdates(LocationListener listener)
	{
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null)
			locationManager.removeUpdates(forward);
	}
}
