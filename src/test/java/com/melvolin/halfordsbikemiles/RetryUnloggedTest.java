/*
 * Each test saves the rider and stores a failed journey as a database row plus a gps-<id>.data
 * file of points. It then triggers a retry, either by starting MainActivity or by sending the
 * system connectivity broadcast, which ConnectionReceiver turns into ACTION_CONNECTED. Success is
 * read from the now empty failed table and from the last journey the stub server kept.
 */
package com.melvolin.halfordsbikemiles;

import static com.melvolin.halfordsbikemiles.StubServerControl.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvolin.halfordsbikemiles.database.FailedJourneyDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Journeys stored as failed, as TrackerService stores them, are sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryUnloggedTest
{
	Application app;

	@Before
	public void loggedIn() throws Exception
	{
		StubServerControl.ensureRunning();
		app = RuntimeEnvironment.getApplication();
		TrackerTest.saveRider(app);
	}

	void storeFailedJourney(String type) throws Exception
	{
		FailedJourneyDataSource failed = new FailedJourneyDataSource(app);
		failed.open();
		ContentValues values = new ContentValues();
		values.put("Distance", "1612.9");
		values.put("Type", type);
		values.put("StartPoint", "{\"latitude\":51.5,\"longitude\":-0.1}");
		values.put("EndPoint", "{\"latitude\":51.51,\"longitude\":-0.1}");
		// The row id names the points file, so the file can only be written after createJourney
		// returns that id.
		long id = failed.createJourney(values);
		failed.close();
		FileOutputStream fos = app.openFileOutput("gps-" + id + ".data", Context.MODE_APPEND);
		fos.write("[{\"timestamp\":1,\"coords\":{\"latitude\":51.5,\"longitude\":-0.1,\"accuracy\":10}}]".getBytes());
		fos.close();
	}

	int failedCount()
	{
		// Opens and closes its own data source on each call, so waitFor can poll it repeatedly and
		// always read the current table.
		FailedJourneyDataSource failed = new FailedJourneyDataSource(app);
		failed.open();
		int count = failed.getJourneys().size();
		failed.close();
		return count;
	}

	@Test
	public void aFailedJourneyIsSentWhenTheAppStartsConnectedAndTheBannerTurnsGreen() throws Exception
	{
		storeFailedJourney("leisure");
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dismiss button turning visible is the sign that the retry has finished and the
		// banner has been updated.
		waitFor(() -> activity.findViewById(R.id.failedDismiss).getVisibility() == View.VISIBLE);

		assertEquals("1 Journey Logged!", ((TextView)activity.findViewById(R.id.failedText)).getText().toString());
		assertEquals(0, failedCount());
		String[] journey = TrackerTest.lastKeptJourney();
		// As these checks show, field 3 of the kept journey is its type and field 5 holds its
		// points.
		assertEquals("leisure", journey[3]);
		assertTrue("the points were accepted", journey[5].contains("\"latitude\":51.5"));
		activity.findViewById(R.id.failedDismiss).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.failedHolder).getVisibility());
	}

	@Test
	public void aConnectivityChangeRetriesThroughTheConnectedBroadcast() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity is started and idled before the journey is stored. Its start-up retry
		// therefore finds nothing, and only the broadcast below can send this journey.
		shadowOf(Looper.getMainLooper()).idle();
		storeFailedJourney("commute");
		// Sent to the whole application so that ConnectionReceiver receives it. The test relies on
		// the emulated active network counting as connected, so that the receiver forwards
		// ACTION_CONNECTED.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> failedCount() == 0);

		assertEquals("commute", TrackerTest.lastKeptJourney()[3]);
	}
}
