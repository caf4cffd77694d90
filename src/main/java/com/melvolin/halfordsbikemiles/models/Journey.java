/*
 * Models one journey. The JSON constructor and updateJourney both read the lowercase keys "id",
 * "date", "distance" and "bikeMiles", and updateJourney mutates an existing object in place.
 */
package com.melvolin.halfordsbikemiles.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Journey {
	
	int Id;
	String Date;
	String Distance;
	/**
	 * Boxed Integer, so it stays null until it is set or parsed.
	 */
	Integer BikeMiles;
	
	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}
	
	public String getDate() {
		return Date;
	}

	public void setDate(String date) {
		Date = date;
	}

	public String getDistance() {
		return Distance;
	}

	public void setDistance(String distance) {
		Distance = distance;
	}

	public Integer getBikeMiles() {
		return this.BikeMiles;
	}

	public void setBikeMiles(Integer miles) {
		this.BikeMiles = miles;
	}

	public Journey(){}
	
	public Journey(JSONObject jsonJourney){
		try{
			this.Id = jsonJourney.getInt("id");
			this.Date = jsonJourney.getString("date");
			this.Distance = jsonJourney.getString("distance");
			this.BikeMiles = jsonJourney.getInt("bikeMiles");
		}catch(JSONException e){
			Log.e("PleaseCycle", "Error creating journey object");
		}
	}
	
	/**
	 * A parse failure partway through leaves a mix of new and old field values, because
	 * assignments made before the failing key are not rolled back.
	 */
	public void updateJourney(JSONObject jsonJourney){
		try{
			this.Id = jsonJourney.getInt("id");
			this.Date = jsonJourney.getString("date");
			this.Distance = jsonJourney.getString("distance");
			this.BikeMiles = jsonJourney.getInt("bikeMiles");
		}catch(JSONException e){
			Log.e("PleaseCycle", "Error updating journey object");
		}
	}

}
