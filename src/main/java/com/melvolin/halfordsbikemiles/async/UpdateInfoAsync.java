/*
 * Fetches the user's totals from the "/userinfo" endpoint in the background, copies them into the
 * User, saves it, and hands it to the attached ProfileFragment. attach must run before execute.
 * The request is signed as in UpdateActivityAsync, with Id, timestamp and a SHA-1 of the two.
 */
package com.melvolin.halfordsbikemiles.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.melvolin.halfordsbikemiles.ProfileFragment;
import com.melvolin.halfordsbikemiles.R;
import com.melvolin.halfordsbikemiles.models.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoAsync extends AsyncTask<String, Integer, Boolean> {
	
	Activity mActivity;
	ProfileFragment profileFragment;
	User user;
	
	public void attach(ProfileFragment profileFragment) {
		this.mActivity = profileFragment.getActivity();
		this.profileFragment = profileFragment;
	}
	
	@Override
	protected void onPreExecute(){
		
	}
	
	@Override
	protected Boolean doInBackground(String... arg0){
    	user = User.LoadDetails(mActivity);
		
    	Long ts = System.currentTimeMillis();
    	String hash = "";
    	try {
			hash = B2Functions.sha1(user.getId().toString()+ts.toString(), "API_HASH_SECRET");
		} catch (Exception e) {
			Log.e("PleaseCycle", "Error generating hash");
			return false;
		}
		
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("Id", user.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("Ts", ts.toString()));
        nameValuePairs.add(new BasicNameValuePair("Hash", hash));
		
		String result;
		
		try {
			// Any exception, such as a network error or a missing resource, ends the task with
			// false before the user is changed.
			result = B2HTTPRequest.HttpPostRequest(mActivity.getResources().getString(R.string.zappAPI) + "/userinfo", nameValuePairs);
		} catch (Exception e) {
			Log.e("PleaseCycle", "Error getting user info");
			return false;
		}

		JSONObject userJSON;
		try {
			// Every key is required. A missing or wrongly typed key throws JSONException and
			// returns false before SaveInformation runs, though any setters that already ran stay
			// applied to the in-memory user. The two double values are narrowed to float.
			userJSON = new JSONObject(result);
			user.setJourneys(userJSON.getInt("journeyCount"));
			user.setMiles(userJSON.getInt("totalDistance"));
			user.setCarbon((float)userJSON.getDouble("co2Saved"));
			user.setCalories(userJSON.getInt("calories"));
			user.setSavings((float)userJSON.getDouble("poundsSaved"));
			user.setAvatar(userJSON.getString("avatar"));
			user.setBikeMiles(userJSON.getInt("bikeMiles"));
			user.setHubString(userJSON.getString("hubString"));
		} catch (JSONException e) {
			Log.e("PleaseCycle", "Error converting user info");
			return false;
		}
		
		user.SaveInformation(mActivity);
		
		return true;
    }
	
	/**
	 * The fragment receives the updated user only when the result is true.
	 */
	@Override
	protected void onPostExecute(Boolean result){
		if (result)
			profileFragment.updateInfo(user);
	}

	

}
