/*
 * Drives the login dialog against the stub server. Each test fills the fields or presses the
 * Facebook button and then waits for the first toast, which marks the end of the login. It then
 * checks the saved user, the toast text, and whether the dialog is still attached. Setup starts
 * the server if needed and clears any Facebook session, so every test begins logged out.
 */
package com.melvolin.halfordsbikemiles;

import static com.melvolin.halfordsbikemiles.StubServerControl.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.melvolin.halfordsbikemiles.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private MainActivity activity;
	private LoginDialogFragment login;

	@Before
	public void openApp() throws Exception
	{
		StubServerControl.ensureRunning();
		// The active session is process-wide state that outlives one activity, so clearing it
		// keeps one test's Facebook login from carrying into the next.
		Session.setActiveSession(null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		login = (LoginDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("login");
	}

	private void logIn(String username, String password) throws Exception
	{
		View view = login.getView();
		((EditText)view.findViewById(R.id.username)).setText(username);
		((EditText)view.findViewById(R.id.password)).setText(password);
		view.findViewById(R.id.login).performClick();
		// The toast is the only thing waited on. Every login path, success or failure, must
		// therefore end in a toast, or this fails after roughly ten seconds.
		waitFor(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void passwordLoginSavesTheUserClosesTheDialogAndWarns() throws Exception
	{
		logIn("rider", "cycle123");

		User user = User.LoadDetails(activity);
		assertEquals("Alex", user.getFirstName());
		assertEquals(1, user.getId().intValue());
		assertEquals(User.Zapp, user.getServer());
		assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isAdded());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Only the opening of the warning is checked, so the rest of its wording can change
		// freely.
		assertTrue(shadowOf(warning).getMessage().toString().startsWith("While we are well aware"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndKeepsTheDialog() throws Exception
	{
		logIn("rider", "wrong");

		assertEquals("Incorrect username or password", ShadowToast.getTextOfLatestToast());
		assertNull(User.LoadDetails(activity));
		assertTrue(login.getDialog().isShowing());
	}

	@Test
	public void serverDownSaysItCannotConnect() throws Exception
	{
		// The server stays down after this test; the next test's ensureRunning starts a new one.
		StubServerControl.stop();
		logIn("rider", "cycle123");

		assertEquals("Unable to connect login server", ShadowToast.getTextOfLatestToast());
		assertNull(User.LoadDetails(activity));
	}

	@Test
	public void facebookLoginLogsInTheStandInAccountThroughTheServer() throws Exception
	{
		login.getView().findViewById(R.id.facebookLogin).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);

		User user = User.LoadDetails(activity);
		assertEquals("Logged in", ShadowToast.getTextOfLatestToast());
		assertEquals("Sam", user.getFirstName());
		assertEquals("Rider", user.getLastName());
		assertFalse(login.isAdded());
	}
}
