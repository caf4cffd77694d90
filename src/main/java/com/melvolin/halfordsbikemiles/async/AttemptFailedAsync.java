/*
 * Retries journey uploads that failed earlier, working on a background thread. For each stored
 * journey, while a network is connected or connecting, it posts the distance, end points and type,
 * signed with a salted hash of the user id, timestamp and distance. When that post succeeds, it
 * removes the journey from the failed-journey store and sends the last line of the journey's saved
 * GPS file to a second endpoint. Each journey tried while online publishes progress, which
 * refreshes the activity's failed list with true; completion refreshes it once more with false.
 */
package com.melvolin.halfordsbikemiles.async;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.melvolin.halfordsbikemiles.MainActivity;
import com.melvolin.halfordsbikemiles.R;
import com.melvolin.halfordsbikemiles.database.FailedJourneyDataSource;
import com.melvolin.halfordsbikemiles.models.FailedJourney;
import com.melvolin.halfordsbikemiles.models.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AttemptFailedAsync extends AsyncTask<Integer, Integer, Boolean>
{
	protected MainActivity  mActivity;
	/**
	 * Journeys to retry; the loop only reads this list, while stored rows are deleted through the
	 * data source.
	 */
	protected List<FailedJourney> mJourneys; 
	
	public AttemptFailedAsync(MainActivity activity, List<FailedJourney> journeys)
	{
		mActivity  = activity;
		mJourneys  = journeys;
	}
	
	@Override
	protected Boolean doInBackground(Integer... params)
	{
		// The user is loaded once, and its id is shared by every request in this run.
		User user = User.LoadDetails(mActivity.getApplicationContext());
		
		// One timestamp serves the whole batch, so every journey post and GPS post in a run
		// carries the same Ts and hashes over it.
		Long timestamp = System.currentTimeMillis();
		String idString = user.getId().toString();
		String tsString = timestamp.toString();
		
		Resources res = mActivity.getResources();
		
		for (FailedJourney journey : mJourneys)
		{
			// Connectivity is checked again for each journey, so a lost connection skips the rest,
			// and those rows stay stored for a later run.
			ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			Boolean network;
			
			if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())
				network = true;
			else
				network = false;					

			if (network)
			{
				String distanceString = journey.getDistance();
				
				// The parts are joined with no separator, so id 42, ts 1000 and distance "5.2"
				// give "4210005.2"; the same three parts also build the salt.
				String toHash = idString + tsString + distanceString;
				
				String hash   = null;			
				String salt   = null;
		        
		        ArrayList<String> saltParts = new ArrayList<String>();
				saltParts.add(idString);
				saltParts.add(tsString);
				saltParts.add(distanceString);
			
				try
		        {
					salt = B2Functions.getSalt(saltParts);
					// Carriage returns and line feeds are stripped from the salt before it goes
					// into the hash.
					salt = salt.replaceAll("(\\r|\\n)", "");
		        } catch (Exception e) {
					Log.e("PleaseCycle", "Error generating salt");
				}
				        			
				try
		        {
					hash = B2Functions.sha1(toHash, salt);
		        } catch (Exception e) {
					Log.e("PleaseCycle", "Error generating hash");
				}			
			
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
				nameValuePairs.add(new BasicNameValuePair("Id",   user.getId().toString()));
				nameValuePairs.add(new BasicNameValuePair("Ts",   timestamp.toString()));		
				nameValuePairs.add(new BasicNameValuePair("Hash", hash));		
				nameValuePairs.add(new BasicNameValuePair("Source", "Android"));
		
				String response = null;
				
				try
				{
					// Add data and get journey id
					nameValuePairs.add(new BasicNameValuePair("Distance",   journey.getDistance()));
					nameValuePairs.add(new BasicNameValuePair("StartPoint", journey.getStartPoint()));		
					nameValuePairs.add(new BasicNameValuePair("EndPoint",   journey.getEndPoint()));		
					nameValuePairs.add(new BasicNameValuePair("Type",       journey.getType()));		

					// The URL is the API base string resource plus /submitjourney; any exception
					// leaves response null.
					response = B2HTTPRequest.HttpPostRequest(res.getString(R.string.zappAPI) +"/submitjourney", nameValuePairs); 
				} 
				catch (IOException e) {
					Log.w("PleaseCycle", "Unable to contact API");
				}
				catch (Exception e) {
					Log.e("PleaseCycle", "Error posting", e);
				}
				
				// If successful, the response holds the journey to post gps data to
				if (B2HTTPRequest.wasSuccessful(response))
				{
					// The stored row is deleted as soon as the journey post succeeds, before the
					// GPS upload, so the GPS post is never retried with it.
					FailedJourneyDataSource db = new FailedJourneyDataSource(mActivity);
					db.open();
					db.deleteJourney(journey.getId());
					db.close();
					
					JSONObject    journey_details = B2HTTPRequest.getObject(response, "Journey");
					
					Integer journey_id = null;
					try
					{
						journey_id = journey_details.getInt("Id");						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					// Read the stored gps points from file and send the last line
					String gpsData = null;
					
					// The file name uses the local stored id, so id 7 gives gps-7.data; the fixed
					// locale keeps the digits in one form whatever the device language.
					String fileName = String.format(Locale.UK, "gps-%d.data", journey.getId());
					
					try
		            {
						BufferedReader in = new BufferedReader(new InputStreamReader(mActivity.openFileInput(fileName)));
						String line = in.readLine();
					    // Only the final line survives the loop; an empty or unreadable file
					    // leaves gpsData null and skips the GPS post.
					    while (line != null)
					    { 
					    	gpsData = line;
					    	line = in.readLine();
					    }
					    in.close();
		            } 
		            catch (Exception e2)
					{
						Log.e("PleaseCycle", "BufferedReader", e2);
					}
										
					if (gpsData != null)
					{
						// The file is deleted before the post, whatever the post's outcome.
						mActivity.deleteFile(fileName);
						
						try
			            {
							// This hash uses the server's journey id, not the local one, together
							// with the shared timestamp and the GPS line.
							toHash = journey_id.toString() + timestamp.toString() + gpsData;
							hash = B2Functions.sha1(toHash, "YOUR_GPS_HASH_SECRET");
			            } catch (Exception e2) {
							Log.e("PleaseCycle", "Error generating hash");
						}
						
						nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("JourneyId", journey_id.toString()));						
						nameValuePairs.add(new BasicNameValuePair("GpsQueue",  gpsData));
						nameValuePairs.add(new BasicNameValuePair("Ts",        timestamp.toString()));		
						nameValuePairs.add(new BasicNameValuePair("Hash",      hash));		

						try
						{
							response = B2HTTPRequest.HttpPostRequest(res.getString(R.string.zappAPI) +"/submitgpsdata", nameValuePairs); 
						} 
						catch (IOException e1) {
							Log.w("PleaseCycle", "Unable to contact API");
						}
						catch (Exception e1) {
							Log.e("PleaseCycle", "Error posting", e1);
						}
					}		
					}
				// Fires once for each journey tried while online, whether or not its posts
				// succeeded.
				publishProgress(1);
			}
	    }
	    
	    return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		
		// Runs on the UI thread after the loop, as the final refresh.
		mActivity.updateFailed(false);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) 
	{
		super.onProgressUpdate(values);
		
		mActivity.updateFailed(true);
	}

}
