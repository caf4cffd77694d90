/*
 * All tests share one server process per JVM. ensureRunning tests port 8089 with a socket connect
 * and launches StubServer.java only when nothing answers, polling for up to about 15 seconds. stop
 * asks the server to shut down and waits for the port to close. request is a minimal HTTP client
 * that reports where a redirect points instead of following it. waitFor and waitForBackgroundTasks
 * pump Robolectric's main looper so that posted results can arrive.
 */
package com.melvolin.halfordsbikemiles;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: starts the stub server (stubs/server, README) on port 8089 when nothing answers
 * there, takes it down, and waits for the app's background work.
 */
final class StubServerControl
{
	static final String WEB = "http://localhost:8089";

	static void ensureRunning() throws Exception
	{
		if (answers())
			return;
		// Runs the .java file directly with the java launcher of the running JDK. Its output and
		// errors are appended to target/stub-server.log across runs.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java", "8089");
		builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log")));
		final Process process = builder.start();
		// Kills the child process when the test JVM exits, so a server started here does not
		// outlive the run; a server that was already running is left alone.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// 150 tries 100 ms apart give the server about 15 seconds to open the port.
		for (int i = 0; i < 150 && !answers(); i++)
			Thread.sleep(100);
		if (!answers())
			fail("the stub server did not start, see target/stub-server.log");
	}

	/** Takes the server down; the next ensureRunning starts a fresh one. */
	static void stop() throws Exception
	{
		// The shutdown request is sent only when something is listening, because request would
		// throw on a refused connection. The loop then waits up to about 10 seconds for the port
		// to close.
		if (answers())
			request("POST", WEB + "/shutdown");
		for (int i = 0; i < 100 && answers(); i++)
			Thread.sleep(100);
	}

	static String request(String method, String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestMethod(method);
		// With redirects off, a 3xx answer returns its Location header instead of a body.
		connection.setInstanceFollowRedirects(false);
		if (connection.getResponseCode() >= 300 && connection.getResponseCode() < 400)
			return connection.getHeaderField("Location");
		// getInputStream throws IOException for 4xx and 5xx codes, so an error page is never
		// returned as a body.
		InputStream in = connection.getInputStream();
		String body = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return body;
	}

	/** Logs a journey of the rider (Id 1) as TrackerService posts it; answers the server's reply. */
	static String submitJourney(Context context, String distance) throws Exception
	{
		String ts = String.valueOf(System.currentTimeMillis());
		// Id, Ts and Distance feed both the salt and the hashed string, in that order. CR and LF
		// characters are stripped from the salt before it is used.
		String salt = B2Functions.getSalt(new ArrayList<String>(Arrays.asList("1", ts, distance))).replaceAll("(\\r|\\n)", "");
		List<NameValuePair> journey = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("Id", "1"), new BasicNameValuePair("Ts", ts),
				new BasicNameValuePair("Distance", distance), new BasicNameValuePair("Type", "leisure"),
				new BasicNameValuePair("Hash", B2Functions.sha1("1" + ts + distance, salt))));
		return B2HTTPRequest.HttpPostRequest(context.getString(R.string.zappAPI) + "/submitjourney", journey);
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// 200 rounds of an idle plus a 50 ms sleep allow about ten seconds before the test fails.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting");
	}

	/** Waits until the AsyncTasks queued so far have finished: they run one after another. */
	static void waitForBackgroundTasks() throws Exception
	{
		final boolean[] done = { false };
		// AsyncTask's default executor runs tasks one at a time, so this empty task's
		// onPostExecute only runs after every task queued before it. done is an array so that the
		// anonymous class can set it while the lambda reads it.
		new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... params)
			{
				return null;
			}

			protected void onPostExecute(Void result)
			{
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	private static boolean answers()
	{
		// A plain TCP connect shows whether something is listening; try-with-resources closes the
		// socket at once.
		try (Socket socket = new Socket("127.0.0.1", 8089))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
