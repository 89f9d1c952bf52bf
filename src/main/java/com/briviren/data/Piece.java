/*
 * Holds one logbook row, either a split, interval or rest piece or, with pieceNumber 0, the
 * summary of a whole workout. Three constructors chain into the full one: the shortest passes zero
 * stroke and calorie totals and no HrData, then sets only the average heart rate; the middle one
 * derives dateLong from the date String and fills the sync and flag fields with zeros, empty
 * Strings and false. Some fields have setters for later edits, while others, such as pace, watts,
 * pieceNumber, the sync flags and the heart-rate details, can only be set through the full
 * constructor.
 */
package com.briviren.data;

import com.briviren.sync.Sync2;
import com.briviren.utilities.Utils;

//___________________________________________________________________________
// One row of the logbook table: a split, interval or rest piece of a workout, or, with
// pieceNumber 0, the summary of the whole workout. The pieces of one workout share date and
// dateLong.
public class Piece {
	/**
	 * Has a setter, unlike most identity fields, so a row can be given its id after it is built,
	 * while the id passed to the constructors may be a placeholder.
	 */
	private int id;
	private int splitType;
	private int workoutType; // 100 = on the water
	private String workoutName;
	private String date;
	/**
	 * Starts as the empty String because no constructor takes a boat; only setBoat changes it, so
	 * a piece built and not edited reports "".
	 */
	private String boat = "";
	/**
	 * No setter: 0 marks the workout summary and other numbers mark the pieces, so a piece's role
	 * is fixed when it is built.
	 */
	private int pieceNumber;
	private boolean work;
	private int distance;
	private double time;
	/**
	 * pace, watts and calories have getters only, so changing distance or time with their setters
	 * leaves these three as first given.
	 */
	private double pace;
	private int watts;
	private int calories;
	private int strokeRate;
	/**
	 * Kept as a String rather than a number, so any formatting of the weight is up to the caller.
	 */
	private String weight;
	private boolean slides;
	private boolean uploaded;
	/**
	 * Key shared by all pieces of one workout; the two shorter constructors compute it from date
	 * through Utils.getLongDate, so a date String that the helper reads differently gives the
	 * pieces a different key.
	 */
	private long dateLong;
	/**
	 * The workout id can be set later, but concept2UserId below has no setter and keeps what the
	 * full constructor was given, 0 from the shorter ones.
	 */
	private long concept2WorkoutId;
	private long concept2UserId;
	private int caloriesTotal;
	private int strokeCount;
	private int dragFactor;
	private String comments;
	private String exerciseType;
	/**
	 * source and the three flags below are set only through the full constructor; the shorter ones
	 * fill them with "" and false.
	 */
	private String source;
	private boolean markedForDeletion;
	private boolean verified;
	private boolean ranked;

