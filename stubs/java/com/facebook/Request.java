// Stand-in for the Facebook SDK 3.x Request (a sign-in service, not rebuilt). "me" answers the
// stand-in's account, taken from the system properties facebook.id, facebook.first_name,
// facebook.last_name and facebook.email; a "me/feed" post needs an open session with
// publish_actions, and is then kept in getPostedFeed() and answers no error, unless a test has
// set one with setNextError.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private static final List<Bundle> postedFeed = new ArrayList<Bundle>();
	private static FacebookRequestError nextError;

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod method;
	private final Callback callback;
	private GraphUserCallback userCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback)
	{
		Request request = new Request(session, "me", null, HttpMethod.GET, null);
		request.userCallback = callback;
		return request;
	}

	public static List<Bundle> getPostedFeed()
	{
		return postedFeed;
	}

	public static void setNextError(FacebookRequestError error)
	{
		nextError = error;
	}

	public RequestAsyncTask executeAsync()
	{
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	synchronized Response executeAndWait()
	{
		if (session == null || !session.isOpened())
			return new Response(new FacebookRequestError("OAuthException", "Session is not open"));
		// The error from setNextError, a hook the SDK lacks, answers only the next request of any
		// path, even before the publish check, and is then cleared.
		if (nextError != null)
		{
			FacebookRequestError error = nextError;
			nextError = null;
			return new Response(error);
		}
		if (method == HttpMethod.POST && "me/feed".equals(graphPath))
		{
			if (!session.getPermissions().contains("publish_actions"))
				return new Response(new FacebookRequestError("OAuthException", "(#200) The user hasn't authorized the application to perform this action"));
			postedFeed.add(parameters);
		}
		// Any other path or method gets an empty success with no graph data, where the SDK would
		// send the request to Facebook.
		return new Response(null);
	}

	void complete(Response response)
	{
		if (userCallback != null)
			userCallback.onCompleted(response.getError() == null ? new StandInUser() : null, response);
		else if (callback != null)
			callback.onCompleted(response);
	}

	private static class StandInUser implements GraphUser
	{
		public String getId()
		{
			return System.getProperty("facebook.id", "100001");
		}

		public String getFirstName()
		{
			return System.getProperty("facebook.first_name", "Sam");
		}

		public String getLastName()
		{
			return System.getProperty("facebook.last_name", "Rider");
		}

		public Object getProperty(String name)
		{
			return System.getProperty("facebook." + name, "email".equals(name) ? "sam.rider@example.com" : null);
		}
	}
}
