/*
 * Turns one binary workout log record into a list of Piece rows, stores them, and posts summaries
 * over HTTP. ProcessLogData picks a byte layout by workout type: a fixed-data record, a fixed
 * interval or a variable interval. It reads fields with getInt and derives pace, watts and
 * calories through getStats into shared instance fields, which the next Piece constructor reads.
 * Piece 0 is always the whole-workout summary, followed by split, interval or rest pieces. Each
 * branch ends with setStrokeAndName and then storePieces, so the name and averages are set before
 * rows are inserted. storePieces also drains the static VPM.strokeDataList and starts background
 * upload tasks whose failures are only logged.
 */
package com.briviren.ergdata;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.VDB;
import com.briviren.btle.BTLE_HRM;
import com.briviren.btle.BTLE_PM;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Metadata;
import com.briviren.data.Piece;
import com.briviren.data.StrokeData;
import com.briviren.sync.Sync2;
import com.briviren.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProcessLogDataPM5 {
	int pieceNumber;
	int workoutType;
	List<Piece> pieceList;
	
	int year;
	int month;
	int day;
	int hour; // hh
	int minute; // mm

	
	/**
	 * Set at the start of ProcessLogData and used only by storePieces, so storePieces must not run
	 * before ProcessLogData has assigned it.
	 */
	DBAdapterPiece db;
	/**
	 * Rest time per interval, read raw from the fixed-interval header; setStrokeAndName passes it
	 * to getWorkoutName, which formats it as seconds.
	 */
	double intervalRestTime;
    int totalRestDistance; // distance rested during interval workouts
    int numSplits; // number of stored splits in the PM
    int splitType; // 0 for time, 1 for meters, 6 for calories
    int splitSize; // size of each split
    String programName;
    String workoutDate;
    
    String exerciseType;
	/**
	 * Start of the workout summary block within the log; every branch sets it to 18 and reads
	 * header fields as fixedHeaderOffset plus a constant.
	 */
	int fixedHeaderOffset; // offset relative to relevant section of interval workout
	/**
	 * Byte offset of split 0. Splits follow at a fixed stride: 32 bytes for fixed-data and
	 * fixed-interval records, 48 bytes per interval for variable intervals.
	 */
	int firstSplitOffset; // offset where splits start
	
	
	// variables for each piece
	double time;
	/**
	 * time, distance, pace, calories and watts are scratch state shared across one parse: getStats
	 * overwrites pace, calories and watts, and the next Piece constructor copies whatever values
	 * the fields hold at that moment.
	 */
	int distance;
    int strokeRate;
    int heartRate;
    
    double pace;
    String date;
    int calories;
	/**
	 * Stays "TBD" until setStrokeAndName replaces it on the field and on every piece.
	 */
	String workoutName = "TBD";
	int watts;
	int recordIdentifier;
	boolean work;
	boolean slides = false;
	boolean uploaded = false;

	String weight = "X";
	boolean markedForDeletion = false, verified = false, ranked = false;
	String source = "BoatCoach";
	String comments = "";
	
	public ProcessLogDataPM5() {
		
	}
	
	/**
	 * Parses one log record and stores it. Nothing is returned; the pieces go to db. log must be
	 * long enough for the chosen layout, because getInt reads from the fixed offsets without
	 * bounds checks. Example: a fixed-interval log with 8 splits reads up to byte 52 + 7*32 + 23 =
	 * 299.
	 */
	public void ProcessLogData(DBAdapterPiece db, byte[] log, String _programName, String _workoutDate) {
		// handles single piece, fixed interval and variable interval workouts
		this.db = db;
		pieceList = new ArrayList<Piece>();
		strokeRate = 0; heartRate = 0; // the interval summaries read these; none from an earlier workout
		programName = _programName;
		workoutDate = _workoutDate;
		if(programName != null && !programName.equals(""))
			comments = programName;

		// Byte 0 holds the record identifier and the low nibble of byte 1 holds the workout type;
		// the type alone chooses which of the three blocks below runs.
		recordIdentifier = 0xFF & log[0];
		workoutType = 0xF & log[1];
		
		// The date is bit-packed: the top seven bits of byte 8 are years after 2000, and its low
		// bit joins the high nibble of byte 9 to form a five-bit day. These fields are decoded,
		// but every stored date string comes from _workoutDate.
		year = 2000 + (((0xFF & log[8]) >>> 1));
		day = ((0x1 & log[8]) << 4) + (((0xF0 & log[9]) >>> 4)); 
		month = 0xF & log[9];
		hour = 0x1F & log[10];
		minute = 0x3F & log[11];
		date = workoutDate;
		
		Sync2 sync2 = new Sync2();
		Sync2.HrData hrWorkout = sync2.new HrData();
		Sync2.HrData hrSplit = sync2.new HrData();
		// Weight class setting 0 maps to "H" and any other value to "L"; the rower-type check runs
		// last, so "slides" overrides "skierg".
		weight = ErgData.weightClassSetting == 0 ? "H" : "L";
		exerciseType = "rower";
		if(VPM.isSkierg) 
			exerciseType = "skierg";
		if(ErgData.rowerTypeSetting==1) exerciseType = "slides";
		
    	// Fixed-data record: a single piece split by time, distance or calories. Splits give one
    	// value per split, and the other value is rebuilt from splitSize.
    	if(VPM.isLogFixedDataRecordWorkout(workoutType))
    	{
    		
    		fixedHeaderOffset = 18;
    		firstSplitOffset = 50;
    		recordIdentifier = 0xFF & log[fixedHeaderOffset+0];
			// Time fields in the log are tenths of a second, so dividing by 10.0 gives seconds; 4
			// bytes are read, for example 4200 becomes 420.0 s.
			double totalTime = getInt(log, fixedHeaderOffset+2, 4) / 10.0; 
			int totalDistance = getInt(log, fixedHeaderOffset+6, 4);
			getInt(log, fixedHeaderOffset+10, 1);
			strokeRate = 0; // unclear where the stroke rate is - not at 18, 19. Not needed here.
			// Bit 7 of the flags byte selects time or meters and bit 6 forces calories; the low
			// five bits hold the split count, so at most 31 splits are read here.
			splitType = (0x80 & log[fixedHeaderOffset+11]) >>> 7; // 0 for time, 1 for meters
			if( ((0x40 & log[fixedHeaderOffset+11])>>>6)==1) splitType = 6; // 6 for calories
			numSplits = 
					(0x1F & log[fixedHeaderOffset+11]);
			// splitSize is meters for distance splits, tenths of a second for time splits and
			// calories for calorie splits; each branch below scales it to match.
			splitSize = getInt(log, fixedHeaderOffset+12, 2);
			heartRate = getInt(log, fixedHeaderOffset+16, 1);

			// When a heart-rate strap is connected over Bluetooth LE, the phone's own average
			// replaces the monitor's logged value.
			if(MainActivity.phoneSupportsBTLE)
				if(BTLE_HRM.bluetoothConnected)
					heartRate = VPM.sumAvgHeartRate;

			hrWorkout.hr_average = heartRate;
			hrWorkout.hr_min = 0;
			hrWorkout.hr_max = 0;
			hrWorkout.hr_ending = heartRate;
			hrWorkout.hr_rest = 0;
			hrWorkout.hr_recovery = getInt(log, fixedHeaderOffset+17, 1);

			
			int caloriesTotal = getInt(log, fixedHeaderOffset+18, 4);
			
			// Sets pace, watts and calories for the summary before piece 0 is built from those
			// fields.
			getStats(totalTime, totalDistance);
			pieceList.add(new Piece(-1, splitType, workoutType, workoutName, date, 0, true, totalDistance, totalTime, pace, watts, calories, strokeRate, weight, slides, uploaded, Utils.getLongDate(date), 0L, 0L, caloriesTotal, 0, 0, comments, exerciseType, source, markedForDeletion, verified, ranked, hrWorkout));
			double lastTime = 0;
			int lastDistance = 0;
			int strokeCount = 0;
			int dragFactor = 0;
			// Each split's value in the log is for that split alone, but the other coordinate is
			// cumulative. lastTime and lastDistance keep the previous cumulative value so getStats
			// sees per-split amounts.
			for(int i = 0; i < numSplits; i++) {
				// Split i starts 32 bytes after split i-1; for example, split 2 starts at byte 50
				// + 64 = 114.
				int base = i * 32 + firstSplitOffset; 
				pieceNumber = i+1;
				heartRate = getInt(log, base + 2, 1);
				if(MainActivity.phoneSupportsBTLE)
					if(BTLE_HRM.bluetoothConnected)
						heartRate = VPM.heartRateWork[i];
				strokeRate = getInt(log, base + 3, 1);
				// Distance splits store the cumulative distance, using totalDistance for the last
				// split so a short final split is exact. Example: splitSize 500 with total 2000
				// gives 500, 1000, 1500 and 2000, and getStats gets the 500 m difference each
				// time.
				if(splitType==1) {
					time = getInt(log, base, 2) / 10.0; 
					if(pieceNumber < numSplits){
						distance = pieceNumber * splitSize;	
					} else {
						distance = totalDistance;
					}
					getStats(time, distance - lastDistance);

				} else if(splitType==0) {
					distance = getInt(log, base, 2);
					if(pieceNumber < numSplits) {
						time = (double) pieceNumber * splitSize / 10.0;
					} else {
						time = totalTime;
					}
					getStats(time - lastTime, distance);
				} else if(splitType==6) {
					time = getInt(log, base, 2) / 10.0; 
					if(pieceNumber < numSplits) {
						calories = splitSize * pieceNumber;	
					} else {
						calories = caloriesTotal;
					}
					// Calorie splits carry their own distance as a 4-byte field at offset 22 in
					// the split.
					distance = getInt(log, base + 22, 4);
					getStats(time, distance);
				}
				hrSplit.hr_average = getInt(log, base + 6, 1);
				hrSplit.hr_min = getInt(log, base + 7, 1);
				hrSplit.hr_max = getInt(log, base + 5, 1);
				hrSplit.hr_ending = getInt(log, base + 2, 1);
				hrSplit.hr_rest = 0;
				hrSplit.hr_recovery = getInt(log, base + 8, 1);
				dragFactor = getInt(log, base + 4, 1);
				int splitCaloriesTotal = getInt(log, base+20, 2);
				// Stroke counts are summed over all splits. dragFactor keeps only the last split's
				// value, and both are put on the summary after the loop.
				strokeCount += getInt(log, base+18, 2);
				// The split piece carries cumulative time and distance but pace, watts and
				// calories from the per-split getStats call just above.
				pieceList.add(new Piece(-1, splitType, workoutType, workoutName, date, pieceNumber, true, distance, time, pace, watts, calories, strokeRate, weight, slides, uploaded, splitCaloriesTotal, 0, hrSplit));
				lastTime = time;
				lastDistance = distance; 
			}

			// Index 0 is the summary added before the loop, so these totals land on the
			// whole-workout row.
			pieceList.get(0).setStrokeCount(strokeCount);
			pieceList.get(0).setDragFactor(dragFactor);
			setStrokeAndName();

			storePieces();
    	}
		// Fixed interval: every work interval has the same target (splitSize) and the same rest.
		// In this layout the split count uses seven bits of byte 19 and the flags are in byte 30.
		if(VPM.isFixedIntervalWorkout(workoutType)) 
    	{
    		
    		fixedHeaderOffset = 18;
    		firstSplitOffset = 52;
    		recordIdentifier = 0xFF & log[fixedHeaderOffset+0];
			splitType = (0x80 & log[fixedHeaderOffset+12]) >>> 7; // 0 for time, 1 for meters
			if( ((0x40 & log[fixedHeaderOffset+12])>>>6)==1) splitType = 6; // 6 for calories
			numSplits = 
					(0x7F & log[fixedHeaderOffset+1]);
			splitSize = getInt(log, fixedHeaderOffset+2, 2);
			// The rest distance is a single total for the whole workout and becomes one rest piece
			// after the loop.
			intervalRestTime = getInt(log, fixedHeaderOffset+4, 2);
			totalRestDistance = getInt(log, fixedHeaderOffset+10, 2);

			if(MainActivity.phoneSupportsBTLE)
				if(BTLE_HRM.bluetoothConnected)
					heartRate = VPM.sumAvgHeartRate;

			// Summary totals are rebuilt from the target. Example: 4 intervals of 500 m give 2000
			// m; 8 time intervals of splitSize 2400 give 8 * 240.0 = 1920.0 s.
			if(splitType==1){ // fixed distance splits
				time = getInt(log, fixedHeaderOffset+6, 4) / 10.0; 
				distance = splitSize * numSplits;
			} else if(splitType==0){ // fixed time splits
				distance = getInt(log, fixedHeaderOffset+6, 4);
				time = splitSize/10.0 * numSplits;
			} else if(splitType==6){ // fixed calorie splits
				time = getInt(log, fixedHeaderOffset+6, 4) / 10.0; 
				calories = splitSize * numSplits;
				distance = getInt(log, fixedHeaderOffset+24, 4); 
			}
			getStats(time, distance);

			hrWorkout.hr_average = heartRate;
			hrWorkout.hr_min = 0;
			hrWorkout.hr_max = 0;
			hrWorkout.hr_ending = heartRate;
			hrWorkout.hr_rest = 0;
			hrWorkout.hr_recovery = getInt(log, fixedHeaderOffset+14, 1);
			
			int caloriesTotal = getInt(log, fixedHeaderOffset+18, 4);
			
			getStats(time, distance);
			pieceList.add(new Piece(-1, splitType, workoutType, workoutName, date, 0, true, distance, time, pace, watts, calories, strokeRate, weight, slides, uploaded, Utils.getLongDate(date), 0L, 0L, caloriesTotal, 0, 0, comments, exerciseType, source, markedForDeletion, verified, ranked, hrWorkout));
			int strokeCount = 0;
			int dragFactor = 0;

			// Interval records are also 32 bytes apart but start at offset 52. Each interval's
			// time and distance are per interval, not cumulative, so no previous values are
			// tracked.
			for(int i = 0; i < numSplits; i++) {
				int base = i * 32 + firstSplitOffset; 
				pieceNumber = i+1;
				heartRate = getInt(log, base + 2, 1);
				if(MainActivity.phoneSupportsBTLE)
					if(BTLE_HRM.bluetoothConnected)
						heartRate = VPM.heartRateWork[i];
				int restHR = getInt(log, base + 3, 1);
				strokeRate = getInt(log, base + 4, 1);
				if(splitType==1){ // fixed distance splits
					time = getInt(log, base, 2) / 10.0; 
					// For distance intervals every piece gets exactly splitSize meters; only the
					// time comes from the log.
					distance = splitSize;
				} else if(splitType==0){ // fixed time splits
					distance = getInt(log, base, 2);
					time = splitSize/10.0;
				} else if(splitType==6){ // fixed calorie splits
					time = getInt(log, base, 2) / 10.0; 
					calories = splitSize;
					distance = getInt(log, base + 24, 4); 
				}
				getStats(time, distance);
				hrSplit.hr_average = getInt(log, base + 8, 1);
				hrSplit.hr_min = getInt(log, base + 9, 1);
				hrSplit.hr_max = getInt(log, base + 7, 1);
				hrSplit.hr_ending = getInt(log, base + 2, 1);
				hrSplit.hr_rest = restHR;
				hrSplit.hr_recovery = getInt(log, base + 10, 1);
				dragFactor = getInt(log, base + 6, 1);
				int splitCaloriesTotal = getInt(log, base+22, 2);
				strokeCount += getInt(log, base+20, 2);
				
				pieceList.add(new Piece(-1, splitType, workoutType, workoutName, date, pieceNumber, true, distance, time, pace, watts, calories, strokeRate, weight, slides, uploaded, splitCaloriesTotal, 0, hrSplit));
			}
			// Two non-work pieces close the list: one of type 2 with the total rest distance, and
			// one of type -1 whose time is numSplits * intervalRestTime. Example: 8 intervals with
			// 60 rest give 480.0.
			pieceList.add(new Piece(-1, 2, workoutType, workoutName, date, pieceNumber, false, totalRestDistance, 0.0, 0.0, 0, 0, 0, 0, weight, slides, uploaded));
			pieceList.add(new Piece(-1, -1, workoutType, workoutName, date, pieceNumber+1, false, 0, numSplits * intervalRestTime, 0.0, 0, 0, 0, 0, weight, slides, uploaded));

			pieceList.get(0).setStrokeCount(strokeCount);
			pieceList.get(0).setDragFactor(dragFactor);
			setStrokeAndName();

			storePieces();
			
    	}
    	// Variable interval: each 48-byte record holds a work part and its rest part, and each
    	// part has its own split type. Each record adds two pieces.
    	if(VPM.isVariableIntervalWorkout(workoutType))
    	{
    		
    		fixedHeaderOffset = 18;
    		firstSplitOffset = 52;
    		recordIdentifier = 0xFF & log[fixedHeaderOffset+0];
			// This layout has no split flags byte in the header; splitType is only reassigned from
			// the first interval after the loop.
			numSplits = 
					(0x7F & log[fixedHeaderOffset+1]);

			double totalTime = getInt(log, fixedHeaderOffset+2, 4) / 10.0; 
			int totalDistance = getInt(log, fixedHeaderOffset+6, 4);
			if(MainActivity.phoneSupportsBTLE)
				if(BTLE_HRM.bluetoothConnected)
					heartRate = VPM.sumAvgHeartRate;
			getStats(totalTime, totalDistance);
			hrWorkout.hr_average = heartRate;
			hrWorkout.hr_min = 0;
			hrWorkout.hr_max = 0;
			hrWorkout.hr_ending = heartRate;
			hrWorkout.hr_rest = 0;
			hrWorkout.hr_recovery = getInt(log, fixedHeaderOffset+11, 1);
			int caloriesTotal = getInt(log, fixedHeaderOffset+16, 4);
			int strokeCount = 0;

			int dragFactor = 0;
			getStats(totalTime, totalDistance);
			pieceList.add(new Piece(-1, splitType, workoutType, workoutName, date, 0, true, totalDistance, totalTime, pace, watts, calories, strokeRate, weight, slides, uploaded, Utils.getLongDate(date), 0L, 0L, caloriesTotal, 0, 0, comments, exerciseType, source, markedForDeletion, verified, ranked, hrWorkout));

			int workSplitType, firstWorkSplitType = 0;
			for(int i = 0; i < numSplits; i++) {
				// Interval i starts at 52 + 48 * i; for example, i = 1 starts at byte 100.
				int base = i * 48 + firstSplitOffset; 
				// Work pieces get odd numbers and rest pieces the following even number; for
				// example, interval 0 gives pieces 1 and 2, and interval 1 gives pieces 3 and 4.
				pieceNumber = i*2+1;
				// The flags for each interval are at byte 16 of its record, with the same bit
				// meanings as the fixed layouts: bit 7 for meters, bit 6 for calories.
				workSplitType = (0x80 & log[base+16]) >>> 7; // 0 for time, 1 for meters
				if( ((0x40 & log[base+16])>>>6)==1) workSplitType = 6; // 6 for calories
				if(i==0) firstWorkSplitType = workSplitType;
				work = true;
				strokeRate = getInt(log, base + 1, 1);
				double workTime = getInt(log, base + 2, 4) / 10.0; 
				int workDistance = getInt(log, base + 6, 4);
				// the work heart rate is read but not stored with the split
				int workHR = getInt(log, base + 10, 1);
				if(MainActivity.phoneSupportsBTLE)
					if(BTLE_HRM.bluetoothConnected)
						workHR = VPM.heartRateWork[i];
				getStats(workTime, workDistance);
				hrSplit.hr_average = getInt(log, base + 19, 1);
				hrSplit.hr_min = getInt(log, base + 20, 1);
				hrSplit.hr_max = getInt(log, base + 18, 1);
				hrSplit.hr_ending = getInt(log, base + 10, 1);
				hrSplit.hr_rest = getInt(log, base + 11, 1);
				hrSplit.hr_recovery = getInt(log, base + 21, 1);
				dragFactor = getInt(log, base + 17, 1);
				strokeCount += getInt(log, base + 32, 2);
				int splitCaloriesTotal = getInt(log, base+34, 2);
				pieceList.add(new Piece(-1, workSplitType, workoutType, workoutName, date, pieceNumber, work, workDistance, workTime, pace, watts, calories, strokeRate, "X", slides, uploaded, splitCaloriesTotal, 0, hrSplit));
				work = false;
				int restDistance = getInt(log, base + 14, 2);
				// Rest time here is taken as read, without the divide by 10 used for work times.
				double restTime = getInt(log, base + 12, 2);
				int restHR = getInt(log, base + 11, 1);
				if(MainActivity.phoneSupportsBTLE)
					if(BTLE_HRM.bluetoothConnected)
						restHR = VPM.heartRateRest[i];
				// Rest pieces use split type 3 and are marked as not work, so setStrokeAndName
				// leaves them out of the stroke and heart-rate averages.
				pieceList.add(new Piece(-1, 3, workoutType, workoutName, date, pieceNumber+1, work, restDistance, restTime, 0.0, 0, 0, 0, restHR, "X", slides, uploaded));
			}
			// getWorkoutName builds the "v..." label from this value, so the first interval's type
			// decides whether that label shows meters, time or calories.
			splitType = firstWorkSplitType;
			
			pieceList.get(0).setStrokeCount(strokeCount);
			pieceList.get(0).setDragFactor(dragFactor);
			setStrokeAndName();

			storePieces();

    	}
	}
	
	//
	// getInt returns a big-endian integer read from the byte array
	// Inputs: header, offset and length in bytes
	// Output: integer value of data
	//
	public int getInt(byte[] header, int byteOffset, int byteLength) {
		// Each byte is masked to 0..255 and shifted in, most significant byte first. Example:
		// bytes 0x01 0x2C give 300. A 4-byte read with the top bit set wraps to a negative int.
		int bytevalue = 0;
		for(int i = 0; i < byteLength; i++){
			bytevalue = (bytevalue << 8) + (0xFF & header[byteOffset + i]);
		}
		return bytevalue;
	}
	
	/**
	 * Pace is seconds per meter. A nonzero pace gives watts = 2.8 / pace^3 and calories from those
	 * watts; zero distance gives zeros for all three.
	 */
	public void getStats(double time, int distance) {
		pace = getPace(time, distance);
		if (pace != 0) {
			calories = getCalories(pace);
			watts = getWatts(pace); 
		} 

		else {
			calories = 0;
			watts = 0;
		}
	}
	
	/**
	 * Example: 420.0 s over 2000 m gives 0.21 s/m, which getStats and the upload code multiply by
	 * 500 for a /500m split.
	 */
	public static double getPace(double time, int distance) {
		if (distance != 0) {
			return time / distance;
		} else {
		  	return 0;
		}
	}
	
	/**
	 * Returns pace * 500 / distance, or 0 for zero distance; for example, pace 0.21 with distance
	 * 500 returns 0.21.
	 */
	public static double getPace500m(double pace, int distance) {
		if (distance != 0) {
			return pace * 500 / distance;
		} else {
		  	return 0;
		}
	}

	/**
	 * Example: pace 0.21 gives 2.8 / 0.009261, about 302.3 watts, and 302.3 * 3.4416 + 300 rounds
	 * to 1341.
	 */
	public static int getCalories(double pace) {
		double watts = 2.8/(pace*pace*pace);
		return  (int)Math.round(watts * 3.4416 + 300.0);
	}

	/**
	 * Same formula as getCalories without the scaling; pace 0.21 gives 302. A pace of 0 would
	 * divide by zero, and getStats avoids that by checking first.
	 */
	public static int getWatts(double pace) {
		return (int) Math.round(2.8/(pace*pace*pace));
	}
	
	/**
	 * Example: month 3, day 7, hour 9 and minute 5 give "-03-07 09:05" after the year.
	 */
	public static String getDate(int year, int month, int day, int hour, int minute) {
		return(year + "-" + pad(month) + "-" + pad(day) + " " + pad(hour) + ":" + pad(minute));
	}
	
	/**
	 * Pads only one-character results; 5 becomes "05", while -5 and 123 are returned unchanged.
	 */
	public static String pad(int input) {
		String output = "" + input;
		if (output.length() == 1) {
			output = "0" + output;
		}
		return(output);
	}
	
	/**
	 * Builds a display label from the workout type; pieces.get(0) must be the summary. A non-empty
	 * programName replaces whatever label the switch built.
	 */
	public static String getWorkoutName(List<Piece> pieces, int workoutType, int numPieces, double restTime, int splitSize, int splitType, String programName){
		String workoutName;
		switch (workoutType) {
		case 0: workoutName = formatTime(pieces.get(0).getTime(), 0); break;
		case 1: workoutName = formatTime(pieces.get(0).getTime(), 0); break;
		case 2: workoutName = pieces.get(0).getDistance() + "m"; break;
		case 3: workoutName = pieces.get(0).getDistance() + "m"; break;
		case 4: workoutName = formatTime(pieces.get(0).getTime(), 0); break;
		case 5: workoutName = formatTime(pieces.get(0).getTime(), 0); break;
		// Time intervals pass splitSize in tenths unless a Bluetooth LE monitor is connected.
		// Example: 8 intervals of 2400 with 60 rest give "8x4:00/1:00r".
		case 6: workoutName = numPieces + "x" + formatTime(!MainActivity.phoneSupportsBTLE || !BTLE_PM.bluetoothConnected ? splitSize/10 : splitSize, 0);
		if(restTime > 0) {
			workoutName = workoutName + "/" + formatTime(restTime, 0) + "r";
		}
		break;
		case 7: workoutName = numPieces+"x"+splitSize+"m";
		if(restTime > 0) {
			workoutName = workoutName + "/"+formatTime(restTime, 0)+"r";
		}
		break;
		case 10: workoutName = pieces.get(0).getCaloriesTotal() + "c"; break;
		case 100: workoutName = formatTime(pieces.get(0).getTime(), 0); break;
		case 12: workoutName = numPieces+"x"+splitSize+"c";
		if(restTime > 0) {
			workoutName = workoutName + "/"+formatTime(restTime, 0)+"r";
		}
		break;
		// Variable intervals read pieces 1 and 2, the first work and rest pieces. Example: 500 m
		// work and 60.0 s rest over 4 intervals give "v500m/1:00r...4". A zero rest time drops the
		// rest duration and keeps "r...".
		case 8: case 9:
			if(numPieces > 0) {
				String varSplitName = "v";
				if(splitType==1) {
					varSplitName = varSplitName +  pieces.get(1).getDistance() + "m/";
				} else if(splitType==0) {
					varSplitName = varSplitName + formatTime(pieces.get(1).getTime(), 0) + "/";	
				} else if(splitType==6) {
					varSplitName = varSplitName + pieces.get(1).getCaloriesTotal() + "c/";
				}
				if(pieces.get(2).getTime() > 0) {
					varSplitName = varSplitName + formatTime(pieces.get(2).getTime(), 0);
				}
				varSplitName = varSplitName + "r...";
				workoutName = varSplitName + numPieces;
			} else {
				workoutName = "v" + pieces.get(0).getDistance() + "m";
			}
			break;
		case 14: workoutName = formatTime(pieces.get(0).getTime(), 0); break;
		default: workoutName = "undefined"; break;
		}
		if(programName != null && !programName.equals("")) {
			workoutName = programName; // use the program name instead
		}
		return(workoutName);
	}
	
	/**
	 * Hours appear only when nonzero. Example: 3725.0 gives "1:02:05", and 45.0 gives ":45"
	 * because zero minutes print as an empty string.
	 */
	public static String formatTime(double time, int decimals) {
		String output = "";
		int hours = (int)(time/3600);
        int minutes = (int)((time%3600)/60);
        int seconds = (int)(time%60);
        // Truncates to the requested number of decimal digits; with decimals 1, 95.37 gives 953 %
        // 10 = 3, so the output is "1:35.3".
        int decimalSeconds = (int)(time*Math.pow(10, decimals)) % (int)Math.pow(10, decimals);
        String decimalString = decimals != 0 ? "." + decimalSeconds : "";
        if (hours>0){
            output = output + hours+":";
        }
        if (hours>0){
            output = output + pad(minutes);
        } else if(minutes==0){
            output = output + "";
        } else {
            output = output + minutes;
        }
        output = output+":"+ pad(seconds) + decimalString;
    	return(output);
	}
	
	/**
	 * Must run after every piece is in pieceList and before storePieces, so that the name and
	 * exercise type are on each piece when it is inserted.
	 */
	public void setStrokeAndName() {
		workoutName = getWorkoutName(pieceList, workoutType, numSplits, intervalRestTime, splitSize, splitType, programName);
		double strokeSum = 0, hrSum = 0;
		int workPieceCount = 0;
		for(Piece piece : pieceList) {
			piece.setWorkoutName(workoutName);
			piece.setExerciseType(exerciseType);
			// Only work pieces with a positive stroke rate count; for example, rates 30, 32 and 0
			// average to (30 + 32) / 2 = 31, truncated to an int.
			if(piece.getStrokeRate() > 0 && piece.getWork()) {
				strokeSum += piece.getStrokeRate();
				hrSum += piece.getHeartRate();
				workPieceCount++;
			}
		}
		int strokeAvg = 0, hrAvg = 0;
		if(workPieceCount != 0) {
			strokeAvg = (int)(strokeSum / workPieceCount);
			hrAvg = (int)(hrSum / workPieceCount);
		}
		// The summary's stroke rate is always replaced by this average, even when it is 0 because
		// no piece qualified; heart rate is replaced only if the summary has none.
		pieceList.get(0).setStrokeRate(strokeAvg); // to avoid a stroke rate of zero in the log for complex workouts
		if(pieceList.get(0).getHeartRate() == 0) {
			pieceList.get(0).setHeartRate(hrAvg); // to avoid a hr of zero in the log for complex workouts
		}
	}
	
	/**
	 * Inserts every piece, starting one upload task per piece, then sends one usage post and
	 * writes metadata keyed by the summary's date.
	 */
	public void storePieces() {
		db.open();
		for(Piece piece : pieceList){
			db.insertPiece(piece);
			uploadAmazonPiece(piece);
		}
		addLocationToDatabase();
		Metadata metadata = Utils.getMetadata(pieceList.get(0).getDate());
		db.insertMetadata(metadata);

		// Stroke samples gathered during the workout are stamped with this workout's date and
		// inserted. The shared list is then cleared so the next workout does not insert them
		// again.
		for(StrokeData strokeData : VPM.strokeDataList){
			strokeData.setDate(date);
			strokeData.setDateLong(Utils.getLongDate(date));
			db.insertStrokeData(strokeData);
		}
		Log.e("strokeData", "clearing from ProcessLogDataPM5");
		VPM.strokeDataList.clear();
	}
	
	/**
	 * Posts the summary piece's distance, split, stroke rate and elapsed time with profile fields
	 * and a usage string built from stored counters. The post runs on a background task.
	 */
	public void addLocationToDatabase() {
		// send data about this workout to the PHP server
		SharedPreferences prefs = MainActivity.settingsFile;
		MainActivity.incrementUsage("distanceUsedErg", pieceList.get(0).getDistance());
		// Distances are sent in kilometres by dividing the stored meters by 1000 with integer
		// truncation; for example, 12345 m becomes 12.
		String usages = "v" + MainActivity.versionName + "_pm" + VDB.getPaymentSummary() + "_de" + (int)(prefs.getLong("distanceUsedErg", 0)/1000) + "_ne" + prefs.getLong("numTimesUsedErg", 0) + "_pm" + VPM.PMVersion + "_bt" + (MainActivity.btlePmEnabled ? 1 : 0) + "_map" + prefs.getLong("numTimesUsedMap", 0) + "_dr"  + (int)(prefs.getLong("distanceUsedRow", 0)/1000)  + "_nr" + prefs.getLong("numTimesUsedRow", 0) + "_lb" + prefs.getLong("numTimesUsedLogbook", 0) + "_pr" + prefs.getLong("numTimesUsedPrograms", 0) + "_gr" + prefs.getLong("numTimesUsedGraph", 0) + "_st" + prefs.getLong("numTimesUsedStroke", 0) + MainActivity.phoneInfo + "_zZ_xX";
		Date currentDatePHP = new Date();
		long timeLong = currentDatePHP.getTime();
		// getTimezoneOffset returns minutes, so multiplying by 60 * 1000 converts it to
		// milliseconds before it is added to the current epoch time.
		timeLong = timeLong + (currentDatePHP.getTimezoneOffset() * 60 * 1000);
		// Pace in seconds per meter times 500 gives the /500m split with one decimal; pace 0.21
		// gives "1:45.0".
		String split = formatTime(pieceList.get(0).getPace()*500, 1);	
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("name",prefs.getString("name","")));
		nameValuePairs.add(new BasicNameValuePair("club",prefs.getString("club","")));
		nameValuePairs.add(new BasicNameValuePair("boat","erg"));
		nameValuePairs.add(new BasicNameValuePair("distance", ""+pieceList.get(0).getDistance()));
		nameValuePairs.add(new BasicNameValuePair("speed", split));
		nameValuePairs.add(new BasicNameValuePair("stroke_rate", ""+pieceList.get(0).getStrokeRate()));
		nameValuePairs.add(new BasicNameValuePair("elapsed_time", formatTime(pieceList.get(0).getTime(), 0)));
		nameValuePairs.add(new BasicNameValuePair("reading_time", Long.toString(timeLong)));
		// Latitude and longitude are sent as 0 for every workout.
		nameValuePairs.add(new BasicNameValuePair("latitude", Integer.toString(0)));
		nameValuePairs.add(new BasicNameValuePair("longitude", Integer.toString(0)));
		nameValuePairs.add(new BasicNameValuePair("myID", ""+prefs.getLong("myID", 0)));
		nameValuePairs.add(new BasicNameValuePair("email",prefs.getString("email","")));
		nameValuePairs.add(new BasicNameValuePair("usages",usages));
		// Catches only exceptions raised while queuing the task; errors in the HTTP call are
		// logged inside doInBackground.
		try {
			new UploadDataTask().execute(nameValuePairs);	   		
		} catch (Exception e) {
    		Log.e("log_tag", "Exception in UploadDataTask"+e.toString());
		}
	}
    /**
     * Runs the HTTP post off the main thread. It returns true whether or not the post succeeded,
     * so callers cannot tell a failure from a success.
     */
    private class UploadDataTask extends AsyncTask<ArrayList<NameValuePair>, Integer, Boolean>  {
        @Override
        protected Boolean doInBackground(ArrayList<NameValuePair>... nameValuePairs) {
    		try {

    			Utils.httpPostDan("https://www.ergsync.example/location/update_with_usage.php", nameValuePairs[0]);
    		} catch (Exception e) {
    			Log.e("log_tag", "Error in http connection"+e.toString());
    		}
        	return true;
        }
        protected void onPostExecute(Long result) { 
        }
		@Override
		protected void onProgressUpdate(Integer... values) {
	
		}
    }
    
    /**
     * Queues one background post per piece, carrying its number, distance, speed, stroke rate,
     * heart rate and elapsed time in raw and formatted forms.
     */
    public void uploadAmazonPiece(Piece piece) {
		
		SharedPreferences prefs = MainActivity.settingsFile;
		String speed = "";
		// Speed in meters per second with two decimals, for example 2000 / 420.0 gives "4.76"; it
		// stays blank for zero time to avoid dividing by zero.
		if(piece.getTime() != 0)
			speed = String.format("%.2f",piece.getDistance()/piece.getTime());
		String speedFormatted = formatTime(piece.getPace()*500, 1);
		speedFormatted = speedFormatted+"/500m";
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Appends ":00" so the minute-precision date string gains a seconds field.
		nameValuePairs.add(new BasicNameValuePair("date",date+":00"));
		nameValuePairs.add(new BasicNameValuePair("name",prefs.getString("name","")));
		nameValuePairs.add(new BasicNameValuePair("club",prefs.getString("club","")));
		nameValuePairs.add(new BasicNameValuePair("boat","erg"));
		nameValuePairs.add(new BasicNameValuePair("piece", ""+piece.getPieceNumber()));
		nameValuePairs.add(new BasicNameValuePair("distance", ""+piece.getDistance()));
		nameValuePairs.add(new BasicNameValuePair("distancef", piece.getDistance()+"m"));
		nameValuePairs.add(new BasicNameValuePair("speed", ""+speed));
		nameValuePairs.add(new BasicNameValuePair("speedf", speedFormatted));
		nameValuePairs.add(new BasicNameValuePair("sr", ""+piece.getStrokeRate()));
		nameValuePairs.add(new BasicNameValuePair("hr", ""+piece.getHeartRate()));
		nameValuePairs.add(new BasicNameValuePair("elapsed", ""+piece.getTime()));
		nameValuePairs.add(new BasicNameValuePair("elapsedf", formatTime(piece.getTime(), 0)));
		nameValuePairs.add(new BasicNameValuePair("myid", ""+prefs.getLong("myID", 0)));
		new AmazonUploadTask().execute(nameValuePairs);  
    }
    
    /**
     * Same pattern as UploadDataTask: the post runs in the background, exceptions are logged, and
     * the result is always true.
     */
    public class AmazonUploadTask extends AsyncTask<ArrayList<NameValuePair>, Integer, Boolean>  {
    	@Override
        protected Boolean doInBackground(ArrayList<NameValuePair>... nameValuePairs) {
    		try { 
    			Utils.httpPostDan("https://www.ergsync.example/history/put.php", nameValuePairs[0]);
    		} catch (Exception e) {
    			Log.e("log_tag", "Error in http connection"+e.toString());
    		}
        	return true;
        }

        protected void onPostExecute(Long result) { 
        }

		@Override
		protected void onProgressUpdate(Integer... values) {

			
		}
    }
}
