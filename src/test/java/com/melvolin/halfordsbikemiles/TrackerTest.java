/*
 * Robolectric tests that take MainActivity's Tracker tab through whole journeys. Tapping the
 * stopwatch starts TrackerService, and simulated GPS locations from the shadow LocationManager
 * build up the distance, time and signal shown. Stopping and picking a type posts the journey to
 * the stub server, and the tests read it back from that server's /kept listing.
 * openTrackerLoggedIn runs before each test: it saves a logged-in rider, turns GPS on and routes
 * every bind to the one service the test creates, starts and destroys by hand. Other tests cover
 * refusals, a zero distance, a speed limit that voids the journey, and an unreachable or slow
 * server, where the journey is kept locally and a banner offers a retry.
 */
package com.melvolin.halfordsbikemiles;

import static com.melvolin.halfordsbikemiles.StubServerControl.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.melvolin.halfordsbikemiles.database.FailedJourneyDataSource;
import com.melvolin.halfordsbikemiles.models.FailedJourney;
import com.melvolin.halfordsbikemiles.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracking a journey and logging it, from the Tracker tab's stopwatch, with fixes fed through
 * Android's LocationManager; starting and binding TrackerService is the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest
{
	/**
	 * The Id "1" is what the logging test expects in field 2 of the kept journey record.
	 */
	static final String RIDER = "{\"FirstName\":\"Alex\",\"LastName\":\"Pedal\",\"Id\":\"1\",\"HubUserId\":\"101\"}";
	/** About 0.069 miles of latitude: 25 mph over 10 s. */
	static final double STEP = 0.001;

	Application app;
	MainActivity activity;
	LocationManager lm;
	/**
	 * Controls the one TrackerService instance that every bind in the app is routed to, so the
	 * tests decide when it is created, started and destroyed.
	 */
	ServiceController<TrackerService> service;

	@Before
	public void openTrackerLoggedIn() throws Exception
	{
		// Some tests stop the stub server, so each test first makes sure it is up.
		StubServerControl.ensureRunning();
		// The stub Session keeps its active session in a static field, so a session left by an
		// earlier test would otherwise carry over into this one.
		Session.setActiveSession(null);
		app = RuntimeEnvironment.getApplication();
		saveRider(app);
		// Granted before the activity is built, so the app has them from the start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager)app.getSystemService(LocationManager.class);
		// Only GPS is turned on here; the refusal test turns it off along with the network
		// provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// An installed app is signed; JourneyDetailsDialogFragment reads the signatures.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted while the activity was set up, so the pager's fragments and views
		// exist before tracker() looks them up.
		shadowOf(Looper.getMainLooper()).idle();
		service = Robolectric.buildService(TrackerService.class);
		// A bind to TrackerService receives the binder of the controller's instance, so the
		// activity talks to the same object the test drives.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TrackerService.class),
				new ComponentName(app, TrackerService.class), service.get().onBind(null));
	}

	/** The rider (Id 1 on the stub server) as LoginAsync saves a logged-in user. */
	static void saveRider(Context context)
	{
		User user = new User();
		user.Create(RIDER, User.Zapp);
		user.SaveDetails(context);
	}

	View tracker(int id)
	{
		// FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position, so
		// ":0" is the first page; this throws if that fragment or its view is not there yet.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(id);
	}

	void tapStopwatch()
	{
		// Only an ACTION_DOWN at (0, 0) is dispatched, with no matching UP or click.
		tracker(R.id.stopWatch).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	void startJourney() throws Exception
	{
		tapStopwatch();
		// The binding is BIND_AUTO_CREATE: Android creates the service before it connects.
		service.create();
		// Waits until the tap has asked for the service to start; getNextStartedService then
		// removes that intent from the queue, so a later peek sees only new starts.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric never runs onStartCommand on its own, so it is delivered here with flags 0
		// and start id 1.
		service.startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fix(double latitude, long secondsLater)
	{
		// Advancing the main looper also moves SystemClock, so the elapsed time stamped below is
		// secondsLater after the previous location's time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsLater));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(-0.1);
		// Every location has 10 m accuracy; the first test expects four signal bars from locations
		// like these.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		// A short idle lets the callbacks posted to the main looper run before the test asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Stops the journey and picks a type in the dialog, as a rider does. */
	void pickType(int type)
	{
		tapStopwatch();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// The type is the item's index in the list: the tests below show 0 logged as commute and 1
		// as training.
		shadowOf(types).clickOnItem(type);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops the journey, picks a type and waits for the service to log it and stop itself. */
	void stopAndLog(int type) throws Exception
	{
		pickType(type);
		// Logging ends away from the test thread, so this waits until the service has called
		// stopSelf.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void fixesAddUpADistanceThatTheTrackerTabShowsWithTimeAndSignal() throws Exception
	{
		startJourney();
		fix(51.5, 0);
		fix(51.5 + STEP, 10);

		// One STEP north in 10 s: 0.001° of latitude is about 111 m, or 0.069 miles, shown as
		// 00.07. The timer reads 10 s, and notification 1 repeats the distance.
		assertEquals("00.07", ((TextView)tracker(R.id.tv_distance)).getText().toString());
		assertEquals("00 : 00 : 10", ((TextView)tracker(R.id.tv_mileage)).getText().toString());
		assertEquals(R.drawable.signal_4_bars, shadowOf(((ImageView)tracker(R.id.signal_strength)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.stop, shadowOf(((ImageView)tracker(R.id.stopWatch)).getDrawable()).getCreatedFromResId());
		NotificationManager notifications = (NotificationManager)app.getSystemService(NotificationManager.class);
		assertEquals("Distance travelled : 0.07 miles", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
	}

	@Test
	public void noJourneyStartsWithBothProvidersOffOrNobodyLoggedIn() throws Exception
	{
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		tapStopwatch();
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		app.getSharedPreferences("UserData", 0).edit().clear().commit();
		tapStopwatch();
		assertEquals("Please log in to begin a journey", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void stopAndPickATypeLogsTheJourneyWithItsPointsAndShowsTheServersTotals() throws Exception
	{
		startJourney();
		fix(51.5, 0);
		fix(51.5 + STEP, 10);
		fix(51.5 + 2 * STEP, 10);
		stopAndLog(1);

		// As the stub server lists it, field 2 holds the rider Id, 3 the type name, 4 the miles
		// and 5 the points as JSON.
		String[] journey = lastKeptJourney();
		assertEquals("1", journey[2]);
		assertEquals("training", journey[3]);
		// 51.502 is the third location, 51.5 + 2 × STEP, so the post carries every point.
		assertTrue(journey[5].contains("\"latitude\":51.502"));
		JourneyDetailsDialogFragment details = (JourneyDetailsDialogFragment)activity.getSupportFragmentManager().findFragmentByTag("journey");
		assertNotNull(details);
		double miles = Double.parseDouble(journey[4]);
		assertEquals(String.format("%.2f miles cycled", miles), ((TextView)details.getView().findViewById(R.id.travelled)).getText().toString());
		// Two STEPs make about 0.138 miles, which gives "0.14 miles cycled", floor(1.38) = 1
		// BikeMiles, and 0.138 × 0.45 ≈ £0.06 saved.
		assertEquals((int)Math.floor(miles * 10) + " BikeMiles earned", ((TextView)details.getView().findViewById(R.id.BikeMiles)).getText().toString());
		assertEquals(String.format("£%.2f saved", miles * 0.45), ((TextView)details.getView().findViewById(R.id.savings)).getText().toString());
		details.getView().findViewById(R.id.close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!details.isAdded());

		// Unbound and stopped, the service is destroyed by the host: it no longer counts as running.
		service.destroy();
		assertFalse(TrackerService.isRunning());
	}

	static String[] lastKeptJourney() throws Exception
	{
		// The /kept page lists what the stub server stored, one tab-separated record per line;
		// scanning backwards returns the last journey listed, or null if there is none.
		String[] lines = StubServerControl.request("GET", StubServerControl.WEB + "/kept").split("\n");
		for (int i = lines.length - 1; i >= 0; i--)
		{
			if (lines[i].startsWith("journey\t"))
				return lines[i].split("\t");
		}
		return null;
	}

	@Test
	public void noDistanceLogsNothing() throws Exception
	{
		startJourney();
		// No locations at all, so the measured distance is zero.
		stopAndLog(0);

		assertEquals("No distance measured, journey not logged", ShadowToast.getTextOfLatestToast());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("journey"));
	}

	@Test
	public void threeIntervalsAveragingOver40MphVoidTheJourney() throws Exception
	{
		startJourney();
		// Toasts already shown are counted first, so the check at i == 10 sees only the speed
		// warnings.
		int toasts = ShadowToast.shownToastCount();
		// 50 mph fixes 15 s apart: each counts, and an interval is checked at the first fix more
		// than a minute after the last check, at 75 s, 150 s and 225 s, each time averaging 50.
		double fiftyMphFor15s = 50.0 / 240 / 0.62 / 111.195;
		for (int i = 0; i <= 15; i++)
		{
			// Sixteen locations, 15 s apart after the first, span 225 s.
			fix(51.5 + i * fiftyMphFor15s, i == 0 ? 0 : 15);
			if (i == 10)
				assertEquals("two warnings by 150 s", toasts + 2, ShadowToast.shownToastCount());
		}
		assertEquals("You're averaging over 40mph, are you sure you're only cycling?", ShadowToast.getTextOfLatestToast());
		stopAndLog(2);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("It appears your average speed was over 40mph"));
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("journey"));
	}

	@Test
	public void serverUnreachableKeepsTheJourneyAndItsPointsAndTheBannerOffersARetry() throws Exception
	{
		startJourney();
		fix(51.5, 0);
		fix(51.5 + STEP, 10);
		// The server goes down after the locations but before the stop, so the post fails and the
		// journey is kept on the device.
		StubServerControl.stop();
		stopAndLog(0);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("It appears you aren't connected to a network"));
		FailedJourneyDataSource failed = new FailedJourneyDataSource(app);
		failed.open();
		List<FailedJourney> journeys = failed.getJourneys();
		failed.close();
		assertEquals(1, journeys.size());
		assertEquals("commute", journeys.get(0).getType());
		// The points are stored in a file named after the kept journey's id, in the app's files
		// directory.
		assertTrue(new File(app.getFilesDir(), "gps-" + journeys.get(0).getId() + ".data").exists());

		// With the server still down, tapping retry hides the button and the banner comes back
		// once the retry has failed.
		waitForBanner(R.id.failedTryAgain);
		assertEquals("1 Unlogged Journey", ((TextView)activity.findViewById(R.id.failedText)).getText().toString());
		activity.findViewById(R.id.failedTryAgain).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.failedTryAgain).getVisibility());
		waitForBanner(R.id.failedTryAgain);
	}

	@Test
	public void aSlowServerDoesNotHoldUpTheAppWhileTheJourneyIsPosted() throws Exception
	{
		startJourney();
		fix(51.5, 0);
		fix(51.5 + STEP, 10);
		StubServerControl.stop();
		// A server that takes the post and answers nothing for a while, then drops it.
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicBoolean dropped = new AtomicBoolean();
		final ServerSocket slow = new ServerSocket(8089, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// Accepts one connection and holds it open until released or until 5 s pass; dropped
			// is set only after the socket closes, and also if accept fails.
			try (Socket post = slow.accept())
			{
				release.await(5, TimeUnit.SECONDS);
			}
			catch (Exception e)
			{
			}
			dropped.set(true);
		}).start();
		try
		{
			pickType(0);
			// pickType has returned while the connection is still held, so posting the journey did
			// not block the main thread.
			assertFalse("the main thread waited for the server", dropped.get());
			// Releasing closes the socket with no reply, and the test then expects the same
			// no-network alert as for an unreachable server.
			release.countDown();
			waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		}
		finally
		{
			// Closed even when an assertion fails, so the port is not left bound for later tests.
			slow.close();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("It appears you aren't connected to a network"));
	}

	void waitForBanner(final int button) throws Exception
	{
		waitFor(() -> {
			// Each poll moves the main looper on by 100 ms so posted and delayed work runs;
			// waitFor repeats this until the button is visible.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return activity.findViewById(button).getVisibility() == View.VISIBLE;
		});
	}
}
