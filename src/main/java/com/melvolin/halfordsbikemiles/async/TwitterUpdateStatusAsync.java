/*
 * Posts one tweet off the UI thread, using a Twitter instance built from the given factory and
 * access token, and reports success or failure to the fragment on the UI thread.
 */
package com.melvolin.halfordsbikemiles.async;

import android.os.AsyncTask;
import android.util.Log;

import com.melvolin.halfordsbikemiles.JourneyDetailsDialogFragment;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUpdateStatusAsync extends AsyncTask<String, String, Boolean>
{
	TwitterFactory twitterFactory;
	AccessToken accessToken;
	String tweet;
	private JourneyDetailsDialogFragment mFragment;
	
	public TwitterUpdateStatusAsync(JourneyDetailsDialogFragment fragment, TwitterFactory factory, AccessToken accesstoken, String message)
	{
		mFragment = fragment;
		twitterFactory = factory;
		accessToken = accesstoken;
		tweet = message;
    }

	@Override
	protected Boolean doInBackground(String... params)
    {
		try
		{
			// The text comes from the constructor, so the execute arguments are ignored; only a
			// TwitterException produces false.
			twitterFactory.getInstance(accessToken).updateStatus(tweet);
		} catch (TwitterException e1)
		{
			e1.printStackTrace();
			Log.e("AcmeCycles","Unable to send tweet");
			return false;
		}

		return true;
    }

	@Override
	protected void onPostExecute(Boolean result)
	{
		mFragment.UpdateTwitterNotification(result);
	}

}
