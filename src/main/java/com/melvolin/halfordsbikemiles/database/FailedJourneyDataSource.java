/*
 * Keeps journeys in the FailedJourney table: lists them by Id, inserts one, removes one by Id, or
 * clears them all. open must be called before any query, since it sets database. close shuts the
 * helper.
 */
package com.melvolin.halfordsbikemiles.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvolin.halfordsbikemiles.models.FailedJourney;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FailedJourneyDataSource
{
	  // Database fields
	  private SQLiteDatabase database;
	  private SQLiteHelper dbHelper;
	  private String[] allColumns = {"Id", "Distance", "StartPoint", "EndPoint", "Type"};
	  private String[] setColumns = {"Distance", "StartPoint", "EndPoint", "Type"};

	  public FailedJourneyDataSource(Context context) 
	  {
	    dbHelper = new SQLiteHelper(context);
	  }

	  public void open() throws SQLException 
	  {
	    database = dbHelper.getWritableDatabase();
	  }

	  public void close() 
	  {
	    dbHelper.close();
	  }

	  /**
	   * Reads columns by position, so the cursor must follow the allColumns order: 0 Id, 1
	   * Distance, 2 StartPoint, 3 EndPoint, 4 Type.
	   */
	  public FailedJourney cursorToJourney(Cursor cursor) 
	  {
	    FailedJourney journey = new FailedJourney();
	    journey.setId((int) cursor.getLong(0));
	    journey.setDistance(cursor.getString(1));
	    journey.setStartPoint(cursor.getString(2));
	    journey.setEndPoint(cursor.getString(3));
	    journey.setType(cursor.getString(4));
	    return journey;
	  }

	  /**
	   * Lowest Id comes first. An empty table gives an empty list, because isAfterLast is already
	   * true after moveToFirst.
	   */
	  public List<FailedJourney> getJourneys() 
	  {
	    List<FailedJourney> Journeys = new ArrayList<FailedJourney>();

	    Cursor cursor = database.query("FailedJourney", allColumns, null, null, null, null, "Id ASC");

	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) 
	    {
	      FailedJourney Journey = cursorToJourney(cursor);
	      Journeys.add(Journey);

	      cursor.moveToNext();
	    }

	    // Close the cursor
	    cursor.close();
	    return Journeys;
	  }

	  /**
	   * SQLiteDatabase.insert returns the new row id, or -1 on failure. A caught SQLException is
	   * also mapped to -1, so callers only need to check for -1.
	   */
	  public long createJourney(ContentValues values)
	  {
		  long retVal;
		  
		  try
		  {
			  retVal = database.insert("FailedJourney", null, values);
		  }
		  catch(SQLException e)
		  {
			  Log.e("PleaseCycle", "error with journey insert query", e);
			  retVal = -1;
		  }
		  
		  return retVal;
	  }
	  
	  /**
	   * Collects every Id, narrowed to int, before deleting all rows, and returns them. An already
	   * empty table gives an empty list.
	   */
	  public List<Integer> emptyJourneys()
	  {
		  Cursor cursor;
		  List<Integer> oldJourneys;
		  
		  cursor = database.query("FailedJourney", new String[]{"Id"}, null, null, null, null, null);
		  
		  oldJourneys = new ArrayList<Integer>();
		  cursor.moveToFirst();
		  while (!cursor.isAfterLast())
		  {
			  oldJourneys.add((int) cursor.getLong(0));
			  
			  cursor.moveToNext();
		  }
		  
		  cursor.close();
		  
		  database.delete("FailedJourney", null, null);
		  
		  return oldJourneys;
	  }
	  
	  /**
	   * Locale.UK keeps the number in ASCII digits, so id 7 gives "Id=7". Returns true only when
	   * exactly one row was removed, so an absent id gives false.
	   */
	  public boolean deleteJourney(int id)
	  {
	    String where = String.format(Locale.UK, "Id=%d", id);
	    int success = database.delete("FailedJourney", where, null);

	    return (success == 1);
	  }
}
