// Stand-in for the Facebook SDK 3.x Session (a sign-in service, not rebuilt). A session opens at
// once with the permissions asked for, and tells its callbacks on the main thread, as the SDK
// does once the user has agreed. Nothing leaves this machine.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session
{
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest
	{
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		/**
		 * The fragment is ignored, and no login screen is ever shown.
		 */
		public OpenRequest(Fragment fragment)
		{
		}

		public OpenRequest setPermissions(List<String> permissions)
		{
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback)
		{
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest
	{
		final List<String> permissions;

		public NewPermissionsRequest(Fragment fragment, List<String> permissions)
		{
			this.permissions = permissions;
		}
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static void setActiveSession(Session session)
	{
		activeSession = session;
	}

	/**
	 * As in the SDK, a new session becomes the active one and opens for read.
	 */
	public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI, StatusCallback callback)
	{
		// The activity and allowLoginUI are ignored, so a session always opens; the SDK opens one
		// without the login UI only from a cached token.
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(fragment).setPermissions(Arrays.asList("basic_info")).setCallback(callback));
		return session;
	}

	public boolean isOpened()
	{
		return state.isOpened();
	}

	public boolean isClosed()
	{
		return state.isClosed();
	}

	public List<String> getPermissions()
	{
		return new ArrayList<String>(permissions);
	}

	public void openForRead(OpenRequest request)
	{
		addCallback(request.callback);
		grant(request.permissions, SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request)
	{
		// There is no check that the session is open, and no callback is added; the SDK throws
		// when new permissions are asked for on a session that is not open.
		grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	void addCallback(StatusCallback callback)
	{
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback)
	{
		callbacks.remove(callback);
	}

	private void grant(List<String> asked, final SessionState newState)
	{
		for (String permission : asked)
		{
			if (!permissions.contains(permission))
				permissions.add(permission);
		}
		state = newState;
		final List<StatusCallback> told = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				for (StatusCallback callback : told)
					callback.call(Session.this, newState, null);
			}
		});
	}
}
