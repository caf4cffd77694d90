// Stand-in for Google Play services' GooglePlayServicesClient callbacks (not served in this old
// form).
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}
}
