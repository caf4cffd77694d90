/*
 * Finishes Twitter sign-in on a background thread. It exchanges the request token held by the
 * application object, plus the verifier passed as the first execute argument, for an access token.
 * The token and its secret are committed to shared preferences and the saved verifier is removed.
 * onPostExecute then clears the fragment's seeking-auth flag and calls PostToTwitter again,
 * whether or not the exchange worked.
 */
package com.melvolin.halfordsbikemiles.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.melvolin.halfordsbikemiles.MelvolinApplication;
import com.melvolin.halfordsbikemiles.JourneyDetailsDialogFragment;
import com.melvolin.halfordsbikemiles.models.TwitterConst;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterAccessTokenAsync extends AsyncTask<String, String, RequestToken>
{
	private RequestToken requestToken = null;
	private Twitter twitter = null;
	private JourneyDetailsDialogFragment mFragment;
	private Activity mActivity;
	
	public TwitterAccessTokenAsync(JourneyDetailsDialogFragment f, Twitter twitter)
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
            Log.d("AcmeCycles", "getting OAuthAccessToken");
            RequestToken rt = ((MelvolinApplication)mActivity.getApplication()).getRequestToken();
            // arg0[0] must be the OAuth verifier; a missing argument throws and is caught below
            // along with network failures.
            AccessToken accessToken = twitter.getOAuthAccessToken(rt, arg0[0]);
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences(TwitterConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.remove("verifier");
            // Store access token
            e.putString("oauth_token", accessToken.getToken());
            e.putString("oauth_token_secret", accessToken.getTokenSecret());
            // commit writes synchronously, which is acceptable off the UI thread, so the token is
            // stored before onPostExecute runs.
            e.commit(); // save changes
        } catch (Exception e) {
            Log.e("AcmeCycles", "AccessToken fail");
            e.printStackTrace();
        }
        return requestToken;
	}
	
	@Override
	protected void onPostExecute(RequestToken rt)
	{
		Log.d("AcmeCycles", "post to twitter again");
		//post to Twitter again
		mFragment.setSeekingTwitterAuth(false);
		mFragment.PostToTwitter();
	}
}
