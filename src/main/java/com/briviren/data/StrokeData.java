/*
 * Holds the values of one recorded stroke: distance covered, elapsed time, pace, stroke rate and
 * heart rate, with an id and the workout's date both as text and as a number. All values are set
 * through the constructor; only date and dateLong can be changed afterwards, which lets a stroke
 * be tied to its workout once that workout is known.
 */
package com.briviren.data;

//___________________________________________________________________________
// One stroke of a workout, a row of the stroke_data table. The workout is found by dateLong.
public class StrokeData {
	private int id;
	private String date;
	/**
	 * Number that links the stroke to its workout; it and date are the only fields with setters,
	 * so they are the ones to fill in after construction.
	 */
	private long dateLong;
	private int distance;   // meters
	private double time;    // seconds
	private double pace;    // seconds per 500 m
	private int strokeRate;
	private int heartRate;
	//_______________________________________________________________________
	public void setDate(String date) {
		this.date = date;
	}
	//_______________________________________________________________________
	public String getDate() {
		return date;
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
	public int getDistance() {
		return distance;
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
	public int getStrokeRate() {
		return strokeRate;
	}
	//_______________________________________________________________________
	public int getHeartRate() {
		return heartRate;
	}
	//_______________________________________________________________________
	public StrokeData(int id,
					  String date,
					  long dateLong,
					  int distance,
					  double time,
					  double pace,
					  int strokeRate,
					  int heartRate) {
		// The id is stored but no getter reads it back.
		this.id = id;
		this.date = date;
		this.dateLong = dateLong;
		this.distance = distance;
		this.time = time;
		this.pace = pace;
		this.strokeRate = strokeRate;
		this.heartRate = heartRate;
	}
}
