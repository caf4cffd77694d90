/*
 * Plain goal record, filled either through its setters or from one JSON object. The JSON
 * constructor reads the five keys in order. On the first missing or mistyped key it logs the error
 * and stops without throwing, leaving that field and all later fields at 0 or null.
 */
package com.melvolin.halfordsbikemiles.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field names match the Goal table columns and the capitalised JSON keys, as in Badge.
 */
public class Goal {
	int Id;
	String Title;
	String Description;
	String Target;
	int Progress;

	public Goal(){

	}

	public Goal(JSONObject jsonGoal) {
		try{
			// For example, an object without Target keeps Id, Title and Description, but leaves
			// Target null and Progress 0.
			this.Id = jsonGoal.getInt("Id");
			this.Title = jsonGoal.getString("Title");
			this.Description = jsonGoal.getString("Description");
			this.Target = jsonGoal.getString("Target");
			this.Progress = jsonGoal.getInt("Progress");
		}catch(JSONException e){
			Log.e("PleaseCycle", "Error creating Goal from JSON");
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

	public String getTarget() {
		return Target;
	}

	public void setTarget(String target) {
		Target = target;
	}

	public int getProgress() {
		return Progress;
	}

	public void setProgress(int progress) {
		Progress = progress;
	}
}
