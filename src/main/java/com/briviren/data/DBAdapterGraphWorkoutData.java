/*
 * Stores sampled workout points (time, distance, speed, position, heart rate, stroke data, power)
 * in a single SQLite table and reads them back. A workout is identified by its dateLong, so reads
 * and deletes work on every point with one dateLong, while getGraphDataByPiece filters on the
 * piece number. open must run before any other method, because every query uses the db it sets up.
 * DatabaseHelper creates the table on a new install and adds missing columns on upgrade. The
 * one-time migration method then fills dateLong for older rows that lack it.
 */
package com.briviren.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.briviren.utilities.SavedState;
import com.briviren.utilities.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DBAdapterGraphWorkoutData{

	private static final String DB_NAME = "db_graphdata1";
	private static final String DB_TABLE = "graphdata";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on a database created with a lower
	 * version.
	 */
	private static final int DB_VER = 3;

	public static final String ID = "_id";
	public static final String DATE = "date";
	public static final String ELAPSEDTIME = "elapsedTime";
	public static final String DISTANCE = "distance";
	public static final String SPEED = "speed"; 
	public static final String LAT = "lat"; 
	public static final String LON = "lon";
	public static final String HEARTRATE = "heartRate";
	public static final String STROKERATE = "strokeRate";
	public static final String STROKECOUNT = "strokeCount";
	public static final String PIECENUMBER = "piecenumber";
	public static final String EFFORT = "effort";
	public static final String ADATA2 = "aData2";
	public static final String ADATA3 = "aData3";
	public static final String DATELONG = "dateLong";
	public static final String GPSTIMESTAMP = "gpstimestamp";
	public static final String POWER = "power";

	/**
	 * A fresh install gets every column here, including dateLong, gpstimestamp and power, which
	 * onUpgrade adds to older tables.
	 */
	private static final String DB_CREATE = 
			"CREATE TABLE " + DB_TABLE + " (" + 
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					DATE + " STRING, " +
					ELAPSEDTIME + " long, " +
					DISTANCE + " double, " +
					SPEED + " double, " +
					LAT + " double, " +
					LON + " double, " +
					HEARTRATE + " int, " + 
					STROKERATE + " double, " +
					STROKECOUNT + " int, " +
					PIECENUMBER + " int, " +
					EFFORT + " int, " +
					ADATA2 + " double, " +
					ADATA3 + " string, " +
					DATELONG + " long, " +
					GPSTIMESTAMP + " long, " +
					POWER + " int " +
					");";

	private final Context context;

	private DatabaseHelper helper;
	/**
	 * Set by open; every query and the migration method use it.
	 */
	private SQLiteDatabase db;

	/**
	 * Runs once per install, guarded by a SavedState flag. It returns -1 when it has already run,
	 * otherwise the number of rows it changed.
	 */
	public int onUpgradeMakeSureAllGraphDataHaveDateLongSet(){
		int updateCount = 0;
		// If onUpgradeMakeSureAllGraphDataHaveDateLongSet is set to true means task has been run
		// And no need to do it again
		if(SavedState.getSavedBoolean("onUpgradeMakeSureAllGraphDataHaveDateLongSet"))
			return -1;

		// Find dates that don't have dateLong set
		List<GraphWorkoutData> graphWorkoutData;
		SQLiteStatement update;
		// Only piece-0 rows are scanned to find the dates, yet each update below changes every row
		// with that date, whatever its piece.
		graphWorkoutData = getGraphDataByPiece(0);
		HashSet<String> dates = new HashSet<String>();

		// Find dates that don't have longDate stored, so one query per date can update
		// ALL records with that date.
		for (GraphWorkoutData data : graphWorkoutData) {
			// A dateLong of 0 marks a row whose dateLong was never filled in.
			if(data.getDateLong() == 0){
				dates.add(data.getDate());
			}
		}

		for (String dateString : dates) {
			long longDate = Utils.getLongDate(dateString);
			// The date string is bound as a parameter, while the computed long is written into the
			// SQL text.
			update = db.compileStatement("update " + DBAdapterGraphWorkoutData.DB_TABLE + " set " +
					DBAdapterGraphWorkoutData.DATELONG + " = " + longDate + " where " +
					DBAdapterGraphWorkoutData.DATE + " = ?");
			update.bindString(1, dateString);
			// For example, two missing dates covering 40 and 25 rows run two updates and return
			// 65.
			updateCount = updateCount + update.executeUpdateDelete();
			update.close();
		}
		// The flag is set only after every update has finished, so an exception part-way leaves it
		// unset and the next call runs the whole pass again.
		SavedState.setSavedBoolean("onUpgradeMakeSureAllGraphDataHaveDateLongSet", true);

		return updateCount;
	}

	public DBAdapterGraphWorkoutData(Context ctx) {
		this.context = ctx;
	}

	/**
	 * Creates or upgrades the database through the helper if needed; this must be called before
	 * close or any query.
	 */
	public DBAdapterGraphWorkoutData open() throws SQLException {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close(){
		helper.close();
	}

	/**
	 * Writes every column of one point; the id comes from AUTOINCREMENT, and the return value is
	 * the new row id, or -1 if the insert failed.
	 */
	public long insertData(GraphWorkoutData graphWorkoutData){
		ContentValues values = new ContentValues();
		values.put(DATE, graphWorkoutData.getDate());
		values.put(ELAPSEDTIME, graphWorkoutData.getElapsedTime());
		values.put(DISTANCE, graphWorkoutData.getDistance());
		values.put(SPEED, graphWorkoutData.getSpeed());
		values.put(LAT, graphWorkoutData.getLat());
		values.put(LON, graphWorkoutData.getLon());
		values.put(HEARTRATE, graphWorkoutData.getHeartRate());
		values.put(STROKERATE, graphWorkoutData.getStrokeRate());
		values.put(STROKECOUNT, graphWorkoutData.getStrokeCount());
		values.put(PIECENUMBER, graphWorkoutData.getPieceNumber());
		values.put(EFFORT, graphWorkoutData.getEffort());
		values.put(ADATA2, graphWorkoutData.getAData2());
		values.put(ADATA3, graphWorkoutData.getAData3());
		values.put(DATELONG, graphWorkoutData.getDateLong());
		values.put(GPSTIMESTAMP, graphWorkoutData.getGpsTimeStamp());
		values.put(POWER, graphWorkoutData.getPower());
		return db.insert(DB_TABLE, null, values);
	}

	public List<GraphWorkoutData> getGraphWorkoutData(long dateLong){
		List<GraphWorkoutData> graphWorkoutData = new ArrayList<GraphWorkoutData>();
		// All points of one workout, in piece order; points within a piece come back in whatever
		// order SQLite returns them.
		Cursor cursor = db.rawQuery("select * from " + DB_TABLE + " where " + DATELONG + " = " + dateLong + " order by " + PIECENUMBER, null);
		int count = cursor.getCount();
		// On an empty result count is 0, so the loop never reads the cursor and an empty list is
		// returned.
		cursor.moveToFirst();
		for(int i=0; i < count; i++){
			graphWorkoutData.add(getDataPointFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return graphWorkoutData;
	}

	public List<GraphWorkoutData> getGraphDataByPiece(int pieceNum){
		List<GraphWorkoutData> graphWorkoutData = new ArrayList<GraphWorkoutData>();
		// Points across all workouts that carry this piece number, in no set order.
		Cursor cursor = db.rawQuery("select * from " + DB_TABLE + " where " + PIECENUMBER + " = " + pieceNum, null);
		int count = cursor.getCount();
		cursor.moveToFirst();
		for(int i=0; i < count; i++){
			graphWorkoutData.add(getDataPointFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return graphWorkoutData;
	}

	/**
	 * Columns are looked up by name, so their position in the table does not matter, but the
	 * argument order must match the GraphWorkoutData constructor.
	 */
	private GraphWorkoutData getDataPointFromCursor(Cursor cursor){
		return new GraphWorkoutData(
				cursor.getInt(cursor.getColumnIndex(DBAdapterGraphWorkoutData.ID)),
				cursor.getString(cursor.getColumnIndex(DBAdapterGraphWorkoutData.DATE)),
				cursor.getLong(cursor.getColumnIndex(DBAdapterGraphWorkoutData.ELAPSEDTIME)), 
				cursor.getDouble(cursor.getColumnIndex(DBAdapterGraphWorkoutData.DISTANCE)), 
				cursor.getDouble(cursor.getColumnIndex(DBAdapterGraphWorkoutData.SPEED)), 
				cursor.getDouble(cursor.getColumnIndex(DBAdapterGraphWorkoutData.LAT)), 
				cursor.getDouble(cursor.getColumnIndex(DBAdapterGraphWorkoutData.LON)), 
				cursor.getInt(cursor.getColumnIndex(DBAdapterGraphWorkoutData.HEARTRATE)), 
				cursor.getDouble(cursor.getColumnIndex(DBAdapterGraphWorkoutData.STROKERATE)), 
				cursor.getInt(cursor.getColumnIndex(DBAdapterGraphWorkoutData.STROKECOUNT)), 
				cursor.getInt(cursor.getColumnIndex(DBAdapterGraphWorkoutData.PIECENUMBER)), 
				cursor.getInt(cursor.getColumnIndex(DBAdapterGraphWorkoutData.EFFORT)), 
				cursor.getDouble(cursor.getColumnIndex(DBAdapterGraphWorkoutData.ADATA2)), 
				cursor.getString(cursor.getColumnIndex(DBAdapterGraphWorkoutData.ADATA3)), 
				cursor.getLong(cursor.getColumnIndex(DBAdapterGraphWorkoutData.DATELONG)),
				cursor.getLong(cursor.getColumnIndex(DBAdapterGraphWorkoutData.GPSTIMESTAMP)),
				cursor.getInt(cursor.getColumnIndex(DBAdapterGraphWorkoutData.POWER))
				);
	}

	public void deleteGraphDataByDateLong(long longDate){
		// Removes every point of the workout that has this dateLong.
		db.delete(DBAdapterGraphWorkoutData.DB_TABLE, DBAdapterGraphWorkoutData.DATELONG + "= " + longDate, null);
	}


	/**
	 * SQLiteOpenHelper calls onCreate when the database file is new, and onUpgrade when its stored
	 * version is lower than DB_VER.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context){
			super(context, DB_NAME, null, DB_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each column is added in its own try, so a column that already exists only logs and
			// does not stop the others; for example, a table that already has dateLong still gains
			// gpstimestamp and power. The columns are added without a type, and rows that already
			// exist hold NULL in them.
			try{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + DATELONG);
			} catch (SQLException e){
				Log.i("DBAdapter", "column DATELONG already exists");
			}
			try{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + GPSTIMESTAMP);
			} catch (SQLException e){
				Log.i("DBAdapter", "column GPSTIMESTAMP already exists");
			}
			try{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + POWER);
			} catch (SQLException e){
				Log.i("DBAdapter", "column POWER already exists");
			}
		}
	}
}
