/*
 * Shows the figures for one cycled journey in a frameless dialog and lets the user share them on
 * Facebook or Twitter. onCreateView parses the "json" argument into the labels and into the
 * details bundle of formatted strings, which both share paths read later. Facebook posting is
 * driven by the session status callback: onSessionStateChange runs a "me" request, sets
 * canFacebook, and calls PostToFacebook again when an earlier attempt set
 * pendingPublishReauthorization. Twitter posting uses stored OAuth tokens when present. Otherwise
 * askOAuth starts a request-token task, and onResume exchanges a stored verifier while
 * seekingTwitterAuth is true.
 */
package com.melvolin.halfordsbikemiles;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obleren.library.B2Functions;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.melvolin.halfordsbikemiles.async.TwitterAccessTokenAsync;
import com.melvolin.halfordsbikemiles.async.TwitterRequestTokenAsync;
import com.melvolin.halfordsbikemiles.async.TwitterUpdateStatusAsync;
import com.melvolin.halfordsbikemiles.models.TwitterConst;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class JourneyDetailsDialogFragment extends SherlockDialogFragment {
	/**
	 * Static, so it is shared by every instance; it is assigned in onCreate, and each Twitter
	 * method reads it, so none of them may run before onCreate.
	 */
	private static SharedPreferences mSharedPreferences;
	private TwitterFactory twitterFactory;
	/**
	 * Static and rebuilt by both PostToTwitter and askOAuth; onResume hands the token-exchange
	 * task whichever instance was built last, normally the consumer-only one from askOAuth.
	 */
	private static Twitter twitter;
	/**
	 * Public and static, so it outlives this fragment; it is set only through updateRequestToken.
	 */
	public static RequestToken requestToken;
	/**
	 * Both permissions must appear in the session's permissions before PostToFacebook posts;
	 * isSubsetOf makes that check.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("basic_info","publish_actions");
	/**
	 * True only after a "me" request for an opened session came back without an error; reset when
	 * the session closes.
	 */
	private boolean canFacebook = false;
	/**
	 * Marks a post that was requested but is waiting on login or permissions. The next successful
	 * graph check clears it and retries the post.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * True while the "me" request is in flight. In that window PostToFacebook only sets the
	 * pending flag, so the request's callback performs the post.
	 */
	private boolean checkingGraph = false;
	/**
	 * Null until onCreateView parses the journey, and it stays null if parsing fails before it is
	 * built.
	 */
	private Bundle details;
	private UiLifecycleHelper uiHelper;
	private boolean pendingTweet=false;
	/**
	 * Set by askOAuth; while it is true, PostToTwitter ignores taps and onResume looks for a
	 * verifier.
	 */
	private boolean seekingTwitterAuth = false;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.logged, container, false);
		final ImageButton close = (ImageButton) v.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// An unparsable value lands in the catch below. The dialog then shows unfilled labels, and
		// no share listeners are attached.
		String json = this.getArguments().getString("json");
		try {
			JSONObject journey_details = new JSONObject(json);
			// getDouble and getInt throw if a key is missing or not numeric, which also ends in
			// the catch below.
			final Double distance = journey_details.getDouble("Miles");
			final int ibikemiles = journey_details.getInt("BikeMiles");
			final double carbon = journey_details.getDouble("CarbonSaved");
			final double calories = journey_details.getDouble("CaloriesSaved");
			final double savings = journey_details.getDouble("PoundsSaved");
			String bikemiles = Integer.toString(ibikemiles);
			
			TextView tv_distance = (TextView) v.findViewById(R.id.travelled);
			// "%.2f" rounds to two decimals in the default locale, e.g. 3.14159 becomes "3.14".
			tv_distance.setText(String.format("%.2f", distance)+" miles cycled");

			TextView tv_bikemiles = (TextView) v.findViewById(R.id.BikeMiles);
			tv_bikemiles.setText(bikemiles+" BikeMiles earned");

			TextView tv_carbon = (TextView) v.findViewById(R.id.carbon);
			// Html.fromHtml renders the 2 of CO2 as a small subscript.
			tv_carbon.setText(Html.fromHtml(String.format("%.2f",carbon)+"kg CO<sub><small>2</small></sub> saved"));

			TextView tv_calories = (TextView) v.findViewById(R.id.calories);
			tv_calories.setText(String.format("%.2f", calories)+" calories burned");

			TextView tv_savings = (TextView) v.findViewById(R.id.savings);
			tv_savings.setText("£"+String.format("%.2f", savings)+" saved");

			// Stores the same two-decimal strings shown on screen, so the posted figures match the
			// labels. It is built only after every field parsed.
			details = new Bundle();
			details.putString("distance",String.format("%.2f", distance));
			details.putString("bikemiles",bikemiles);
			details.putString("carbon",String.format("%.2f",carbon));
			details.putString("calories",String.format("%.2f", calories));
			details.putString("savings",String.format("%.2f", savings));
			
			final ImageButton facebook = (ImageButton) v.findViewById(R.id.facebook);
			final ImageButton twitter = (ImageButton) v.findViewById(R.id.twitter);
			// Listeners are attached only on the success path, so a failed parse leaves both
			// buttons inert.
			facebook.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PostToFacebook();
				}
			});
			
			twitter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PostToTwitter();
				}
			});
		} catch (Exception e) {
			Log.e("PleaseCycle","Error getting journey details",e);
		}
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setStyle(SherlockDialogFragment.STYLE_NO_FRAME,0);
		// The helper receives callback, so session changes reach onSessionStateChange. The
		// lifecycle overrides below forward to it.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
	    Session session = Session.getActiveSession();
	    // An already open session is reopened with this fragment's callback, so the graph check
	    // can set canFacebook before the user taps.
	    if (session.isOpened()) {
	        Session.openActiveSession(getActivity(), this, true, callback);
	     }
	    try {
	        PackageInfo info = getActivity().getPackageManager().getPackageInfo(
	                "com.melvolin.halfordsbikemiles",
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            }
	    } catch (NameNotFoundException e) {

	    } catch (NoSuchAlgorithmException e) {
	    }
		// Holds the Twitter tokens and verifier read by isConnected, PostToTwitter and onResume.
		mSharedPreferences = getActivity().getSharedPreferences(TwitterConst.PREFERENCE_NAME, Context.MODE_PRIVATE);
		pendingTweet = false;

	}
	
	public void PostToTwitter(){
		// While authorisation is in progress, a tap does nothing at all, not even showing the
		// spinner.
		if(!seekingTwitterAuth){
		ImageView status_icon = (ImageView) getView().findViewById(R.id.twitter_status);
		status_icon.setVisibility(View.INVISIBLE);
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.twitter_progress);
		progress.setVisibility(View.VISIBLE);
		// Only the presence of a stored token is tested; a rejected token is detected later, when
		// UpdateTwitterNotification receives false.
		if(isConnected()){
			String oauthAccessToken = mSharedPreferences.getString("oauth_token","");
			String oAuthAccessTokenSecret = mSharedPreferences.getString("oauth_token_secret", "");

			ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
			configurationBuilder.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
			configurationBuilder.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
			configurationBuilder.setOAuthAccessToken(oauthAccessToken);
			configurationBuilder.setOAuthAccessTokenSecret(oAuthAccessTokenSecret);
			Configuration configuration = configurationBuilder.build();
			
			// This factory carries both consumer and user credentials, unlike the consumer-only
			// one built in askOAuth.
			twitterFactory = new TwitterFactory(configuration);
			twitter = twitterFactory.getInstance();
			
			String distance = details.getString("distance");
			String bikemiles = details.getString("bikemiles");
			String carbon = details.getString("carbon");
			String calories = details.getString("calories");

			String tweet = "I just cycled "+distance+" miles using riderewards.example from @ExampleCycleShop. I saved "+carbon+"kg of CO2 and burnt "+calories+" calories!";
			AccessToken accessToken = new AccessToken(oauthAccessToken, oAuthAccessTokenSecret);
			TwitterUpdateStatusAsync tw = new TwitterUpdateStatusAsync(this,twitterFactory,accessToken,tweet);
			tw.execute();
		} else {
			// No stored token: start authorisation. The spinner stays visible meanwhile.
			pendingTweet = true;
			askOAuth();
		}
		}
	}
	
	protected void PostToFacebook() {
		
		// The spinner is shown before any branch. On the graph-check and permission paths it stays
		// until a later attempt ends.
		final ImageView status_icon = (ImageView) getView().findViewById(R.id.facebook_status);
		status_icon.setVisibility(View.INVISIBLE);
		final ProgressBar progress = (ProgressBar) getView().findViewById(R.id.facebook_progress);
		progress.setVisibility(View.VISIBLE);
		
		// A "me" request is in flight; mark the post as pending so its callback performs it.
		if (!checkingGraph){
		if(canFacebook){
			final Session session = Session.getActiveSession();
			if (session != null) {
				List<String> permissions = session.getPermissions();
				// Missing publish rights: request them and mark pending. The resulting state
				// change triggers a graph check, and that check reposts.
				if (!isSubsetOf(PERMISSIONS, permissions)){
					pendingPublishReauthorization = true;
					NewPermissionsRequest newPermissionsRequest = new NewPermissionsRequest(this,PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);
					
				} else {
			        String distance = details.getString("distance");
			        String bikemiles = details.getString("bikemiles");
			        String carbon = details.getString("carbon");
			        String calories = details.getString("calories");
			        String savings = details.getString("savings");
			        final Bundle postParams = new Bundle();
			        String post = " I just cycled "+distance+" miles using #RideRewards! I saved "+carbon+"kg of CO2, burnt "+calories+" calories and avoided £"+savings+" compared to driving. Get involved: www.riderewards.example";
			        postParams.putString("message", post);
					Callback callback = new Request.Callback(){
					    public void onCompleted(Response response) {
							status_icon.setVisibility(View.VISIBLE);
							progress.setVisibility(View.INVISIBLE);
					        FacebookRequestError error = response.getError();
					        if (error != null){
					        	 // The token was rejected, so permissions are requested again and
					        	 // the icon is left unchanged until the retry.
					        	 if("OAuthException".equals(error.getErrorType())){
					        		 pendingPublishReauthorization = true;
					        		 NewPermissionsRequest newPermissionsRequest = new NewPermissionsRequest(JourneyDetailsDialogFragment.this,PERMISSIONS);
					        		 session.requestNewPublishPermissions(newPermissionsRequest);
					        		 return;
					        	 } else {
					        		 status_icon.setImageResource(R.drawable.fail);
					        		 B2Functions.MakeToast(getActivity(), error.getErrorMessage());
					        	 }
					         } else{
					        	 status_icon.setImageResource(R.drawable.success);
					         }
					     }
					};
					// Posts the message parameter to the user's feed asynchronously; the callback
					// above restores the icon.
					Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
			}
		} else {
			Session session = Session.getActiveSession();

			progress.setVisibility(View.INVISIBLE);
			// Set before opening so that, once the graph check succeeds, it performs the post.
			pendingPublishReauthorization = true;
			// Facebook session isn't open (or is open but not opened with the right perms)
		    if (!session.isOpened() && !session.isClosed()) {

			    session.openForRead(new Session.OpenRequest(this)
			    	.setPermissions(Arrays.asList("basic_info"))
			    	.setCallback(callback));
			  } else {
				  session = Session.openActiveSession(getActivity(), this, true, callback);
				    session.openForRead(new Session.OpenRequest(this)
				    	.setPermissions(Arrays.asList("basic_info"))
				    	.setCallback(callback));
			  }
		}
		} else {
			pendingPublishReauthorization = true;
		}
	}

	/**
	 * True for an empty subset. For example, superset ["basic_info"] against PERMISSIONS fails at
	 * "publish_actions".
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // Any opened state, including one after new permissions, re-runs the "me" check. States
	    // that are neither opened nor closed are ignored.
	    if (state.isOpened()) {
	    	checkingGraph = true;
	       	Request.newMeRequest(session, new Request.GraphUserCallback() {
	       		@Override
	            public void onCompleted(GraphUser user, Response response) {
	        		checkingGraph = false;
	        		FacebookRequestError error = response.getError();
					if (error != null) {
	        		    canFacebook = false;
					} else {
						canFacebook = true;
						if(pendingPublishReauthorization){
							// Cleared before the call; PostToFacebook may set it again if
							// permissions are still missing.
							pendingPublishReauthorization = false;
					       	PostToFacebook();
						}
	        		}
	       	    }
	        }).executeAsync();
	    } else if (state.isClosed()) {
    	    // A closed session drops both flags, so a later tap starts login afresh.
    	    canFacebook = false;
    	    pendingPublishReauthorization = false;
	       	if(exception != null){
		       	Log.e("ExampleCycleShop", "Exception: "+exception.toString());
	       		if(exception.getClass().equals(FacebookOperationCanceledException.class)){
	       			Log.e("ExampleCycleShop", "User cancelled authorisation");
	       		}
	       		B2Functions.MakeToast(getActivity(),exception.getMessage());
	       		ImageView status_icon = (ImageView) getView().findViewById(R.id.facebook_status);
       			status_icon.setImageResource(R.drawable.fail);
	       	} else {
	    		// A close without an exception calls PostToFacebook again; with canFacebook now
	    		// false, it takes the login branch.
	    		PostToFacebook();
	       	}
	    }
	}
	
	/**
	 * Field initialisers run at construction, so this is non-null when onCreate passes it to the
	 * helper.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	@Override
	public void onResume(){
		super.onResume();
		uiHelper.onResume();
	    if(seekingTwitterAuth){
			String s = mSharedPreferences.getString("verifier", "");
			// An empty verifier means authorisation has not come back yet, so nothing runs until a
			// later resume.
			if(!s.equals("")){
				final TwitterAccessTokenAsync tw = new TwitterAccessTokenAsync(this,twitter);
				tw.execute(s);
			}	    	
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarding lets the Facebook SDK finish login and permission requests started from this
	    // fragment.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
    private boolean isConnected() {
        // Checks only that a token was stored; its validity is not tested here.
        return mSharedPreferences.getString("oauth_token",null) != null;
    }
    
	private void askOAuth() {
		// Only consumer credentials are set, because no user token exists before authorisation.
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(TwitterConst.CONSUMER_KEY);
		configurationBuilder.setOAuthConsumerSecret(TwitterConst.CONSUMER_SECRET);
		Configuration configuration = configurationBuilder.build();
		
		twitterFactory = new TwitterFactory(configuration);
		twitter = twitterFactory.getInstance();

    	// Set before the task starts so that repeat taps are ignored and onResume waits for the
    	// verifier.
    	seekingTwitterAuth = true;
		final TwitterRequestTokenAsync tw = new TwitterRequestTokenAsync(this,twitter);
		tw.execute();
	}
	
	public void updateRequestToken(RequestToken rt){
		// Stored both in the static field and on the application object, which is cast to the
		// app's own Application subclass.
		requestToken = rt;
		((MelvolinApplication) getActivity().getApplication()).setRequestToken(requestToken);
	}
	
	public RequestToken getRequestToken(){
		return requestToken;
	}
	
	public void UpdateTwitterNotification (Boolean result){
		ImageView status_icon = (ImageView) getView().findViewById(R.id.twitter_status);
		status_icon.setVisibility(View.VISIBLE);
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.twitter_progress);
		progress.setVisibility(View.INVISIBLE);
		// Success keeps the stored tokens for later tweets.
		if(result){
			status_icon.setImageResource(R.drawable.success);
		} else {
			status_icon.setImageResource(R.drawable.fail);
			// On failure the verifier and both tokens are removed, so isConnected becomes false
			// and the next tap runs the full authorisation again.
			Editor e = mSharedPreferences.edit();
			e.remove("verifier");
			e.remove("oauth_token");
			e.remove("oauth_token_secret");
			e.commit();
		}
	}

	public boolean isSeekingTwitterAuth() {
		return seekingTwitterAuth;
	}

	/**
	 * Public so that code outside this fragment can end or restart the authorisation state that
	 * gates PostToTwitter and onResume.
	 */
	public void setSeekingTwitterAuth(boolean seekingTwitterAuth) {
		this.seekingTwitterAuth = seekingTwitterAuth;
	}
}
