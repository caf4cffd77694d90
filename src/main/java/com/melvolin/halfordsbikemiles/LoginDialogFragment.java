/*
 * Login dialog that uses the loggingin flag to keep two logins from running at once. The password
 * button sets the flag and starts LoginAsync. The Facebook button only opens a session; its
 * callback sets the flag, fetches the current user and hands that user to a LoginAsync. Inside
 * this class the flag is cleared only when the user request returns no user. Otherwise it stays
 * set until setLoggingin(false) is called from outside. setLoggedin and isLoggedin simply store
 * and report the outcome.
 */
package com.melvolin.halfordsbikemiles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.melvolin.halfordsbikemiles.async.LoginAsync;

/**
 * Asks for a username and password, or a Facebook login, and hands them to LoginAsync. LoginAsync
 * reads the fields from getView() and marks the dialog logged in before it dismisses it.
 */
public class LoginDialogFragment extends SherlockDialogFragment
{
	/**
	 * Set from the moment a login starts; while it is set, taps on either button and later session
	 * callbacks start nothing.
	 */
	private boolean loggingin = false;
	private boolean loggedin = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().setTitle("Log in");
		View v = inflater.inflate(R.layout.login, container, false);

		Button login = (Button)v.findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A second tap while a login runs starts nothing.
				if (!loggingin)
				{
					loggingin = true;
					LoginAsync loginAsync = new LoginAsync();
					loginAsync.attach(LoginDialogFragment.this);
					loginAsync.execute();
				}
			}
		});

		Button facebook = (Button)v.findViewById(R.id.facebookLogin);
		facebook.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!loggingin)
				{
					// With allowLoginUI true this may show the Facebook login screen. The result
					// arrives in callback, which is where the flag gets set, so this button does
					// not set it itself.
					Session.openActiveSession(getActivity(), LoginDialogFragment.this, true, callback);
				}
			}
		});
		return v;
	}

	/**
	 * Once the session is open, the "me" user is handed to LoginAsync for the Facebook login.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			// The flag stops a repeated callback from starting a second me-request, and isAdded
			// stops one for a dialog that has already been removed.
			if (state.isOpened() && !loggingin && isAdded())
			{
				loggingin = true;
				Request.newMeRequest(session, new Request.GraphUserCallback()
				{
					@Override
					public void onCompleted(GraphUser user, Response response)
					{
						// getActivity is null once the fragment is detached. In that case, or when
						// there is no user, the flag is cleared so the user can try again.
						if (user != null && getActivity() != null)
						{
							LoginAsync loginAsync = new LoginAsync();
							loginAsync.attach(LoginDialogFragment.this, user);
							loginAsync.execute();
						}
						else
						{
							loggingin = false;
						}
					}
				}).executeAsync();
			}
		}
	};

	public void setLoggingin(boolean loggingin)
	{
		this.loggingin = loggingin;
	}

	public boolean isLoggedin()
	{
		return loggedin;
	}

	public void setLoggedin(boolean loggedin)
	{
		this.loggedin = loggedin;
	}
}
