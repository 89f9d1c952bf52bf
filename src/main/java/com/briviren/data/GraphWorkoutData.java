/*
 * Carries one graph sample as a fixed set of values: the constructor stores every field once and
 * the class offers only getters, so a built sample cannot change afterwards. Code that draws
 * graphs or the map reads each value through its getter, and samples are tied to their workout
 * through the shared dateLong rather than through the date String.
 */
package com.briviren.data;

//___________________________________________________________________________
// One sample of a workout for the graphs and the map, a row of the graphdata table. The workout
// is found by dateLong.
public class GraphWorkoutData {
	/**
	 * id is stored by the constructor but has no getter, so code outside the class cannot read it
	 * back from a sample.
	 */
	private int id;
	private String date;
	/**
	 * Whole seconds only, as a long; a time such as 90.4 s has to be rounded or cut before it is
	 * passed in.
	 */
	private long elapsedTime;   // seconds
	private double distance;    // meters
	private double speed;       // meters per second
	private double lat;
	private double lon;
	private int heartRate;
	private double strokeRate;
	private int strokeCount;
	private int pieceNumber;
	private int effort;
	private double aData2;
	private String aData3;
	/**
	 * All samples of one workout carry the same dateLong, so grouping or looking up a workout's
	 * samples goes by this value and not by the date String.
	 */
	private long dateLong;
	/**
	 * Milliseconds, unlike elapsedTime in seconds: 90 s of elapsed time is 90000 here, so convert
	 * one of them before comparing or subtracting.
	 */
	private long gpsTimeStamp;  // milliseconds
	private int power;
	//_______________________________________________________________________
	public String getDate() {
		return date;
	}
	//_______________________________________________________________________
	public long getElapsedTime() {
		return elapsedTime;
	}
	//_______________________________________________________________________
	public double getDistance() {
		return distance;
	}
	//_______________________________________________________________________
	public double getSpeed() {
		return speed;
	}
	//_______________________________________________________________________
	public double getLat() {
		return lat;
	}
	//_______________________________________________________________________
	public double getLon() {
		return lon;
	}
	//_______________________________________________________________________
	public int getHeartRate() {
		return heartRate;
	}
	//_______________________________________________________________________
	public double getStrokeRate() {
		return strokeRate;
	}
	//_______________________________________________________________________
	public int getStrokeCount() {
		return strokeCount;
	}
	//_______________________________________________________________________
	public int getPieceNumber() {
		return pieceNumber;
	}
	//_______________________________________________________________________
	public int getEffort() {
		return effort;
	}
	//_______________________________________________________________________
	public double getAData2() {
		return aData2;
	}
	//_______________________________________________________________________
	public String getAData3() {
		return aData3;
	}
	//_______________________________________________________________________
	public long getDateLong() {
		return dateLong;
	}
	//_______________________________________________________________________
	public long getGpsTimeStamp() {
		return gpsTimeStamp;
	}
	//_______________________________________________________________________
	public int getPower() {
		return power;
	}
	//_______________________________________________________________________
	public GraphWorkoutData(int id,
							String date,
							long elapsedTime,
							double distance,
							double speed,
							double lat,
							double lon,
							int heartRate,
							double strokeRate,
							int strokeCount,
							int pieceNumber,
							int effort,
							double aData2,
							String aData3,
							long dateLong,
							long gpsTimeStamp,
							int power) {
		// Each argument is stored exactly as given, with no check, rounding or unit change, so
		// callers must already supply seconds, meters, meters per second and milliseconds as the
		// fields expect; a null date or aData3 is kept as null.
		this.id = id;
		this.date = date;
		this.elapsedTime = elapsedTime;
		this.distance = distance;
		this.speed = speed;
		this.lat = lat;
		this.lon = lon;
		this.heartRate = heartRate;
		this.strokeRate = strokeRate;
		this.strokeCount = strokeCount;
		this.pieceNumber = pieceNumber;
		this.effort = effort;
		this.aData2 = aData2;
		this.aData3 = aData3;
		this.dateLong = dateLong;
		this.gpsTimeStamp = gpsTimeStamp;
		this.power = power;
	}
}
