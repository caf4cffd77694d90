/*
 * Holds one badge row as plain fields that mirror the Badge table columns. It is filled either
 * through setters or by the JSON constructor, which reads capitalised keys matching those column
 * names.
 */
package com.melvolin.halfordsbikemiles.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Badge {
	int Id;
	String Title;
	String Description;
	String ImageUrl;
	int Progress;
	/**
	 * Stored as an int to match the Integer Earned column rather than as a boolean.
	 */
	int Earned;
	String EarnedDate;
	
	public Badge(){
		
	}
	
	/**
	 * Keys are read in order. If one is missing or has the wrong type, the JSONException stops the
	 * rest, so earlier fields keep their parsed values and later ones stay at 0 or null; only a
	 * log line records the failure.
	 */
	public Badge(JSONObject jsonBadge) {
		try{
			this.Id = jsonBadge.getInt("Id");
			this.Title = jsonBadge.getString("Title");
			this.Description = jsonBadge.getString("Description");
			this.ImageUrl = jsonBadge.getString("ImageUrl");
			this.Progress = jsonBadge.getInt("Progress");
			this.Earned = jsonBadge.getInt("Earned");
			this.EarnedDate = jsonBadge.getString("EarnedDate");
		}catch(JSONException e){
			Log.e("PleaseCycle", "Error creating Badge from JSON"); 
		}
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}

	public int getProgress() {
		return Progress;
	}

	public void setProgress(int progress) {
		Progress = progress;
	}

	public int getEarned() {
		return Earned;
	}

	public void setEarned(int earned) {
		Earned = earned;
	}

	public String getEarnedDate() {
		return EarnedDate;
	}

	public void setEarnedDate(String earnedDate) {
		EarnedDate = earnedDate;
	}
	
	

}
