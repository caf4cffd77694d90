/*
 * Profile tab showing the saved user's name, totals and avatar, with rewards and logout buttons.
 * onResume loads the saved User, fills the text fields from it and reads avatar.png from internal
 * storage. It also starts UpdateInfoAsync attached to this fragment. updateInfo refills the same
 * fields from a given User when the view exists. When the pager makes the tab visible,
 * setUserVisibleHint calls UpdateProfileInfo, which starts another refresh and an ImageAsync
 * avatar download. Logout clears local data as MainActivity does, also empties failed journeys,
 * and blanks the fields. A Google Analytics screen view is sent on each start.
 */
package com.melvolin.halfordsbikemiles;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obleren.library.B2Functions;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.melvolin.halfordsbikemiles.async.ImageAsync;
import com.melvolin.halfordsbikemiles.async.UpdateInfoAsync;
import com.melvolin.halfordsbikemiles.database.BadgeDataSource;
import com.melvolin.halfordsbikemiles.database.FailedJourneyDataSource;
import com.melvolin.halfordsbikemiles.database.GoalDataSource;
import com.melvolin.halfordsbikemiles.database.JourneyDataSource;
import com.melvolin.halfordsbikemiles.models.ImageInfo;
import com.melvolin.halfordsbikemiles.models.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileFragment extends SherlockFragment
{
	/**
	 * The user last loaded from saved details; null when no one is logged in.
	 */
	User user;
	
	private Tracker mGaTracker;
	private GoogleAnalytics mGaInstance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//prepare for a possible GA screen tracking
		mGaInstance = GoogleAnalytics.getInstance(getActivity());
		// The tracker is made once per fragment instance and used by onStart.
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");
	}
	
    @Override
    public void onStart() {
      super.onStart();
      // Send a screen view when the fragment is displayed to the user.
      HashMap<String, String> hitParameters = new HashMap<String, String>();
      // In the Measurement Protocol, "&t" is the hit type and "&cd" the screen name.
      hitParameters.put("&t", "appview");
      hitParameters.put("&cd", "Profile Screen");
      mGaTracker.send(hitParameters);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the pager adds the view itself.
		return inflater.inflate(R.layout.profile, container, false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
        // Reloaded on each resume, so saved changes appear without recreating the fragment.
        user = User.LoadDetails(getActivity().getApplicationContext());
        if (user != null)
        {
	        // The refresh starts before the fields are filled from the saved copy.
	        UpdateInfoAsync update = new UpdateInfoAsync();
	        update.attach(this);
	        update.execute();
			
			TextView bikemiles = (TextView)getView().findViewById(R.id.bikemiles);
			bikemiles.setText("You have "+user.getBikeMiles()+" BikeMiles");
	
			TextView username = (TextView)getView().findViewById(R.id.name);
			username.setText(user.getFirstName());
	
			TextView miles = (TextView)getView().findViewById(R.id.miles);
			miles.setText(user.getMiles() + " miles cycled");
	
			TextView journeys = (TextView)getView().findViewById(R.id.journeys);
			journeys.setText(user.getJourneys() + " journeys logged");
	
			// FYI: CO<sub><small>2</small></sub>
			TextView carbon = (TextView)getView().findViewById(R.id.carbon);
			// %.2f uses the default locale; a carbon value of 1.5 shows as "1.50kg CO2 saved",
			// with the 2 subscripted through Html.fromHtml.
			carbon.setText(Html.fromHtml(String.format("%.2f", user.getCarbon()) + "kg CO<sub><small>2</small></sub> saved"));
	
			TextView calories = (TextView)getView().findViewById(R.id.calories);
			calories.setText(user.getCalories() + " calories burned");
	
			TextView savings = (TextView)getView().findViewById(R.id.savings);
			// For example, savings of 3.456 show as "£3.46 saved".
			savings.setText("£"+String.format("%.2f", user.getSavings()) + " saved");
	
			ImageView avat = (ImageView)getView().findViewById(R.id.avatar);
			try
			{
				// Reads from the app's internal files directory, where Logout deletes avatar.png.
				// A missing file throws FileNotFoundException, an IOException, so a warning is
				// logged and the view keeps its current image.
				FileInputStream avatar = getActivity().openFileInput("avatar.png");
				Drawable d = Drawable.createFromStream(avatar, "imagename");
				avatar.close();
				avat.setImageDrawable(d);
			}
			catch (IOException e)
			{
				Log.w("PleaseCycle", "Unable to load avatar");
			}
        }
        
		// Listeners are set on every resume and replace the earlier ones. They are set even when
		// no user is saved.
		Button redeem = (Button)getView().findViewById(R.id.redeem);
		redeem.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The rewards page is the webURL string resource plus "/rewards", opened by
				// whatever app handles ACTION_VIEW.
				String url = getString(R.string.webURL)+"/rewards";
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setData(Uri.parse(url));
			    startActivity(i);
			}
		});
		
		Button logout = (Button)getView().findViewById(R.id.logout);
		logout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Logout();
			}
		});
	}
	
	/**
	 * Runs when the tab becomes visible. It refreshes the totals and downloads the avatar into
	 * avatar.png for this view. With no saved user, no image URL is set.
	 */
	public void UpdateProfileInfo()
	{
        UpdateInfoAsync update = new UpdateInfoAsync();
        update.attach(this);
        update.execute();
		
        ImageView avat = (ImageView)getView().findViewById(R.id.avatar);
        // Read as saved now, so that after a logout no avatar is fetched.
        user = User.LoadDetails(getActivity().getApplicationContext());
		List<ImageInfo> icons = new ArrayList<ImageInfo>();
		ImageInfo imageInfo = new ImageInfo();
		imageInfo.setImageView(avat);
		imageInfo.setFilename("avatar.png");
        if (user != null)
        {
			imageInfo.setImageURL(user.getAvatar());
        }
		// The list always holds exactly one entry, the avatar, with or without a URL.
		icons.add(imageInfo);
        ImageAsync av = new ImageAsync(getActivity());
        av.execute(icons);
	}
	
	/**
	 * Does nothing when the view is gone, for example after the pager drops this tab. It reads the
	 * user argument, not the field.
	 */
	public void updateInfo(User user)
	{
		View view = getView();
		if (view!=null)
		{
			TextView username = (TextView)getView().findViewById(R.id.name);
			username.setText(user.getFirstName());
	
			TextView bikemiles = (TextView)getView().findViewById(R.id.bikemiles);
			bikemiles.setText("You have "+user.getBikeMiles()+" BikeMiles");
			
			TextView miles = (TextView)view.findViewById(R.id.miles);
			miles.setText(user.getMiles()+" miles cycled");
			
			TextView journeys = (TextView)view.findViewById(R.id.journeys);
			journeys.setText(user.getJourneys()+" journeys logged");
			
			// FYI: CO<sub><small>2</small></sub>
			TextView carbon = (TextView)view.findViewById(R.id.carbon);
			carbon.setText(Html.fromHtml(String.format("%.2f", user.getCarbon())+"kg CO<sub><small>2</small></sub> saved"));
			
			TextView calories = (TextView)view.findViewById(R.id.calories);
			calories.setText(user.getCalories()+" calories burned");
			
			TextView savings = (TextView)view.findViewById(R.id.savings);
			savings.setText("£"+String.format("%.2f", user.getSavings())+" saved");
		}
	}
	
	/**
	 * Called from the logout button, so the view exists. While TrackerService runs, only a toast
	 * is shown.
	 */
	protected void Logout()
	{
		if (!isServiceRunning())
    	{
	        ImageView avat = (ImageView)getView().findViewById(R.id.avatar);
	        avat.setImageResource(R.drawable.avatar_default);
	        
	    	SharedPreferences settings = getActivity().getSharedPreferences("UserData", Context.MODE_PRIVATE);
	    	settings.edit().clear().commit();

	    	File dir = getActivity().getFilesDir();
	    	File file = new File(dir, "avatar.png");
	    	file.delete();
	    		
	    	BadgeDataSource badgeDS = new BadgeDataSource(getActivity());
	    	badgeDS.open();;
	    	badgeDS.emptyBadges();
	    	badgeDS.close();

	    	JourneyDataSource journeyDS = new JourneyDataSource(getActivity());
	    	journeyDS.open();;
	    	journeyDS.emptyJourneys();
	    	journeyDS.close();
	    	
	    	GoalDataSource goalDS = new GoalDataSource(getActivity());
	    	goalDS.open();
	    	goalDS.emptyGoals();
	    	goalDS.close();

	    	// Unlike MainActivity.Logout, this also empties the failed-journey table.
	    	FailedJourneyDataSource failedJourneyDS = new FailedJourneyDataSource(getActivity());
	    	failedJourneyDS.open();
	    	failedJourneyDS.emptyJourneys();
	    	failedJourneyDS.close();
	    	
	    	ShowLoginDialog();
	    	
    		// The fields are blanked after the login dialog is requested. The journeys field reads
    		// "Loading data..." until they are refilled.
    		View view = getView();
    		TextView username = (TextView)getView().findViewById(R.id.name);
    		username.setText("");
			
			TextView bikemiles = (TextView)getView().findViewById(R.id.bikemiles);
			bikemiles.setText("");
			
			TextView miles = (TextView)view.findViewById(R.id.miles);
			miles.setText("");
			
			TextView journeys = (TextView)view.findViewById(R.id.journeys);
			journeys.setText("Loading data...");
			
			TextView carbon = (TextView)view.findViewById(R.id.carbon);
			carbon.setText("");
			
			TextView calories = (TextView)view.findViewById(R.id.calories);
			calories.setText("");
			
			TextView savings = (TextView)view.findViewById(R.id.savings);
			savings.setText("");
	
    	}
    	else
    	{
    		B2Functions.MakeToast(getActivity(), "Please finish your current journey before logging out");
    	}
	}
	
	private boolean isServiceRunning()
	{
		ActivityManager manager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if ("com.melvolin.halfordsbikemiles.TrackerService".equals(service.service.getClassName()))
	        {
	            return true;
	        }
	    }
	    return false;
	}

	public void ShowLoginDialog()
	{
		// Uses the activity's fragment manager, so the "login" tag is shared with
		// MainActivity.ShowLoginDialog and either method removes a dialog shown by the other.
		FragmentManager f = getActivity().getSupportFragmentManager();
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

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible is false until the fragment is added and its view is attached and shown. This
		// guard keeps UpdateProfileInfo from calling getView() before the view exists.
		if (isVisible()) {
			if (isVisibleToUser) {
				UpdateProfileInfo();
			}
		}
	}

}
