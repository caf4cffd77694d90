package com.melvolin.halfordsbikemiles.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvolin.halfordsbikemiles.models.Badge;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the Badge table. Call open() before any query, because database is null until
 * then.
 */
public class BadgeDataSource 
{
	  // Database fields
	  private SQLiteDatabase database;
	  private SQLiteHelper dbHelper;
	  /**
	   * This order matches the positions 0 to 6 read in cursorToBadge and the column list built in
	   * createBadge. Change all three together.
	   */
	  private String[] allColumns = { "Id",
			  						  "Title", 
			  						  "Description",
			  						  "ImageUrl",
			  						  "Progress",
			  						  "Earned",
			  						  "EarnedDate"};

	  public BadgeDataSource(Context context) 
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
	   * Reads columns by position, so the cursor must come from a query over allColumns in this
	   * order.
	   */
	  public Badge cursorToBadge(Cursor cursor) 
	  {
		// Create a new Badge object with data from the cursor
		//  And return this new Badge object
		Badge badge = new Badge();
		
		badge.setId(cursor.getInt(0));
		badge.setTitle(cursor.getString(1));
		badge.setDescription(cursor.getString(2));
		badge.setImageUrl(cursor.getString(3));
		badge.setProgress(cursor.getInt(4));
		badge.setEarned(cursor.getInt(5));
		badge.setEarnedDate(cursor.getString(6));
	    
		return badge;
	  }

	  public List<Badge> getBadges() 
	  {
	    // Initialize a List of Badge objects
	    List<Badge> Badges = new ArrayList<Badge>();

	    // Query to all the 'Badges' of the table
	    // cursor will point to the first 'Badge'
	    Cursor cursor = database.query("Badge", allColumns, null, null, null, null, "Date");

	    // On an empty result isAfterLast is already true, so the loop is skipped and an empty list
	    // is returned.
	    cursor.moveToFirst();
	    
	    // While there are still items in the cursor, create
	    // new Badge objects and add them to the List
	    // Make sure the cursor moves to the next row! (cursor.moveToNext())
	    while (!cursor.isAfterLast()) 
	    {
	      Badge Badge = cursorToBadge(cursor);
	      Badges.add(Badge);

	      cursor.moveToNext();
	    }

	    // Close the cursor
	    cursor.close();
	    return Badges;
	  }
	  
	  /**
	   * Inserts one badge built from values and reads it back by Id, or gives null if the insert
	   * fails. values must contain "Id", otherwise getAsLong returns null and unboxing it throws.
	   */
	  public Badge createBadge(ContentValues values)
	  {
		  long insertId = values.getAsLong("Id");
		  Badge newBadge;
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
			  // For Title and Description a missing key throws on toString(). Other columns go
			  // through String.valueOf, which turns a missing value into the text "null".
			  if (s.equals("Title") || s.equals("Description"))
			  {
				  valuesBuilder.append(DatabaseUtils.sqlEscapeString(values.get(s).toString()));
			  }
			  else
			  {
				  // Every value, numbers included, is written as a quoted SQL string, so Id 5
				  // becomes '5'.
				  valuesBuilder.append(DatabaseUtils.sqlEscapeString(String.valueOf(values.get(s))));
			  }
			  valuesBuilder.append(",");
		  }
		  // Drops the trailing comma, so "Id,Title," becomes "Id,Title". allColumns is never
		  // empty, so there is always one to drop.
		  columnsBuilder.deleteCharAt(columnsBuilder.length()-1);
		  valuesBuilder.deleteCharAt(valuesBuilder.length()-1);
		  columns = new String(columnsBuilder);
		  values_string = new String(valuesBuilder);
		  query = "INSERT INTO Badge (" + columns + ") VALUES (" + values_string + ")";
		  
		  // A failed insert is logged and gives null, with no read-back.
		  try
		  {
			  database.execSQL(query);
		  }
		  catch(SQLException e)
		  {
			  Log.e("PleaseCycle", "error with badge insert query", e);
			  return null;
		  }
		  
		  cursor = database.query("Badge", allColumns, "Id = " + insertId, null, null, null, null);
		  
		  cursor.moveToFirst();
		  newBadge = cursorToBadge(cursor);
		  cursor.close();
		  
		  return newBadge;
	  }

	  /**
	   * Deletes every badge row and returns the Ids that were present, narrowed to int.
	   */
	  public List<Integer> emptyBadges()
	  {
		  Cursor cursor;
		  List<Integer> oldBadges;
		  
		  cursor = database.query("Badge", new String[]{"Id"}, null, null, null, null, null);
		  
		  oldBadges = new ArrayList<Integer>();
		  cursor.moveToFirst();
		  while (!cursor.isAfterLast())
		  {
			  oldBadges.add((int)cursor.getLong(0));
			  
			  cursor.moveToNext();
		  }
		  
		  cursor.close();
		  
		  database.delete("Badge", null, null);
		  
		  return oldBadges;
	  }
	  
	  /**
	   * Only badges with Earned 0 are returned, highest Progress first.
	   */
	  public List<Badge> getUnearnedBadges() 
	  {
		    // Initialize a List of Badge objects
		    List<Badge> Badges = new ArrayList<Badge>();

		    // Query to all the 'Badges' of the table
		    // cursor will point to the first 'Badge'
		    Cursor cursor = database.query("Badge", allColumns, "earned=0", null, null, null, "Progress DESC");

		    cursor.moveToFirst();
		    
		    // While there are still items in the cursor, create
		    // new Badge objects and add them to the List
		    // Make sure the cursor moves to the next row! (cursor.moveToNext())
		    while (!cursor.isAfterLast()) 
		    {
		      Badge Badge = cursorToBadge(cursor);
		      Badges.add(Badge);

		      cursor.moveToNext();
		    }

		    // Close the cursor
		    cursor.close();
		    return Badges;
	  }
	  
	  /**
	   * Only badges with Earned 1 are returned, in no set order.
	   */
	  public List<Badge> getEarnedBadges() 
	  {
		    // Initialize a List of Badge objects
		    List<Badge> Badges = new ArrayList<Badge>();

		    // Query to all the 'Badges' of the table
		    // cursor will point to the first 'Badge'
		    Cursor cursor = database.query("Badge", allColumns, "earned=1", null, null, null, null);

		    cursor.moveToFirst();
		    
		    // While there are still items in the cursor, create
		    // new Badge objects and add them to the List
		    // Make sure the cursor moves to the next row! (cursor.moveToNext())
		    while (!cursor.isAfterLast()) 
		    {
		      Badge Badge = cursorToBadge(cursor);
		      Badges.add(Badge);

		      cursor.moveToNext();
		    }

		    // Close the cursor
		    cursor.close();
		    return Badges;
	  }
}
