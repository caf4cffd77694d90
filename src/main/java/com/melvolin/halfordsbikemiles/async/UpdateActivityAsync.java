/*
 * Refreshes the locally stored recent journeys, badges and goals from a web API in the background,
 * then tells the attached ActivityFragment to redraw. attach must run before execute, because
 * doInBackground needs mActivity for resources, the user and the data sources. doInBackground
 * signs one request body (user Id, timestamp, SHA-1 hash) and posts it to three endpoints in turn.
 * Each Update method replaces its whole table with the array it gets back. The Boolean result goes
 * to onPostExecute on the UI thread.
 */
package com.melvolin.halfordsbikemiles.async;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.melvolin.halfordsbikemiles.ActivityFragment;
import com.melvolin.halfordsbikemiles.R;
import com.melvolin.halfordsbikemiles.database.BadgeDataSource;
import com.melvolin.halfordsbikemiles.database.GoalDataSource;
import com.melvolin.halfordsbikemiles.database.JourneyDataSource;
import com.melvolin.halfordsbikemiles.models.Badge;
import com.melvolin.halfordsbikemiles.models.Goal;
import com.melvolin.halfordsbikemiles.models.Journey;
import com.melvolin.halfordsbikemiles.models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivityAsync extends AsyncTask<String, Integer, Boolean> {
	
	/**
	 * Set only by attach and null until it runs, so a task that was never attached fails in
	 * doInBackground.
	 */
	Activity mActivity;
	ActivityFragment mParent;
	User user;
	
	@Override
	protected Boolean doInBackground(String... arg0){
    	user = User.LoadDetails(mActivity);
		
    	// One timestamp value feeds both the hash input and the Ts field, so the two always match.
    	Long ts = System.currentTimeMillis();
    	String hash = "";
    	try {
			// The hash input is the Id text followed directly by the timestamp text: Id 42 and ts
			// 1000 give "421000". A null user or Id throws inside this try as well, so any failure
			// here returns false before any request is sent.
			hash = B2Functions.sha1(user.getId().toString()+ts.toString(), "API_HASH_SECRET");
		} catch (Exception e) {
			Log.e("PleaseCycle", "Error generating hash");
			return false;
		}
		
    	// These three pairs are reused unchanged for all three posts below.
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("Id", user.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("Ts", ts.toString()));
        nameValuePairs.add(new BasicNameValuePair("Hash", hash));
		
		// The three updates run in this order, each with its own request. Their boolean results
		// are not read, so the task result is false only when the hash step fails.
		UpdateRecentJourneys(nameValuePairs);
		UpdateBadges(nameValuePairs);
		UpdateGoals(nameValuePairs);
		
		return true;
    }
	
	/**
	 * Posts to "/goals" under the base URL from the zappAPI string resource and expects a JSON
	 * array. A network, resource or JSON error returns false.
	 */
	private boolean UpdateGoals(List<NameValuePair> nameValuePairs) {
		JSONArray goalsArray;
		String response;
		
		try {
			response = B2HTTPRequest.HttpPostRequest(mActivity.getResources().getString(R.string.zappAPI) + "/goals", nameValuePairs);
			Log.d("PleaseCycle goals", response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			goalsArray = new JSONArray(response);
		} catch (JSONException e) {
			Log.e("PleaseCycle", "Error creating JSON from response");
			e.printStackTrace();
			return false;
		}
		
		int numGoals;
		numGoals = goalsArray.length();
		
		// The table is emptied only after the response has parsed as an array, so a failed request
		// or bad JSON leaves the old goals in place. An empty array leaves the table empty.
		GoalDataSource goalDS = new GoalDataSource(this.mActivity);
		goalDS.open();
		goalDS.emptyGoals();
		
		for (int i = 0; i < numGoals; i++){
			JSONObject goalObject = null;
			Goal g;
			ContentValues values;
			
			try {
				goalObject = goalsArray.getJSONObject(i);
			} catch (JSONException e) {
				Log.e("PleaseCycle", "Error getting goal from Goal array");
				return false;
			}
			
			// Each element becomes a Goal and is copied into ContentValues under the keys that
			// GoalDataSource.createGoal builds its INSERT from. "Id" must be present.
			g = new Goal(goalObject);
			
			// Create ContentValues object with the information about the goal
			values = new ContentValues();
			values.put("Id", g.getId());
			values.put("Title", g.getTitle());
			values.put("Description", g.getDescription());
			values.put("Target", g.getTarget());
			values.put("Progress", g.getProgress());
			
			goalDS.createGoal(values);
		}
		
		goalDS.close();
		return true;
	}

	/**
	 * Same flow as UpdateGoals, against "/badges", adding ImageUrl, Earned and EarnedDate to each
	 * row.
	 */
	private boolean UpdateBadges(List<NameValuePair> nameValuePairs) {
		JSONArray badgesArray;
		String response;
		
		try {
			response = B2HTTPRequest.HttpPostRequest(mActivity.getResources().getString(R.string.zappAPI) + "/badges", nameValuePairs);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			badgesArray = new JSONArray(response);
		} catch (JSONException e) {
			Log.e("PleaseCycle", "Error creating JSON from response");
			e.printStackTrace();
			return false;
		}
		
		int numBadges;
		numBadges = badgesArray.length();
		
		BadgeDataSource badgeDS = new BadgeDataSource(this.mActivity);
		badgeDS.open();
		badgeDS.emptyBadges();
		
		for (int i = 0; i < numBadges; i++){
			JSONObject badgeObject = null;
			Badge b;
			ContentValues values;
			
			try {
				badgeObject = badgesArray.getJSONObject(i);
			} catch (JSONException e) {
				Log.e("PleaseCycle", "Error getting badge from Badge array");
				return false;
			}
			
			b = new Badge(badgeObject);
			
			// Create ContentValues object with the information about the badge
			values = new ContentValues();
			values.put("Id", b.getId());
			values.put("Title", b.getTitle());
			values.put("Description", b.getDescription());
			values.put("ImageUrl", b.getImageUrl());
			values.put("Progress", b.getProgress());
			values.put("Earned", b.getEarned());
			values.put("EarnedDate", b.getEarnedDate());
			
			badgeDS.createBadge(values);
		}
		
		badgeDS.close();
		return true;
	}

	/**
	 * Same flow against "/recentjourneys", storing Id, Date, Distance and BikeMiles for each
	 * journey.
	 */
	private boolean UpdateRecentJourneys(List<NameValuePair> nameValuePairs) {
		JSONArray journeysArray;
		String response;
		
		try {
			response = B2HTTPRequest.HttpPostRequest(mActivity.getResources().getString(R.string.zappAPI) + "/recentjourneys", nameValuePairs);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			journeysArray = new JSONArray(response);
		} catch (JSONException e) {
			Log.e("PleaseCycle", "Error creating JSON from response");
			e.printStackTrace();
			return false;
		}
		
		int numJourneys;
		numJourneys = journeysArray.length();
		
		JourneyDataSource journeyDS = new JourneyDataSource(this.mActivity);
		journeyDS.open();
		journeyDS.emptyJourneys();
		
		for (int i = 0; i < numJourneys; i++){
			JSONObject journeyObject = null;
			Journey j;
			ContentValues values;
			
			try {
				journeyObject = journeysArray.getJSONObject(i);
			} catch (JSONException e) {
				Log.e("PleaseCycle", "Error getting journey from Journey array");
				return false;
			}
			
			j = new Journey(journeyObject);
			
			// Create ContentValues object with the information about the journey
			values = new ContentValues();
			values.put("Id", j.getId());
			values.put("Date", j.getDate());
			values.put("Distance", j.getDistance());
			values.put("BikeMiles", j.getBikeMiles());
			
			journeyDS.createJourney(values);
		}
		
		journeyDS.close();
		return true;
	}
	
	@Override
	protected void onPreExecute(){
		
	}
	
	/**
	 * The fragment is asked to refresh only when the result is true.
	 */
	@Override
	protected void onPostExecute(Boolean result){
		if (result)
			mParent.updateActivity();
	}

	/**
	 * Supplies the fragment to notify and its Activity, which serves as the Context for resources,
	 * user loading and the databases.
	 */
	public void attach(ActivityFragment activityFragment) {
		mParent = activityFragment;
		mActivity = activityFragment.getActivity();
	}

}
