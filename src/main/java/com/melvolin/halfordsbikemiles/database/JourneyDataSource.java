package com.melvolin.halfordsbikemiles.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvolin.halfordsbikemiles.models.Journey;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the Journey table. Call open() before any query, because database is null until
 * then.
 */
public class JourneyDataSource 
{
	  // Database fields
	  private SQLiteDatabase database;
	  private SQLiteHelper dbHelper;
	  /**
	   * This order matches the positions 0 to 3 read in cursorToJourney and the column list built
	   * in createJourney.
	   */
	  private String[] allColumns = { "Id",
			  						  "Date", 
			  						  "Distance",
			  						  "BikeMiles"};

	  public JourneyDataSource(Context context) 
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

	  public Journey cursorToJourney(Cursor cursor) 
	  {
		// Create a new Journey object with data from the cursor
		//  And return this new Journey object
		Journey journey = new Journey();
		
		// Id is read as long and narrowed to int, and Distance is read as text.
		journey.setId((int) cursor.getLong(0));
		journey.setDate(cursor.getString(1));
		journey.setDistance(cursor.getString(2));
		journey.setBikeMiles(cursor.getInt(3));
	    
		return journey;
	  }

	  public List<Journey> getJourneys() 
	  {
	    // Initialize a List of Journey objects
	    List<Journey> Journeys = new ArrayList<Journey>();

	    // Query to all the 'Journeys' of the table
	    // cursor will point to the first 'Journey'
	    Cursor cursor = database.query("Journey", allColumns, null, null, null, null, "Date DESC");

	    cursor.moveToFirst();
	    
	    // While there are still items in the cursor, create
	    // new Journey objects and add them to the List
	    // Make sure the cursor moves to the next row! (cursor.moveToNext())
	    while (!cursor.isAfterLast()) 
	    {
	      Journey Journey = cursorToJourney(cursor);
	      Journeys.add(Journey);

	      cursor.moveToNext();
	    }

	    // Close the cursor
	    cursor.close();
	    return Journeys;
	  }
	  
	  /**
	   * Inserts one journey and reads it back by Id, or gives null if the insert fails. Only a
	   * missing "Id" throws. Any other missing key is stored as the text "null", because every
	   * column goes through String.valueOf.
	   */
	  public Journey createJourney(ContentValues values)
	  {
		  long insertId = values.getAsLong("Id");
		  Journey newJourney;
		  Cursor cursor;
		  String query;
		  StringBuilder columnsBuilder = new StringBuilder();
		  StringBuilder valuesBuilder = new StringBuilder();
		  String columns;
		  String values_string;
		  
		  for (String s : allColumns)
		  {
			  columnsBuilder.append(s);
			  columnsBuilder.append(",");
			  // Each value is quoted as an SQL string, so BikeMiles 12 becomes '12'.
			  valuesBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(values.get(s))));
			  valuesBuilder.append(",");
		  }
		  columnsBuilder.deleteCharAt(columnsBuilder.length()-1);
		  valuesBuilder.deleteCharAt(valuesBuilder.length()-1);
		  columns = new String(columnsBuilder);
		  values_string = new String(valuesBuilder);
		  query = "INSERT INTO Journey (" + columns + ") VALUES (" + values_string + ")";
		  
		  // A failed insert is logged and gives null, with no read-back.
		  try
		  {
			  database.execSQL(query);
		  }
		  catch(SQLException e)
		  {
			  Log.e("PleaseCycle", "error with journey insert query", e);
			  return null;
		  }
		  
		  cursor = database.query("Journey", allColumns, "Id = " + insertId, null, null, null, null);
		  
		  cursor.moveToFirst();
		  newJourney = cursorToJourney(cursor);
		  cursor.close();
		  
		  return newJourney;
	  }

	  /**
	   * Deletes every journey row and returns the Ids that were present, narrowed to int.
	   */
	  public List<Integer> emptyJourneys()
	  {
		  Cursor cursor;
		  List<Integer> oldJourneys;
		  
		  cursor = database.query("Journey", new String[]{"Id"}, null, null, null, null, null);
		  
		  oldJourneys = new ArrayList<Integer>();
		  cursor.moveToFirst();
		  while (!cursor.isAfterLast())
		  {
			  oldJourneys.add((int)cursor.getLong(0));
			  
			  cursor.moveToNext();
		  }
		  
		  cursor.close();
		  
		  database.delete("Journey", null, null);
		  
		  return oldJourneys;
	  }
}
