/*
 * Stores workout programs as rows of intervals in one SQLite table and reads them back as Interval
 * objects. Each interval row repeats its workout's number, name and description, so a workout is
 * the set of rows sharing a workoutNumber, ordered by intervalOrder. getWorkouts lists one row per
 * workout by taking the rows whose intervalOrder is 0. open must be called before any other
 * method. DatabaseHelper creates the table and, on upgrade, adds the targetStroke column.
 */
package com.briviren.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.briviren.boatcoach.Interval;

import java.util.ArrayList;
import java.util.List;

public class DBAdapterInterval {

	private static final String DB_NAME = "db_programs";
	private static final String DB_TABLE = "intervals";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on databases created with a lower version.
	 */
	private static final int DB_VER = 2;

	public static final String ID = "_id";
	public static final String ORIGIN = "origin";
	public static final String WORKOUTNUMBER = "workoutNumber";
	public static final String WORKOUTNAME = "workoutName";
	public static final String WORKOUTDESCRIPTION = "workoutDescription";
	public static final String INTERVALORDER = "intervalOrder";
	public static final String EFFORT = "effort";
	public static final String TYPE = "type";
	public static final String REPEAT = "repeat";
	public static final String SECONDS = "seconds";
	public static final String METERS = "meters";
	public static final String TARGETSTROKE = "targetStroke";

	/**
	 * "TEXT" keeps the name and description as typed, also when they look like a number ("STRING"
	 * would give NUMERIC affinity and store "007" as 7).
	 */
	private static final String DB_CREATE = 
			"CREATE TABLE " + DB_TABLE + " (" + 
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					ORIGIN + " INTEGER, " +
					WORKOUTNUMBER + " INTEGER, " +
					WORKOUTNAME + " TEXT, " +
					WORKOUTDESCRIPTION + " TEXT, " +
					INTERVALORDER + " INTEGER, " +
					EFFORT + " INTEGER, " +
					TYPE + " INTEGER, " +
					REPEAT + " INTEGER, " +
					SECONDS + " INTEGER, " +
					METERS + " INTEGER, " +
					TARGETSTROKE + " INTEGER" +
					");";

	private final Context context;

	private DatabaseHelper helper;
	/**
	 * Set by open; every read, insert and delete goes through it.
	 */
	private SQLiteDatabase db;

	public DBAdapterInterval(Context ctx) {
		this.context = ctx;
	}
	
	/**
	 * Creates the table or upgrades it if needed; this must be called before close or any query.
	 */
	public DBAdapterInterval open() throws SQLException {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}
	public void close(){
		helper.close();
	}

	/**
	 * Stores one interval as one row; a workout with five intervals takes five calls, each
	 * repeating the workout fields.
	 */
	public long insertInterval(Interval intervalData){
		ContentValues values = new ContentValues();
		
		values.put(ORIGIN, intervalData.getOrigin());
		values.put(WORKOUTNUMBER, intervalData.getWorkoutNumber());
		values.put(WORKOUTNAME, intervalData.getWorkoutName());
		values.put(WORKOUTDESCRIPTION, intervalData.getWorkoutDescription());
		values.put(INTERVALORDER, intervalData.getIntervalOrder());
		values.put(EFFORT, intervalData.getEffort());
		values.put(TYPE, intervalData.getType());
		values.put(REPEAT, intervalData.getRepeat());
		values.put(SECONDS, intervalData.getSeconds());
		values.put(METERS, intervalData.getMeters());
		values.put(TARGETSTROKE, intervalData.getTargetStroke());
		
		return db.insert(DB_TABLE, null, values);
		
	}
	
	public void deleteWorkout(int workoutNumber){
		// Deletes every interval of the workout. The quoted number still matches the INTEGER
		// column, because SQLite applies the column's numeric affinity to the text literal.
		db.delete(DB_TABLE, WORKOUTNUMBER + "='" + workoutNumber + "'", null);
	}
	
	public List<Interval> getAll(){
		Interval interval = null;
		List<Interval> intervals = new ArrayList<Interval>();
		// Every interval of every workout, newest insert first by id.
		String sql = "select * from " + DB_TABLE + " order by " + ID + " desc";
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();

		cursor.moveToFirst();
		for(int i=0; i < count; i++){
			interval = new Interval(
					cursor.getInt(cursor.getColumnIndex(ID)),
					cursor.getInt(cursor.getColumnIndex(ORIGIN)),
					cursor.getInt(cursor.getColumnIndex(WORKOUTNUMBER)),
					cursor.getString(cursor.getColumnIndex(WORKOUTNAME)),
					cursor.getString(cursor.getColumnIndex(WORKOUTDESCRIPTION)),
					cursor.getInt(cursor.getColumnIndex(INTERVALORDER)),
					cursor.getInt(cursor.getColumnIndex(EFFORT)),
					cursor.getInt(cursor.getColumnIndex(TYPE)),
					cursor.getInt(cursor.getColumnIndex(REPEAT)),
					cursor.getInt(cursor.getColumnIndex(SECONDS)),
					cursor.getInt(cursor.getColumnIndex(METERS)),
					cursor.getInt(cursor.getColumnIndex(TARGETSTROKE))
					);
			intervals.add(interval);
			cursor.moveToNext();
		}
		cursor.close();
		return intervals;
	}
	
