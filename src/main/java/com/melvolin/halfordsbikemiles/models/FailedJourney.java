/*
 * Carries one failed-journey record matching the FailedJourney table columns. The JSON constructor
 * and updateFailedJourney parse the same lowercase keys, so an existing instance can be refreshed
 * in place from a later JSON payload.
 */
package com.melvolin.halfordsbikemiles.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FailedJourney {

	int Id;
	String Distance;
	String StartPoint;
	String EndPoint;
	String Type;
	
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		Id = id;
	}
	public String getDistance() {
		return Distance;
	}
	public void setDistance(String distance) {
		Distance = distance;
	}
	public String getStartPoint() {
		return StartPoint;
	}
	public void setStartPoint(String startPoint) {
		StartPoint = startPoint;
	}
	public String getEndPoint() {
		return EndPoint;
	}
	public void setEndPoint(String endPoint) {
		EndPoint = endPoint;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	
	public FailedJourney(){
		
	}
	
	/**
	 * On a missing or mistyped key the parse stops there, leaving earlier fields set and later
	 * ones null or 0, and the error is only logged.
	 */
	public FailedJourney(JSONObject jsonFailedJourney) {
		try{
			this.Id = jsonFailedJourney.getInt("id");
			this.Distance = jsonFailedJourney.getString("distance");
			this.StartPoint = jsonFailedJourney.getString("startpoint");
			this.EndPoint = jsonFailedJourney.getString("endpoint");
			this.Type = jsonFailedJourney.getString("type");
		}catch(JSONException e){
			Log.e("PleaseCycle", "Error creating journey object");
		}
	}
	
	/**
	 * Overwrites every field, Id included. On a JSONException, the fields parsed before the bad
	 * key hold the new values while the rest keep their previous ones.
	 */
	public void updateFailedJourney(JSONObject jsonFailedJourney){
		try{
			this.Id = jsonFailedJourney.getInt("id");
			this.Distance = jsonFailedJourney.getString("distance");
			this.StartPoint = jsonFailedJourney.getString("startpoint");
			this.EndPoint = jsonFailedJourney.getString("endpoint");
			this.Type = jsonFailedJourney.getString("type");
		}catch(JSONException e){
			Log.e("PleaseCycle", "Error updating journey object");
		}
	}
}
