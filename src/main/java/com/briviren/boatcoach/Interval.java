/*
 * Carries one interval of a workout plan as a mutable value object: two integer keys, the
 * workout's number, name and description, and the interval's own position, effort, type, repeat
 * count, duration in seconds, distance in meters and target stroke. The full constructor routes
 * every argument through the matching setter, so any check later added to a setter also applies at
 * construction. No setter validates anything, so ints may be zero or negative and both strings may
 * be null. Cloneable and Serializable let an instance be copied with clone or written through Java
 * serialization.
 */
package com.briviren.boatcoach;

import java.io.Serializable;

//___________________________________________________________________________
public class Interval implements Cloneable, Serializable {
	/**
	 * Both keys are plain ints with no uniqueness rule here, and there is no equals or hashCode
	 * override, so two Intervals with the same id still compare as different objects.
	 */
	private int id;
	private int origin;

	private int workoutNumber;
	private String workoutName;
	private String workoutDescription;

	/**
	 * intervalOrder is only stored: nothing in this class sorts or renumbers intervals, so callers
	 * must keep the sequence consistent themselves.
	 */
	private int intervalOrder;
	private int effort;
	private int type;
	private int repeat;
	/**
	 * seconds and meters are independent fields; both can be set at once and neither is derived
	 * from the other.
	 */
	private int seconds;
	private int meters;
	private int targetStroke;
	//_______________________________________________________________________
	public void setId(int id) {
		this.id = id;
	}
	//_______________________________________________________________________
	public int getId() {
		return id;
	}
	//_______________________________________________________________________
	public void setOrigin(int origin) {
		this.origin = origin;
	}
	//_______________________________________________________________________
	public int getOrigin() {
		return origin;
	}
	//_______________________________________________________________________
	public void setWorkoutNumber(int workoutNumber) {
		this.workoutNumber = workoutNumber;
	}
	//_______________________________________________________________________
	public int getWorkoutNumber() {
		return workoutNumber;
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
	public void setWorkoutDescription(String workoutDescription) {
		this.workoutDescription = workoutDescription;
	}
	//_______________________________________________________________________
	public String getWorkoutDescription() {
		return workoutDescription;
	}
	//_______________________________________________________________________
	public void setIntervalOrder(int intervalOrder) {
		this.intervalOrder = intervalOrder;
	}
	//_______________________________________________________________________
	public int getIntervalOrder() {
		return intervalOrder;
	}
	//_______________________________________________________________________
	public void setEffort(int effort) {
		this.effort = effort;
	}
	//_______________________________________________________________________
	public int getEffort() {
		return effort;
	}
	//_______________________________________________________________________
	public void setType(int type) {
		this.type = type;
	}
	//_______________________________________________________________________
	public int getType() {
		return type;
	}
	//_______________________________________________________________________
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}
	//_______________________________________________________________________
	public int getRepeat() {
		return repeat;
	}
	//_______________________________________________________________________
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
	//_______________________________________________________________________
	public int getSeconds() {
		return seconds;
	}
	//_______________________________________________________________________
	public void setMeters(int meters) {
		this.meters = meters;
	}
	//_______________________________________________________________________
	public int getMeters() {
		return meters;
	}
	//_______________________________________________________________________
	public void setTargetStroke(int targetStroke) {
		this.targetStroke = targetStroke;
	}
	//_______________________________________________________________________
	public int getTargetStroke() {
		return targetStroke;
	}
	//_______________________________________________________________________
	public Interval(int id,
					int origin,
					int workoutNumber,
					String workoutName,
					String workoutDescription,
					int intervalOrder,
					int effort,
					int type,
					int repeat,
					int seconds,
					int meters,
					int targetStroke) {
		setId(id);
		setOrigin(origin);
		
		setWorkoutNumber(workoutNumber);
		setWorkoutName(workoutName);
		setWorkoutDescription(workoutDescription);

		setIntervalOrder(intervalOrder);
		setEffort(effort);
		setType(type);
		setRepeat(repeat);
		setSeconds(seconds);
		setMeters(meters);
		setTargetStroke(targetStroke);
	}
	//_______________________________________________________________________
	@Override
	public Object clone()throws CloneNotSupportedException{  
		// Object.clone makes a shallow field-by-field copy, and the only reference fields are
		// immutable Strings, so the copy shares nothing mutable with the original. Because the
		// class implements Cloneable, the declared CloneNotSupportedException is not thrown in
		// practice, though callers must still catch it.
		return super.clone();  
	}  
}
