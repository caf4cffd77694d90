// Stand-in for Google Play services' GooglePlayServicesUtil (not served in this old form): the
// services count as present, since the stand-in LocationClient needs only Android's own
// LocationManager.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity).setMessage("Google Play services is not available (" + errorCode + ")").create();
	}
}
