package com.syberex.descrambler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DBAdapter {
    private static final String TAG = "DBAdapter";
    
    private static String DB_PATH = "/data/data/com.syberex.descrambler/databases/";

    private static final String DATABASE_NAME = "descrambler";
    private static final String DATABASE_TABLE = "definitions";
    private static final int DATABASE_VERSION = 1;
 
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    private final Context context; 
     
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	Log.d(TAG,"onCreate");
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {        
        	Log.w(TAG, "onUpgrade not implemented");
        }
    }    
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened
     * 
     * @param ctx the Context within which to work
     */
    public DBAdapter(Context ctx) 
    {
    	context = ctx;
    	
    	DBHelper = new DatabaseHelper(context);
    }
     
    /**
     * Open the existing database file for reading and writing.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could not be opened
     */
    public DBAdapter open() throws SQLException 
    {
        // The file at DB_PATH is opened directly rather than through DBHelper, so onCreate and
        // onUpgrade never run on this path.
        db = SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, 
        								 SQLiteDatabase.OPEN_READWRITE);
        return this;
    }
 
    public void close() 
    {
    	// The guard lets close() run before open() or after a failed open.
    	if(db != null)
    	{
    		db.close();
    	}
    }
    
    public void loadDefinitions(int id_resource)
    {
    	String query = "select count(*) from " + DATABASE_TABLE;
        SQLiteStatement s = db.compileStatement( query );
        
    	// A single existing row makes the count nonzero and skips the whole load, even if an
    	// earlier load stopped partway.
    	long count = s.simpleQueryForLong();
    	s.close();
    	System.out.println("count: " + count);
    	
    	// don't do anything (or re-insert) if the table is already loaded with words
    	if ( count <= 0 )
    	{
	    	InputStream is = context.getResources().openRawResource(id_resource);
	    	BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    	
	    	try {
				// the resource holds alternating lines: word, then its definition
				String word = br.readLine();
				String defn;
				while ( word != null )
				{
					// If the resource has an odd number of lines, the last word is inserted with a
					// null definition.
					defn = br.readLine();
					
					// A failed insert is only logged; the remaining pairs are still read and
					// inserted.
					if ( insertDefinition(word, defn) < 0 )
					{
						Log.d(TAG,"insertDefinition failed");
					}
					word = br.readLine();
				}
				is.close();
				br.close();
			} catch (IOException e) {
				// Pairs inserted before a read error stay in the table.
				e.printStackTrace();
			}
    	}
    }

    /**
     * Insert a new dictionary word into the database.
     * 
     * @param word the word of the definition being inserted into the row
     * @param definition the definition valued that this row is to hold
     * @return rowId or -1 if failed
     */
    private long insertDefinition(String word, String definition) 
    {
        ContentValues initialValues = new ContentValues();
        
        // associate the required and arg columns from the row with the arg params
        initialValues.put("word", word);
        initialValues.put("definition", definition);

        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    public String getDefinition(String word) throws SQLException
    {
        // Only rows whose word column is stored in upper case can match, since the lookup key is
        // upper-cased. Only the first row's definition is read.
        Cursor cursor =
                db.query(true, DATABASE_TABLE, new String[] { "definition" },
                		"word=?",
                		new String[] { word.toUpperCase() }, null, null, null, null);

        if (cursor != null) 
        {
            cursor.moveToFirst();
        }
        
        String definition = null;
        
        try
        {
        	// With no match, moveToFirst leaves the cursor before the first row, so getString
        	// throws CursorIndexOutOfBoundsException. It is swallowed here and the method returns
        	// null.
        	definition = cursor.getString(0);
        } catch (CursorIndexOutOfBoundsException e){}
        cursor.close();
        	
        return definition;
    }
}
