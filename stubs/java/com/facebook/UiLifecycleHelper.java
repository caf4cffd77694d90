// Stand-in for the Facebook SDK 3.x UiLifecycleHelper (a sign-in service, not rebuilt). As in the
// SDK, it leaves an active session, and its callback hears that session while the screen is
// resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
		this.callback = callback;
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session());
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onResume()
	{
		Session.getActiveSession().addCallback(callback);
	}

	/**
	 * Empty here; the SDK hands the result to the active session's onActivityResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onPause()
	{
		Session.getActiveSession().removeCallback(callback);
	}

	public void onDestroy()
	{
	}

	public void onSaveInstanceState(Bundle outState)
	{
	}
}
