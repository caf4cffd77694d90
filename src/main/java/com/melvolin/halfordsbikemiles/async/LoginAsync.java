/*
 * Signs a user in against the API in the background, either with the username and password typed
 * into the login dialog or with a Facebook profile. attach must be called before execute so the
 * dialog's activity and view are known. onPreExecute then shows a modal progress dialog and reads
 * the fields, doInBackground posts to the login or facebook-login endpoint, and onPostExecute
 * toasts the resulting message. If the fragment was marked logged in, onPostExecute also closes it
 * and shows a safety warning.
 */
package com.melvolin.halfordsbikemiles.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obleren.library.B2Functions;
import com.obleren.library.B2HTTPRequest;
import com.facebook.model.GraphUser;
import com.melvolin.halfordsbikemiles.LoginDialogFragment;
import com.melvolin.halfordsbikemiles.R;
import com.melvolin.halfordsbikemiles.models.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAsync extends AsyncTask<String, Integer, String>
{
	private FragmentActivity mActivity;
	private String           mUsername;
	private String           mPassword;
	private ProgressDialog   mDialog;
	private LoginDialogFragment mFragment;
	private View             mView;
	/**
	 * A non-null id, set only by the two-argument attach, switches checkZapp to the Facebook path.
	 */
	private String			 facebookId = null;
	private GraphUser graphUser;
	
	public void attach(LoginDialogFragment f)
	{
		mFragment = f;
		mActivity = f.getActivity();
		mView     = f.getView();
	}
	public void attach(LoginDialogFragment f, GraphUser user)
	{
		mFragment = f;
		mActivity = f.getActivity();
		mView     = f.getView();
		facebookId = user.getId();
		graphUser = user;
	}
	
	@Override
	protected String doInBackground(String... arg0)
	{
		// The message starts empty and is replaced by the server message, "Logged in" or a
		// connection error; both branches return that message.
		ReturnValues rValues = new ReturnValues("", false);
	    if (checkZapp(rValues))
			return rValues.getMessage();
		else
			return rValues.getMessage();
		}

	@Override
	protected void onPostExecute(String result)
	{
	    // Runs on the UI thread, so dismissing the dialog and showing the toast are done here
	    // rather than in doInBackground.
	    if (mDialog.isShowing())
	    	mDialog.dismiss();

	    mFragment.setLoggingin(false);
	    B2Functions.MakeToast(mActivity, result);

	    // checkZapp sets this flag only when the server reports success.
	    if (mFragment.isLoggedin())
	    {
	    	mFragment.dismiss();

    		mActivity.getSharedPreferences("TandCs", Context.MODE_PRIVATE);
    		int tandcs = 0;
    		if (tandcs < 1)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    			builder.setMessage("While we are well aware it’s hard to tear yourself away from Cycle Tracker, don’t be tempted to enter information into, or become distracted by this device while in motion or in a potentially unsafe place. Use your best judgement and follow traffic laws as Acme Cycles is not liable for any injuries or deaths arising from the use or misuse of this application. Stay safe people, stay safe. \n\nFor more on using Cycle Tracker, check out www.cycletracker.example").setTitle("Warning");

    			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int id)
    				{
    					dialog.dismiss();
    				}
    			});
    			AlertDialog dialog = builder.create();
    			dialog.show();
    		}
	    }
	}

	@Override
	protected void onPreExecute()
	{
		mDialog = new ProgressDialog(mActivity);
	    mDialog.setMessage("Logging in");
	    mDialog.setCancelable(false);
	    mDialog.setCanceledOnTouchOutside(false);
	    mDialog.show();
	    
	    // The fields are read here on the UI thread before the background work starts, because
	    // views must not be touched from doInBackground.
	    mUsername = ((EditText)mView.findViewById(R.id.username)).getText().toString();
	    mPassword = ((EditText)mView.findViewById(R.id.password)).getText().toString();
	}
	
	/**
	 * Returns whether the server reported success; the text for the user goes back through
	 * rValues.
	 */
	protected boolean checkZapp(ReturnValues rValues)
	{
		String response = null;
		if (facebookId == null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("username", mUsername));
			nameValuePairs.add(new BasicNameValuePair("password", mPassword));
			nameValuePairs.add(new BasicNameValuePair("hubId",    mActivity.getResources().getString(R.string.hubId)));
			
			try {
				response = B2HTTPRequest.HttpPostRequest(mActivity.getResources().getString(R.string.zappAPI) + "/login", nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			JSONObject userProfile = new JSONObject();
			try {
				// The profile fields are packed into one JSON string and sent as a single
				// parameter.
				userProfile.put("email", graphUser.getProperty("email").toString());
				userProfile.put("first_name", graphUser.getFirstName());
				userProfile.put("last_name", graphUser.getLastName());
			} catch (JSONException e) {
				Log.e("CycleTracker", "Error building Facebook data JSON");
			}
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("facebookId", facebookId));
			nameValuePairs.add(new BasicNameValuePair("user_profile", userProfile.toString()));
			
			try {
				response = B2HTTPRequest.HttpPostRequest(mActivity.getResources().getString(R.string.zappAPI) + "/facebook-login", nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A null response means the post threw, so a connection error is reported and false is
		// returned.
		if(response != null) {
    		rValues.setMessage(B2HTTPRequest.getMessage(response));
    		// The continue value is cast to Boolean and stored as the no-user flag.
    		rValues.setNoUser((Boolean) B2HTTPRequest.getValue(response, "continue"));

    		boolean success = B2HTTPRequest.wasSuccessful(response);
    		if(success) {
    			// The returned User object is saved before the fragment is marked logged in, so
    			// onPostExecute can close the dialog once the details are stored.
    			User user = new User();
    			user.Create(B2HTTPRequest.getObject(response, "User"), User.Zapp);
    			user.SaveDetails(mActivity.getApplicationContext());
    			mFragment.setLoggedin(true);
    			rValues.setMessage("Logged in");
    		}
    		return success;
    	} else {
			rValues.setMessage("Unable to connect login server");
			return false;
		}
	}
	
	/**
	 * Mutable holder that checkZapp fills with the user message and the no-user flag.
	 */
	public static class ReturnValues
	{
		String message;
		Boolean noUser;
		
		public ReturnValues(String message, Boolean noUser)
		{
			this.message = message;
			this.noUser = noUser;
		}
		
		public String getMessage()
		{
			return message;
		}
		
		public void setMessage(String message)
		{
			this.message = message;
		}
		
		public Boolean getNoUser()
		{
			return noUser;
		}
		
		public void setNoUser(Boolean noUser)
		{
			this.noUser = noUser;
		}
	}
}