	public List<Interval> getWorkouts(){
		Interval interval = null;
		List<Interval> intervals = new ArrayList<Interval>();
		String sql;
		// Keeps only intervalOrder 0, which gives one row per workout when each workout's
		// intervals are numbered from 0. The rows are sorted by origin and then by workout number,
		// both descending.
		sql = "select * from " + DB_TABLE + " where " + INTERVALORDER + " = 0 order by " + ORIGIN + " desc, " + WORKOUTNUMBER + " desc";
		
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();

		cursor.moveToFirst();
		for(int i=0; i < count; i++){
			interval = new Interval(
					cursor.getInt(cursor.getColumnIndex(ID)),
					cursor.getInt(cursor.getColumnIndex(ORIGIN)),
					cursor.getInt(cursor.getColumnIndex(WORKOUTNUMBER)),
					cursor.getString(cursor.getColumnIndex(WORKOUTNAME)),
					cursor.getString(cursor.getColumnIndex(WORKOUTDESCRIPTION)),
					cursor.getInt(cursor.getColumnIndex(INTERVALORDER)),
					cursor.getInt(cursor.getColumnIndex(EFFORT)),
					cursor.getInt(cursor.getColumnIndex(TYPE)),
					cursor.getInt(cursor.getColumnIndex(REPEAT)),
					cursor.getInt(cursor.getColumnIndex(SECONDS)),
					cursor.getInt(cursor.getColumnIndex(METERS)),
					cursor.getInt(cursor.getColumnIndex(TARGETSTROKE))
					);
			intervals.add(interval);
			cursor.moveToNext();
		}
		cursor.close();
		return intervals;
	}
	public List<Interval> getIntervals(int workoutNumber){
		Interval interval = null;
		List<Interval> intervals = new ArrayList<Interval>();
		String sql;
		// The intervals of one workout in their stored order; the quoted number matches the
		// INTEGER column, as in deleteWorkout.
		sql = "select * from " + DBAdapterInterval.DB_TABLE + " where " + DBAdapterInterval.WORKOUTNUMBER + " = '" + workoutNumber + "' order by " +
				DBAdapterInterval.INTERVALORDER;
		
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();

		// An empty result gives count 0, so nothing is read and an empty list is returned.
		cursor.moveToFirst();
		for(int i=0; i < count; i++){
			interval = new Interval(
					cursor.getInt(cursor.getColumnIndex(ID)),
					cursor.getInt(cursor.getColumnIndex(ORIGIN)),
					cursor.getInt(cursor.getColumnIndex(WORKOUTNUMBER)),
					cursor.getString(cursor.getColumnIndex(WORKOUTNAME)),
					cursor.getString(cursor.getColumnIndex(WORKOUTDESCRIPTION)),
					cursor.getInt(cursor.getColumnIndex(INTERVALORDER)),
					cursor.getInt(cursor.getColumnIndex(EFFORT)),
					cursor.getInt(cursor.getColumnIndex(TYPE)),
					cursor.getInt(cursor.getColumnIndex(REPEAT)),
					cursor.getInt(cursor.getColumnIndex(SECONDS)),
					cursor.getInt(cursor.getColumnIndex(METERS)),
					cursor.getInt(cursor.getColumnIndex(TARGETSTROKE))
					);
			intervals.add(interval);
			cursor.moveToNext();
		}
		cursor.close();
		return intervals;
	}

	/**
	 * Opens db_programs at version DB_VER and decides whether onCreate or onUpgrade runs.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context){
			super(context, DB_NAME, null, DB_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// onUpgrade also calls onCreate on a database where the table already exists, so the
			// failed CREATE is caught and logged instead of aborting the upgrade.
			try{
				db.execSQL(DB_CREATE);
			}catch(SQLException e){
				Log.e("DBAdapterIntervals", "already exists" + e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			// The column is added without a type, and rows that already exist hold NULL in it.
			try{
				db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN " + TARGETSTROKE);
			} catch (SQLException e){
				Log.i("DBAdapterIntervals", TARGETSTROKE + "already exists");
			}
			
			// Creates the table if it is missing; if it exists, the catch in onCreate logs the
			// error and the upgrade carries on.
			onCreate(db);
		}
	}
}
