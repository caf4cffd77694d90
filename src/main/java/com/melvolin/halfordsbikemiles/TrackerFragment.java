/*
 * Shows a cycling tracker screen whose button starts and stops a background TrackerService, and
 * keeps the distance, time and signal icon current from the service's replies. The fragment and
 * service talk only through Messengers: requests go out through mService, and replies come back to
 * IncomingHandler through mMessenger, which is attached as replyTo. The fields tracking, mIsBound
 * and mService are shared by the touch handler, the binding methods and the senders. Nothing can
 * be sent until onServiceConnected has set mService. The views are looked up in onResume.
 */
package com.melvolin.halfordsbikemiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obleren.library.B2Functions;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melvolin.halfordsbikemiles.models.User;

import java.util.HashMap;

public class TrackerFragment extends SherlockFragment {

	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; every sender checks
	 * it, so a message sent before the connection is up is dropped without notice.
	 */
	Messenger mService = null;
	TextView tv_distance, tv_time;
	Thread TrackerThread;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;

	/**
	 * Set as soon as bindService is requested, not when the connection arrives, so it can be true
	 * while mService is still null.
	 */
	boolean mIsBound;
	/**
	 * Drives the start/stop toggle; onResume resets it to false, then CheckIfServiceIsRunning sets
	 * it back to true if the service is found running.
	 */
	private boolean tracking;
	ImageView ib_stopwatch, signal_strength;

	/**
	 * Sent as replyTo on every outgoing message, so the service's replies reach IncomingHandler on
	 * the main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler { // Handles messages sent back by
											// the tracker service.
		@Override
		public void handleMessage(Message msg) {
			// MSG_FAILED and MSG_UNBIND carry no data. The other payloads come under the keys
			// "float" and "string", so these must match what the service puts in the Bundle.
			switch (msg.what) {
			case TrackerService.MSG_SET_DISTANCE:
				float distance = msg.getData().getFloat("float");
				updateDistance(distance);
				break;
			case TrackerService.MSG_UPDATE_TIMER:
				String timer = msg.getData().getString("string");
				updateTime(timer);
				break;

			case TrackerService.MSG_JOURNEY_INFO:
				String journey_info = msg.getData().getString("string");
				JourneyDialog(journey_info);

				break;

			case TrackerService.MSG_UPDATE_ACCURACY:
				float accuracy = msg.getData().getFloat("float");
				updateAccuracy(accuracy);
				break;
			case TrackerService.MSG_FAILED:
				((MainActivity) getActivity()).updateFailed(false);
				break;
			case TrackerService.MSG_SHOW_ALERT:
				String alertText = msg.getData().getString("string");
				ShowAlert(alertText);
				break;

			case TrackerService.MSG_UNBIND:
				// The service tells this fragment to drop its binding.
				doUnbindService();
				break;

			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Registers this fragment with the service as soon as the binding connects; until then the
	 * senders below do nothing.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Register this fragment as a client of the service
			try {
				// replyTo is how the service knows where to send updates.
				Message msg = Message.obtain(null, TrackerService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e("PleaseCycle", "Error connecting to Service", e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}
	};

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// EVENT HANDLERS ///////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.tracker, container, false);
	}

	/**
	 * Builds a one-button dialog from text the service sends with MSG_SHOW_ALERT.
	 */
	public void ShowAlert(String alertText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(alertText).setTitle("Sorry");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGaInstance = GoogleAnalytics.getInstance(getActivity());
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");
	}

