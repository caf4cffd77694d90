/*
 * Tests open MainActivity either logged out (start) or with the rider saved first (open), switch
 * tabs with select, and read screen text through texts and text. The Profile values are compared
 * with the stub server's own answers, not with fixed numbers. Logout must leave no saved user, no
 * avatar file and an empty journey table, with the login dialog shown again. ImageAsync is tested
 * directly with one good URL and one bad one.
 */
package com.melvolin.halfordsbikemiles;

import static com.melvolin.halfordsbikemiles.StubServerControl.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.melvolin.halfordsbikemiles.async.ImageAsync;
import com.melvolin.halfordsbikemiles.database.JourneyDataSource;
import com.melvolin.halfordsbikemiles.models.ImageInfo;
import com.melvolin.halfordsbikemiles.models.User;
import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Profile, Activity and Melvolin tabs and logging out, for the rider logged in against the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest
{
	Application app;
	MainActivity activity;

	@Before
	public void startServer() throws Exception
	{
		// Only the server is started here; each test decides whether the rider is logged in before
		// the activity starts.
		StubServerControl.ensureRunning();
		app = RuntimeEnvironment.getApplication();
	}

	void start() throws Exception
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the app on the given tab, the rider logged in. */
	void open(int tab) throws Exception
	{
		// Saved before start, so the activity opens logged in instead of asking for a login.
		TrackerTest.saveRider(app);
		start();
		select(tab);
	}

	/**
	 * Picks a tab and lets the pager's scroll to it end, as two drawn frames do: the pager then
	 * drops the tabs more than one away.
	 */
	void select(int tab) throws Exception
	{
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(tab));
		// One second of looper time lets the pager's smooth scroll run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View window = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// The bitmap is only something to draw into and is then discarded; the final idle runs
		// whatever the draws posted.
		window.draw(new Canvas(frame));
		window.draw(new Canvas(frame));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the login dialog that the app shows. */
	void logIn(String username, String password) throws Exception
	{
		final LoginDialogFragment login = (LoginDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("login");
		((EditText)login.getView().findViewById(R.id.username)).setText(username);
		((EditText)login.getView().findViewById(R.id.password)).setText(password);
		login.getView().findViewById(R.id.login).performClick();
		// Finished only when there is both a saved user and a removed dialog.
		waitFor(() -> User.LoadDetails(app) != null && !login.isAdded());
	}

	/**
	 * Shows the Profile tab until its totals (after a journey) are refreshed, then shows it again, as a user comes
	 * back to it: the avatar that the refresh named is fetched then.
	 */
	void showProfileUntilTheAvatarIsFetched() throws Exception
	{
		open(1);
		// The text starts at the zero-mile value, so a change shows that the refresh from the
		// server has reached the screen.
		waitFor(() -> !text(R.id.bikemiles).equals("You have 0 BikeMiles"));
		select(0);
		select(1);
		waitFor(() -> new File(app.getFilesDir(), "avatar.png").exists() && ((ImageView)activity.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);
		// The avatar being on screen does not mean every task has ended. Draining the queue keeps
		// a late task from running into the assertions or into the next test.
		StubServerControl.waitForBackgroundTasks();
	}

	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		// Views are collected depth first, so a row's cells sit next to each other in the list;
		// the tests read the cell after a label with indexOf + 1.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			texts.add(((TextView)view).getText().toString());
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
		}
		return texts;
	}

	String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsTheServersTotalsFetchesTheAvatarAndRedeemOpensRewards() throws Exception
	{
		// The journey is submitted before the userinfo request, so the expected totals already
		// include it.
		StubServerControl.submitJourney(app, "16130.0");
		String ts = String.valueOf(System.currentTimeMillis());
		// The request is signed with SHA-1 over Id and Ts, and the server's answer becomes the
		// reference for what the profile should show.
		final JSONObject info = new JSONObject(B2HTTPRequest.HttpPostRequest(app.getString(R.string.zappAPI) + "/userinfo", Arrays.asList(
				new BasicNameValuePair("Id", "1"), new BasicNameValuePair("Ts", ts), new BasicNameValuePair("Hash", B2Functions.sha1("1" + ts, "API_HASH_SECRET")))));
		showProfileUntilTheAvatarIsFetched();

		assertEquals("You have " + info.getInt("bikeMiles") + " BikeMiles", text(R.id.bikemiles));
		assertEquals("Alex", text(R.id.name));
		assertEquals(info.getInt("journeyCount") + " journeys logged", text(R.id.journeys));
		assertEquals(info.getInt("totalDistance") + " miles cycled", text(R.id.miles));
		// Two decimals after a pound sign, for example 3.5 shows as £3.50 saved.
		assertEquals(String.format("£%.2f saved", info.getDouble("poundsSaved")), text(R.id.savings));
		activity.findViewById(R.id.redeem).performClick();
		// getNextStartedActivity also removes the intent from the queue, so it can only be read
		// once.
		Intent rewards = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rewards.getAction());
		assertEquals(app.getString(R.string.webURL) + "/rewards", rewards.getDataString());
	}

	void assertLoggedOut()
	{
		// Runs the UI work posted by logout before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(User.LoadDetails(app));
		assertFalse(new File(app.getFilesDir(), "avatar.png").exists());
		JourneyDataSource journeys = new JourneyDataSource(app);
		journeys.open();
		assertEquals(0, journeys.getJourneys().size());
		journeys.close();
		assertTrue(((LoginDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("login")).getDialog().isShowing());
	}

	@Test
	public void logoutFromTheProfileButtonAndFromTheActionBarClearsTheUserAndAsksForLogin() throws Exception
	{
		StubServerControl.submitJourney(app, "1613.0");
		showProfileUntilTheAvatarIsFetched();
		// A 1613.0 journey appears as 1.00. Waiting for it means the journeys have loaded, so the
		// later empty-table check shows that logout cleared them.
		waitFor(() -> texts(activity.findViewById(R.id.journeyTable)).contains("1.00"));
		activity.findViewById(R.id.logout).performClick();
		assertLoggedOut();
		// After logout the profile goes back to its loading text and the default avatar instead of
		// keeping the old values.
		assertEquals("Loading data...", text(R.id.journeys));
		assertEquals(R.drawable.avatar_default, shadowOf(((ImageView)activity.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());

		// Log in again through the dialog, then log out from the action bar on the Melvolin tab,
		// where the pager has dropped the Profile tab.
		logIn("rider", "cycle123");
		select(3);
		// Tab 3 is two pages from Profile, so the pager has destroyed Profile's view and the
		// avatar view is no longer in the activity.
		assertNull(activity.findViewById(R.id.avatar));
		// The menu is built by hand only to read the item's title; clickMenuItem then goes through
		// the activity's own menu handling.
		MenuBuilder actionBarMenu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(actionBarMenu);
		assertEquals("Logout", actionBarMenu.findItem(R.id.action_logout).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.action_logout);
		assertLoggedOut();
	}

	@Test
	public void logoutIsRefusedWhileAJourneyRuns() throws Exception
	{
		ActivityManager.RunningServiceInfo tracking = new ActivityManager.RunningServiceInfo();
		tracking.service = new ComponentName(app, TrackerService.class);
		// Reporting TrackerService as running is what makes the app treat a journey as still in
		// progress.
		shadowOf((ActivityManager)app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(tracking));
		// The Tracker tab binds to the running service; the host hands it over.
		TrackerService service = Robolectric.buildService(TrackerService.class).create().get();
		// Any bind to TrackerService gets this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TrackerService.class), tracking.service, service.onBind(null));
		open(1);

		activity.findViewById(R.id.logout).performClick();
		assertEquals("Please finish your current journey before logging out", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts means the next check sees the toast from the menu path, not the one
		// left by the button.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.action_logout);
		assertEquals("Please finish your current journey before logging out", ShadowToast.getTextOfLatestToast());
		// After both refusals the saved user is still there.
		assertEquals("Alex", User.LoadDetails(app).getFirstName());
	}

	@Test
	public void activityTabFillsItsSectionsFromTheServerCachesBadgeIconsAndToggles() throws Exception
	{
		// 16130.0 is about 10.02 miles (16130 / 1609.344). The journey table lists it as 10.00,
		// with 100 in the next cell.
		StubServerControl.submitJourney(app, "16130.0");
		start();
		logIn("rider", "cycle123");
		select(2);
		// Waits for both the journey row and the four cached badge icons, 1.png to 4.png.
		waitFor(() -> texts(activity.findViewById(R.id.journeyTable)).contains("10.00") && Arrays.asList(app.getFilesDir().list()).containsAll(
				Arrays.asList("1.png", "2.png", "3.png", "4.png")));

		List<String> journeyRows = texts(activity.findViewById(R.id.journeyTable));
		assertEquals("100", journeyRows.get(journeyRows.indexOf("10.00") + 1));
		List<String> earned = texts(activity.findViewById(R.id.earnedBadge));
		assertTrue(earned.contains("First Ride") && earned.contains("Ten Miler"));
		// The cell after an earned badge's title is its achieved line; only the fixed start of
		// that line is checked.
		assertTrue(earned.get(earned.indexOf("First Ride") + 1).startsWith("ACHIEVED 20"));
		List<String> progress = texts(activity.findViewById(R.id.badgeProgress));
		assertTrue(progress.contains("Century"));
		// A badge still in progress is followed by its percentage.
		assertTrue(progress.get(progress.indexOf("Century") + 1).endsWith("%"));
		assertTrue(texts(activity.findViewById(R.id.goals)).containsAll(Arrays.asList("Spring Miles", "Ride before the end of the month")));

		View journeys = activity.findViewById(R.id.journeyTable), goals = activity.findViewById(R.id.goals);
		// The toggles work like an accordion: opening goals closes the journey table, and a second
		// tap on goals closes it again with its chevron pointing down.
		activity.findViewById(R.id.journeyTableToggle).performClick();
		assertEquals(View.VISIBLE, journeys.getVisibility());
		assertEquals(R.drawable.icon_chevron_up, shadowOf(((ImageView)activity.findViewById(R.id.rjChevron)).getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.goalsToggle).performClick();
		assertEquals(View.GONE, journeys.getVisibility());
		assertEquals(View.VISIBLE, goals.getVisibility());
		activity.findViewById(R.id.goalsToggle).performClick();
		assertEquals(View.GONE, goals.getVisibility());
		assertEquals(R.drawable.icon_chevron_down, shadowOf(((ImageView)activity.findViewById(R.id.gChevron)).getDrawable()).getCreatedFromResId());
	}

	static ImageInfo image(ImageView view, String filename, String url)
	{
		ImageInfo image = new ImageInfo();
		image.setImageView(view);
		image.setFilename(filename);
		image.setImageURL(url);
		return image;
	}

	/** Native graphics decode what the server sends, as a device does. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@SuppressWarnings("unchecked")
	public void anImageUrlThatAnswersNoImageFailsAloneAndTheOtherImagesLoad() throws Exception
	{
		start();
		ImageView page = new ImageView(activity), badge = new ImageView(activity);
		// /rewards answers with something that is not an image, so only that entry fails: no file
		// is written and its view stays empty. The badge in the same batch still loads.
		new ImageAsync(activity).execute(Arrays.asList(image(page, "page.png", "/rewards"), image(badge, "badge.png", "/images/badge-1.png")));
		StubServerControl.waitForBackgroundTasks();

		assertFalse(new File(app.getFilesDir(), "page.png").exists());
		assertNull(page.getDrawable());
		assertTrue(new File(app.getFilesDir(), "badge.png").exists());
		assertTrue(badge.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void activityTabShowsEmptyStateMessagesWithNoData() throws Exception
	{
		// With the server down, each section must fall back to its empty-state message instead of
		// staying blank.
		StubServerControl.stop();
		open(2);

		assertEquals(Arrays.asList("You have not logged any journeys yet. Get cycling!"), texts(activity.findViewById(R.id.journeyTable)));
		assertEquals(Arrays.asList("You have not earned any badges yet. Start by logging a journey!"), texts(activity.findViewById(R.id.earnedBadge)));
		assertEquals(Arrays.asList("You have not set yourself any goals. Create a goal in the hub to track your progress here."), texts(activity.findViewById(R.id.goals)));
	}

	@Test
	public void melvolinTabLoadsTheWebSite() throws Exception
	{
		open(3);

		WebView web = (WebView)activity.findViewById(R.id.webview);
		// The shadow only records the loaded URL, so the page is also fetched directly to check
		// that the server serves it.
		assertEquals(app.getString(R.string.webURL), shadowOf(web).getLastLoadedUrl());
		assertTrue(StubServerControl.request("GET", shadowOf(web).getLastLoadedUrl()).contains("<h1>Melvolin</h1>"));
	}
}
