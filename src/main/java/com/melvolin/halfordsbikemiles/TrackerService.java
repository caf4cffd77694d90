/*
 * Runs as a foreground service that tracks one journey from location fixes, keeping a stopwatch
 * and a running distance in miles, and reports both to bound clients through Messengers. Clients
 * register a reply Messenger and then get timer, distance and accuracy every 100 ms from
 * mHandler's self-repeating MSG_UPDATE_TIMER loop. Fixes start arriving once the location client
 * connects, and onLocationChanged filters each one, adds to the distance and point list and checks
 * average speed per minute. StopJourney halts the timer and the fixes. LogJourney uploads the
 * journey or stores it for a later upload, then drops every client and stops the service.
 */
package com.melvolin.halfordsbikemiles;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.melvolin.halfordsbikemiles.database.FailedJourneyDataSource;
import com.melvolin.halfordsbikemiles.models.StopWatch;
import com.melvolin.halfordsbikemiles.models.User;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the location client's connection callbacks and its fix listener itself, so onCreate
 * passes this instance for all three arguments.
 */
public class TrackerService extends Service implements
			GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Static so callers can ask isRunning() without binding; it is set once onCreate has finished
	 * setting up, and cleared in onDestroy.
	 */
	private static boolean isRunning = false;
	/**
	 * Number of over-40 mph interval averages at which LogJourney voids the journey instead of
	 * uploading it: with 3, the third such minute voids it.
	 */
	private static final int MAX_FOULS = 3;
	/**
	 * Total accepted distance in miles from calculateDistance; LogJourney treats 0 as nothing
	 * measured.
	 */
	private Double distance;
	private android.location.LocationListener locationListener;
	/**
	 * Last accepted fix; null until the first one, so the first fix adds no distance.
	 */
	private Location currentLocation;
	/**
	 * Counted in onLocationChanged each time a minute's average speed exceeds 40 mph.
	 */
	private int journeyFouls;
	private LocationRequest locationrequest;
	private LocationClient locationclient;
	private LocationManager lm;
	/**
	 * Accuracy of the latest fix, accepted or not, which is sent to clients; onCreate sets it to
	 * -1 until a fix arrives.
	 */
	private float accuracy;
	
	/**
	 * Journey type posted as Type and stored with a failed journey; MSG_LOG_JOURNEY replaces it
	 * with the client's string.
	 */
	private String type = "commute";
	
	/**
	 * Milliseconds between MSG_UPDATE_TIMER pushes to clients.
	 */
	final int REFRESH_RATE = 100;
	/**
	 * Reply Messengers of registered clients: added and removed by IncomingHandler, pruned when a
	 * send fails, and emptied at the end of LogJourney.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Message codes shared with clients, some as requests to this service and some as replies; any
	 * data rides in a Bundle under "float" or "string".
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_DISTANCE = 3;	
    static final int MSG_START_TIMER = 4;
    static final int MSG_STOP_TIMER = 5;
    static final int MSG_UPDATE_TIMER = 6;
    static final int MSG_UPDATE_ACCURACY = 7;
    static final int MSG_JOURNEY_INFO = 8;
    static final int MSG_STOP_JOURNEY = 9;
    static final int MSG_LOG_JOURNEY = 10;
    static final int MSG_SHOW_ALERT = 11;
    static final int MSG_FAILED = 12;
    static final int MSG_UNBIND = 13;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through this Messenger, whose messages go to
        // IncomingHandler.
        return mMessenger.getBinder();
    }
    
    class IncomingHandler extends Handler
    { 
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // A new client gets the current timer, distance and accuracy at once instead
                    // of waiting for the next tick.
                    mClients.add(msg.replyTo);
                    sendStringToUI(timer.getElapsedTime("HH : mm : ss"), MSG_UPDATE_TIMER);
                    // The double distance passes through its decimal string to become the float
                    // that sendMessageToUI carries.
                    sendMessageToUI(Float.parseFloat(Double.toString(distance)), MSG_SET_DISTANCE);
                    sendMessageToUI(accuracy, MSG_UPDATE_ACCURACY);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_STOP_JOURNEY:
                	// Only halts the timer and location updates; the service keeps running until
                	// MSG_LOG_JOURNEY.
                	StopJourney();
                	break;
                case MSG_LOG_JOURNEY:
                	type = msg.getData().getString("string");
                	// LogJourney posts over HTTP, so it runs on a thread of its own and the main
                	// thread stays free.
                	new HandlerThread("LogJourney") {
                		@Override
                		protected void onLooperPrepared() {
                			LogJourney();
                			// This looper shows and hides LogJourney's toasts, so it quits only once
                			// the longest (3.5 s) is over.
                			new Handler().postDelayed(new Runnable() {
                				public void run() {
                					quit();
                				}
                			}, 5000);
                		}
                	}.start();
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Sends one float under the key "float" with the given message code to each registered client;
     * it carries accuracy as well as distance.
     */
    private void sendMessageToUI(float distance, int message) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Bundle b = new Bundle();
                b.putFloat("float", distance);
                Message msg = Message.obtain(null, message);
                msg.setData(b);
                mClients.get(i).send(msg);
            }
            catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    }       
    
    /**
     * Same as sendMessageToUI but with a string under the key "string"; LogJourney uses it for
     * results, alerts and MSG_UNBIND.
     */
    public void sendStringToUI(String string, int message) {
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Bundle b = new Bundle();
                b.putString("string", string);
                Message msg = Message.obtain(null, message);
                msg.setData(b);
                mClients.get(i).send(msg);
            }
            catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                mClients.remove(i);
            }
        }
    } 

    /**
     * Drives the stopwatch and the client refresh loop on the thread that created the service.
     */
    Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch(msg.what)
           {         
           case MSG_START_TIMER:
             timer.start();//Start Timer
             // Starts the self-repeating update loop handled in the next case.
             mHandler.sendEmptyMessage(MSG_UPDATE_TIMER);//Add Message
             
             break;    

           case MSG_UPDATE_TIMER:
             sendStringToUI(timer.getElapsedTime("HH : mm : ss"), MSG_UPDATE_TIMER);
             sendMessageToUI(Float.parseFloat(Double.toString(distance)), MSG_SET_DISTANCE);
             sendMessageToUI(accuracy, MSG_UPDATE_ACCURACY);
             
	           // Re-posting itself keeps updates flowing every REFRESH_RATE ms until
	           // MSG_STOP_TIMER or LogJourney removes the queued message.
	           mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER,
	                          REFRESH_RATE);//Add Next Message

           break;

           case MSG_STOP_TIMER:
             // Removing the queued tick first ends the loop, so the values sent below are the last
             // ones clients get.
             mHandler.removeMessages(MSG_UPDATE_TIMER);// No more updates.
             timer.stop();//Stop Timer
             sendStringToUI(timer.getElapsedTime("HH : mm : ss"), MSG_UPDATE_TIMER);
             sendMessageToUI(Float.parseFloat(Double.toString(distance)), MSG_SET_DISTANCE);        
              
           break;
           }
      }
    };
    

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		// Permits everything on the main thread, network calls included; LogJourney posts
		// from a thread of its own.
		if (Build.VERSION.SDK_INT>9) 
		{
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
		
		// Resets every per-journey value, so each created instance starts a new journey from zero.
		currentLocation = null;
		distance = 0.0;
		lastUpdatedTime = 0.0;
		previousAverageTime = 0.0;
		accuracy = -1;
		journeyFouls = 0;
		mLocationList = new ArrayList<Location>();
		intervalSpeeds = new ArrayList<Double>();
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		timer = new StopWatch();
		// The timer starts when mHandler processes this message, after onCreate returns.
		mHandler.sendEmptyMessage(MSG_START_TIMER);
		
		// Fixes are requested only in onConnected, once this connect succeeds.
		locationclient = new LocationClient(this, this, this); 
		locationclient.connect();
        
		createNotification();
		
		isRunning = true;
		super.onCreate();
	}

	private void createNotification() {
        // The ongoing notification bound to startForeground starts at 0.00 miles.
        Notification.Builder notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_notification).setTicker("Journey Tracker started").setWhen(System.currentTimeMillis());
        
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
        notification.setContentTitle("Currently logging journey").setContentText("Distance travelled : " + String.format("%.2f", distance) + " miles").setContentIntent(pendingIntent);
        
        startForeground(TRACKING_NOTIFICATION, notification.getNotification());
	}	
	
	private void updateNotification() {
		// Rebuilds the notification with the current distance and posts it under the same id,
		// replacing the one from createNotification; called after each accepted fix.
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_notification).setTicker("Journey Tracker started").setWhen(System.currentTimeMillis());
		
		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setClass(getApplicationContext(), MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		notification.setContentTitle("Currently logging journey").setContentText("Distance travelled : " + String.format("%.2f", distance) + " miles").setContentIntent(pendingIntent);
		
		mNotificationManager.notify(TRACKING_NOTIFICATION, notification.getNotification());
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed; the intent and
		// startId are not used.
		return START_STICKY;
	}

	
	/**
	 * Shared id, so each updateNotification replaces the single tracking notification.
	 */
	static final int TRACKING_NOTIFICATION = 1;

	public static boolean isRunning(){
		return isRunning;
	}

	public void StopJourney() {
		mHandler.sendEmptyMessage(MSG_STOP_TIMER);
		// Removes the listener registered in onConnected; the timer stop is queued while this runs
		// at once.
		locationclient.removeLocationUpdates(this);
	}
	
	public void LogJourney() {
		// A non-zero distance needs at least two accepted fixes, so the first and last entries of
		// mLocationList read below exist. With no distance or MAX_FOULS reached, a toast says why
		// nothing is logged.
		if(distance != 0 && journeyFouls < MAX_FOULS){
		
			// Each recorded fix becomes {timestamp, coords:{latitude, longitude, accuracy}}; a fix
			// that fails to encode is logged and left out.
			JSONArray gpsQueue = new JSONArray();
			for(Location l : mLocationList)
			{
				JSONObject coords = new JSONObject();
				JSONObject point = new JSONObject();
				try {
					point.put("timestamp",l.getTime());
					coords.put("latitude",l.getLatitude());
					coords.put("longitude",l.getLongitude());				
					coords.put("accuracy",l.getAccuracy());
					point.put("coords", coords);
					gpsQueue.put(point);
				} catch (Exception e) {
                    Log.e("PleaseCycle", "Exception encoding JSON data", e);
                }
			}
			
			User user = User.LoadDetails(this.getApplicationContext());
	        Long timestamp = System.currentTimeMillis();
	        String idString = user.getId().toString();
	        String tsString = timestamp.toString();
	        // Converts miles back to metres: 1.24 miles gives 1240 / 0.62 = 2000.0. The same
	        // expression is posted as Distance and stored on failure.
	        String distanceString = Double.valueOf((distance*1000)/.62).toString();
	        // The id, timestamp and distance strings, in that order, form both the hashed text and
	        // the salt parts.
	        String hashString = idString + tsString + distanceString;
	        ArrayList<String> saltParts = new ArrayList<String>();
	        saltParts.add(idString);
	        saltParts.add(tsString);
	        saltParts.add(distanceString);
	        
	        String key = null;
	        try {
	        	key = B2Functions.getSalt(saltParts);
	        	// Line breaks are stripped from the salt before it keys the hash.
	        	key = key.replaceAll("(\\r|\\n)", "");	
			} catch (Exception e) {
				Log.e("PleaseCycle", "Error generating salt");
			}

	        String fullHash = null;
	        try {
	            fullHash = B2Functions.sha1(hashString, key);
			} catch (Exception e) {
				Log.e("PleaseCycle", "Error generating hash");
			}
	        
	        // Id, Ts, Hash and Source come first; the rest are added inside the try, so an
	        // exception there leaves response null.
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);           
	        nameValuePairs.add(new BasicNameValuePair("Id",user.getId().toString()));
	        nameValuePairs.add(new BasicNameValuePair("Ts",timestamp.toString()));
	        nameValuePairs.add(new BasicNameValuePair("Hash",fullHash));
	        nameValuePairs.add(new BasicNameValuePair("Source","Android"));           

	        String response = null;
	        Resources res = getResources();
	        JSONObject startPoint = new JSONObject();
	        JSONObject endPoint = new JSONObject();
	        try
	        {
	        	startPoint.put("latitude", mLocationList.get(0).getLatitude());
	        	startPoint.put("longitude", mLocationList.get(0).getLongitude());
	        	endPoint.put("latitude", mLocationList.get(mLocationList.size() - 1).getLatitude());
	        	endPoint.put("longitude", mLocationList.get(mLocationList.size() - 1).getLongitude());
	        	
		        nameValuePairs.add(new BasicNameValuePair("Distance", Double.valueOf((distance*1000)/.62).toString()));        
		        nameValuePairs.add(new BasicNameValuePair("StartPoint", startPoint.toString()));
		        nameValuePairs.add(new BasicNameValuePair("EndPoint", endPoint.toString()));
		        nameValuePairs.add(new BasicNameValuePair("Type", type));
		        
	            // Blocking POST; on an IOException or any other exception response stays null.
	            response = B2HTTPRequest.HttpPostRequest(res.getString(R.string.zappAPI) + "/submitjourney", nameValuePairs);  
	        }
	        catch (IOException e)
	        {
	            Log.w("PleaseCycle", "Unable to contact API");
	        }
	        catch (Exception e)
	        {
                Log.e("PleaseCycle", "Error posting", e);
	        }
	        
			//if everything went smoothly, begin a fire and forget post of the timestamp / GPS queue
			if(B2HTTPRequest.wasSuccessful(response)){
		        // The server's Journey object goes to clients as a JSON string under
		        // MSG_JOURNEY_INFO.
		        JSONObject journey_details = B2HTTPRequest.getObject(response, "Journey");
		        sendStringToUI(journey_details.toString(), MSG_JOURNEY_INFO);
		        
		        Integer journeyId = null;
		        try {
					journeyId = journey_details.getInt("Id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The GPS trace is posted only when the user's server is User.Zapp; its hash
				// covers the journey id, timestamp and queue.
				if(user.getServer() == User.Zapp)
				{
					try {
						fullHash = B2Functions.sha1(journeyId.toString() + timestamp.toString() + gpsQueue.toString(), "YOUR_GPS_HASH_SECRET");
					} catch (Exception e) {
						Log.e("PleaseCycle", "Error generating hash");
					}

					List<NameValuePair> gpsNameValuePairs = new ArrayList<NameValuePair>(2);     
					gpsNameValuePairs.add(new BasicNameValuePair("JourneyId", journeyId.toString()));
					gpsNameValuePairs.add(new BasicNameValuePair("GpsQueue", gpsQueue.toString()));
					gpsNameValuePairs.add(new BasicNameValuePair("Ts", timestamp.toString()));
					gpsNameValuePairs.add(new BasicNameValuePair("Hash", fullHash));
					try
					{
						// The response is not read; failures are only logged.
						B2HTTPRequest.HttpPostRequest(res.getString(R.string.zappAPI) + "/submitgpsdata", gpsNameValuePairs); //fire and forget
					}
					catch (IOException e)
					{
						Log.w("PleaseCycle", "Unable to contact API");
					}
					catch (Exception e)
					{
						Log.e("PleaseCycle", "Error posting", e);
					}
				}
			} else {
				//store the journey and its GPS data for a later upload
				String message = B2HTTPRequest.getMessage(response);
				// With a server message it is shown as a long toast and nothing is stored; only
				// without one is the journey saved for a later upload.
				if(message != null){
					B2Functions.MakeLongToast(this, message);
				} else {
					sendStringToUI("It appears you aren't connected to a network right now, so we couldn't upload your journey data.\n\nDon't worry! We'll store your trip on the app and try again when you next connect to signal / WiFi.\n\nYou can continue to log journeys as normal in the mean time.", MSG_SHOW_ALERT);
					// The row keeps the same Distance, Type, StartPoint and EndPoint as the
					// upload; the GPS queue goes to a file named by the row id.
					FailedJourneyDataSource failedJourneyDS = new FailedJourneyDataSource(this);
					failedJourneyDS.open();
					ContentValues values = new ContentValues();
					values.put("Distance", Double.valueOf((distance*1000)/.62).toString());
					values.put("Type", type);
					values.put("StartPoint", startPoint.toString());
					values.put("EndPoint", endPoint.toString());
					long failedJourneyId = failedJourneyDS.createJourney(values);
					failedJourneyDS.close();
					
					// A positive row id means the insert worked; only then are clients sent
					// MSG_FAILED and the GPS file written.
					if(failedJourneyId > 0){
						sendStringToUI("", MSG_FAILED);
						
				        try {
				        	// Row 7 gives gps-7.data; Locale.UK keeps the digits ASCII whatever
				        	// the device locale. MODE_APPEND adds to any existing file of that
				        	// name.
				        	String gpsFile = String.format(Locale.UK, "gps-%d.data", failedJourneyId);
							FileOutputStream fos = openFileOutput(gpsFile, MODE_APPEND);
							fos.write(gpsQueue.toString().getBytes());
							fos.close();
				        }
				        catch (Exception e)
				        {
				            Log.e("PleaseCycle", "Exception saving gps data to file", e);
				        } 
					}
				}
			}
		} else
        {
        	if(journeyFouls >= MAX_FOULS)
        	{
    			B2Functions.MakeToast(this, "It appears your average speed was over 40mph, which means you're either Chris Boardman or not travelling on two-wheels.\n\nIf you are indeed Chris Boardman then do let us know, otherwise we've unfortunately had to void this journey.");
        	}
        	else {
	    			B2Functions.MakeToast(this, "No distance measured, journey not logged");
        	}
    	}
		// Clients are told to unbind and then forgotten, and all pending handler work, the timer
		// loop included, is dropped before the service stops itself.
		sendStringToUI("", MSG_UNBIND);
		for (int i=mClients.size()-1; i>=0; i--) {
             mClients.remove(i);
         }
		mHandler.removeCallbacksAndMessages(null);
    	stopForeground(true);
        stopSelf();
	}
	 
	@Override
	public void onDestroy() {
		// LogJourney without StopJourney would leave the updates on: they end here, with the
		// client's connection.
		locationclient.removeLocationUpdates(this);
		locationclient.disconnect();
		isRunning = false;
		super.onDestroy();	
	}
	
	/**
	 * Returns miles between two fixes by the haversine formula: fixes 0.01 degrees of latitude
	 * apart give about 1.112 km, times 0.62 is about 0.689 miles.
	 */
	protected double calculateDistance(Location start, Location finish) {
        // Earth radius in km; radMod converts degrees to radians.
        double R = 6371;
        double radMod = Math.PI / 180;
        double dLat = (finish.getLatitude() - start.getLatitude())*radMod;
        double dLon = (finish.getLongitude() - start.getLongitude())*radMod;
        
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                        Math.cos(start.getLatitude()*radMod) * Math.cos(finish.getLatitude()*radMod) *
                        Math.sin(dLon/2) * Math.sin(dLon/2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

		// haversine distance in km, converted to miles
		return ((R * c) * 0.62);
	}
	/**
	 * Journey stopwatch; its elapsed seconds time each fix in onLocationChanged and its formatted
	 * time goes to clients.
	 */
	private StopWatch timer;
	/**
	 * Elapsed stopwatch seconds at the last accepted fix, used for each segment's time.
	 */
	private Double lastUpdatedTime;
	/**
	 * Elapsed seconds when interval speeds were last averaged.
	 */
	private Double previousAverageTime;
	/**
	 * Each accepted fix in order; the first and last give StartPoint and EndPoint, and all of them
	 * form the GPS queue.
	 */
	private List<Location> mLocationList;
	/**
	 * Speeds in mph of the segments counted since the last interval check.
	 */
	private List<Double> intervalSpeeds;
	

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		locationrequest = LocationRequest.create();
		// Asks for a high-accuracy fix about every 5 seconds, with this service as the listener
		// that StopJourney and onDestroy remove.
		locationrequest.setInterval(5000);
		locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);  
		locationclient.requestLocationUpdates(locationrequest, this); 
	}

	@Override
	public void onDisconnected() {
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Accuracy is stored before the filter, so clients see it even for fixes that are dropped.
		accuracy = location.getAccuracy();
    	// Fixes whose accuracy radius is over 50 metres are ignored entirely: no distance, no
    	// point and no notification update.
    	if(accuracy <= 50){
    		if(currentLocation != null){
    			// Segment time is stopwatch seconds since the previous accepted fix, turned into
    			// hours so distance over time gives mph.
    			Double currentTimer = (double)timer.getElapsedTimeSecs();
    			Double thisTimeBetween = currentTimer - lastUpdatedTime;
    			Double hoursBetween = thisTimeBetween / 3600;
    			Double distanceTravelled = calculateDistance(currentLocation, location);
	    		// A segment counts only with positive time and under 61 mph: 0.05 miles in 5 s is
	    		// 0.05 / (5/3600) = 36 mph and is added, while 0.1 miles in 5 s is 72 mph and is
	    		// not.
	    		if(thisTimeBetween > 0 && (distanceTravelled / hoursBetween) < 61){
	    			distance += calculateDistance(currentLocation, location);
	    			// Each counted segment's speed in mph feeds the interval average below.
	    			intervalSpeeds.add(distanceTravelled / hoursBetween);
	    		}
    			if(currentTimer - previousAverageTime > 60){ //check average speeds over intervals of at least a minute
    				Double intervalAverage = 0.0;
    				for(Double tempSpeed : intervalSpeeds)
    					intervalAverage += tempSpeed;
    				// If no segment was counted this minute the list is empty and 0.0 / 0 gives
    				// NaN, which fails the > 40 test, so no foul is recorded.
    				intervalAverage = intervalAverage / intervalSpeeds.size();
    				if(intervalAverage > 40){
    					journeyFouls++; //if the average speed over last interval is above 40 mph, warn user of potentially invalid journey
    					B2Functions.MakeToast(this, "You're averaging over 40mph, are you sure you're only cycling?");
    				}
    				// The next interval starts empty and is timed from this fix.
    				intervalSpeeds.clear();
    				previousAverageTime = currentTimer;
    			}
    		}
    		// The fix becomes the new reference even when its segment was rejected, so a jump that
    		// was too fast is skipped rather than carried into the next segment.
    		currentLocation = location;
    		mLocationList.add(currentLocation);
    		lastUpdatedTime = (double) timer.getElapsedTimeSecs();
    		
    		updateNotification();
    	}
		
	}
}
