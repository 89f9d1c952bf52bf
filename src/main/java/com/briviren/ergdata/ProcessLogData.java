/*
 * Decodes one binary workout log record into Piece rows and saves them. A summary piece always
 * goes at list index 0, followed by one piece per split, or per work and rest interval. getStats
 * writes pace, watts and calories into fields, and the Piece built right after each call reads
 * them. The fields are shared scratch state that every branch overwrites. Each branch then calls
 * setStrokeAndName, which names the workout and averages stroke and heart rate into piece 0. It
 * calls storePieces last, which writes pieces, metadata and stroke data through the adapter and
 * posts them on background tasks.
 */
package com.briviren.ergdata;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.VDB;
import com.briviren.btle.BTLE_HRM;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Metadata;
import com.briviren.data.Piece;
import com.briviren.data.StrokeData;
import com.briviren.utilities.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProcessLogData {
  	
  	/**
  	 * Scratch fields shared by all methods; they keep values between calls on the same instance,
  	 * so a branch that skips a field reuses the previous value.
  	 */
  	int recordIdentifier, workoutType, numSplits, year, month, day, hour, minute, fixedHeaderOffset;
  	int firstSplitOffset, pieceNumber, watts, calories, splitType, splitSize, strokeRate;
  	int heartRate, totalRestDistance, distance;
  	double pace, time, intervalRestTime;
  	String workoutName="TBD", workoutDate, date;
  	boolean slides = false, work, uploaded=false;
  	String weight = "X";
  	List<Piece> pieceList;  	
  	String programName;
  
	DBAdapterPiece db;
			
	/**
	 * Entry point, declared as a void method rather than a constructor, so it must be called
	 * explicitly before any other method. Up to three branches are chosen by workoutType, each
	 * ending with setStrokeAndName then storePieces; logData must be long enough for every offset
	 * read or indexing throws.
	 */
	public void ProcessLogData(DBAdapterPiece db, byte[] logData, String programNameIN, String workoutDateIN){
		byte yearDayByte;
		
		this.db = db;
		
		pieceList = new ArrayList<Piece>(); 
		strokeRate = 0; heartRate = 0; // the interval summaries read these; none from an earlier workout
		programName = programNameIN;
		workoutDate=workoutDateIN;

		recordIdentifier = logData[0] & 0xFF;
		//last 4 bits of second byte
		workoutType = logData[1] & 0x0F;

		//Fixed rest intervals have a different format than fixed dist/time
		//Fixed time/dist and variable dist/time are the same 
		
		yearDayByte = logData[2];
		// The top 7 bits of byte 2 hold years since 2000.
		year = 2000 + (((yearDayByte & 0xFF) >>> 1));
		
		// The day is 5 bits: the low bit of byte 2 becomes bit 4, and the high nibble of byte 3
		// gives the rest, so a set low bit and a nibble of 5 give 21.
		day = (((yearDayByte & 0x01) << 4) + ((logData[3] & 0xF0) >>> 4));
		month = logData[3] & 0x0F; 
		
		// The hour is the low 5 bits of byte 4.
		hour = logData[4] & 0x1F;
		minute = (logData[5]) & 0x3F;
		
		date = workoutDateIN;
		
		// Types 0 to 5 use a header record at byte 12, with 4-byte split records from byte 26:
		// bytes 0-1 hold time or distance, byte 2 heart rate, byte 3 stroke rate.
		if (workoutType>=0 && workoutType<=5){
			fixedHeaderOffset=12; // offset into log data bytes
			firstSplitOffset = 14+fixedHeaderOffset; //offset to where split data starts in the array
			recordIdentifier = logData[0+fixedHeaderOffset] & 0xFF;
			
			// Time is stored in tenths of a second across 4 bytes, so a raw value of 12000 gives
			// 1200.0 s.
			double setTimeSec = getInt(logData, 2+fixedHeaderOffset, 4) / 10.0;
			int setDistMeters = getInt(logData,6+fixedHeaderOffset, 2);
			
			getInt(logData,8+fixedHeaderOffset,1); //stroke rate; not collected in headerless workout w/ UI
			strokeRate = 0;
			// Bit 7 is the split type (1 means fixed distance); the low 5 bits give the split
			// count, at most 31.
			splitType = (logData[9+fixedHeaderOffset] & 0x80) >>> 7;
			numSplits = logData[9+fixedHeaderOffset] & 0x1F;
			splitSize = getInt(logData, 10+fixedHeaderOffset,2);
			
			heartRate = getInt(logData,12+fixedHeaderOffset,1); //skip extended HR data
			
			if (MainActivity.phoneSupportsBTLE && BTLE_HRM.bluetoothConnected)
				heartRate = VPM.sumAvgHeartRate;
						
			// Totals are computed before the summary Piece so its pace, watts and calories
			// describe the whole set.
			getStats(setTimeSec, setDistMeters);
			
			//Add the summary piece first;
			pieceList.add(new Piece(
					-1,splitType,workoutType,workoutName,date,0,true,setDistMeters,
					setTimeSec,pace,watts,calories,strokeRate,heartRate,weight,slides,uploaded));
			
			double prevSplitTime=0;
			int prevSplitDistance = 0;
			
			for (int i=0; i<numSplits; i++){	
				int offset = firstSplitOffset+(i*4);
				pieceNumber=i+1;
				heartRate = getInt(logData,2+offset,1);
				// When a live heart-rate strap is connected, its per-split values replace the
				// recorded ones, indexed by split.
				if (MainActivity.phoneSupportsBTLE && BTLE_HRM.bluetoothConnected)
						heartRate = VPM.heartRateWork[i];
				strokeRate = getInt(logData,3+offset,1);
								
				//Fixed Distance (split holds time)
				if (splitType==1){ 
					// For fixed distance, each record holds that split's time while the stored
					// distance is cumulative. With splitSize 500, 4 splits and 2000 m, piece 3
					// stores 1500 m, and its pace uses 1500-1000=500 m.
					time = getInt(logData, 0+offset, 2) / 10.0;
					//for splits other than the last 
					if (pieceNumber<numSplits)
						distance = splitSize*pieceNumber; //cumulative distance
					else //last split
						distance = setDistMeters; //The last split may not have the same distance as cumulative.
						
					getStats(time,distance-prevSplitDistance);
				} else { //Fixed Time (split holds distance)
					// For fixed time, each record holds split distance while the stored time is
					// cumulative. With splitSize 3000 tenths, piece 2 stores 600.0 s, and its pace
					// uses 600-300=300 s.
					distance = getInt(logData, 0+offset, 2);
					if (pieceNumber<numSplits)
						time = ((double) splitSize * pieceNumber) / 10.0; //(cumulative)
					else
						time = setTimeSec; //Last split
					getStats(time - prevSplitTime, distance);
				}				
				pieceList.add(new Piece( -1,splitType,workoutType,workoutName,date,pieceNumber,true,distance,
						time,pace,watts,calories,strokeRate,heartRate,weight,slides,uploaded));
				
				// These feed the next split's difference, so the order of steps matters.
				prevSplitTime = time;
				prevSplitDistance = distance;
			}		
			
			// Naming must precede storing, because uploads read each piece's name.
			setStrokeAndName();
			storePieces();

		}
				
		//Fixed Rest Interval
		if (VPM.isFixedIntervalWorkout(workoutType)){
			// The fixed-interval header also starts at byte 12, with 6-byte interval records from
			// byte 24: bytes 0-1 time or distance, byte 2 heart rate, byte 4 stroke rate. The
			// count uses 7 bits, up to 127.
			fixedHeaderOffset = 12;
			firstSplitOffset=12+fixedHeaderOffset;
			recordIdentifier = logData[0+fixedHeaderOffset] & 0xFF;
			splitType = (logData[1+fixedHeaderOffset] & 0x80) >>> 7;
			numSplits = (logData[1+fixedHeaderOffset] & 0x7F);
			splitSize = getInt(logData, 2+fixedHeaderOffset,2);
			// Rest is stored in 5-second units, so a raw 12 gives 60 s.
			intervalRestTime = getInt(logData, 4+fixedHeaderOffset,2)*5; //seconds
						
			totalRestDistance = getInt(logData, 10+fixedHeaderOffset,2);
			
			if (MainActivity.phoneSupportsBTLE && BTLE_HRM.bluetoothConnected)
				heartRate = VPM.sumAvgHeartRate;
			
			
			// Summary totals: with fixed distance the total time is read and the distance is
			// derived; with fixed time, splitSize 2400 and 8 intervals give 240.0*8=1920 s.
			if (splitType==1){
				time = getInt(logData,6+fixedHeaderOffset,4)/10.0;
				distance = splitSize*numSplits; 				
			} else {
				distance = getInt(logData,6+fixedHeaderOffset,4);
				time = (splitSize/10.0)*numSplits;
			}
			
			getStats(time,distance);
			
			pieceList.add(new Piece( -1,splitType,workoutType,workoutName,date,0,true,distance,
					time,pace,watts,calories,strokeRate,heartRate,weight,slides,uploaded));
			
			
			for (int i=0;i<numSplits;i++){
				int offset = firstSplitOffset + i*6;
				pieceNumber=i+1;	
				heartRate = getInt(logData,2+offset,1);
				if (MainActivity.phoneSupportsBTLE && BTLE_HRM.bluetoothConnected)
					heartRate = VPM.heartRateWork[i];
				getInt(logData,3+offset,1); //average hr
				strokeRate = getInt(logData,4+offset,1);
				if (splitType==1){
					time = getInt(logData,0+offset,2)/10.0;
					// Each interval stores its own distance or time, not cumulative values like
					// the 0-5 branch.
					distance = splitSize;					
				} else {
					distance = getInt(logData,0+offset,2);
					time = splitSize/10.0;
				}
				getStats(time,distance);
				pieceList.add(new Piece( -1,splitType,workoutType,workoutName,date,pieceNumber,true,distance,
						time,pace,watts,calories,strokeRate,heartRate,weight,slides,uploaded));
			}
			
			//Rest summary pieces: total rest distance, then total rest time
			pieceList.add(new Piece( -1,2,workoutType,workoutName,date,pieceNumber,false,totalRestDistance,
					0,0,0,0,0,0,weight,slides,uploaded));
			// Total rest is the per-interval rest times the count, so 60 s with 8 intervals gives
			// 480 s. Both rest rows have work false, which keeps them out of the averages.
			pieceList.add(new Piece( -1,-1,workoutType,workoutName,date,pieceNumber,false,0,
					(intervalRestTime*numSplits),0,0,0,0,0,weight,slides,uploaded));				
			
			setStrokeAndName();
			storePieces();	
		}
				
		
		//Variable interval workout:
		if (VPM.isVariableIntervalWorkout(workoutType)){
			// The variable-interval header starts at byte 12, with 16-byte records from byte 22:
			// work type, stroke rate, work time (4 bytes, tenths), work distance (4 bytes), work
			// HR, rest HR, rest time (5-s units), rest distance.
			fixedHeaderOffset = 12;
			firstSplitOffset=10+fixedHeaderOffset;
			recordIdentifier = logData[0+fixedHeaderOffset] & 0xFF;
			numSplits = (logData[1+fixedHeaderOffset] & 0x7F);
			double setTime = getInt(logData, 2+fixedHeaderOffset,4)/10.0;						
			int setDist = getInt(logData, 6+fixedHeaderOffset,4);
			
			if (MainActivity.phoneSupportsBTLE && BTLE_HRM.bluetoothConnected)
				heartRate = VPM.sumAvgHeartRate;
				
			getStats(setTime,setDist);
			
			pieceList.add(new Piece( -1,splitType,workoutType,workoutName,date,0,true,setDist,
					setTime,pace,watts,calories,strokeRate,heartRate,weight,slides,uploaded));
			
			int firstSplitType = 0;
			
			for (int i=0; i<numSplits; i++){
				int offset = firstSplitOffset+i*16;
				// Work pieces are numbered 2i+1 and rest pieces 2i+2, so they sit at list indices
				// 2i+1 and 2i+2; makeWorkoutName relies on index 1 being the first work piece and
				// index 2 the first rest piece.
				pieceNumber=2*i+1;
				splitType = (logData[0+offset]&0x80)>>>7;
				if (i==0) firstSplitType = splitType;
				work = true;
				
				strokeRate=getInt(logData,1+offset,1);
				double workTime=getInt(logData,2+offset,4)/10.0;
				int workDistance = getInt(logData,6+offset,4);
				int workHeartRate = getInt(logData,10+offset,1);
				if (MainActivity.phoneSupportsBTLE && BTLE_HRM.bluetoothConnected)
						workHeartRate = VPM.heartRateWork[i];
				
				getStats(workTime,workDistance);
				
				pieceList.add(new Piece ( -1,splitType,workoutType,workoutName,date,pieceNumber,work,workDistance,
						workTime,pace,watts,calories,strokeRate,workHeartRate,weight,slides,uploaded));	
				
				work=false; //rest piece
				int restHeartRate = getInt(logData,11+offset,1); //avg HR for rest piece
				if (MainActivity.phoneSupportsBTLE && BTLE_HRM.bluetoothConnected)
					restHeartRate = VPM.heartRateRest[i];
				double restTime=getInt(logData,12+offset,2)*5.0; //5 sec intervals
				int restDistance=getInt(logData,12+2+offset,2);
				
				// Rest rows use split type 3 and stroke rate 0, so setStrokeAndName skips them.
				pieceList.add(new Piece ( -1,3,workoutType,workoutName,date,pieceNumber+1,work,restDistance,
						restTime,0,0,0,0,restHeartRate,weight,slides,uploaded));
				
			}
			// makeWorkoutName picks distance or time format for variable intervals from splitType.
			splitType = firstSplitType;
			
			setStrokeAndName();
			storePieces();
		}
		
	}

	
	
	/**
	 * Reads size bytes as an unsigned big-endian integer: bytes 0x01 0x2C give 300. A size of 0
	 * returns 0, and a 4-byte value whose top bit is set comes out negative.
	 */
	public int getInt(byte[] src, int offset, int size){
		int value = 0;
		for (int i=0; i<size; i++){
			value = value<<8;
			value+=(src[offset+i] & 0xFF);
		}
		return value;		
	}

	/**
	 * Calculates pace, calories and watts for the given time and distance
	 */
	public void getStats(double setTime, int setDistance){			
		// A zero pace, meaning zero distance, sets calories and watts to 0 instead of dividing by
		// zero.
		pace = getPace(setTime,setDistance);
				
		if (pace != 0){   			
			calories = getCalories(pace);
			watts = getWatts(pace);
	    } else {
	    	calories = 0;
	    	watts = 0;
	    }
				
	}
        
    
    public int getCalories(double pace){
    	// Pace is seconds per meter: 0.24 (2:00/500m) gives 2.8/0.013824=202.5, times 3.4416 plus
    	// 300, which rounds to 997.
    	return (int) Math.round(2.8/(pace*pace*pace)*3.4416+300);
    }
 
    public int getWatts(double pace){
    	// With a pace of 0.24 s/m, 2.8/0.013824 rounds to 203 watts.
    	return (int) Math.round(2.8/(pace*pace*pace));
    }
    
    public String getDate(int year,int month,int day, int hour, int min){
    	String date;
    	
        // Month 3, day 7, hour 9 and minute 5 follow the year as "-03-07 09:05".
        date = year + "-" + pad(month) + "-" + pad(day) + " " + pad(hour) + ":" + pad(min);
    	return date;
    } 
    
    public String pad(int n){
    	String s = ""+n;
    	
    	// Only single-character strings get a leading zero, so 7 becomes "07" and 12 stays "12".
    	if (s.length()==1) s = "0"+s;
    	return s;
    }
    
    //Sets workout name
	public void makeWorkoutName(){
		// Types 0, 1, 4 and 5 are named by the summary time, 2 and 3 by summary distance; both
		// read piece 0, so it must already be in the list.
		switch (workoutType) {
		
		//Fixed Time/Distance workout
        case 0:
        case 1:  
		case 4: 
		case 5: 
			workoutName = formatTime(pieceList.get(0).getTime(), 0);	
			break; 
		case 2: 
		case 3: 
			workoutName = pieceList.get(0).getDistance() + "m";
			break; 
		//Fixed Rest Interval Workout
		case 6: 
			workoutName = numSplits+"x";
			// With 8 intervals, splitSize 2400 tenths and 60 s rest, the name is "8x4:00/1:00r".
			workoutName+=formatTime(splitSize/10.0,0);    						
			if (intervalRestTime>0)
				workoutName+="/"+formatTime(intervalRestTime,0)+"r";
			break; 
		case 7: 
			workoutName = numSplits+"x";
			// With 5 intervals of 1000 m and 120 s rest, the name is "5x1000m/2:00r".
			workoutName+=splitSize+"m"; 
			if (intervalRestTime>0)
				workoutName+="/"+formatTime(intervalRestTime,0)+"r";
	    	break; 
    	//Variable Intervals
		case 8: 
		case 9: 
			
			// With a first work piece of 500 m and a first rest of 60 s across 4 intervals, the
			// name is "v500m/1:00r...4"; a zero first rest gives "v500m/r...4".
			workoutName = "v";
			if (numSplits>0){
				if (splitType==1){ //fixed distance
					workoutName+=pieceList.get(1).getDistance()+"m/"; //1 is first work interval
				} else { //fixed time
					workoutName+=formatTime(pieceList.get(1).getTime(),0)+"/";
				}
				if (pieceList.get(2).getTime() > 0){
					workoutName+=formatTime(pieceList.get(2).getTime(),0);  //index 2: first rest piece
				}
				workoutName+="r...";
				workoutName+=numSplits;  								
			} else {
				workoutName+=pieceList.get(0).getDistance()+"m";
			}
    		break; 
		default: 
			workoutName = "undefined";
			break;  		
		}
	
		// A non-empty program name replaces whatever name was built above.
		if (programName!=null && !programName.equals("")) 
			workoutName = programName;    	
	}

	public String formatTime(double timesec, int tenthrounding){
		String time;
		int hour, min, sec, tenths;
		
		// Hours show only when nonzero: 3725 s gives "1:02:05", 125 s gives "2:05" and 45 s gives
		// ":45".
		hour = (int) (timesec/3600);
		min = (int) ((timesec%3600)/60);
		sec = (int) (timesec%60);
		// Digits after the point are taken from the scaled value, so 125.34 with 1 gives tenths 3
		// and "2:05.3"; with 0 the modulus is 1 and nothing is appended.
		tenths = (int) (timesec*Math.pow(10,tenthrounding))%(int)Math.pow(10,tenthrounding);
		
		time = hour>0? hour+":" : "";
		time += hour>0? pad(min):(min==0? "" : "" + min);
    	time += ":" + pad(sec);
    	time += tenthrounding!=0? "."+tenths: "";
		return time;
	}

	//Sets workout name and exercise type on all pieces; averages stroke rate and heart rate into the summary piece
    public void setStrokeAndName(){
    	double avgSR = 0, avgHR = 0;
    	int cnt = 0;

    	makeWorkoutName();
    	
    	String exerciseType = "rower";
    	
    	for (Piece p : pieceList){   	
    		p.setWorkoutName(workoutName);
    		// The exercise type comes from shared settings and is the same for every piece; a
    		// rower type setting of 1 overrides it to slides.
    		exerciseType = VPM.isSkierg? "skierg" : "rower";
    		if (ErgData.rowerTypeSetting==1)
    			exerciseType = "slides";
    		p.setExerciseType(exerciseType);
     		// Only work pieces with a stroke rate above 0 count, so splits of 24, 26 and 28 spm at
     		// 150, 160 and 170 bpm average to 26 and 160; the casts below truncate.
     		if (p.getStrokeRate()>0 && p.getWork()){
    			avgSR+=p.getStrokeRate();
    			avgHR+=p.getHeartRate();
    			cnt++;
    		}    		
    	}
    	
    	if (cnt != 0){
    		avgSR/=cnt;
    		avgHR/=cnt;
    	}
    	
    	//Summary piece
    	pieceList.get(0).setStrokeRate((int) avgSR);
    	// The stroke count is read from the shared stroke list before storePieces clears it.
    	pieceList.get(0).setStrokeCount(VPM.strokeDataList.size());
    	pieceList.get(0).setCaloriesTotal(VPM.totalAvgCalories);
    	// A summary heart rate already set, from the log header or a live strap, is kept; only 0
    	// is replaced by the average.
    	if (pieceList.get(0).getHeartRate() == 0)
    		pieceList.get(0).setHeartRate((int) (avgHR));
    	    	  
    }
    
    public void storePieces()  {
		// Each piece is inserted, then posted; posts run in the background, so insert order does
		// not wait on the network.
		db.open();
		for (Piece p : pieceList) {
		    db.insertPiece(p); 
		    uploadAmazonPiece(p); //upload piece to server
		}
						

		addLocationToDatabase(); //add location & boat info to server
		
		
		//Store stroke stats & metadata inside SQL database
		Metadata thisMetadata = Utils.getMetadata(pieceList.get(0).getDate());
		db.insertMetadata(thisMetadata);
		
		for (StrokeData strokeData: VPM.strokeDataList){
			 // Every buffered stroke is stamped with this workout's date before insertion, and the
			 // list is then emptied so the next workout starts with no strokes.
			 strokeData.setDate(date);
			 strokeData.setDateLong(Utils.getLongDate(date));
			 db.insertStrokeData(strokeData);
        }
        //clear stroke data so doesn't overlap with other workouts
        VPM.strokeDataList.clear();
        
				
    }

	
    
    //Report the workout summary and app usage to the server
    public void addLocationToDatabase(){
    	
    	SharedPreferences settings = MainActivity.settingsFile;
    	
    	// The erg distance is added to usage before the usage string below is built from settings.
    	MainActivity.incrementUsage("distanceUsedErg", pieceList.get(0).getDistance());
    	 
		String username = settings.getString("name", "");
		String club    = settings.getString("club", ""); 
		String boat     = "erg";
		String latitude = Integer.toString(0);
		String longitude = Integer.toString(0);
		String distance = "" + this.pieceList.get(0).getDistance();
		// Pace times 500 gives seconds per 500 m with one tenth, such as 0.24 giving "2:00.0".
		String speed = this.formatTime(pieceList.get(0).getPace() * 500.0, 1);
		String strokerate = "" + this.pieceList.get(0).getStrokeRate();
		String elapsedtime = formatTime(pieceList.get(0).getTime(),0);
		 Date d = new Date();
		 // The time-zone offset is in minutes, so it is converted to milliseconds before being
		 // added to the current epoch time.
		 long readingTime =  d.getTime() + (d.getTimezoneOffset()*60*1000);
		
		long myID = settings.getLong("myID",0);
		String myID_str = ""+myID;
		String email = settings.getString("email", "");
		
		//Track usage of the app
		String usages = "v"+MainActivity.versionName+"_pm" + VDB.getPaymentSummary()+"_de";
		// Stored meters are divided by 1000 with integer division, so 2999 m reports 2.
		usages+=(int) (settings.getLong("distanceUsedErg", 0)/1000)+"_ne";
		usages+= settings.getLong("numTimesUsedErg", 0)+"_pm"+ VPM.PMVersion+"_bt"+(MainActivity.btlePmEnabled? 1:0)+"_map";
		usages+= settings.getLong("numTimesUsedMap", 0)+"_dr";
		usages+=(int) (settings.getLong("distanceUsedRow", 0)/1000)+"_nr";
		usages+= settings.getLong("numTimesUsedRow", 0)+"_lb";
		usages+= settings.getLong("numTimesUsedLogbook", 0)+"_pr";
		usages+= settings.getLong("numTimesUsedPrograms", 0)+"_gr"; //graph
		usages+= settings.getLong("numTimesUsedGraph", 0)+"_st"; //stroke rate
		usages+= settings.getLong("numTimesUsedStroke", 0)+MainActivity.phoneInfo+"_zZ_xX";

		ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
		
		dataToSend.add(new BasicNameValuePair("name",username));	//name
		dataToSend.add(new BasicNameValuePair("club",club));
		dataToSend.add(new BasicNameValuePair("boat",boat));
		dataToSend.add(new BasicNameValuePair("distance",distance));
		dataToSend.add(new BasicNameValuePair("speed",speed));
		dataToSend.add(new BasicNameValuePair("stroke_rate",strokerate));
		dataToSend.add(new BasicNameValuePair("elapsed_time",elapsedtime));
		dataToSend.add(new BasicNameValuePair("reading_time",Long.toString(readingTime)));
		dataToSend.add(new BasicNameValuePair("latitude",latitude));
		dataToSend.add(new BasicNameValuePair("longitude",longitude));
		dataToSend.add(new BasicNameValuePair("myID",myID_str));
		dataToSend.add(new BasicNameValuePair("email",email));
		dataToSend.add(new BasicNameValuePair("usages",usages));
			
		//Upload data asynchronously
		try {
			// Only errors raised while starting the task are caught here; network errors are
			// logged inside the task.
			new UploadDataTask().execute(dataToSend);
		}
		catch (Exception ee){Log.e("log_tag", "Exception in UploadDataTask" + ee.toString());}
		
    }

    public void uploadAmazonPiece(Piece piece){
    	SharedPreferences settings = MainActivity.settingsFile;
    	
    	// Speed is meters per second with two decimals, so 500 m in 120 s gives "4.17"; a zero
    	// time sends an empty string.
    	String speed = piece.getTime() != 0.0 ? String.format("%.2f", piece.getDistance() / piece.getTime()) : "";
    	String speedFormatted = formatTime(piece.getPace() * 500.0, 1) + "/500m";
    	
    	ArrayList<NameValuePair> dataToSend = new ArrayList<NameValuePair>();
    	// ":00" is appended as seconds to the stored date string.
    	dataToSend.add(new BasicNameValuePair("date", date + ":00"));
    	dataToSend.add(new BasicNameValuePair("name", settings.getString("name", "")));
    	dataToSend.add(new BasicNameValuePair("club", settings.getString("club", "")));
    	dataToSend.add(new BasicNameValuePair("boat", "erg"));
    	dataToSend.add(new BasicNameValuePair("piece", "" + piece.getPieceNumber()));
    	dataToSend.add(new BasicNameValuePair("distance", "" + piece.getDistance()));
    	dataToSend.add(new BasicNameValuePair("distancef", piece.getDistance() + "m"));
    	dataToSend.add(new BasicNameValuePair("speed", "" + speed));
    	dataToSend.add(new BasicNameValuePair("speedf", speedFormatted));
    	dataToSend.add(new BasicNameValuePair("sr", "" + piece.getStrokeRate()));
    	dataToSend.add(new BasicNameValuePair("hr", "" + piece.getHeartRate()));
    	dataToSend.add(new BasicNameValuePair("elapsed", "" + piece.getTime()));
    	dataToSend.add(new BasicNameValuePair("elapsedf", formatTime(piece.getTime(), 0)));
    	dataToSend.add(new BasicNameValuePair("myid", "" + settings.getLong("myID", 0L)));
    	
    	new AmazonUploadTask().execute(dataToSend);
    }

    /**
     * AmazonUploadTask
     * Upload pieces here 
     */
    public class AmazonUploadTask extends AsyncTask<ArrayList<NameValuePair>, Integer, Boolean> {
    	
    	@Override
		protected Boolean doInBackground(ArrayList<NameValuePair>... array) {
			try{
				// Runs on a background thread; the parameter list arrives as the first array
				// element.
				Utils.httpPostDan("https://www.rowing-stats.example/history/put.php", array[0]);
				
			}
			catch (Exception e){Log.e("log_tag", "Error in http connection"+e.toString());}
			
			// Returns true even when the post failed, so callers cannot tell success from failure.
			return true;

		}		
		protected void onPostExecute(Long result) { 
		}
	    				
		@Override
		protected void onProgressUpdate(Integer... values) {
		}                
    }

      
    
	/**
	 * UploadDataTask
	 * Sends workout summary and usage data to the server
	 */
	private class UploadDataTask extends AsyncTask<ArrayList<NameValuePair>, Integer, Boolean> {

		final String httpString = "https://www.rowing-stats.example/location/update_with_usage.php"; 

		@Override
		protected Boolean doInBackground(ArrayList<NameValuePair>... array) {
			try {
				// Posts the summary and usage pairs; failures are only logged.
				Utils.httpPostDan(httpString, array[0]);
		
			}
			catch (Exception e){Log.e("log_tag", "Error in http connection"+e.toString());}

			return true;

		}		
		protected void onPostExecute(Long result) { 
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}                
	}

	public double getPace(double setTime, int setDistance){
		        			
    	// Pace is seconds per meter, so 120 s over 500 m gives 0.24; a zero distance returns 0,
    	// which getStats treats as no data.
    	if (setDistance != 0){   			
    		return(setTime/setDistance);
    	}
    	return 0;
	}
    

}