	@Override
	public void onStart() {
		super.onStart();
		HashMap<String, String> hitParameters = new HashMap<String, String>();
		// The "&t" and "&cd" keys give the hit type and the screen name; onStart sends one hit
		// each time the fragment starts.
		hitParameters.put("&t", "appview");
		hitParameters.put("&cd", "Tracker Screen");
		mGaTracker.send(hitParameters);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The views are found again on every resume, so the handler's update methods rely on
		// onResume having run.
		tv_time = (TextView) getView().findViewById(R.id.tv_mileage);
		tv_distance = (TextView) getView().findViewById(
				R.id.tv_distance);
		 tracking = false;

		ib_stopwatch = (ImageView) getView().findViewById(
				R.id.stopWatch);
		
		signal_strength = (ImageView)getView().findViewById(R.id.signal_strength);

		final Activity self = getActivity();
		ib_stopwatch.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {

	            // Only ACTION_DOWN toggles tracking; returning true consumes the whole gesture, so
	            // a later ACTION_UP does not toggle it again.
	            switch (event.getAction() & MotionEvent.ACTION_MASK) {

	            case MotionEvent.ACTION_DOWN:

	            // Any result other than SUCCESS shows the Play Services error dialog instead of
	            // toggling; request code 0 is passed with it.
	            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(self);

	    		if (result == ConnectionResult.SUCCESS)
	    		{
				    	  if (tracking==false){
				    		  StartTracking();
				    	  }
				    	  else{
				    		  StopTracking();
				    	  }
	    		}
	    		else
	    		{
	    			//Google Play Services will display dialog to the user, asking for some action...
	    			Dialog gError = GooglePlayServicesUtil.getErrorDialog(result, self, 0);
	    			gError.show();                
	    		}

	            break;
	            }
	            return true;
	        }
	    });
	

			

		CheckIfServiceIsRunning();
	}

	/**
	 * Starts a journey only when a location provider is on, no journey is running and user details
	 * load; each refusal shows its own message.
	 */
	protected void StartTracking() {
		LocationManager lm = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		Log.d("Melvolin", "GPS: "
						+ String.valueOf(lm
								.isProviderEnabled(LocationManager.GPS_PROVIDER)));
		Log.d("Melvolin",
						"Network: "
								+ String.valueOf(lm
										.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));

		// Either provider alone is enough; only when both GPS and network are off does the
		// settings prompt appear.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)== false
				&& lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false) {
			buildAlertMessageNoGps();
		} else {
			if (tracking == false) {
				User user = User.LoadDetails(getActivity()
						.getApplicationContext());
				// A null user means no details were loaded, so the journey is refused.
				if (user != null) {
					ib_stopwatch.setImageResource(R.drawable.stop);
					tracking = true;
					B2Functions.MakeToast(getActivity(),
							"Starting journey");
					// The service is both started and bound; a started service keeps running after
					// unbinding, so leaving the screen does not end the journey.
					TrackerThread = new Thread("TrackerThread") {
						public void run() {
							getActivity()
									.getApplicationContext()
									.startService(
											new Intent(getActivity(),
													TrackerService.class));
						}
					};
					TrackerThread.start();
					doBindService();
				} else {
					B2Functions
							.MakeToast(getActivity(),
									"Please log in to begin a journey");

				}
			} else {
				B2Functions.MakeToast(getActivity(),
						"Already logging a journey");
			}
		}
	}



	/**
	 * Does nothing unless a journey is running; otherwise it resets the button and asks for the
	 * journey type.
	 */
	protected void StopTracking() {
		if (tracking == true) {
			B2Functions.MakeToast(getActivity(), "Stopping journey");
			ib_stopwatch.setImageResource(R.drawable.start);
			// Build Selection Dialog
			final String[] options = { "commute", "training", "leisure" };
			final String[] selectOptions = { "Commute", "Training", "Leisure" };

			ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_spinner_dropdown_item,
					selectOptions);

			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setTitle("Please select the type of journey");
			// -1 leaves no item preselected.
			ad.setSingleChoiceItems(listAdapter, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {

							dialog.dismiss();
							String option = options[position];

							logJourney(option);

						}
					});
			ad.show();
			// show() does not block, so MSG_STOP_JOURNEY is sent before the user picks a type, and
			// the chosen type follows later through logJourney.
			endJourney();
			tracking = false;
		}
	}

	void doBindService() {
		// Binds through the application context, the same context that doUnbindService unbinds
		// from.
		getActivity()
				.getApplicationContext()
				.bindService(
						new Intent(getActivity(), TrackerService.class),
						mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void CheckIfServiceIsRunning() {
		// If the service is running when the activity starts, we want to
		// automatically bind to it.
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans every running service so a journey already in progress rebinds and shows the stop
		// icon when the screen comes back.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			
			// Matched by fully qualified class name, so this string must follow the service's
			// package and class name.
			if ("com.melvolin.halfordsbikemiles.TrackerService".equals(service.service.getClassName())) {
				doBindService();
				tracking = true;
				ib_stopwatch.setImageResource(R.drawable.stop);
			}
		}
	}

	/**
	 * Sends a message that carries only its what code plus replyTo; a RemoteException is ignored.
	 */
	void sendEmptyMessage(int type) {
		if (mService != null) {
			try {
				Message msg = Message.obtain(null, type);
				msg.replyTo = mMessenger;
				mService.send(msg);
				
			} catch (RemoteException e) {
			}
		}
	}

	void doUnbindService() {
		// Unregisters first, if connected, so the service drops this Messenger, then unbinds;
		// mIsBound is cleared even if the unbind throws.
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mService != null) {
				try {
					// This client is unregistered before unbinding, so the service stops
					// replying to a dead Messenger.
					Message msg = Message.obtain(null, TrackerService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {

				}
			}

			try
			{
				
				// Any exception from unbindService is logged rather than thrown.
				getActivity().getApplicationContext().unbindService(mConnection);
			}catch(Exception e)
			{
				Log.e("PleaseCycle", "Error unbinding to Service", e);
			}
			mIsBound = false;
		}
	}

	void endJourney() {
		// Needs both the bind flag and a live connection; otherwise the stop request is dropped.
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, TrackerService.MSG_STOP_JOURNEY);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
	}

	void logJourney(String option) {
		// Sends the chosen journey type under the key "string"; dropped if not bound or not yet
		// connected.
		if (mIsBound) {
			if (mService != null) {
				try {
					Bundle b = new Bundle();
					b.putString("string", option);

					// The chosen journey type goes under the key "string".
					Message msg = Message.obtain(null, TrackerService.MSG_LOG_JOURNEY);
					msg.setData(b);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
	}

	// If the distance if updated we want to update the textView object here
	public void updateDistance(float distance) {
		// Pads to two integer digits: 3.5 formats as "3.50", length 4, so "03.50" is shown; 12.345
		// gives "12.35" and is left as is.
		String dist = String.format("%.2f", distance);
		if(dist.length() == 4)
			dist = "0" + dist;
		tv_distance.setText(dist);
	}

	public void updateTime(String timer) {
		tv_time.setText(timer);
	}

	public void updateAccuracy(float accuracy) {

		// -1 gives no bars; other values map by threshold: 150 gives one bar, 75 two, 30 three, 10
		// four. Any other negative falls into the under-20 branch and shows four bars, and a NaN
		// matches no branch and leaves the icon unchanged.
		if (accuracy == -1)
		{
			signal_strength.setImageResource(R.drawable.signal_0_bars);
		}
		else if (accuracy >= 100)
		{
			signal_strength.setImageResource(R.drawable.signal_1_bar);
		}
		else if (accuracy < 100 && accuracy >= 50)
		{
			signal_strength.setImageResource(R.drawable.signal_2_bars);		
		}
		else if (accuracy < 50 && accuracy >= 20)
		{
			signal_strength.setImageResource(R.drawable.signal_3_bars);
		}
		else if (accuracy < 20)
		{
			signal_strength.setImageResource(R.drawable.signal_4_bars);
		}

	}

	// Journey dialog
	void JourneyDialog(String json) {
		// Does nothing once the fragment has no activity.
		SherlockFragmentActivity sherlockActivity = this.getSherlockActivity();
		if (sherlockActivity != null) {
			FragmentManager f = sherlockActivity.getSupportFragmentManager();

			FragmentTransaction ft = f.beginTransaction();
			// Removing the dialog already tagged "journey" keeps only one details dialog on
			// screen.
			DialogFragment prev = (DialogFragment) f
					.findFragmentByTag("journey");
			if (prev != null) {
				ft.remove(prev);
			}
			// Putting the transaction on the back stack lets Back dismiss the dialog.
			ft.addToBackStack(null);

			// Create and show the dialog.
			DialogFragment newFragment = new JourneyDetailsDialogFragment();

			// bundle for the data dialog
			Bundle args = new Bundle();

			// The service's MSG_JOURNEY_INFO string is passed through unparsed under "json".
			args.putString("json", json);

			newFragment.setArguments(args);
			newFragment.setCancelable(true);
			newFragment.show(ft, "journey");
		}
	}

	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		// Not cancelable, so the user must answer Yes or No; Yes opens the system location
		// settings.
		builder.setMessage(
				"Your GPS seems to be disabled, do you want to enable it?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void onDestroy() {
		// Unbinding here does not stop the started service; a journey in progress keeps running
		// and is rebound on the next resume.
		doUnbindService();

		super.onDestroy();

	}
}
