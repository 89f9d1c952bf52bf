/*
 * Stores rowing workouts in a local SQLite database with three tables: logbook rows for pieces,
 * per-stroke samples in stroke_data, and device details in metadata, all tied together only by a
 * shared dateLong value. A caller builds the adapter with a Context, calls open() before anything
 * else because db is only assigned there, and calls close() when done. Insert methods copy getters
 * of Piece, StrokeData or Metadata into ContentValues; readers run a select, walk the cursor by
 * its row count and rebuild objects through the getXFromCursor helpers. A workout is the set of
 * logbook rows sharing one dateLong, and most update methods change every row in that set, while
 * getTotals and getWorkoutsMarkedForDeletion return only the rows whose piecenumber is 0.
 * DatabaseHelper creates or upgrades the schema the first time open() reaches getWritableDatabase.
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

import com.briviren.sync.Sync2;
import com.briviren.utilities.SavedState;
import com.briviren.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

	/**
	 * Each instance owns one helper and one database handle; until open() runs, db is null and
	 * every data method fails with a NullPointerException.
	 */
	public class DBAdapterPiece {
		
		/**
		 * Column names shared by all three tables, so DATE, DATELONG, DISTANCE, TIME, PACE,
		 * STROKERATE and HEARTRATE name columns in both logbook and stroke_data; renaming one
		 * changes each table that uses it and needs a matching onUpgrade step.
		 */
		public static final String ID = "_id";
		public static final String SPLITTYPE = "splittype";
		public static final String WORKOUTTYPE = "workouttype";
		public static final String WORKOUTNAME = "workoutname";
		public static final String DATE = "date";
		public static final String BOAT = "boat";
		public static final String PIECENUMBER = "piecenumber";
		public static final String WORK = "work";
		public static final String DISTANCE = "distance";
		public static final String TIME = "time";
		public static final String PACE = "pace";
		public static final String WATTS = "watts";
		public static final String CALORIES = "calories";
		public static final String STROKERATE = "strokeRate";
		public static final String HEARTRATE = "heartRate";
		public static final String WEIGHT = "weight";
        public static final String SLIDES = "slides";
		public static final String UPLOADED = "uploaded";
        /**
         * The key that groups a workout: every delete, update and lookup by workout selects rows
         * whose dateLong equals the given number.
         */
        public static final String DATELONG = "dateLong";
        /**
         * Written together with CONCEPT2USERID, RANKED and VERIFIED by setPieceServerValues.
         */
        public static final String CONCEPT2WORKOUTID = "concept2WorkoutId";
        public static final String CONCEPT2USERID = "concept2UserId";
        public static final String CALORIESTOTAL = "caloriesTotal";
        public static final String STROKECOUNT = "strokeCount";
        public static final String DRAGFACTOR = "dragFactor";
        public static final String EXERCISETYPE = "exerciseType";
        public static final String SOURCE = "source";
        /**
         * Set to 1 by setPieceMarkedForDeletion; the rows stay in the table and
         * getWorkoutsMarkedForDeletion lists them.
         */
        public static final String MARKEDFORDELETION = "markedForDeletion";
        public static final String VERIFIED = "verified";
        public static final String RANKED = "ranked";
        public static final String COMMENTS = "comments";
        public static final String HRMIN = "hrMin";
        public static final String HRMAX = "hrMax";
        public static final String HRENDING = "hrEnding";
        public static final String HRREST = "hrRest";
        public static final String HRRECOVERY = "hrRecovery";
        /**
         * These seven names are used only by the metadata table.
         */
        public static final String CLIENT_VERSION = "clientVersion";
        public static final String PM_VERSION = "pmVersion";
        public static final String FIRMWARE_VERSION = "firmwareVersion";
        public static final String DEVICE = "device";
        public static final String DEVICE_OS = "deviceOS";
        public static final String DEVICE_OS_VERSION = "deviceOSVersion";
        public static final String OTHER = "other";

		/**
		 * Kept so open() can build the helper later; the constructor itself does not touch the
		 * database.
		 */
		private final Context context;
		/**
		 * Both set by open(); close() closes the helper, which closes db, and the field still
		 * points at the closed database until open() is called again.
		 */
		private DatabaseHelper helper;
		private SQLiteDatabase db;
		
		/**
		 * The database file name; changing it would open a new, empty database instead of the
		 * existing one.
		 */
		private static final String DB_NAME = "db_ergdata";
		/**
		 * Several update methods spell logbook in their SQL text instead of using this constant,
		 * so a rename has to change those strings as well.
		 */
		private static final String DB_TABLE = "logbook";
        private static final String DB_TABLE_STROKE_DATA = "stroke_data";
        private static final String DB_TABLE_METADATA = "metadata";
		/**
		 * onUpgrade runs for any existing database whose stored version is below this number. At 3
		 * it runs once more on version-2 databases, whose upgrade left the comments column out.
		 */
		private static final int DB_VER = 3;
		/**
		 * SQLite picks column affinity from these type names: STRING, WEIGHT and BOOLEAN get
		 * NUMERIC, INT and LONG get INTEGER, DOUBLE gets REAL, and TEXT keeps a name or comment that
		 * looks like a number as typed. Booleans are stored as 1 or 0,
		 * which the readers test with == 1. A column added here must also be added to onUpgrade
		 * with DB_VER raised, because onCreate only runs on a fresh install.
		 */
		private static final String DB_CREATE =
	        "CREATE TABLE " + DB_TABLE
	                + " (" 
	                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + SPLITTYPE + " INTEGER, "
	                + WORKOUTTYPE + " INTEGER, "
                    + WORKOUTNAME + " TEXT, "
                    + DATE + " STRING, "
                    + BOAT + " STRING, "
                    + PIECENUMBER + " INTEGER, "
                    + WORK + " BOOLEAN, "
                    + DISTANCE + " INTEGER, "
                    + TIME + " DOUBLE, "
	                + PACE + " DOUBLE, "
                    + WATTS + " INTEGER, "
                    + CALORIES + " INTEGER, "
                    + STROKERATE + " INTEGER, "
                    + HEARTRATE + " INTEGER, "
                    + WEIGHT + " WEIGHT, "
                    + SLIDES + " BOOLEAN, "
                    + UPLOADED + " BOOLEAN, "
	                + DATELONG + " LONG, "
                    + CONCEPT2WORKOUTID + " LONG, "
	                + CONCEPT2USERID + " LONG, "
                    + CALORIESTOTAL + " INT, "
                    + STROKECOUNT + " INT, "
                    + DRAGFACTOR + " INT, "
                    + COMMENTS + " TEXT, "
                    + EXERCISETYPE + " STRING, "
                    + SOURCE + " STRING, "
                    + MARKEDFORDELETION + " BOOLEAN, "
                    + VERIFIED + " BOOLEAN, "
                    + RANKED + " BOOLEAN, "
                    + HRMIN + " INTEGER, "
                    + HRMAX + " INTEGER, "
                    + HRENDING + " INTEGER, "
                    + HRREST + " INTEGER, "
                    + HRRECOVERY + " INTEGER "
	                + ");";

        /**
         * Created both in onCreate and at the end of onUpgrade; there is no foreign key, so its
         * rows relate to a workout only through dateLong.
         */
        private static final String DB_CREATE_STROKE_DATA =
                "CREATE TABLE " + DB_TABLE_STROKE_DATA
                        + " ("
                        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + DATE + " STRING, "
                        + DATELONG + " LONG, "
                        + DISTANCE + " INTEGER, "
                        + TIME + " DOUBLE, "
                        + PACE + " DOUBLE, "
                        + STROKERATE + " INTEGER, "
                        + HEARTRATE + " INTEGER "
                        + ");";

        /**
         * Every value column is declared STRING and so gets NUMERIC affinity: a version text such
         * as "7.0" is stored as the integer 7 and read back by getString as "7", while a dotted
         * text such as "1.2.3" stays text.
         */
        private static final String DB_CREATE_METADATA =
                "CREATE TABLE " + DB_TABLE_METADATA
                        + " ("
                        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + DATE + " STRING, "
                        + DATELONG + " LONG, "
                        + CLIENT_VERSION + " STRING, "
                        + PM_VERSION + " STRING, "
                        + FIRMWARE_VERSION + " STRING, "
                        + DEVICE + " STRING, "
                        + DEVICE_OS + " STRING, "
                        + DEVICE_OS_VERSION + " STRING, "
                        + OTHER + " STRING "
                        + ");";
		
		/**
		 * Backfills dateLong for older workouts once per install: a SavedState flag makes later
		 * calls return -1 at once, otherwise the return value is the number of logbook rows
		 * updated, which may be 0. It needs open() first because it reads through getTotals and
		 * writes through db.
		 */
		public int onUpgradeMakeSureAllPiecesHaveDateLongSet() {
			if (SavedState.getSavedBoolean("onUpgradeMakeSureAllPiecesHaveDateLongSet")) return -1;
			
			int count = 0;
			// Only rows with piecenumber 0 are scanned, but the UPDATE matches on the date text,
			// so every piece sharing that text receives the new value in the same statement.
			for (Piece p : getTotals() ) {
				long newDateLong = 0;
				
				// Rows that already have a nonzero dateLong are skipped, which also makes a rerun
				// after an interrupted pass redo only the rows still at 0.
				if (p.getDateLong() == 0) {
					newDateLong = Utils.getLongDate(p.getDate());
					
					// The computed number is spliced into the SQL, while the date text is bound as
					// a parameter, so any characters in it are compared literally.
					String sql = "update logbook set " + DATELONG + " = " + newDateLong + " where " + DATE + " = ?";
					
					// executeUpdateDelete runs the UPDATE and gives the number of rows changed.
					SQLiteStatement statement = db.compileStatement(sql);
					statement.bindString(1, String.valueOf(p.getDate()));
					count += statement.executeUpdateDelete();
					statement.close();
				}
			}
			
			// Set only after the loop finishes; if an exception leaves the loop, the flag stays
			// false and the next call tries again.
			SavedState.setSavedBoolean("onUpgradeMakeSureAllPiecesHaveDateLongSet", true);
			
			return count;
		}

		/**
		 * SQLiteOpenHelper compares the version stored in the file with DB_VER when
		 * getWritableDatabase is called, then runs onCreate for a new file or onUpgrade for an
		 * older one. The class is static, so it holds no reference to the adapter.
		 */
		private static class DatabaseHelper extends SQLiteOpenHelper
		{
	        DatabaseHelper(Context context)
	        {
	            super(context, DB_NAME, null, DB_VER);
	        }

	        @Override
	        public void onCreate(SQLiteDatabase db)
	        {
	        	// A fresh install gets all three tables here at the current version and never runs
	        	// onUpgrade.
	        	db.execSQL(DB_CREATE);
                db.execSQL(DB_CREATE_STROKE_DATA);
                db.execSQL(DB_CREATE_METADATA);
	        }

	        /**
	         * oldVersion and newVersion are ignored: every step runs on each upgrade. A version-1
	         * file therefore gets each missing column and both new tables, while a version-2 file
	         * sees every step fail except the one for the column it lacks.
	         */
	        @Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, 
	        int newVersion)
	        {
	        	//attempt to add the new columns and create the new tables
					// Each statement runs on its own, so one that throws, such as a column that is
					// already there, skips only itself. SQLite accepts ADD COLUMN with no type
					// name; such columns get BLOB affinity.
					upgradeStep(db,
								"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + DATELONG
							);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + CONCEPT2WORKOUTID
								);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + CONCEPT2USERID
								);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + CALORIESTOTAL
								);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + STROKECOUNT
								);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + DRAGFACTOR
								);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + COMMENTS
								);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXERCISETYPE
								);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + SOURCE
								);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + MARKEDFORDELETION
								);
	        		upgradeStep(db,
					 				"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + VERIFIED
					 			);
	        		upgradeStep(db,
									"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + RANKED
								);
	        		upgradeStep(db,
				 					"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + HRMIN
	        					);
	        		upgradeStep(db,
				 					"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + HRMAX
	        					);
	        		upgradeStep(db,
				 					"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + HRENDING
	        					);
	        		upgradeStep(db,
				 					"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + HRREST
	        					);
	        		upgradeStep(db,
				 					"ALTER TABLE " + DB_TABLE + " ADD COLUMN " + HRRECOVERY
	        			);

                    // A table that is already there is left as it is.
                    upgradeStep(db, DB_CREATE_STROKE_DATA);
                    // Logbook columns are added before these CREATE statements, so a failure here
                    // cannot hold back the column steps above.
                    upgradeStep(db, DB_CREATE_METADATA);
	        }

	        /**
	         * Catches any SQLException, whatever its cause, logs the same info message and lets
	         * onUpgrade go on to the next step; other exception types propagate out of onUpgrade.
	         */
	        private static void upgradeStep(SQLiteDatabase db, String sql)
	        {
	        	try {
	        		db.execSQL(sql);
	        	} catch (SQLException e) {
					//if we are here the column most likely existed already,
					//meaning the upgrade happened previously
	        		Log.i("DBAdapter", "column already exists");
	        	}
	        }
	    }    

		/**
		 * Only stores the context; nothing is opened or created until open().
		 */
		public DBAdapterPiece(Context ctx)
	    {
	        this.context = ctx;
	    }

		/**
		 * getWritableDatabase is where onCreate or onUpgrade run, so the first open after an
		 * install or a DB_VER change does the schema work and may throw. Returning this lets a
		 * caller construct and open in one expression.
		 */
		public DBAdapterPiece open() throws SQLException
	    {
	        helper = new DatabaseHelper(context);
	        db = helper.getWritableDatabase();
	        return this;
	    }

	    public void close()
	    {
	        helper.close();
	    }
	    
	    //---insert a piece into the database---
	    public long insertPiece(Piece piece) 
	    {
	        // ID is left out so AUTOINCREMENT assigns it; every other logbook column, including
	        // boat and the heart-rate fields, is filled from the Piece.
	        ContentValues initialValues = new ContentValues();
	        initialValues.put(SPLITTYPE, piece.getSplitType());
	        initialValues.put(WORKOUTTYPE, piece.getWorkoutType());
	        initialValues.put(WORKOUTNAME, piece.getWorkoutName());
	        initialValues.put(DATE, piece.getDate());
	        initialValues.put(BOAT, piece.getBoat());
	        initialValues.put(PIECENUMBER, piece.getPieceNumber());
	        initialValues.put(WORK, piece.getWork());
	        initialValues.put(DISTANCE, piece.getDistance());
	        initialValues.put(TIME, piece.getTime());
	        initialValues.put(PACE, piece.getPace());
	        initialValues.put(WATTS, piece.getWatts());
	        initialValues.put(CALORIES, piece.getCalories());
	        initialValues.put(STROKERATE, piece.getStrokeRate());
	        initialValues.put(HEARTRATE, piece.getHeartRate());
	        // Stored in a column declared WEIGHT, which has NUMERIC affinity, and read back with
	        // getString in getPieceFromCursor.
	        initialValues.put(WEIGHT, piece.getWeight());
	        initialValues.put(SLIDES, piece.getSlides());
	        initialValues.put(UPLOADED, piece.getUploaded());
	        initialValues.put(DATELONG, piece.getDateLong());
	        initialValues.put(CONCEPT2WORKOUTID, piece.getConcept2WorkoutId());
	        initialValues.put(CONCEPT2USERID, piece.getConcept2UserId());
	        initialValues.put(CALORIESTOTAL, piece.getCaloriesTotal());
	        initialValues.put(STROKECOUNT, piece.getStrokeCount());
	        initialValues.put(DRAGFACTOR, piece.getDragFactor());
	        initialValues.put(COMMENTS, piece.getComments());
	        initialValues.put(EXERCISETYPE, piece.getExerciseType());
	        initialValues.put(SOURCE, piece.getSource());
	        initialValues.put(MARKEDFORDELETION, piece.isMarkedForDeletion());
	        initialValues.put(VERIFIED, piece.isVerified());
	        initialValues.put(RANKED, piece.isRanked());
	        initialValues.put(HRMIN, piece.getHr_min());
	        initialValues.put(HRMAX, piece.getHr_max());
	        initialValues.put(HRENDING, piece.getHr_ending());
	        initialValues.put(HRREST, piece.getHr_rest());
	        initialValues.put(HRRECOVERY, piece.getHr_recovery());
	        // Returns the new row id, or -1 if SQLite rejects the insert, since
	        // SQLiteDatabase.insert reports errors that way instead of throwing.
	        return db.insert(DB_TABLE, null, initialValues);
	    }
	    
	    /**
	     * Removes every logbook row of the workout; its stroke_data and metadata rows are left for
	     * deleteStrokeDataByDateLong and deleteMetadataByDateLong.
	     */
	    public void deleteWorkoutByDateLong(long date)
	    {
	    	db.delete(DB_TABLE, DATELONG + "=" + date, null);
	    }
	    
	    public void deletePieceByDateLong(long date, int pieceNumber)
	    {
	    	// For dateLong 1700 and piece 2 the clause reads dateLong= 1700 and piecenumber= 2, so
	    	// only that single piece is removed.
	    	String where = DATELONG + "= " + date + " and " + PIECENUMBER + "= " + pieceNumber;
	    	
	    	db.delete(DB_TABLE, where, null);
	    }
	    
	    /**
	     * Returns every logbook row, with the largest dateLong first; rows that share a dateLong
	     * come in no stated order.
	     */
	    public List<Piece> getAll() 
	    {
	    	List<Piece> ret = new ArrayList<Piece>();
	    	
	        Cursor c =  db.rawQuery("select * from " + DB_TABLE + " order by " + DATELONG + " desc", null);
	        
	        int numRows = c.getCount();
        	
            // On an empty result moveToFirst returns false and numRows is 0, so the loop never
            // reads and an empty list is returned.
            c.moveToFirst();
            // The loop is bounded by the row count, not by the return value of moveToNext.
            for (int i = 0; i < numRows; ++i) 
            {
            	ret.add(getPieceFromCursor(c));
                c.moveToNext();
            }
	        c.close();

	        return ret;
	    } 
	    
	    /**
	     * Same walk as getAll but limited to rows whose piecenumber is 0, still newest dateLong
	     * first.
	     */
	    public List<Piece> getTotals() 
	    {
	    	List<Piece> ret = new ArrayList<Piece>();
	        Cursor c =  db.rawQuery("select * from " + DB_TABLE + " where " + PIECENUMBER + " = 0 order by " + DATELONG + " desc", null);
	        
	        int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) 
            {
            	ret.add(getPieceFromCursor(c));
                c.moveToNext();
            }
	        c.close();

	        return ret;
	    } 
	    
	    /**
	     * rowId is compared with dateLong, and the rows are sorted by piecenumber, so the result
	     * is the lowest-numbered piece of that workout, which is piece 0 when one exists. At least
	     * one row must match: with none, the cursor has no current row and getPieceFromCursor
	     * throws.
	     */
	    public Piece getPiece(long rowId) {
	        Cursor c =	db.rawQuery("select * from " + DB_TABLE + " where " + DATELONG + " = " + rowId + " order by " + PIECENUMBER, null);
	        
	        c.getCount();
	        c.moveToFirst();
	        Piece p = getPieceFromCursor(c);
	        
	        c.close();
	        
	        return p;
	    }
	    
	    /**
	     * Returns all pieces of one workout, ordered by piecenumber ascending, or an empty list
	     * when none match.
	     */
	    public List<Piece> getPieces(long rowId) {
	    	List<Piece> ret = new ArrayList<Piece>();
	    	
	        Cursor c =  db.rawQuery("select * from " + DB_TABLE + " where " + DATELONG + " = " + rowId + " order by " + PIECENUMBER, null);
	        
	        int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) 
            {
            	ret.add(getPieceFromCursor(c));
                c.moveToNext();
            }
	        c.close();

	        return ret;
	    }
	    
	    /**
	     * Matches on the date text instead of dateLong. The value is bound as a parameter;
	     * String.valueOf turns a null argument into the text "null", so null searches for rows
	     * whose date is that text.
	     */
	    public List<Piece> getPieces(String date) {
	    	List<Piece> ret = new ArrayList<Piece>();
	        
			Cursor c =  db.rawQuery("select * from " + DB_TABLE + " where " + DATE + " = ? order by " + PIECENUMBER, new String[] { String.valueOf(date) });
	        
			int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) 
            {
            	ret.add(getPieceFromCursor(c));
                c.moveToNext();
            }
            
            c.close();

	        return ret;
	    }
	    
	    public int setPieceUploaded(long rowId)
	    {
	    	// Affects every piece sharing this dateLong; the count is of the rows changed.
	    	String sql = "update logbook set uploaded = 1 where datelong = " + rowId;
	    	
	    	SQLiteStatement statement = db.compileStatement(sql);
	    	int count = statement.executeUpdateDelete();
	    	statement.close();
			return count;
	    }
	    
	    /**
	     * Copies values reported by the server onto every row of the workout, writing both
	     * booleans as 1 or 0; uploaded is left as it is. Returns the rows changed, which is 0 when
	     * no row has that dateLong.
	     */
	    public int setPieceServerValues(long rowId, boolean ranked, boolean verified, long serverWorkoutId, long serverUserId)
	    {
	    	// With ranked true and verified false the SET part reads ranked = 1, verified = 0,
	    	// which the readers turn back into true and false with == 1.
	    	String sql = "update logbook set ranked = " + (ranked?1:0) + ", verified = " + (verified?1:0) + ", concept2WorkoutId = " + serverWorkoutId + ", concept2UserId = " + serverUserId + " where datelong = " + rowId;
	    	
	    	SQLiteStatement statement = db.compileStatement(sql);
	    	int count = statement.executeUpdateDelete();
	    	statement.close();
			return count;
	    }
	    
	    /**
	     * Stores the comment on every row of the workout and resets uploaded to 0 so the workout
	     * reads as not uploaded again. A null comment throws a NullPointerException at replaceAll
	     * before anything is written.
	     */
	    public int addCommentsAndMarkDirty(long rowId, String comments)
	    {
	    	// Apostrophes are removed because the text is placed between single quotes in the SQL,
	    	// so a comment such as it's good is stored as its good.
	    	comments = comments.replaceAll("'", "");
	    	
	    	String sql = "update logbook set uploaded = 0, comments = '" + comments + "' where datelong = " + rowId;
	    	
	    	SQLiteStatement statement = db.compileStatement(sql);
	    	int count = statement.executeUpdateDelete();
	    	statement.close();
			return count;
	    }
	    
	    /**
	     * Flags every row of the workout and returns how many changed;
	     * getWorkoutsMarkedForDeletion later lists only the piece 0 row of each flagged workout.
	     */
	    public int setPieceMarkedForDeletion(long rowId)
	    {
	    	String sql = "update logbook set markedForDeletion = 1 where dateLong = " + rowId;
	    	
	    	SQLiteStatement statement = db.compileStatement(sql);
	    	int count = statement.executeUpdateDelete();
	    	statement.close();
			return count;
	    }

	    /**
	     * Renames every piece of the workout and returns nothing, so a dateLong with no rows
	     * passes without notice.
	     */
	    public void changeName(long rowId, String newName)
        {
            // Same apostrophe removal as in addCommentsAndMarkDirty, for the same quoting reason.
            newName = newName.replaceAll("'", "");

            String sql = "UPDATE " + DB_TABLE + " SET " + WORKOUTNAME + " = '" + newName + "' WHERE " + DATELONG + " =" + rowId;

            Cursor c = db.rawQuery(sql, null);
            // A cursor from rawQuery runs its statement only when it is first read, so this
            // getCount is what actually executes the UPDATE; without it the name would stay
            // unchanged.
            c.getCount();
            c.close();
        }

		/**
		 * Reads the cursor's current row, so the caller must have moved it onto a row, and the
		 * query must select every column, since a missing column gives index -1 and getInt then
		 * throws. Columns added by onUpgrade are NULL on older rows; getInt and getLong read NULL
		 * as 0, so such flags come back false and such ids come back 0.
		 */
		private Piece getPieceFromCursor(Cursor c)
		{
			// HrData is an inner, non-static class of Sync2, so a Sync2 instance is created only
			// to own it.
			Sync2.HrData hrData = new Sync2().new HrData();
        	// The heartRate column fills the average field; the other five come from the hr
        	// columns added at version 2 or later.
        	hrData.hr_average = c.getInt(c.getColumnIndex(HEARTRATE));
        	hrData.hr_min = c.getInt(c.getColumnIndex(HRMIN));
        	hrData.hr_max = c.getInt(c.getColumnIndex(HRMAX));
        	hrData.hr_ending = c.getInt(c.getColumnIndex(HRENDING));
        	hrData.hr_rest = c.getInt(c.getColumnIndex(HRREST));
        	hrData.hr_recovery = c.getInt(c.getColumnIndex(HRRECOVERY));
        	
            // Arguments are positional and must follow the Piece constructor's order; weight is
            // read as text, even though its column has NUMERIC affinity.
            Piece p = new Piece(
            	c.getInt(c.getColumnIndex(ID)), 
            	c.getInt(c.getColumnIndex(SPLITTYPE)),
            	c.getInt(c.getColumnIndex(WORKOUTTYPE)),
            	c.getString(c.getColumnIndex(WORKOUTNAME)), 
            	c.getString(c.getColumnIndex(DATE)), 
            	c.getInt(c.getColumnIndex(PIECENUMBER)), 
            	c.getInt(c.getColumnIndex(WORK))==1, 
            	c.getInt(c.getColumnIndex(DISTANCE)),
            	c.getDouble(c.getColumnIndex(TIME)),
            	c.getDouble(c.getColumnIndex(PACE)),
            	c.getInt(c.getColumnIndex(WATTS)),
            	c.getInt(c.getColumnIndex(CALORIES)), 
            	c.getInt(c.getColumnIndex(STROKERATE)), 
            	c.getString(c.getColumnIndex(WEIGHT)), 
            	c.getInt(c.getColumnIndex(SLIDES))==1,
            	c.getInt(c.getColumnIndex(UPLOADED))==1,
            	c.getLong(c.getColumnIndex(DATELONG)),
            	c.getLong(c.getColumnIndex(CONCEPT2WORKOUTID)),
            	c.getLong(c.getColumnIndex(CONCEPT2USERID)),
            	c.getInt(c.getColumnIndex(CALORIESTOTAL)),
            	c.getInt(c.getColumnIndex(STROKECOUNT)),
            	c.getInt(c.getColumnIndex(DRAGFACTOR)),
            	c.getString(c.getColumnIndex(COMMENTS)),
            	c.getString(c.getColumnIndex(EXERCISETYPE)),
            	c.getString(c.getColumnIndex(SOURCE)),
            	c.getInt(c.getColumnIndex(MARKEDFORDELETION)) == 1,
            	c.getInt(c.getColumnIndex(VERIFIED)) == 1,
            	c.getInt(c.getColumnIndex(RANKED)) == 1,
            	hrData
            );
			// Boat is not a constructor argument, so it is set after construction.
			p.setBoat(c.getString(c.getColumnIndex(BOAT)));
			return p;
		}

	    /**
	     * Returns the piece 0 row of each flagged workout, in no stated order. Pieces are built
	     * inline with the same column mapping as getPieceFromCursor except that boat is never set,
	     * so a change to that mapping has to be made in both places.
	     */
	    public List<Piece> getWorkoutsMarkedForDeletion() 
	    {
	    	List<Piece> ret = new ArrayList<Piece>();
	    	
	        Cursor c =  db.rawQuery("select * from " + DB_TABLE + " where " + MARKEDFORDELETION + " = 1 AND " + PIECENUMBER + " = 0", null);
	        
	        int numRows = c.getCount();
        	
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) 
            {
            	// A fresh Sync2 and HrData are created for each row, so no returned Piece shares
            	// heart-rate data with another.
            	Sync2.HrData hrData = new Sync2().new HrData();
            	hrData.hr_average = c.getInt(c.getColumnIndex(HEARTRATE));
            	hrData.hr_min = c.getInt(c.getColumnIndex(HRMIN));
            	hrData.hr_max = c.getInt(c.getColumnIndex(HRMAX));
            	hrData.hr_ending = c.getInt(c.getColumnIndex(HRENDING));
            	hrData.hr_rest = c.getInt(c.getColumnIndex(HRREST));
            	hrData.hr_recovery = c.getInt(c.getColumnIndex(HRRECOVERY));
            	
                Piece p = new Piece(
                	c.getInt(c.getColumnIndex(ID)), 
                	c.getInt(c.getColumnIndex(SPLITTYPE)),
                	c.getInt(c.getColumnIndex(WORKOUTTYPE)),
                	c.getString(c.getColumnIndex(WORKOUTNAME)), 
                	c.getString(c.getColumnIndex(DATE)), 
                	c.getInt(c.getColumnIndex(PIECENUMBER)), 
                	c.getInt(c.getColumnIndex(WORK))==1, 
                	c.getInt(c.getColumnIndex(DISTANCE)),
                	c.getDouble(c.getColumnIndex(TIME)),
                	c.getDouble(c.getColumnIndex(PACE)),
                	c.getInt(c.getColumnIndex(WATTS)),
                	c.getInt(c.getColumnIndex(CALORIES)), 
                	c.getInt(c.getColumnIndex(STROKERATE)), 
                	c.getString(c.getColumnIndex(WEIGHT)), 
                	c.getInt(c.getColumnIndex(SLIDES))==1,
                	c.getInt(c.getColumnIndex(UPLOADED))==1,
                	c.getLong(c.getColumnIndex(DATELONG)),
                	c.getLong(c.getColumnIndex(CONCEPT2WORKOUTID)),
                	c.getLong(c.getColumnIndex(CONCEPT2USERID)),
                	c.getInt(c.getColumnIndex(CALORIESTOTAL)),
                	c.getInt(c.getColumnIndex(STROKECOUNT)),
                	c.getInt(c.getColumnIndex(DRAGFACTOR)),
                	c.getString(c.getColumnIndex(COMMENTS)),
                	c.getString(c.getColumnIndex(EXERCISETYPE)),
                	c.getString(c.getColumnIndex(SOURCE)),
                	c.getInt(c.getColumnIndex(MARKEDFORDELETION)) == 1,
                	c.getInt(c.getColumnIndex(VERIFIED)) == 1,
                	c.getInt(c.getColumnIndex(RANKED)) == 1,
                	hrData
                );
                ret.add(p);
                c.moveToNext();
            }
	        c.close();
			return ret;
	    }

	/**
	 *
	 * stroke_data table methods
	 *
	 */
	public long insertStrokeData(StrokeData strokeData)
	{
		// Adds one sample row per call; ID is left for AUTOINCREMENT, and DATELONG is what ties
		// the sample to its workout.
		ContentValues initialValues = new ContentValues();
		initialValues.put(DATE, strokeData.getDate());
		initialValues.put(DATELONG, strokeData.getDateLong());
		initialValues.put(DISTANCE, strokeData.getDistance());
		initialValues.put(TIME, strokeData.getTime());
		initialValues.put(PACE, strokeData.getPace());
		initialValues.put(STROKERATE, strokeData.getStrokeRate());
		initialValues.put(HEARTRATE, strokeData.getHeartRate());

		// Returns the new row id, or -1 when the insert fails.
		return db.insert(DB_TABLE_STROKE_DATA, null, initialValues);
	}

	public void deleteStrokeDataByDateLong(long date)
	{
		// Removes every stroke sample of the workout at once.
		db.delete(DB_TABLE_STROKE_DATA, DATELONG + "= " + date, null);
	}

	/**
	 * The query has no ORDER BY, so the samples come back in whatever order SQLite returns them; a
	 * caller that needs them in stroke order must sort them.
	 */
	public List<StrokeData> getStrokeData(long dateLong)
	{
		List<StrokeData> ret = new ArrayList<StrokeData>();

		Cursor c =  db.rawQuery("select * from " + DB_TABLE_STROKE_DATA + " where " + DATELONG + " = " + dateLong, null);

		int numRows = c.getCount();

		c.moveToFirst();
		for (int i = 0; i < numRows; ++i)
		{
			ret.add(getStrokeDataFromCursor(c));
			c.moveToNext();
		}
		c.close();

		return ret;
	}

	/**
	 * Reads the current cursor row into a StrokeData; the argument order must match its
	 * constructor.
	 */
	private StrokeData getStrokeDataFromCursor(Cursor c)
	{
		return new StrokeData(
				c.getInt(c.getColumnIndex(ID)),
				c.getString(c.getColumnIndex(DATE)),
				c.getLong(c.getColumnIndex(DATELONG)),
				c.getInt(c.getColumnIndex(DISTANCE)),
				c.getDouble(c.getColumnIndex(TIME)),
				c.getDouble(c.getColumnIndex(PACE)),
				c.getInt(c.getColumnIndex(STROKERATE)),
				c.getInt(c.getColumnIndex(HEARTRATE))
		);
	}

	/**
	 *
	 * metadata table methods
	 *
	 */

	public long insertMetadata(Metadata md)
	{
		// Adds one metadata row per call; the version and device values all go into STRING columns
		// with the affinity rules noted on the table definition.
		ContentValues initialValues = new ContentValues();
		initialValues.put(DATE, md.getDate());
		initialValues.put(DATELONG, md.getDateLong());
		initialValues.put(CLIENT_VERSION, md.getClientVersion());
		initialValues.put(PM_VERSION, md.getPmVersion());
		initialValues.put(FIRMWARE_VERSION, md.getFirmwareVersion());
		initialValues.put(DEVICE, md.getDevice());
		initialValues.put(DEVICE_OS, md.getDeviceOS());
		initialValues.put(DEVICE_OS_VERSION, md.getDeviceOSVersion());
		initialValues.put(OTHER, md.getOther());

		// Returns the new row id, or -1 when the insert fails.
		return db.insert(DB_TABLE_METADATA, null, initialValues);
	}

	public void deleteMetadataByDateLong(long date)
	{
		// Removes every metadata row of the workout.
		db.delete(DB_TABLE_METADATA, DATELONG + "= " + date, null);
	}

	/**
	 * Returns all metadata rows for the dateLong as a list, since nothing keeps a workout to a
	 * single row, and in no stated order.
	 */
	public List<Metadata> getMetadata(long dateLong)
	{
		List<Metadata> ret = new ArrayList<Metadata>();

		Cursor c =  db.rawQuery("select * from " + DB_TABLE_METADATA + " where " + DATELONG + " = " + dateLong, null);

		int numRows = c.getCount();

		c.moveToFirst();
		for (int i = 0; i < numRows; ++i)
		{
			ret.add(getMetadataFromCursor(c));
			c.moveToNext();
		}
		c.close();

		return ret;
	}

	/**
	 * Reads the current cursor row into a Metadata, reading every value column with getString; the
	 * argument order must match its constructor.
	 */
	private Metadata getMetadataFromCursor(Cursor c)
	{
		return new Metadata(
				c.getInt(c.getColumnIndex(ID)),
				c.getString(c.getColumnIndex(DATE)),
				c.getLong(c.getColumnIndex(DATELONG)),
				c.getString(c.getColumnIndex(CLIENT_VERSION)),
				c.getString(c.getColumnIndex(PM_VERSION)),
				c.getString(c.getColumnIndex(FIRMWARE_VERSION)),
				c.getString(c.getColumnIndex(DEVICE)),
				c.getString(c.getColumnIndex(DEVICE_OS)),
				c.getString(c.getColumnIndex(DEVICE_OS_VERSION)),
				c.getString(c.getColumnIndex(OTHER))
		);
	}
}
