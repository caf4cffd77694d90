package com.melvolin.halfordsbikemiles.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvolin.halfordsbikemiles.models.Goal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the Goal table. Call open() before any query, because database is null until
 * then.
 */
public class GoalDataSource 
{
	  // Database fields
	  private SQLiteDatabase database;
	  private SQLiteHelper dbHelper;
	  /**
	   * This order matches the positions 0 to 4 read in cursorToGoal and the column list built in
	   * createGoal.
	   */
	  private String[] allColumns = { "Id",
			  						  "Title", 
			  						  "Description",
			  						  "Target",
			  						  "Progress"};

	  public GoalDataSource(Context context) 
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

	  public Goal cursorToGoal(Cursor cursor) 
	  {
		// Create a new Goal object with data from the cursor
		//  And return this new Goal object
		Goal goal = new Goal();
		
		goal.setId(cursor.getInt(0));
		goal.setTitle(cursor.getString(1));
		goal.setDescription(cursor.getString(2));
		// Target is read as text, while Progress is read as int.
		goal.setTarget(cursor.getString(3));
		goal.setProgress(cursor.getInt(4));
	    
		return goal;
	  }

	  public List<Goal> getGoals() 
	  {
	    // Initialize a List of Goal objects
	    List<Goal> Goals = new ArrayList<Goal>();

	    // Query to all the 'Goals' of the table
	    // cursor will point to the first 'Goal'
	    Cursor cursor = database.query("Goal", allColumns, null, null, null, null, null);

	    cursor.moveToFirst();
	    
	    // While there are still items in the cursor, create
	    // new Goal objects and add them to the List
	    // Make sure the cursor moves to the next row! (cursor.moveToNext())
	    while (!cursor.isAfterLast()) 
	    {
	      Goal Goal = cursorToGoal(cursor);
	      Goals.add(Goal);

	      cursor.moveToNext();
	    }

	    // Close the cursor
	    cursor.close();
	    return Goals;
	  }
	  
	  /**
	   * Inserts one goal built from values and reads it back by Id, or gives null if the insert
	   * fails. values must contain "Id", or unboxing the null from getAsLong throws.
	   */
	  public Goal createGoal(ContentValues values)
	  {
		  long insertId = values.getAsLong("Id");
		  Goal newGoal;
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
			  // A missing Title or Description throws here. A missing Target or Progress is
			  // written as the text "null".
			  if (s.equals("Title") || s.equals("Description"))
			  {
				  valuesBuilder.append(DatabaseUtils.sqlEscapeString(values.get(s).toString()));
			  }
			  else
			  {
				  valuesBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(values.get(s))));
			  }
			  valuesBuilder.append(",");
		  }
		  // Drops the trailing comma left by the loop.
		  columnsBuilder.deleteCharAt(columnsBuilder.length()-1);
		  valuesBuilder.deleteCharAt(valuesBuilder.length()-1);
		  columns = new String(columnsBuilder);
		  values_string = new String(valuesBuilder);
		  query = "INSERT INTO Goal (" + columns + ") VALUES (" + values_string + ")";
		  
		  // A failed insert is logged and gives null, with no read-back.
		  try
		  {
			  database.execSQL(query);
		  }
		  catch(SQLException e)
		  {
			  Log.e("PleaseCycle", "error with goal insert query", e);
			  return null;
		  }
		  
		  cursor = database.query("Goal", allColumns, "Id = " + insertId, null, null, null, null);
		  
		  cursor.moveToFirst();
		  newGoal = cursorToGoal(cursor);
		  cursor.close();
		  
		  return newGoal;
	  }

	  /**
	   * Deletes every goal row and returns the Ids that were present, narrowed to int.
	   */
	  public List<Integer> emptyGoals()
	  {
		  Cursor cursor;
		  List<Integer> oldGoals;
		  
		  cursor = database.query("Goal", new String[]{"Id"}, null, null, null, null, null);
		  
		  oldGoals = new ArrayList<Integer>();
		  cursor.moveToFirst();
		  while (!cursor.isAfterLast())
		  {
			  oldGoals.add((int)cursor.getLong(0));
			  
			  cursor.moveToNext();
		  }
		  
		  cursor.close();
		  
		  database.delete("Goal", null, null);
		  
		  return oldGoals;
	  }
}
