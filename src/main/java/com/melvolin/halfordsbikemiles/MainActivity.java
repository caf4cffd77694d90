/*
 * Hosts a four-tab ViewPager and a banner that reports journeys still stored in the failed-journey
 * table. onCreate builds the tabs and shows the login dialog when no user is saved. It then draws
 * the banner from the stored journeys and, if a network is up, starts an upload through
 * attemptFailed. attemptFailed stamps retryTime, turns the banner orange and runs
 * AttemptFailedAsync. updateFailed rereads the table and picks red, green or hidden, using
 * retryTime and a Timer so the orange state lasts at least about two seconds. While the activity
 * is resumed, an ACTION_CONNECTED broadcast starts another attempt.
 */
package com.melvolin.halfordsbikemiles;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obleren.library.B2Functions;
import com.melvolin.halfordsbikemiles.async.AttemptFailedAsync;
import com.melvolin.halfordsbikemiles.database.BadgeDataSource;
import com.melvolin.halfordsbikemiles.database.FailedJourneyDataSource;
import com.melvolin.halfordsbikemiles.database.GoalDataSource;
import com.melvolin.halfordsbikemiles.database.JourneyDataSource;
import com.melvolin.halfordsbikemiles.models.FailedJourney;
import com.melvolin.halfordsbikemiles.models.TwitterConst;
import com.melvolin.halfordsbikemiles.models.User;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SherlockFragmentActivity
{	
	private SwipableTabsAdapter adapter;
	private ViewPager mViewPager;
	/**
	 * Action that connectionReceiver listens for while the activity is resumed; each such
	 * broadcast triggers attemptFailed.
	 */
	static final String ACTION_CONNECTED = "com.melvolin.halfordsbikemiles.CONNECTED";
	/**
	 * Count of unlogged journeys the last time updateFailed turned the banner red; it feeds the
	 * green "N Journeys Logged!" text once the table is empty. It is reset to 0 in each onCreate.
	 */
	protected int previousFailed;
	/**
	 * Start time of the latest attemptFailed call. Until the first call it stays 0, so the
	 * updateFailed call in onCreate goes straight to the red state when journeys are stored.
	 */
	long retryTime;
	/**
	 * Created with the thread that builds the activity, so posted runnables run on the UI thread
	 * and may touch views.
	 */
	Handler mHandler = new Handler();
	public ViewPager getViewPager()
	{
		return mViewPager;
	}
	
	/**
	 * Rechecks the banner on the UI thread; the Timer in updateFailed posts this because its own
	 * thread must not touch views.
	 */
	Runnable TheDelegatedTimerTask =  new Runnable()
	{
		public void run()
		{
			updateFailed(false);
		}
	};	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		previousFailed = 0;
						
		mViewPager = (ViewPager)findViewById(R.id.pager);
		adapter = new SwipableTabsAdapter( this, mViewPager );
	
		mViewPager.setAdapter( adapter );
		
		// The adapter both supplies the pages and follows swipes, so its tab state stays in step
		// with the pager.
		mViewPager.setOnPageChangeListener( adapter );

		// All 4 tabs
		addImageTab( R.string.tab_tracker, R.drawable.tracker_tab, TrackerFragment.class, null );
		addImageTab( R.string.tab_profile, R.drawable.profile_tab, ProfileFragment.class, null );
		addImageTab( R.string.tab_activity, R.drawable.activity_tab, ActivityFragment.class, null );
		addImageTab( R.string.tab_melvolin, R.drawable.melvolin_tab, MelvolinFragment.class, null);
		
		User user = User.LoadDetails(getApplicationContext());
		if (user==null)
		{
			ShowLoginDialog();
		}
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network means no connection, so no upload is tried at start.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		// Draws the banner before any attempt: red with Try Again if journeys are stored.
		// attemptFailed then repaints it orange when connected.
		updateFailed(false);
		if(isConnected) {
			attemptFailed();
		}
		
		final RelativeLayout failedHolder = (RelativeLayout)findViewById(R.id.failedHolder);
		final Button failedTryAgain = (Button)findViewById(R.id.failedTryAgain);
		final Button failedDismiss = (Button)findViewById(R.id.failedDismiss);
		failedHolder.setClickable(true);
		// A tap on the banner acts as whichever button is showing: Try Again in the red state,
		// Dismiss in the green one. In the orange state both are GONE, so a tap does nothing.
		failedHolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(failedTryAgain.getVisibility() == View.VISIBLE) {
					attemptFailed();
				}
				if(failedDismiss.getVisibility() == View.VISIBLE) {
					findViewById(R.id.failedHolder).setVisibility(View.GONE);
				}
			}
		}
				);
		failedTryAgain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				attemptFailed();
			}

		});
		failedDismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				findViewById(R.id.failedHolder).setVisibility(View.GONE);
			}

		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so broadcasts are handled only while
		// resumed. The two calls must stay paired, since unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		registerReceiver(connectionReceiver, new IntentFilter(ACTION_CONNECTED));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(connectionReceiver);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
	    super.onNewIntent(intent);
	    Uri uri = intent.getData();
	    // Only callback URIs under this scheme are handled. The oauth_verifier query value is
	    // saved under "verifier" in the Twitter preferences.
	    if (uri != null && uri.toString().startsWith("app://halfordsbikemiles")) {
	        SharedPreferences prefs = getSharedPreferences(TwitterConst.PREFERENCE_NAME, MODE_PRIVATE);

	        String verifier = uri.getQueryParameter("oauth_verifier");
	        
	        SharedPreferences.Editor e = prefs.edit();
	   	 	e.putString("verifier", verifier);
	   	 	// commit writes synchronously, so the verifier is stored before the method returns.
	   	 	e.commit(); 
	    }
	}

	
	/**
	 * Removes any login dialog already shown under the tag "login" (one restored with the activity,
	 * say), puts the transaction on the back stack and shows a new one under that tag.
	 */
	public void ShowLoginDialog()
	{
		FragmentManager f = this.getSupportFragmentManager();
		FragmentTransaction ft = f.beginTransaction();

		DialogFragment prev = (DialogFragment)f.findFragmentByTag("login");
		if (prev!=null)
		{
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		new LoginDialogFragment().show(ft, "login");
	}
	
	/**
	 * Each ACTION_CONNECTED broadcast retries the stored journeys.
	 */
	public BroadcastReceiver connectionReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			attemptFailed();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.main, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean result;
	    switch (item.getItemId()) {
	    case R.id.action_logout:
	    	Logout();
	    	result = true;
	        break;

	    default:
	      	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	protected void Logout()
	{
		// While TrackerService runs, logout is refused with a toast and nothing is cleared.
		if (!isServiceRunning())
    	{
	        // The Profile tab's view, and so its avatar, exists only while the pager keeps that tab.
	        ImageView avat = (ImageView)findViewById(R.id.avatar);
	        if (avat != null)
	        {
	        	avat.setImageResource(R.drawable.avatar_default);
	        }
	        
	    	// Removes every key in the UserData preferences file.
	    	SharedPreferences settings = getSharedPreferences("UserData", MODE_PRIVATE);
	    	settings.edit().clear().commit();

	    	File dir = getFilesDir();
	    	File file = new File(dir, "avatar.png");
	    	// delete returns false when no avatar file exists; the result is ignored.
	    	file.delete();
	    		
	    	// Each data source is opened, emptied and closed in turn.
	    	BadgeDataSource badgeDS = new BadgeDataSource(this);
	    	badgeDS.open();;
	    	badgeDS.emptyBadges();
	    	badgeDS.close();

	    	JourneyDataSource journeyDS = new JourneyDataSource(this);
	    	journeyDS.open();;
	    	journeyDS.emptyJourneys();
	    	journeyDS.close();
	    	
	    	GoalDataSource goalDS = new GoalDataSource(this);
	    	goalDS.open();
	    	goalDS.emptyGoals();
	    	goalDS.close();
	    		    	
	    	// The login dialog is shown again once local data is gone.
	    	ShowLoginDialog();
    	}
    	else
    	{
    		B2Functions.MakeToast(this, "Please finish your current journey before logging out");
    	}
	}
	
	private boolean isServiceRunning()
	{
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE lists all running services; the match is on the fully qualified class
	    // name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if ("com.melvolin.halfordsbikemiles.TrackerService".equals(service.service.getClassName()))
	        {
	            return true;
	        }
	    }
	    return false;
	}
	protected void addTab( int pTitleRessource,	Class pFragmentClass, Bundle pArgMap )
	{
		adapter.addTab(getString( pTitleRessource ), pFragmentClass, pArgMap );
	}

	protected void addImageTab( int pTitleRessource, int pImageRessource, Class pFragmentClass, Bundle pArgMap )
	{
		adapter.addImageTab(getString( pTitleRessource ), pImageRessource, pFragmentClass, pArgMap );
	}

	
	protected void addTab( CharSequence pTitle,	Class pFragmentClass, Bundle pArgMap )
	{
		adapter.addTab( pTitle, pFragmentClass, pArgMap );
	}
	
	/**
	 * Reads the stored failed journeys and, when at least one exists, shows the orange "trying"
	 * banner and starts the upload task. With an empty table it changes nothing and starts no
	 * task.
	 */
	protected void attemptFailed() {
		retryTime=System.currentTimeMillis();
		FailedJourneyDataSource failedJourneyDS = new FailedJourneyDataSource(this);
		failedJourneyDS.open();
		List<FailedJourney> journeys = failedJourneyDS.getJourneys();
		failedJourneyDS.close();
		int numFailed = journeys.size();
		if(numFailed > 0) {
			RelativeLayout failedHolder = (RelativeLayout)findViewById(R.id.failedHolder);
			failedHolder.setBackgroundResource(R.color.orange);
			failedHolder.setVisibility(View.VISIBLE);
			// For example, 1 gives "1 Unlogged Journey" and 3 gives "3 Unlogged Journeys".
			// Locale.UK fixes how the digits are formatted.
			String s = numFailed == 1 ? String.format(Locale.UK, "%d Unlogged Journey", numFailed) : String.format(Locale.UK, "%d Unlogged Journeys", numFailed);
			TextView failedText = (TextView)findViewById(R.id.failedText);
			failedText.setText(s);
			ProgressBar failedTrying = (ProgressBar)findViewById(R.id.failedTrying);
			failedTrying.setVisibility(View.VISIBLE);
			TextView failedTryingText = (TextView)findViewById(R.id.failedTryingText);
			failedTryingText.setVisibility(View.VISIBLE);
			Button failedTryAgain = (Button)findViewById(R.id.failedTryAgain);
			// Both buttons are hidden while the task runs, so banner taps have no effect until
			// updateFailed settles the state.
			failedTryAgain.setVisibility(View.GONE); 
			Button failedDismiss = (Button)findViewById(R.id.failedDismiss);
			failedDismiss.setVisibility(View.GONE);
			AttemptFailedAsync failedAsync = new AttemptFailedAsync(this, journeys);
			failedAsync.execute();
		}
		
	}

	/**
	 * Redraws the banner from the current table contents. With stillTrying true, only the count
	 * and the trying text change; the colour and spinner stay as they are.
	 */
	public void updateFailed(boolean stillTrying) {
		FailedJourneyDataSource failedJourneyDS = new FailedJourneyDataSource(this);
		failedJourneyDS.open();
		List<FailedJourney> journeys = failedJourneyDS.getJourneys();
		failedJourneyDS.close();
		RelativeLayout failedHolder = (RelativeLayout)findViewById(R.id.failedHolder);
		int numFailed = journeys.size();
		if(numFailed > 0) {
			failedHolder.setVisibility(View.VISIBLE);
			String failedMessage;
			if(numFailed == 1) {   
				failedMessage = String.format(Locale.UK, "%d Unlogged Journey", numFailed);
			} else {
				failedMessage = String.format(Locale.UK, "%d Unlogged Journeys", numFailed);
			}
			TextView failedText = (TextView)findViewById(R.id.failedText);
			failedText.setText(failedMessage);
			TextView failedTryingText = (TextView)findViewById(R.id.failedTryingText);
			failedTryingText.setVisibility(View.VISIBLE);
			if(!stillTrying) {
				long finishTime=System.currentTimeMillis();
				// Example: attemptFailed at 10000 ms and this call at 10500 ms gives 10500 ≤
				// 12000, so a recheck is scheduled for about 12500 ms. That recheck passes the
				// test and turns the banner red.
				if(finishTime>retryTime+2000)
				{
					// Remembered so the green message can later report how many journeys went
					// through.
					previousFailed = numFailed;
					failedHolder.setBackgroundResource(R.color.red);
					ProgressBar failedTrying = (ProgressBar)findViewById(R.id.failedTrying);
					failedTrying.setVisibility(View.GONE);
					failedTryingText.setVisibility(View.GONE);
					Button failedDismiss = (Button)findViewById(R.id.failedDismiss);
					failedDismiss.setVisibility(View.GONE);
					Button failedTryAgain = (Button)findViewById(R.id.failedTryAgain);
					failedTryAgain.setVisibility(View.VISIBLE);
				} else {

					// One-shot timer: its task posts the recheck to mHandler and then cancels the
					// timer so its thread ends.
					final Timer t = new Timer();
					TimerTask tt = new TimerTask()
					{
						@Override
						public void run()
						{
							mHandler.post(TheDelegatedTimerTask);
							t.cancel();
						}
					};
					t.schedule(tt, 2000);
				}
			}
		} else if(numFailed == 0 && previousFailed > 0) {
			failedHolder.setBackgroundResource(R.color.green);
			failedHolder.setVisibility(View.VISIBLE);
			String s = previousFailed == 1 ? String.format(Locale.UK, "%d Journey Logged!", previousFailed) : String.format(Locale.UK, "%d Journeys Logged!", previousFailed);
			TextView failedText = (TextView)findViewById(R.id.failedText);
			failedText.setText(s);
			ProgressBar failedTrying = (ProgressBar)findViewById(R.id.failedTrying);
			failedTrying.setVisibility(View.GONE);
			Button failedTryAgain = (Button)findViewById(R.id.failedTryAgain);
			failedTryAgain.setVisibility(View.GONE); 
			TextView failedTryingText = (TextView)findViewById(R.id.failedTryingText);
			failedTryingText.setVisibility(View.GONE);
			Button failedDismiss = (Button)findViewById(R.id.failedDismiss);
			failedDismiss.setVisibility(View.VISIBLE);

		} else {
			// INVISIBLE keeps the banner's layout space, whereas Dismiss uses GONE.
			failedHolder.setVisibility(View.INVISIBLE);
		}
	}
}