	// heart rate, copied from the HrData given (0 without one)
	private int heartRate;
	/**
	 * These five fields are filled only from an HrData and have no setters, so they stay 0 when a
	 * piece is built without one.
	 */
	private int hr_min;
	private int hr_max;
	private int hr_ending;
	private int hr_rest;
	private int hr_recovery;
	//_______________________________________________________________________
	public void setId(int id) {
		this.id = id;
	}
	//_______________________________________________________________________
	public int getId() {
		return id;
	}
	//_______________________________________________________________________
	public void setSplitType(int splitType) {
		this.splitType = splitType;
	}
	//_______________________________________________________________________
	public int getSplitType() {
		return splitType;
	}
	//_______________________________________________________________________
	public void setWorkoutType(int workoutType) {
		this.workoutType = workoutType;
	}
	//_______________________________________________________________________
	public int getWorkoutType() {
		return workoutType;
	}
	//_______________________________________________________________________
	public void setWorkoutName(String workoutName) {
		this.workoutName = workoutName;
	}
	//_______________________________________________________________________
	public String getWorkoutName() {
		return workoutName;
	}
	//_______________________________________________________________________
	public void setDate(String date) {
		this.date = date;
	}
	//_______________________________________________________________________
	public String getDate() {
		return date;
	}
	//_______________________________________________________________________
	public void setBoat(String boat) {
		this.boat = boat;
	}
	//_______________________________________________________________________
	public String getBoat() {
		return boat;
	}
	//_______________________________________________________________________
	public int getPieceNumber() {
		return pieceNumber;
	}
	//_______________________________________________________________________
	public void setWork(boolean work) {
		this.work = work;
	}
	//_______________________________________________________________________
	public boolean getWork() {
		return work;
	}
	//_______________________________________________________________________
	public void setDistance(int distance) {
		this.distance = distance;
	}
	//_______________________________________________________________________
	public int getDistance() {
		return distance;
	}
	//_______________________________________________________________________
	public void setTime(double time) {
		this.time = time;
	}
	//_______________________________________________________________________
	public double getTime() {
		return time;
	}
	//_______________________________________________________________________
	public double getPace() {
		return pace;
	}
	//_______________________________________________________________________
	public int getWatts() {
		return watts;
	}
	//_______________________________________________________________________
	public int getCalories() {
		return calories;
	}
	//_______________________________________________________________________
	public void setStrokeRate(int strokeRate) {
		this.strokeRate = strokeRate;
	}
	//_______________________________________________________________________
	public int getStrokeRate() {
		return strokeRate;
	}
	//_______________________________________________________________________
	public void setHeartRate(int heartRate) {
		// Replaces only the average; hr_min, hr_max and the other details keep their values, so a
		// piece can end up with an average that disagrees with its HrData details.
		this.heartRate = heartRate;
	}
	//_______________________________________________________________________
	public int getHeartRate() {
		return heartRate;
	}
	//_______________________________________________________________________
	public String getWeight() {
		return weight;
	}
	//_______________________________________________________________________
	public boolean getSlides() {
		return slides;
	}
	//_______________________________________________________________________
	public boolean getUploaded() {
		return uploaded;
	}
	//_______________________________________________________________________
	public void setDateLong(long dateLong) {
		this.dateLong = dateLong;
	}
	//_______________________________________________________________________
	public long getDateLong() {
		return dateLong;
	}
	//_______________________________________________________________________
	public void setConcept2WorkoutId(long concept2WorkoutId) {
		this.concept2WorkoutId = concept2WorkoutId;
	}
	//_______________________________________________________________________
	public long getConcept2WorkoutId() {
		return concept2WorkoutId;
	}
	//_______________________________________________________________________
	public long getConcept2UserId() {
		return concept2UserId;
	}
	//_______________________________________________________________________
	public void setCaloriesTotal(int caloriesTotal) {
		this.caloriesTotal = caloriesTotal;
	}
	//_______________________________________________________________________
	public int getCaloriesTotal() {
		return caloriesTotal;
	}
	//_______________________________________________________________________
	public void setStrokeCount(int strokeCount) {
		this.strokeCount = strokeCount;
	}
	//_______________________________________________________________________
	public int getStrokeCount() {
		return strokeCount;
	}
	//_______________________________________________________________________
	public void setDragFactor(int dragFactor) {
		this.dragFactor = dragFactor;
	}
	//_______________________________________________________________________
	public int getDragFactor() {
		return dragFactor;
	}
	//_______________________________________________________________________
	public void setComments(String comments) {
		this.comments = comments;
	}
	//_______________________________________________________________________
	public String getComments() {
		return comments;
	}
	//_______________________________________________________________________
	public void setExerciseType(String exerciseType) {
		this.exerciseType = exerciseType;
	}
	//_______________________________________________________________________
	public String getExerciseType() {
		return exerciseType;
	}
	//_______________________________________________________________________
	public String getSource() {
		return source;
	}
	//_______________________________________________________________________
	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}
	//_______________________________________________________________________
	public boolean isVerified() {
		return verified;
	}
	//_______________________________________________________________________
	public boolean isRanked() {
		return ranked;
	}
	//_______________________________________________________________________
	public int getHr_min() {
		return hr_min;
	}
	//_______________________________________________________________________
	public int getHr_max() {
		return hr_max;
	}
	//_______________________________________________________________________
	public int getHr_ending() {
		return hr_ending;
	}
	//_______________________________________________________________________
	public int getHr_rest() {
		return hr_rest;
	}
	//_______________________________________________________________________
	public int getHr_recovery() {
		return hr_recovery;
	}
	//_______________________________________________________________________
	// Only on-the-water workouts have a GPS route.
	public boolean isOutDoorExercise() {
		// A single comparison with 100, so any other workoutType, including 0 from an unset value,
		// counts as indoors.
		return workoutType == 100;
	}
	//_______________________________________________________________________
	// A full logbook row, as stored.
	public Piece(int id,
				 int splitType,
				 int workoutType,
				 String workoutName,
				 String date,
				 int pieceNumber,
				 boolean work,
				 int distance,
				 double time,
				 double pace,
				 int watts,
				 int calories,
				 int strokeRate,
				 String weight,
				 boolean slides,
				 boolean uploaded,
				 long dateLong,
				 long concept2WorkoutId,
				 long concept2UserId,
				 int caloriesTotal,
				 int strokeCount,
				 int dragFactor,
				 String comments,
				 String exerciseType,
				 String source,
				 boolean markedForDeletion,
				 boolean verified,
				 boolean ranked,
				 Sync2.HrData hrData) {
		// Every argument is stored as given, with no range or null checks; the other constructors
		// rely on this one to set everything.
		this.id = id;
		this.splitType = splitType;
		this.workoutType = workoutType;
		this.workoutName = workoutName;
		this.date = date;
		this.pieceNumber = pieceNumber;
		this.work = work;
		this.distance = distance;
		this.time = time;
		this.pace = pace;
		this.watts = watts;
		this.calories = calories;
		this.strokeRate = strokeRate;
		this.weight = weight;
		this.slides = slides;
		this.uploaded = uploaded;
		this.dateLong = dateLong;
		this.concept2WorkoutId = concept2WorkoutId;
		this.concept2UserId = concept2UserId;
		this.caloriesTotal = caloriesTotal;
		this.strokeCount = strokeCount;
		this.dragFactor = dragFactor;
		this.comments = comments;
		this.exerciseType = exerciseType;
		this.source = source;
		this.markedForDeletion = markedForDeletion;
		this.verified = verified;
		this.ranked = ranked;

		// The values are copied: callers reuse one HrData object for several pieces.
		if (hrData != null) {
			heartRate = hrData.hr_average;
			hr_min = hrData.hr_min;
			hr_max = hrData.hr_max;
			hr_ending = hrData.hr_ending;
			hr_rest = hrData.hr_rest;
			hr_recovery = hrData.hr_recovery;
		}
	}
	//_______________________________________________________________________
	// A new piece with heart-rate details; dateLong, the workout's key, comes from the date.
	public Piece(int id,
				 int splitType,
				 int workoutType,
				 String workoutName,
				 String date,
				 int pieceNumber,
				 boolean work,
				 int distance,
				 double time,
				 double pace,
				 int watts,
				 int calories,
				 int strokeRate,
				 String weight,
				 boolean slides,
				 boolean uploaded,
				 int caloriesTotal,
				 int strokeCount,
				 Sync2.HrData hrData) {
		// Fills what a new piece cannot know yet: both sync ids and dragFactor 0, comments,
		// exerciseType and source as "", and the three flags false. With date "2024-01-01 10:00",
		// dateLong is whatever Utils.getLongDate returns for that String, and every piece built
		// from the same date gets the same key.
		this(id, splitType, workoutType, workoutName, date, pieceNumber, work, distance, time, pace,
				watts, calories, strokeRate, weight, slides, uploaded, Utils.getLongDate(date), 0L, 0L,
				caloriesTotal, strokeCount, 0, "", "", "", false, false, false, hrData);
	}
	//_______________________________________________________________________
	// A new piece with an average heart rate only; dateLong, the workout's key, comes from the
	// date.
	public Piece(int id,
				 int splitType,
				 int workoutType,
				 String workoutName,
				 String date,
				 int pieceNumber,
				 boolean work,
				 int distance,
				 double time,
				 double pace,
				 int watts,
				 int calories,
				 int strokeRate,
				 int heartRate,
				 String weight,
				 boolean slides,
				 boolean uploaded) {
		// heartRate comes before weight in this constructor's parameters, unlike the others, so a
		// caller switching constructors has to reorder its arguments; caloriesTotal and
		// strokeCount are passed as 0 and the HrData as null.
		this(id, splitType, workoutType, workoutName, date, pieceNumber, work, distance, time, pace,
				watts, calories, strokeRate, weight, slides, uploaded, 0, 0, null);
		// Runs after the chained call because this(...) must come first; with the null HrData,
		// setHeartRate is the only thing that puts a heart rate in, and the details stay 0.
		setHeartRate(heartRate);
	}
}
