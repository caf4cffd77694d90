/*
 * Setup submits a journey to the stub server and passes the server's Journey object to
 * TrackerFragment.JourneyDialog. It then finds the details dialog by its tag journey and computes
 * the expected mileage text from the same answer. Each test presses a share button and polls the
 * matching status icon until it has a drawable, then compares that drawable's resource id with
 * success or fail. Facebook posts are read back through Request.getPostedFeed, and tweets through
 * the server's /kept page.
 */
package com.melvolin.halfordsbikemiles;

import static com.melvolin.halfordsbikemiles.StubServerControl.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Session;
import com.melvolin.halfordsbikemiles.models.TwitterConst;
import com.obleren.library.B2HTTPRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The journey details dialog, opened as TrackerFragment opens it with a journey that the stub
 * server answered, shares on Facebook (stand-in) and on Twitter (stub server).
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
	Application app;
	ActivityController<MainActivity> controller;
	JourneyDetailsDialogFragment details;
	String miles;

	@Before
	public void openJourneyDetails() throws Exception
	{
		StubServerControl.ensureRunning();
		Session.setActiveSession(null);
		// The posted feed persists across tests, so it is emptied first; otherwise the Facebook
		// test's count of one would not hold.
		Request.getPostedFeed().clear();
		app = RuntimeEnvironment.getApplication();
		TrackerTest.saveRider(app);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		String answer = StubServerControl.submitJourney(app, "8064.5");
		// FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
		// id>:<position>, so position 0 finds the TrackerFragment.
		TrackerFragment tracker = (TrackerFragment)controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		tracker.JourneyDialog(B2HTTPRequest.getObject(answer, "Journey").toString());
		shadowOf(Looper.getMainLooper()).idle();
		details = (JourneyDetailsDialogFragment)controller.get().getSupportFragmentManager().findFragmentByTag("journey");
		// %.2f rounds to two places, for example 5.0111 becomes 5.01. The shared message must use
		// the same form to contain this text.
		miles = String.format("%.2f", B2HTTPRequest.getObject(answer, "Journey").getDouble("Miles"));
	}

	int statusIcon(int id)
	{
		ImageView icon = (ImageView)details.getView().findViewById(id);
		// Returns 0 while the icon is hidden or empty, which keeps waitFor polling. Otherwise it
		// returns the drawable's resource id, which tells success from fail.
		return icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void facebookShareAsksToPublishPostsTheJourneyAndShowsSuccess() throws Exception
	{
		details.getView().findViewById(R.id.facebook).performClick();
		waitFor(() -> statusIcon(R.id.facebook_status) != 0);

		assertEquals(R.drawable.success, statusIcon(R.id.facebook_status));
		assertEquals(1, Request.getPostedFeed().size());
		assertTrue(Request.getPostedFeed().get(0).getString("message").contains("I just cycled " + miles + " miles"));
		// The session must have been asked for publish_actions and still hold it for the post to
		// be made.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
	}

	@Test
	public void twitterShareAuthorisesInTheBrowserThenTweets() throws Exception
	{
		details.getView().findViewById(R.id.twitter).performClick();
		// Authorisation starts with an ACTION_VIEW intent for the browser. The activity is then
		// paused and stopped, as it would be when the browser covers it.
		waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		controller.pause().stop();

		// The browser's part: the authenticate page redirects to the app's callback.
		String callback = StubServerControl.request("GET", browser.getDataString());
		// request does not follow the redirect; it returns the Location header, which here is the
		// app's callback URL with its query parameters.
		assertTrue(callback.startsWith(TwitterConst.CALLBACK_URL + "?"));
		// newIntent hands the callback to the activity as the browser would, and restart and
		// resume bring the activity back so it can finish authorising and send the tweet.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).restart().resume();
		waitFor(() -> statusIcon(R.id.twitter_status) != 0);

		assertEquals(R.drawable.success, statusIcon(R.id.twitter_status));
		SharedPreferences twitterPrefs = app.getSharedPreferences(TwitterConst.PREFERENCE_NAME, 0);
		assertTrue(twitterPrefs.getString("oauth_token", "").length() > 0);
		// The verifier is removed once it has been used, while the access token is kept for later
		// tweets.
		assertNull(twitterPrefs.getString("verifier", null));
		assertTrue(StubServerControl.request("GET", StubServerControl.WEB + "/kept").contains("tweet\tI just cycled " + miles + " miles"));
	}

	@Test
	public void aRefusedTweetShowsFailAndClearsTheStoredTokens() throws Exception
	{
		SharedPreferences twitterPrefs = app.getSharedPreferences(TwitterConst.PREFERENCE_NAME, 0);
		// Tokens that the stub server refuses. With tokens already stored, the tweet is tried
		// straight away and the test waits only for the icon.
		twitterPrefs.edit().putString("oauth_token", "1-revoked").putString("oauth_token_secret", "secret").commit();
		details.getView().findViewById(R.id.twitter).performClick();
		waitFor(() -> statusIcon(R.id.twitter_status) != 0);

		assertEquals(R.drawable.fail, statusIcon(R.id.twitter_status));
		assertNull(twitterPrefs.getString("oauth_token", null));
		assertNull(twitterPrefs.getString("oauth_token_secret", null));
	}
}
