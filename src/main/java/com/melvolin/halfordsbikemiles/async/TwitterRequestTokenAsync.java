/*
 * Starts Twitter sign-in. A background call fetches an OAuth request token for the app's callback
 * URL, and onPostExecute passes that token, or null on failure, to the fragment. When a token
 * exists, it also opens the token's authentication URL with a view intent.
 */
package com.melvolin.halfordsbikemiles.async;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.melvolin.halfordsbikemiles.JourneyDetailsDialogFragment;
import com.melvolin.halfordsbikemiles.models.TwitterConst;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class TwitterRequestTokenAsync extends AsyncTask<String, String, RequestToken>
{
	private RequestToken requestToken = null;
	private Twitter twitter = null;
	private JourneyDetailsDialogFragment mFragment;
	private Activity mActivity;
	
	public TwitterRequestTokenAsync(JourneyDetailsDialogFragment f, Twitter twitter)
	{
        mFragment    = f;
    	mActivity    = mFragment.getActivity();
        this.twitter = twitter;
    }
	
	@Override
	protected RequestToken doInBackground(String... arg0)
	{
		try
		{
            Log.d("AcmeCycles", "getting request token");
			// A TwitterException leaves the field null, which onPostExecute treats as failure.
			requestToken = twitter.getOAuthRequestToken(TwitterConst.CALLBACK_URL);
		} catch (TwitterException e) {
			e.printStackTrace();
		}	        
	    
	    return requestToken;
	}
	
	@Override
	protected void onPostExecute(RequestToken rt)
	{		
		// The fragment is updated even when the token is null, and before any browser launch.
		mFragment.updateRequestToken(rt);
		// No token means the request failed, so there is nothing to authorise
		if (requestToken != null)
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
	}
}
