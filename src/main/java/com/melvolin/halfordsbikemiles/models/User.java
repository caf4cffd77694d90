/*
 * Holds the signed-in user's profile and statistics and persists them in the private "UserData"
 * SharedPreferences file. Create fills identity fields from server JSON, while SaveDetails writes
 * identity and SaveInformation writes statistics. The static LoadDetails rebuilds a User from that
 * file. It returns null unless the name, Id and Server have been stored, so a User is only
 * loadable after SaveDetails has run.
 */
package com.melvolin.halfordsbikemiles.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class User 
{

	public static int Zapp = 1;
	
	String Email;
	public int getServer() {
		return Server;
	}

	public void setServer(int server) {
		Server = server;
	}

	int Server;
	String FirstName;
	String LastName;
	Integer Id;
	Integer miles;
	Integer HubUserId;
	Integer journeys;
	Float carbon;
	Integer calories;
	Float savings;
	public String avatar;
	Integer bikeMiles;
	String hubString;
	
	public String getHubString() {
		return hubString;
	}

	public void setHubString(String hubString) {
		this.hubString = hubString;
	}
	public int getMiles() {
		return miles;
	}

	public void setMiles(int miles) {
		this.miles = miles;
	}

	public int getJourneys() {
		return journeys;
	}

	public void setJourneys(int journeys) {
		this.journeys = journeys;
	}

	public float getCarbon() {
		return carbon;
	}

	public void setCarbon(float carbon) {
		this.carbon = carbon;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public float getSavings() {
		return savings;
	}

	public void setSavings(float savings) {
		this.savings = savings;
	}

	public String getEmail() {
		return Email;
	}
	
	public void setEmail(String Email) {
		this.Email = Email;
	}
	
	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		this.FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		this.LastName = lastName;
	}
	
	public Integer getId() {
		return Id;
	}

	public void setId(int Id) {
		this.Id = Id;
	}

	
	public String getAvatar() {
		return this.avatar;
	}

	public Integer getBikeMiles() {
		return this.bikeMiles;
	}

	public void setBikeMiles(Integer miles) {
		this.bikeMiles = miles;
	}

	public User() {
	}
	
	public User(String Email, String FirstName, String LastName, int Id)
	{
		this.Email = Email;
		this.FirstName = FirstName;
		this.LastName = LastName;
		this.Id = Id;
	}
	
	/**
	 * Each value is fetched with get and cast to String, so Id and HubUserId must arrive as
	 * numeric strings such as "42"; a JSON number throws ClassCastException, which the catch logs.
	 * Because the steps run in order, a failure at HubUserId leaves the names, Id and server
	 * already set.
	 */
	public void Create(JSONObject jsonUser, int server)
	{
		try
		{
			this.FirstName = (String) jsonUser.get("FirstName");
			this.LastName = (String) jsonUser.get("LastName");
			this.Id = Integer.parseInt((String) jsonUser.get("Id"));
			this.setServer(server);
			this.HubUserId = Integer.parseInt((String) jsonUser.get("HubUserId"));
		}
		catch(Exception e)
		{
			Log.e("PleaseCycle","Exception creating user from JSON", e); 
		}
	}
	
	/**
	 * Parse errors in the string are caught here and logged, so neither overload throws to the
	 * caller.
	 */
	public void Create(String jsonUser, int server)
	{
		try
		{
			JSONObject json = new JSONObject(jsonUser);
			Create(json, server);
		}
		catch(Exception e)
		{
			Log.e("PleaseCycle","Exception creating user from String", e); 
		}
	}
	
	public void SaveDetails(Context context)
	{
		// SaveDetails and SaveInformation write different keys to the same file, so neither erases
		// the other.
		SharedPreferences settings = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("Id", Id);
		editor.putString("FirstName", FirstName);
		editor.putString("LastName", LastName);
		editor.putInt("Server", this.getServer());
		editor.putInt("HubUserId", HubUserId);
		// commit writes synchronously and returns whether the write succeeded; the result is
		// ignored here.
		editor.commit();
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void SaveInformation(Context context) {
		SharedPreferences settings = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt("miles", miles);
		editor.putInt("journeys", journeys);
		editor.putInt("calories", calories);
		editor.putFloat("carbon", carbon);
		editor.putFloat("savings", savings);
		editor.putString("avatar",this.avatar);
		editor.putInt("bikeMiles",bikeMiles);
		editor.putString("hubString", hubString);
		editor.commit();
	}
	
	/**
	 * Missing keys fall back to defaults: counters to 0, text to null, hubString to "www", and Id
	 * and Server to the sentinel -1.
	 */
	public static User LoadDetails(Context context)
	{
		User temp = new User();
		SharedPreferences settings = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
		temp.Email = settings.getString("Email", null);
		temp.FirstName = settings.getString("FirstName", null);
		temp.LastName = settings.getString("LastName", null);
		temp.Id = settings.getInt("Id", -1);
		temp.miles = settings.getInt("miles", 0);
		temp.setServer(settings.getInt("Server", -1));
		temp.HubUserId = settings.getInt("HubUserId", 0);
		temp.journeys = settings.getInt("journeys", 0);
		temp.carbon = settings.getFloat("carbon", 0);
		temp.calories = settings.getInt("calories", 0);
		temp.savings = settings.getFloat("savings", 0);
		temp.avatar = settings.getString("avatar", null);
		temp.bikeMiles = settings.getInt("bikeMiles",0);
		temp.hubString = settings.getString("hubString", "www");
		
		// For example, a file holding the names and Id 7 but no Server key yields Server -1 and
		// therefore null, so callers must null-check the result.
		if (temp.FirstName == null || temp.LastName == null || temp.Id == -1 || temp.getServer() == -1)
			temp = null;
		
		return temp;
	}
	
}
