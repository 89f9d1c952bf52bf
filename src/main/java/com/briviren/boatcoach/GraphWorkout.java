/*
 * Draws rowing workout graphs inside a Fragment using the GraphView library, reading every unit,
 * range and smoothing choice from MainActivity.settingsFile through getSettings. graphWorkout
 * plots speed, stroke rate and heart rate against distance or time for one workout, taken live
 * from MainActivity.gs or loaded from MainActivity.dbGraphData, or it plots a speed against stroke
 * rate scatter with a least squares line. compareWorkouts overlays several stored workouts as
 * lines or as speed histograms, and printSummation draws bars of distance or time per period.
 * onResume measures the screen, starts a one second redraw timer and draws; the options menu steps
 * the mode flags and redraws. The stroke and heart median windows are fields, so values left from
 * one draw feed the first points of the next.
 */
package com.briviren.boatcoach;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.briviren.boatcoach.GlobalState.Data;
import com.briviren.data.GraphWorkoutData;
import com.briviren.ergdata.LogBook;
import com.briviren.utilities.Utils;
import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.GraphViewSeries;
import com.jjoe64.graphview.GraphView.LegendAlign;
import com.jjoe64.graphview.LineGraphView;
import com.jjoe64.graphview.PointGraphView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GraphWorkout extends Fragment
{
	/**
	 * At most one of speedPrimary, strokePrimary and heartPrimary is true, because each nextGraph
	 * step sets all three together. The true one picks the series that keeps its own scale in
	 * graphWorkout, while the others are rescaled onto it. In compareWorkouts it picks the single
	 * value plotted per workout.
	 */
	boolean speedPrimary = true;
	boolean heartPrimary = false;
	boolean strokePrimary = false;
	/**
	 * distancePrimary and timePrimary are always changed as a pair by the xAxis and yAxis menu
	 * items. They choose kilometres or minutes for the x axis.
	 */
	boolean distancePrimary = true;
	boolean timePrimary = false;
    /**
     * speedDistribution, distanceVsTime and speedVsStroke are the extra graph modes that the
     * nextGraph menu item cycles through, next to the three primary flags.
     */
    boolean speedDistribution;
	boolean distanceVsTime;
	boolean speedVsStroke;
	/**
	 * Set by getSpeedSetting when the unit is a pace (minutes per 500 m, km or mile). It switches
	 * axis labels to time format and the best fit slope to seconds.
	 */
	boolean timeSetting;
	boolean autoSense;
	/**
	 * For rate units this is the factor applied to metres per second. For pace units it is the
	 * distance in metres that convertSpeed divides by the speed.
	 */
	double speedMultiplier;
	/**
	 * These limits are in whichever display unit is selected, because they are compared with
	 * convertSpeed output. They come from the lookup tables in getMinMax.
	 */
	double heartMinSetting;
	double heartMaxSetting;
	double strokeMinSetting;
	double strokeMaxSetting;
	double speedMinSetting;
	double speedMaxSetting;
	double sensitivitySetting;
	double distanceMultiplier;
	ArrayList<Long> compareList;
	Menu menu;
	boolean compareWorkouts;
	/**
	 * Raw indices read from the settings file; getMinMax turns them into the limit values above.
	 */
	int speedMinSet, speedMaxSet, strokeMinSet, strokeMaxSet;
	int heartMinSet, heartMaxSet, autoSetting, rawSetting;
	String HRSetting, GPSSetting, directionSetting, axisSetting;
	String timeformatSetting;
	/**
	 * Half-width of the moving average applied to speed. A value of 3 averages up to 7
	 * neighbouring points.
	 */
	int speedSmoothSetting;
	int speedSmoothSet;
	static SharedPreferences settingsFile;
	double GPSmultiplier;
	String speedString;
	String distanceString;
	long minStrokeTime;
	long myID;
	/**
	 * Either a stored workout id, CURRENT_WORKOUT for the live session, or INVALID_WORKOUT when
	 * nothing is to be drawn.
	 */
	long workoutToGraph;
	boolean firstTimeUser;
	String club, boat, name;
	boolean showBeatingHeart, demoDataAdded = false;
	int last_latitude, last_longitude;
    int summationPeriod;
	boolean timeSummation;
	public static long CURRENT_WORKOUT = -2L;
	public static long INVALID_WORKOUT = -1L;
	/**
	 * Each array holds the last five inputs, newest at index 0. They start as zeros and are not
	 * cleared between draws.
	 */
	int medianWindow = 5;
	double[] measurementsStroke = new double[medianWindow];
	double[] measurementsHeart = new double[medianWindow];
    String Ytext;
    String Xtext;
    /**
     * Updated by setUserVisibleHint and read in onAttach to choose the screen orientation.
     */
    boolean screenVisibleNow;
    /**
     * screenInches and diagonalPixels are computed in onResume and passed to every graph to size
     * its text.
     */
    float screenInches;
    int diagonalPixels;
	String graphTitle;
	String email;
	boolean shareWorkout;
	/**
	 * The live session distance seen on the previous timer tick, so redrawLoop redraws only when
	 * it changes.
	 */
	int lastDistance;
	CountDownTimer redrawTimer;
	int displayWidth;
	int displayHeight;
	/**
	 * Set during each draw when any heart rate is above zero; it decides whether the heart series
	 * is added.
	 */
	boolean hrmOn;
	GlobalState gs;
	int background;
    /**
     * Once true, the redraw timer stops redrawing and menu actions redraw through printSummation
     * instead of graphWorkout.
     */
    boolean doingSummation;
    List<LogBook.SummationPoint> summationList = new ArrayList<LogBook.SummationPoint>();

	View rootView;
	int workoutType;
	List<Data> dataList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
 			Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Ytext = getString(R.string.speed);
        Xtext = getString(R.string.distance_km);
 		
 		setHasOptionsMenu(true);
 	     
        rootView = inflater.inflate(R.layout.graphworkout, container, false);
        // The fragment must be created with arguments, because getArguments() is dereferenced
        // without a check. A workoutType of 100 later makes the stroke series use the median value
        // instead of the window average.
        workoutType = getArguments().getInt("workoutType"); 
        compareList = (ArrayList<Long>) getArguments().getSerializable("compareList");
        // Two or more ids turn on comparison mode. A single id is treated as the one workout to
        // graph, and without a list the workoutToGraph argument is used, with INVALID_WORKOUT as
        // the fallback.
        if(compareList != null && compareList.size() > 1)
        	compareWorkouts = true;  
        
        if(compareList != null && compareList.size() == 1)
			workoutToGraph = compareList.get(0);
		else
	        workoutToGraph = getArguments().getLong("workoutToGraph", INVALID_WORKOUT);        
        
        // Must run before the label is built, because getSpeedSetting fills speedString.
        getSettings();
        Ytext = getString(R.string.speed)+"("+speedString+")";
        graphTitle=  Ytext+" vs. "+Xtext ;
        
        return rootView;
    }

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Settings are read again here, so values changed while the fragment was paused take
		// effect before drawing.
		getSettings();
		
        //Get size of all interesting displays
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        float  density = metrics.density;
        float dpiX, dpiY;
        dpiX = metrics.xdpi;
        dpiY = metrics.ydpi;
        float a, b;
        // a and b measure how far each reported dpi is from 160 times the density. For example,
        // with density 2 the expected value is 320, and a reported xdpi of 400 gives a = 0.25.
        a = Math.abs(dpiX/(160f*density)-1);
		b = Math.abs(dpiY/(160f*density)-1);
		//If both reported dpi values are far from the density, use the density instead
		if(a > 0.05 && b > 0.05)
		{
			// Only when both axes disagree by more than 5% are they replaced by 160 times the
			// density, 320 in the example.
			dpiX = 160f*density;
			dpiY = 160f*density;
		}
		displayHeight = metrics.heightPixels;
		displayWidth = metrics.widthPixels;
        //Diagonal size of the screen in pixels
        diagonalPixels = (int) Math.sqrt(displayWidth*displayWidth+displayHeight*displayHeight);
        //and then calculate from this and the dpi what the actual screen size is.
        double widthInches = displayWidth/dpiX;
        double heightInches = displayHeight/dpiY;
        screenInches = (float) Math.sqrt(
        		widthInches*widthInches +
        		heightInches*heightInches);
        if(MainActivity.phone == "alpsmd706")
			screenInches = 7;
        
        // Starts the timer chain that onPause cancels. The first draw then happens immediately
        // below when a workout is set.
        redrawLoop();
        if(workoutToGraph != INVALID_WORKOUT)
        	graphWorkout();
        
        if(compareWorkouts)
        	compareWorkouts();
	}

	@Override
	public void onPause(){
		super.onPause();
		
		// Each timer's onFinish creates the next one and stores it here, so cancelling the stored
		// timer stops the chain until onResume restarts it.
		if(redrawTimer != null)
		{
			redrawTimer.cancel();
		}		
	}
	
	@Override
	public void onAttach(Context c)
	{
		super.onAttach(c);
		
		// Sensor-driven rotation is only requested when the fragment was marked visible through
		// setUserVisibleHint.
		if(screenVisibleNow)
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {  
		super.setUserVisibleHint(isVisibleToUser);  
		this.screenVisibleNow = isVisibleToUser;  
	}
	
	/**
	 * Builds a synthetic workout into dataList and sets demoDataAdded. From then on graphWorkout
	 * draws this list instead of loading data, and a second call returns early.
	 */
	public void demoData()
	{
		//Only add demo data if we have none already
		if(demoDataAdded)
			return;
		dataList = new ArrayList<Data>();
		
		//Make some numbers that follow a function of the loop counter, with some randoms added
		//so they look more reasonable on the graph.
		for(int i=0; i<10000; i+=40)
        {
			int elapsed = i/3;
			double distance = i;
			int pieceTime = i % 3000;
			//Heart rate rises through each piece, plus a random number from 0 to 10
			int heartRate = pieceTime/30 + 100 + (int) Math.round(Math.random()*10);
			//Stroke rate steps up in the second half of each piece
			int averageStrokeRate;
			// Each 3000 m piece rows 20 to 22 strokes per minute for its first 1500 m and 28 to 30
			// after that.
			if(pieceTime > 1500)
				averageStrokeRate = 8;
			else
				averageStrokeRate = 0;
			averageStrokeRate += 20;
			double nominalStrokeRate = averageStrokeRate+Math.random()*2;
									
			//Speed
			//Let's make a sine wave in there with a small random number in there too.
			double sineSpeed = Math.sin(i*2*Math.PI/3000.0)*0.4+2.5;
			double nominalSpeed = Math.random()*0.1+sineSpeed;
			
			//Assign an effort zone
			int effort = i/1000 % 3;
			dataList.add(new GlobalState().new Data(
					elapsed, distance, nominalSpeed, 0.0, 0.0,
					heartRate, nominalStrokeRate, 
					0, 0, effort, 0L, 0
					));
        }
        
        // These limits stay only until the next getSettings call, which the redraw timer makes
        // every second.
        speedMinSetting = 1;
        speedMaxSetting = 40;
        strokeMinSetting = 20;
        strokeMaxSetting = 30;
        heartMinSetting = 100;
        heartMaxSetting = 220;
        
        demoDataAdded = true;
	}
	
	/**
	 * When comparison mode is on, this hands off to compareWorkouts. Otherwise it loads dataList
	 * unless demo data is present, finds the data ranges, derives scale factors and draws either
	 * the line graph or the speed against stroke scatter into the graph1 layout.
	 */
	public void graphWorkout()
	{
		if(compareWorkouts)
		{
			compareWorkouts();
			return;
		}
			
		int j;
		int pointIndex;
		
		int shadeSetting = (int) MainActivity.settingsFile.getLong("shadeSetting", 2);
		int shadeArray[] = {0,2,4,8};
		int shading = shadeArray[shadeSetting];
			
		if(!demoDataAdded)
		{
			dataList = new ArrayList<Data>();
			if(workoutToGraph == CURRENT_WORKOUT)
			{
				// The live session's list from MainActivity.gs is used as dataList without being
				// converted.
				gs = MainActivity.gs;
				//Directly write over the gs Data variable.
				dataList = gs.getList();
			}
			else
			{
				MainActivity.dbGraphData.open();
				List<GraphWorkoutData> storedPoints = MainActivity.dbGraphData.getGraphWorkoutData(workoutToGraph);
				// A throwaway GlobalState is needed only because Data is an inner class, and
				// constructing it requires an outer instance.
				GlobalState anyGs = new GlobalState();
				for (GraphWorkoutData gd : storedPoints)
				{
					dataList.add(anyGs.new Data(
							gd.getElapsedTime(), gd.getDistance(), 
							gd.getSpeed(), gd.getLat(),gd.getLon(), 
							gd.getHeartRate(), gd.getStrokeRate(), 
							gd.getStrokeCount(),
							gd.getPieceNumber(), 
							gd.getEffort(), gd.getGpsTimeStamp(), gd.getPower()));
				}
				// The database load may finish after the fragment has left its activity; in that
				// case nothing is shown or drawn.
				if(getActivity() == null || getActivity().isFinishing())
					return;
				
				if(dataList == null || dataList.size()==0)
				{
					Toast.makeText(rootView.getContext(), getString(R.string.no_data_to_graph), Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Covers an empty live list as well as an empty stored workout. Both end without touching
		// the layout, so any earlier graph stays shown.
		if(dataList == null || dataList.size()==0)
			return;
		int length = dataList.size();
		
		double localMinSpeed = 0;
		double localMaxSpeed = 0;
		double localMinStroke = 0;
		double localMaxStroke = 0;
		double localMinHR = 0;
		double localMaxHR = 0;
		
		//Find the max and min data over the date range according to the settings
		hrmOn = false;

		// The minima start at zero, not at the first value, so they stay at zero unless a value is
		// negative. The effective lower bound is therefore usually the user setting chosen just
		// below.
		for(Data dataPoint: dataList)
		{
			localMinSpeed = Math.min(localMinSpeed, convertSpeed(dataPoint.speed, dataPoint.strokeRate));
			localMaxSpeed = Math.max(localMaxSpeed, convertSpeed(dataPoint.speed, dataPoint.strokeRate));
			localMinStroke = Math.min(localMinStroke, dataPoint.strokeRate);
			localMaxStroke = Math.max(localMaxStroke, dataPoint.strokeRate);
			localMinHR = Math.min(localMinHR, dataPoint.heartRate);
			localMaxHR = Math.max(localMaxHR, dataPoint.heartRate);
		}
		//set hrmon to true if we received some data from the heart rate monitor (max will be 0 if not)
		if(localMaxHR > 0)
			hrmOn = true;
		
		//The white space that the graph must show is a combination of the user range and the actual range
		double rangeMinSpeed = Math.max(localMinSpeed, speedMinSetting);
		double rangeMaxSpeed = Math.min(localMaxSpeed, speedMaxSetting);
		double rangeMinStroke = Math.max(localMinStroke, strokeMinSetting);
		double rangeMaxStroke = Math.min(localMaxStroke, strokeMaxSetting);
		double rangeMinHeart = Math.max(localMinHR, heartMinSetting);
		double rangeMaxHeart = Math.min(localMaxHR, heartMaxSetting);
		
		//Now we have local min and max ranges set, calculate scaling and offsets
		double speedSlope = 1.0, speedOffset;
		double strokeSlope, strokeOffset;
		double heartSlope, heartOffset;
		
		String YtextSpeedScaled;
		String YtextStrokeScaled;
		String YtextHeartScaled;
		
    	// Secondary series are mapped linearly onto the primary range. Stroke is scaled so its top
    	// sits 65% of the way up, and heart so its top sits halfway up. Example: speed 1 to 14.4
    	// and stroke 20 to 30 give strokeSlope 13.4/10*0.65 = 0.871 and strokeOffset 1 - 0.871*20
    	// = -16.42, so stroke 30 is drawn at 9.71.
    	if(speedPrimary)
    	{
			double speedRange = rangeMaxSpeed - rangeMinSpeed;
    		strokeSlope = speedRange/(rangeMaxStroke - rangeMinStroke)*0.65;
    		heartSlope = speedRange/(rangeMaxHeart - rangeMinHeart)*0.5;
			YtextSpeedScaled = getString(R.string.speed);
			YtextStrokeScaled = getString(R.string.stroke_rate_scaled);
			YtextHeartScaled = getString(R.string.heart_rate_scaled);
    		heartOffset = rangeMinSpeed - rangeMinHeart*heartSlope;
    		strokeOffset = rangeMinSpeed - strokeSlope*rangeMinStroke;
    		speedOffset = 0;
        }
    	else if(strokePrimary)
    	{
			double strokeRange = rangeMaxStroke - rangeMinStroke;
    		speedSlope = strokeRange/(rangeMaxSpeed - rangeMinSpeed)*0.65;
    		heartSlope = strokeRange/(rangeMaxHeart - rangeMinHeart)*0.5;
			YtextSpeedScaled = getString(R.string.speed_scaled);
			YtextStrokeScaled = getString(R.string.stroke_rate);
			YtextHeartScaled = getString(R.string.heart_rate_scaled);
    		heartOffset = rangeMinStroke - rangeMinHeart*heartSlope;
			speedOffset = rangeMinStroke - rangeMinSpeed*speedSlope;
    		strokeSlope = 1.0;
    		strokeOffset = 0;
    	}
    	else if(heartPrimary)
    	{
			double heartRange = rangeMaxHeart - rangeMinHeart;
    		speedSlope = heartRange/(rangeMaxSpeed - rangeMinSpeed)*0.65;
    		strokeSlope = heartRange/(rangeMaxStroke - rangeMinStroke)*0.5;
			YtextSpeedScaled = getString(R.string.speed_scaled);
			YtextStrokeScaled = getString(R.string.stroke_rate_scaled);
			YtextHeartScaled = getString(R.string.heart_rate);       			
    		heartSlope = 1.0;
    		strokeOffset = rangeMinHeart - strokeSlope*rangeMinStroke;
    		heartOffset = 0;
    		speedOffset = rangeMinHeart - rangeMinSpeed*speedSlope;
    	}
    	else
        {
        	//This shouldn't happen.
        	YtextSpeedScaled = "";
        	YtextStrokeScaled = "";
        	YtextHeartScaled = "";
        	strokeSlope = heartSlope = 1.0;
        	speedOffset = strokeOffset = heartOffset = 0.0;
        }  
          
        if(!speedVsStroke)
        {
    		LineGraphView graphView = new LineGraphView(
    			rootView.getContext()
    			, graphTitle
    		);
    		
            GraphViewData[] graphData = new GraphViewData[length];
            GraphViewData[] graphDataStroke = new GraphViewData[length];
            GraphViewData[] graphDataHeart = new GraphViewData[length];
            
            double maxX = 0;
    		int count = 0;
    		for(Data dataPoint: dataList)
    		{
    			double xValue;
    			if(distancePrimary)
        			xValue = dataPoint.distance/1000.0;	//distance
    			else
    				xValue = dataPoint.elapsedTime/60.0;	//time
   				// X values are held from going backwards, so a point whose distance or time falls
   				// below an earlier one is drawn at the earlier x.
   				if(xValue < maxX) //guard against nonstandard incoming data
   				{
   					xValue = maxX;
   				}
   				
    			// The smoothing window runs speedSmoothSetting points each side and is cut at the
    			// list ends. With a setting of 3 at index 1 it covers indices 0 to 4, that is 5
    			// points.
    			pointIndex = dataList.indexOf(dataPoint);
    			int startLoop = Math.max(0, pointIndex-speedSmoothSetting);
    			int endLoop = Math.min(dataList.size()-1, pointIndex+speedSmoothSetting);
    			int numPoints = endLoop-startLoop+1;
    			double averageValue = 0;
    			for(j = startLoop; j<=endLoop; j++)
    			{
    				// Each neighbour is clamped to the speed limits before it is averaged, so
    				// outliers beyond the limits pull the average only as far as the limit.
    				double bumpedValue = convertSpeed(dataList.get(j).speed, dataList.get(j).strokeRate);
    				if(bumpedValue < speedMinSetting)
    					bumpedValue = speedMinSetting;
    				else if(bumpedValue > speedMaxSetting)
    					bumpedValue = speedMaxSetting;
    				averageValue += bumpedValue;
    			}
    			averageValue /= numPoints;
				
				//supply displayStroke.  If we don't have any, use the current stroke
				// medianStroke must run before averageStroke, because it pushes this point into
				// the window that averageStroke reads.
				double finalStroke = medianStroke(dataPoint.strokeRate);
				double displayStroke = averageStroke();
				// Workout type 100 shows the median of the last five stroke rates. Any other type
				// shows the mean of the nonzero entries in that window.
				if(workoutType == 100)
					displayStroke = finalStroke;
				
				// Stroke and heart values are clamped to the user limits after filtering, so a
				// series flattens at the limit instead of leaving the scaled band.
				if(displayStroke < strokeMinSetting)
				{
					displayStroke = strokeMinSetting;
				}
				else if(displayStroke > strokeMaxSetting)
				{
					displayStroke = strokeMaxSetting;
				}
				
				double displayHeart = medianHeart(dataPoint.heartRate);
				if(displayHeart < heartMinSetting)
				{
					displayHeart = heartMinSetting;
				}
				else if(displayHeart > heartMaxSetting)
				{
					displayHeart = heartMaxSetting;
				}
				
				// The effort value is passed as the third field of each point.
				graphData[count] = new GraphViewData(xValue, speedOffset + averageValue*speedSlope, dataPoint.effort);
				graphDataStroke[count] = new GraphViewData(xValue, strokeOffset + displayStroke*strokeSlope, dataPoint.effort);
				graphDataHeart[count] = new GraphViewData(xValue, heartOffset + displayHeart*heartSlope, dataPoint.effort);
    			 
				maxX = Math.max(xValue,  maxX);
				count++;
    		}
    		GraphViewSeries speedSeries = new GraphViewSeries(YtextSpeedScaled+speedString, Color.rgb(0, 0, 128), graphData);
    		graphView.addSeries(speedSeries);
    		GraphViewSeries strokeSeries = new GraphViewSeries(YtextStrokeScaled, Color.rgb(0, 128, 0), graphDataStroke);
    		graphView.addSeries(strokeSeries);
    		
    		// The heart series is left out entirely when no heart rate above zero was found.
    		if(hrmOn)
    		{
    			GraphViewSeries heartSeries = new GraphViewSeries(YtextHeartScaled, Color.rgb(128, 0, 0), graphDataHeart);
    			graphView.addSeries(heartSeries);
    		}		

            graphView.setDrawBackground(0);
            
            // The viewport starts at zero and spans the largest x seen, so the whole workout is
            // visible at first.
            graphView.setViewPort(0,  maxX);
    		graphView.setScrollable(true);
            graphView.setScalable(true);
            
            graphView.setTextSize(48);
            graphView.setScaleFactor(1);
            
            graphView.setBitsPrecision(1);
            graphView.setScaleRatio(diagonalPixels);
            graphView.setTextPixelSize(screenInches);
            
            graphView.setShowLegend(true);
            // With a pace unit the speed axis is labelled as time, and the legend moves to the
            // top.
            if(timeSetting && speedPrimary)
            	graphView.setLegendAlign(LegendAlign.TOP);
            else
            	graphView.setLegendAlign(LegendAlign.BOTTOM);
            graphView.setLegendWidth(550);            
            
            if(timeSetting && speedPrimary)
            	graphView.setVerLabelsTime(true);
            else
            	graphView.setVerLabelsTime(false);
            
            LinearLayout layout1 = (LinearLayout) rootView.findViewById(R.id.graph1);
            layout1.removeAllViews();
            layout1.addView(graphView);
        }
        else
        {
        	//Graph speed against stroke rate
     		PointGraphView graphView = new PointGraphView(
    				rootView.getContext()
   				, graphTitle
    		);
     		
     		//First find the number of points over the range
     		length = 0;
     		// Only points strictly inside both the speed limits and the stroke limits count. The
     		// same test is repeated below, so the array size matches the number of points stored.
     		for(Data dataPoint: dataList)
     		{
				if(convertSpeed(dataPoint.speed, dataPoint.strokeRate) > speedMinSetting &&
						convertSpeed(dataPoint.speed, dataPoint.strokeRate) < speedMaxSetting &&
						dataPoint.strokeRate > strokeMinSetting &&
								dataPoint.strokeRate < strokeMaxSetting
								)
				{
					length++;
				}            	
     		}
     		
     		// At least two points are needed before a best fit line is fitted.
     		if(length < 2)
     		{
     			if(getActivity() != null && !getActivity().isFinishing())
     				Toast.makeText(rootView.getContext(), getString(R.string.insufficient_data_to_graph), Toast.LENGTH_SHORT).show();
     			return;
     		}
     		
    		GraphViewData[] graphDataSpeedDistribution = new GraphViewData[length];
            int index = 0;
            
            double sumXY, sumX, sumY, sumXsq;
            sumXY=sumX=sumY=sumXsq=0.0;
            
     		for(Data dataPoint: dataList)
     		{
				if(convertSpeed(dataPoint.speed, dataPoint.strokeRate) > speedMinSetting &&
						convertSpeed(dataPoint.speed, dataPoint.strokeRate) < speedMaxSetting &&
						dataPoint.strokeRate > strokeMinSetting &&
								dataPoint.strokeRate < strokeMaxSetting
								)
				{
					//X is stroke rate, Y is speed
					double ySpeed = convertSpeed(dataPoint.speed, dataPoint.strokeRate);
					// The x value goes through the median filter, so it depends on the points that
					// passed before it, including those from earlier draws.
					double xMedianStroke = medianStroke(dataPoint.strokeRate);
					graphDataSpeedDistribution[index] = new GraphViewData(xMedianStroke, speedOffset + ySpeed*speedSlope, -1);
					index++;
					sumXY += xMedianStroke * ySpeed;
					sumX += xMedianStroke;
					sumY += ySpeed;
					sumXsq += xMedianStroke * xMedianStroke;
				}
     		}
            
			double mOfBestFit;
			// Least squares fit: m = (n*Sxy - Sx*Sy) / (n*Sxx - Sx*Sx) and c = (Sy - m*Sx)/n.
			// Example: points (20, 10) and (30, 12) give m = (1120 - 1100)/(2600 - 2500) = 0.2 and
			// c = (22 - 10)/2 = 6.
			mOfBestFit = (length*sumXY - sumX*sumY) / (length*sumXsq - sumX*sumX);
         
			double cOfBestFit;
			cOfBestFit = (sumY  - mOfBestFit*sumX) / length;
	    	String slopeString;
			// For pace units the slope is in minutes per stroke per minute; times 60 it becomes
			// seconds, rounded to one decimal. Example: -0.05 gives -3.0. Rate units are rounded
			// to two decimals.
			if(timeSetting)
		    	slopeString = " "+(Math.round(mOfBestFit*60*10)/10.0) +  getString(R.string.sec_stroke);
			else
				slopeString = " "+(Math.round(mOfBestFit*100)/100.0) + " " + speedString+"/"+ getString(R.string.stroke);
			
    		slopeString += getString(R.string.slope);
            GraphViewSeries speedDistributionSeries = new GraphViewSeries(getString(R.string.individual_stroke), Color.rgb(0, 0, 128), graphDataSpeedDistribution);
    		graphView.addSeries(speedDistributionSeries);
    		
            //Now generate points with a line of best fit.
            GraphViewData[] lineOfBestFitData = new GraphViewData[1000];
            // The line is sampled at 1000 evenly spaced stroke rates from the lower end of the
            // stroke range. Each step is one thousandth of the range, so the last sample falls
            // just short of the upper end.
            if(rangeMinStroke != rangeMaxStroke)
            {
            	for(index = 0; index<1000; index++)
            	{
            		double xValue = rangeMinStroke + index*(rangeMaxStroke-rangeMinStroke)/1000.0;
            		lineOfBestFitData[index] = new GraphViewData(xValue, 
            				(xValue * mOfBestFit + cOfBestFit), -1);
            	}
            }
            graphView.addSeries(new GraphViewSeries(slopeString, Color.rgb(128, 0, 0), lineOfBestFitData));
            
            // The viewport takes a start and a width, here the stroke range.
            graphView.setViewPort(rangeMinStroke, rangeMaxStroke-rangeMinStroke);
            
    		graphView.setScrollable(false);
            graphView.setScalable(false);
            
            graphView.setTextSize(48);
            graphView.setScaleFactor(1);
            
            graphView.setBitsPrecision(1);
            graphView.setScaleRatio(diagonalPixels);
            graphView.setTextPixelSize(screenInches);
            
            graphView.setShowLegend(true);
            if(timeSetting && speedPrimary)
            	graphView.setLegendAlign(LegendAlign.TOP);
            else
            	graphView.setLegendAlign(LegendAlign.BOTTOM);
            graphView.setLegendWidth(280);            
            
            if(timeSetting && speedPrimary)
            	graphView.setVerLabelsTime(true);
            else
            	graphView.setVerLabelsTime(false);
             
            graphView.setLegendWidth(550);
            
            LinearLayout layout1 = (LinearLayout) rootView.findViewById(R.id.graph1);
            layout1.removeAllViews();
            layout1.addView(graphView);
        }
	}
	
	/**
	 * Order matters only in that getMinMax and getSpeedSetting both read
	 * MainActivity.settingsFile, which every step assigns to the static field again.
	 */
	public void getSettings()
	{
        getNames();
        getSpeedSetting();
        getMinMax();
	}
	
	public void getSpeedSetting()
	{
		// Cleared first, so choosing a rate unit after a pace unit turns off time formatting. An
		// unknown index falls to default and keeps the previous multiplier and label.
		timeSetting = false;
	    settingsFile = MainActivity.settingsFile;
	       
    	int speedSetting = (int) settingsFile.getLong("speedSetting", 1);
        switch(speedSetting)
        {
        case 0:	//m/s
        	  speedMultiplier = 1;
              speedString = "m/s";
              break;
        case 1:	//kmh
        	  speedMultiplier = 3.6;
              speedString = "km/hr";
              break;
        case 2:	//ft/s
        	speedMultiplier = 3.281;
            speedString = "ft/s";
            break;
        case 3:	//mph
            // Miles per hour per metre per second. The pace cases below use the metres in 500 m, 1
            // km and 1 mile.
            speedMultiplier = 2.237414543194531;
            speedString = "mi/hr";
            break;
        case 4:	//mins/500m
            speedMultiplier = 500;
            speedString = "/500m";
            timeSetting = true;
            break;
        case 5:	//mins/km
            speedMultiplier = 1000;
            speedString = "/km";
            timeSetting = true;
            break;
        case 6:	//mins/mile
            speedMultiplier = 1609;
            speedString = "/mi";
            timeSetting = true;
            break;
        case 7: //metres per stroke
        	// A multiplier is not used for metres per stroke, because convertSpeed works that unit
        	// out from the stroke rate.
        	speedMultiplier = 0;
            speedString = "m/str";
        	break;
        default:
        	break;
        }
	}
	
	public void getNames()
	{
		settingsFile = MainActivity.settingsFile;
		// The email read here becomes the recipient of the graph shared by shoot.
		name = settingsFile.getString("name", "");
        club = settingsFile.getString("club", "");
        email = settingsFile.getString("email", "");
	}
	
	public void getMinMax()
	{
		settingsFile = MainActivity.settingsFile;
		
		// Each stored value indexes a table below, and index 0 means no limit: 0 for a minimum,
		// 999 for a maximum. The defaults give a speed minimum of 1.0, no speed maximum and a
		// smoothing half-width of 3. A stored index must lie inside its table.
		speedMinSet = (int) settingsFile.getLong("speedMinSetting", 1);
		speedMaxSet = (int) settingsFile.getLong("speedMaxSetting", 0);
		speedSmoothSet = (int) settingsFile.getLong("speedSmoothSetting", 1);
		strokeMinSet = (int) settingsFile.getLong("strokeMinSetting", 0);
		strokeMaxSet = (int) settingsFile.getLong("strokeMaxSetting", 0);
		heartMinSet = (int) settingsFile.getLong("heartMinSetting", 0);
		heartMaxSet = (int) settingsFile.getLong("heartMaxSetting", 0);
			
		Double[] speedArrayMin = 
    		{0.0,	//None
    		1.0,
    		1.5,
    		2.0,
    		2.5,
    		3.0,
    		3.5,
    		4.0,
    		4.5,
    		5.0,
    		6.0,
    		8.0,
    		10.0,
    		15.0,
    		20.0,
    		};
		speedMinSetting= speedArrayMin[speedMinSet];
	        
		Double[] speedArrayMax = 
    		{999.0,	//None
    		 1.0,
    		 1.5,
    		 2.0,
    		 2.5,
    		 3.0,
    		 3.5,
    		 4.0,
    		 4.5,
    		 5.0,
    		 6.0,
    		 8.0,
    		 10.0,
    		 15.0,
    		 20.0,
    		};
		speedMaxSetting= speedArrayMax[speedMaxSet];
		
		Double[] strokeArrayMin = 
    		{0.0,	//None
    		10.0,
    		15.0,
    		20.0,
    		25.0,
    		30.0,
    		35.0,
    		40.0,
    		50.0,
    		};
		strokeMinSetting= strokeArrayMin[strokeMinSet];
	        
		Double[] strokeArrayMax = 
			{999.0,	//None
			20.0,
			25.0,
			30.0,
			35.0,
			40.0,
			50.0,
			80.0,
			100.0,
    		};
		strokeMaxSetting= strokeArrayMax[strokeMaxSet];
		
		Double[] heartArrayMin = 
			{0.0,	//None
			40.0,
			60.0,
			80.0,
			100.0,
			120.0,
			140.0,
			};
		heartMinSetting= heartArrayMin[heartMinSet];
	        
		Double[] heartArrayMax = 
			{999.0,	//None
			100.0,
			120.0,
			140.0,
			160.0,
			180.0,
			200.0,
			};
		heartMaxSetting= heartArrayMax[heartMaxSet];
		
		int[] speedSmoothArray = 
			{
			0,	//None
			3,
			7,
			15
			};
		// The smoothing half-widths 0, 3, 7 and 15 give windows of 1, 7, 15 and 31 points.
		speedSmoothSetting= speedSmoothArray[speedSmoothSet];
	}
	
	  /**
	   * Take a screenshot of the graph
	   */
	  public Bitmap takeScreenShot() 
	  {
	  	// The drawing cache of the graph view is copied with one pixel cut from the right and
	  	// bottom edges. Because the copy is a smaller, separate bitmap, destroying the cache
	  	// afterwards leaves it intact.
	  	View graphView = rootView.findViewById(R.id.graph);
		graphView.setDrawingCacheEnabled(true);
		graphView.buildDrawingCache();  
	    Bitmap imgDraw = graphView.getDrawingCache();
	    Bitmap modifiedBitmap =
		      Bitmap.createBitmap(imgDraw, 0, 0, imgDraw.getWidth()-1, imgDraw.getHeight()-1);
	    graphView.destroyDrawingCache();
	    return modifiedBitmap;
	  }

	  /**
	   * Save screenshot
	   */
	  public boolean savePic(Bitmap bitmap, String path)
	  {
	      // Try-with-resources closes the stream whether or not compression succeeds.
	      try (FileOutputStream fos = new FileOutputStream(path))
	      {
	          // JPEG at quality 90. Errors are only printed and return false, so nothing is shared.
	          bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
	          fos.flush();
	          return true;
	      }
	      catch (FileNotFoundException e) 
	      {
	          e.printStackTrace();
	      } 
	      catch (IOException e) 
	      {
	          e.printStackTrace();
	      }
	      return false;
	  }

	    public void shoot()
	    {
	        Date nowTime = new Date();
	    	  
	        // The name has one-second resolution, so two captures in the same second write the
	        // same file.
	        SimpleDateFormat formatForFilename = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
	        String filename = formatForFilename.format(nowTime);        
	        Bitmap bmp = takeScreenShot();
	        // The picture is stored in the app's internal files directory. Nothing is shared when
	        // saving fails.
	        if(!savePic(bmp, getContext().getFilesDir()+"/boatcoach_graph_"+filename+".jpg"))
	        	return;
	        
			Intent intent = new Intent(Intent.ACTION_SEND);

        	//Generate an email
        	String subjectString = getString(R.string.boatcoach_workout_graph);
        	String bodyString = getString(R.string.heres_your_boatcoach_workout_graph);
        	intent.setType("image/jpeg");
        	intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email}); // recipients
        	intent.putExtra(Intent.EXTRA_SUBJECT,subjectString);
        	//Share the file through the FileProvider rather than as a plain file uri
        	File photoFile = new File(getContext().getFilesDir()+"/boatcoach_graph_"+filename+".jpg");
            Uri photoURI = FileProvider.getUriForFile(getContext(),
                        "com.briviren.boatcoach.provider",
                        photoFile);
        	intent.putExtra(Intent.EXTRA_STREAM,photoURI);
        	intent.putExtra(Intent.EXTRA_TEXT,bodyString);
        	startActivity(Intent.createChooser(intent, "Email:"));
	    }
	    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.graphworkout_options_menu, menu);
		this.menu = menu;
		
		// In summation mode the options that only apply to workout graphs are hidden.
		// printSummation hides them as well, for the case where it ran before the menu existed.
		if(doingSummation)
		{
			hideOption(R.id.settings);
			hideOption(R.id.xAxis);
			hideOption(R.id.yAxis);
			hideOption(R.id.demodata);
			hideOption(R.id.getGraphInfo);			
		}
	}
	
	@Override	 
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		int itemId = item.getItemId();
		// Demo data and the help link work without a purchase; every other item first checks the
		// premium graph flag and opens BuyList when it is not set.
		if(itemId == R.id.demodata)
		{
			demoData();
			graphWorkout();
			return true;
		}
		else if(itemId == R.id.getGraphInfo)
		{
			Uri uriUrl = Uri.parse("http://www.graphhelp.example");  
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);  
			startActivity(launchBrowser); 
			return true;
		}
		
		//Everything else needs the premium graph purchase
		if(!MainActivity.settingsFile.getBoolean("premium_graph_purchased", false))
		{
			startActivity(new Intent(getActivity(), BuyList.class));
			return true;
		}
		// The usage counter is increased only for purchased, non-demo actions.
		MainActivity.incrementUsage("numTimesUsedGraph", 1);
		
		boolean oldSpeedVsStroke = speedVsStroke;
		// Every item but screen capture and settings, which keep the chart shown, clears
		// speedVsStroke. Only the heart step of nextGraph sets it again, so any other item leaves
		// the speed against stroke chart.
		if(itemId != R.id.screenCapture && itemId != R.id.settings)
			speedVsStroke = false;
		switch (itemId) {
       	case R.id.nextGraph:
       		// Every nextGraph press flips between distance and time summation, but only summation
       		// mode uses the flag, and it then skips the cycle below.
       		timeSummation = !timeSummation;
       		if(doingSummation)
       			break;
        	// For a single workout the cycle is speed, stroke, heart, then speed against stroke,
        	// and back to speed. In comparison mode the heart step leads to distance against time,
        	// then speed distribution, then back to speed. The condition groups as
        	// (oldSpeedVsStroke && !compareWorkouts) || speedDistribution.
        	if(oldSpeedVsStroke && !compareWorkouts || speedDistribution)
        	{
	     		speedPrimary = true;
       			strokePrimary =  false;
       			heartPrimary =  false;
       			speedDistribution = false;
       			//Reset the axis label to speed vs time or distance
    			Ytext = getString(R.string.speed)+" ("+speedString+")";
				if(timePrimary)
	    			Xtext = getString(R.string.time_min);
				else
					Xtext = getString(R.string.distance_km);
        	}
        	else if(speedPrimary)
        	{
	     		speedPrimary = false;
       			strokePrimary =  true;
       			heartPrimary =  false;
				Ytext = getString(R.string.stroke_rate);
        	}
        	else if(strokePrimary)
        	{
        		// The toast below needs an attached activity, so the press is dropped when there
        		// is none.
        		if(getActivity() == null || getActivity().isFinishing())
        			return true;
        		if(!hrmOn)
        			Toast.makeText(rootView.getContext(), "No heart rate data", Toast.LENGTH_SHORT).show();

        		speedPrimary = false;
     			strokePrimary = false;
     			heartPrimary =  true;
				Ytext = getString(R.string.heart_rate);	    		
        	}
        	else if(heartPrimary)
        	{
         		strokePrimary =  false;
     			heartPrimary =  false;
        		if(compareWorkouts)
        		{
        			// All three primary flags are now false; compareWorkouts draws distance in km
        			// against time in minutes.
        			distanceVsTime = true;
					Ytext = getString(R.string.distance_km);
					Xtext = getString(R.string.time_min);
        		}
        		else
        		{
	     			speedPrimary = true;
					distanceVsTime = false;
	        		// speedPrimary stays true in scatter mode, so graphWorkout's speed scaling
	        		// keeps speed at slope 1 and offset 0.
	        		speedVsStroke = true;
					Xtext = getString(R.string.stroke_rate);
	    			Ytext = getString(R.string.speed)+"("+speedString+")";
        		}
        	}
        	else if(distanceVsTime)
     		{
     			speedDistribution = true;
	        	distanceVsTime = false;
	        	//Reset the axis label to speed vs distribution
	        	Xtext = getString(R.string.speed)+"("+speedString+")";
    			Ytext = getString(R.string.frequency);
     		}
       		break;
		case R.id.screenCapture:
	        shoot();
			break;
		case R.id.settings:
			Intent settingsActivity = new Intent(getActivity(),
				com.briviren.boatcoach.GraphSettings.class);
			startActivity(settingsActivity);
			break;
    	case R.id.xAxis:
    		distancePrimary = true;
    		timePrimary = false;
    		Xtext = getString(R.string.distance_km);
    		break;
    	case R.id.yAxis:
    		distancePrimary = false;
    		timePrimary = true;
    		Xtext = getString(R.string.time_min);
    		break;
    	default:
    		break;
       	}
	
    	// Every item but screen capture rebuilds the title and redraws, including settings, which
    	// draws with the current values before the settings screen opens.
    	if(itemId != R.id.screenCapture)
    	{
    		graphTitle=  Ytext+" vs. "+Xtext ;
    		
       		if(!doingSummation)
    			graphWorkout();
       		else
       			printSummation();
    	}
 
        return true;
	}
	
	//Uses a little median filter to get rid of outliers
	public double medianStroke(double stroke)
	{
		double newList[];
		
		for(int i=medianWindow-2; i>=0; i--)
		{
			measurementsStroke[i+1] = measurementsStroke[i];
		}
		measurementsStroke[0] = stroke;
		
		newList = new double[medianWindow];
		for(int i=0; i<measurementsStroke.length; i++)
		{
			newList[i] = measurementsStroke[i];
		}
		
		//Bubble sort the array
		for(int i=0; i<newList.length-1; i++)
		{
			for(int j=0; j<=newList.length-2-i; j++)
			{
				if(newList[j] < newList[j+1])
				{
					double temp = newList[j+1];
					newList[j+1] = newList[j];
					newList[j] = temp;
				}
			}
		}
		
		return(newList[newList.length/2]);
	}

	/**
	 * Reads the window that medianStroke last filled, without adding to it. Zero entries are
	 * skipped, so the first value 24 after a fresh start averages to 24 rather than 4.8. An
	 * all-zero window returns 0.
	 */
	public double averageStroke()
	{
		double newAverage = 0;
		int nonZeroEntries = 0;
		
		for(int i=0; i<measurementsStroke.length; i++)
		{
			if(measurementsStroke[i] > 0)
			{
				newAverage += measurementsStroke[i]; 
				nonZeroEntries++;
			}
		}
		if(nonZeroEntries > 0)
			newAverage /= nonZeroEntries;
		
		return newAverage;
	}
	
	//Uses a little median filter to get rid of outliers
	public double medianHeart(double heart)
	{
		double newList[];
		
		for(int i=medianWindow-2; i>=0; i--)
		{
			measurementsHeart[i+1] = measurementsHeart[i];
		}
		measurementsHeart[0] = heart;
		
		newList = new double[medianWindow];
		for(int i=0; i<measurementsHeart.length; i++)
		{
			newList[i] = measurementsHeart[i];
		}
		
		//Bubble sort the array
		for(int i=0; i<newList.length-1; i++)
		{
			for(int j=0; j<=newList.length-2-i; j++)
			{
				if(newList[j] < newList[j+1])
				{
					double temp = newList[j+1];
					newList[j+1] = newList[j];
					newList[j] = temp;
				}
			}
		}
		
		return(newList[newList.length/2]);
	}
	
	//Redraws the graph every second when the current distance has changed, unless the summation
	//bars or no workout are shown
	public void redrawLoop()
	{
		// A 1000 ms countdown whose only work is in onFinish. Each finish schedules the next
		// timer, which gives a repeating one-second loop.
		redrawTimer = new CountDownTimer(1000, 1000) { 

			@Override
			public void onTick(long millisUntilFinished) { 
			}

			@Override
			public void onFinish() { 
				// Settings are reread each second, so changes made in the settings screen appear
				// without leaving the fragment.
				getSettings();
				// The check uses the live session's distance even when a stored workout is shown,
				// so a stored graph is also redrawn whenever the live distance moves.
				if(MainActivity.gs.distance != lastDistance && !doingSummation && workoutToGraph != INVALID_WORKOUT)
					graphWorkout();
				lastDistance = MainActivity.gs.distance;
				redrawLoop();
			} 

		}.start();
	}
	
	/**
	 * Returns the speed in the selected display unit. Examples: 4 m/s gives 14.4 in km/hr,
	 * 500/4/60 = 2.08 minutes per 500 m, and at 24 strokes per minute 4*60/24 = 10 metres per
	 * stroke. A zero stroke rate or zero speed gives 0 in the modes that divide by it.
	 */
	public double convertSpeed(double speed, double strokeRate)
	{
		double answer = 0;
		
		//If we're set to metres per stroke, then return the distance per stroke.
		if(speedString == "m/str")
		{
			if(strokeRate > 0)
				answer = speed * 60/ strokeRate;
		}
		else if(
				speedString == "/500m" ||
				speedString == "/km" ||
				speedString == "/mi"
				)
		{
			if(speed > 0)
			{
			    answer = speedMultiplier / speed / 60;
			}
		}
		else
		{
			answer = speedMultiplier * speed;
		}
	
		return answer;
	}
	
	//Draw a graph of several workouts
    public void compareWorkouts()
    {
		int j;
    	int pointIndex;
        
        if(compareList != null && compareList.size() > 0 )
        {    
        	int colourIndex = 0;
        	
           	MainActivity.dbGraphData.open();            
                           
            LineGraphView graphView = new LineGraphView(
            		rootView.getContext()
           			, graphTitle
            		);
    		graphView.setDrawBackground(0);
            
    		double minSpeed = 9.999999e6;
        	double localMinSpeed;
        	// For histograms the minimum starts very high so it finds the real lowest speed. For
        	// lines it starts at zero like graphWorkout.
        	if(speedDistribution)
        		localMinSpeed = 9.9999999e7;
        	else
        		localMinSpeed = 0;
    		double maxX = 0;
        	// These ranges are declared outside the loop, so each workout's range folds into the
        	// ranges of the ones before it.
        	double localMaxSpeed = 0;
			double localMinStroke = 0;
			double localMaxStroke = 0;
         	double localMinHR =  0;
        	double localMaxHR = 0;
		    	
            for(long workoutId: compareList)
        	{
            	int colour;
            	// The first seven workouts get distinct colours. Any later workout gets colour
            	// value 0.
            	switch(colourIndex)
            	{
            		case 0:
            			colour = Color.RED;
            			break;
            		case 1:
            			colour = Color.GREEN;
            			break;
            		case 2:
            			colour = Color.BLUE;
            			break;
            		case 3:
            			colour = Color.YELLOW;
            			break;
            		case 4:
            			colour = Color.GRAY;
            			break;
            		case 5:
            			colour = Color.MAGENTA;
            			break;
            		case 6:
            			colour = Color.BLACK;
            			break;
            		default:
            			colour = 0;
            			break;
            	}
            	
	        	List<GraphWorkoutData> storedPoints = MainActivity.dbGraphData.getGraphWorkoutData(workoutId);

            	dataList = new ArrayList<Data>();
        		GlobalState anyGs = new GlobalState();
        		for (GraphWorkoutData gd : storedPoints)
        		{
    				dataList.add(anyGs.new Data(
    						gd.getElapsedTime(), gd.getDistance(), 
    						gd.getSpeed(), gd.getLat(),gd.getLon(), 
    						gd.getHeartRate(), gd.getStrokeRate(), 
    						gd.getStrokeCount(),
    						gd.getPieceNumber(), 
    						gd.getEffort(), gd.getGpsTimeStamp(), gd.getPower()));
        		}
        		
        		if(dataList == null || dataList.size() ==0)
        		{
        			if(getActivity() != null && !getActivity().isFinishing())
        				Toast.makeText(rootView.getContext(), getString(R.string.one_or_more_workouts), Toast.LENGTH_SHORT).show();            	
        			return;
        		}
        		int length = dataList.size();

        		hrmOn = false;

        		for(Data dataPoint: dataList)
        		{
        			localMinSpeed = Math.min(localMinSpeed, convertSpeed(dataPoint.speed, dataPoint.strokeRate));
        			localMaxSpeed = Math.max(localMaxSpeed, convertSpeed(dataPoint.speed, dataPoint.strokeRate));
        			localMinStroke = Math.min(localMinStroke, dataPoint.strokeRate);
        			localMaxStroke = Math.max(localMaxStroke, dataPoint.strokeRate);
        			localMinHR = Math.min(localMinHR, dataPoint.heartRate);
        			localMaxHR = Math.max(localMaxHR, dataPoint.heartRate);
        		}
        		//set hrmon to true if we received some data from the heart rate monitor (max will be 0 if not)
        		if(localMaxHR > 0)
        			hrmOn = true;
        		
        		//The white space that the graph must show is a combination of the user range and the actual range
        		localMinSpeed = Math.max(localMinSpeed, speedMinSetting);
        		localMaxSpeed = Math.min(localMaxSpeed, speedMaxSetting);
        		localMinStroke = Math.max(localMinStroke, strokeMinSetting);
        		localMaxStroke = Math.min(localMaxStroke, strokeMaxSetting);
        		localMinHR = Math.max(localMinHR, heartMinSetting);
        		localMaxHR = Math.min(localMaxHR, heartMaxSetting);
        		
        		if(!speedDistribution)
        		{
        			GraphViewData[] graphData = new GraphViewData[length];
        			int count=0;
        			for(Data dataPoint: dataList)
        			{
        				double xValue;
        				if(distancePrimary)
        					xValue = dataPoint.distance/1000.0;	//distance
        				else
        					xValue = dataPoint.elapsedTime/60.0;	//time
        				
        				pointIndex = dataList.indexOf(dataPoint);
            			int startLoop = Math.max(0, pointIndex-speedSmoothSetting);
            			int endLoop = Math.min(dataList.size()-1, pointIndex+speedSmoothSetting);
            			int numPoints = endLoop-startLoop+1;
            			double averageValue = 0;
            			for(j = startLoop; j<=endLoop; j++)
            			{
            				double bumpedValue = convertSpeed(dataList.get(j).speed, dataList.get(j).strokeRate);
            				if(bumpedValue < speedMinSetting)
            					bumpedValue = speedMinSetting;
            				else if(bumpedValue > speedMaxSetting)
            					bumpedValue = speedMaxSetting;
            				averageValue += bumpedValue; 
            			}
            			averageValue /= numPoints;
       					//supply displayStroke.  If we don't have any, use the current stroke
       					double finalStroke = medianStroke(dataPoint.strokeRate);
       					double displayStroke = averageStroke();
       					
       					//Set the displayStroke to be the medianStroke if we're measuring per stroke
       					if(workoutType == 100)
       						displayStroke = finalStroke;
       					
       					if(displayStroke < strokeMinSetting)
       					{
       						displayStroke = strokeMinSetting;
       					}
       					else if(displayStroke > strokeMaxSetting)
       					{
       						displayStroke = strokeMaxSetting;
       					}
       					
       					double displayHeart = medianHeart(dataPoint.heartRate);
       					if(displayHeart < heartMinSetting)
       					{
       						displayHeart = heartMinSetting;
       					}
       					else if(displayHeart > heartMaxSetting)
       					{
       						displayHeart = heartMaxSetting;
       					}
       					// Distance against time forces minutes on x whatever the axis choice, and
       					// then plots distance in km on y.
       					if(distanceVsTime)
       						xValue = dataPoint.elapsedTime/60.0;
       					// Values are plotted on their own scale here, without the offset and slope
       					// rescaling used in graphWorkout.
       					if(speedPrimary)
       	    			{
       	    				graphData[count] = new GraphViewData(xValue, averageValue, dataPoint.effort);
       	    			}
       	    			if(strokePrimary)
       	    			{
       	    				graphData[count] = new GraphViewData(xValue, displayStroke, dataPoint.effort);
       	    			}
       	    			if(heartPrimary)
       	    			{
       	    				graphData[count] = new GraphViewData(xValue, displayHeart, dataPoint.effort);
       	    			}
       	    			if(distanceVsTime)
       	    			{
       	    				graphData[count] = new GraphViewData(xValue, dataPoint.distance/1000.0, dataPoint.effort);
       	    			}
        				maxX = Math.max(xValue, maxX);
        				
        				count++;
        			}
                    Date d = new Date();
                    // The workout id is treated as a time in milliseconds, and its date string
                    // labels the series.
                    d.setTime(workoutId);
                    String summaryInfo = Utils.getDateString(d);
                    graphView.addSeries(new GraphViewSeries(summaryInfo, colour, graphData));
        		}
        		else
        		{
    				// The speed range splits into 20 equal buckets, and each point adds 100/n
    				// percent to its bucket. Example: range 8 to 16 gives width 0.4, so a smoothed
    				// 12.3 lands in bucket (12.3 - 8)/0.4 = 10.75, which becomes 10.
    				int size = 20;
            		GraphViewData[] speedDistributionData = new GraphViewData[size];
            		double interval = (localMaxSpeed - localMinSpeed)/size;
            		
            		minSpeed = Math.min(minSpeed, localMinSpeed);
            		
            		double[] buckets = new double[size];
            		double contribution = 100.0/dataList.size();

            		for(Data dataPoint: dataList)
            		{
            			pointIndex = dataList.indexOf(dataPoint);
            			int startLoop = Math.max(0, pointIndex-speedSmoothSetting);
            			int endLoop = Math.min(dataList.size()-1, pointIndex+speedSmoothSetting);
            			int numPoints = endLoop-startLoop+1;
            			double averageValue = 0;
            			for(j = startLoop; j<=endLoop; j++)
            			{
            				double bumpedValue = convertSpeed(dataList.get(j).speed, dataList.get(j).strokeRate);
            				if(bumpedValue < speedMinSetting)
            					bumpedValue = speedMinSetting;
            				else if(bumpedValue > speedMaxSetting)
            					bumpedValue = speedMaxSetting;
            				averageValue += bumpedValue; 
            			}
            			averageValue /= numPoints;
						
            			// For histograms maxX holds the largest smoothed speed, which becomes the
            			// right edge of the viewport.
            			maxX = Math.max(averageValue, maxX);

            			int speedBucket = (int)((averageValue-localMinSpeed)/interval);
            			// A value exactly at the top of the range would give index 20, so it is
            			// folded into the last bucket.
            			if (speedBucket >= size)
            			{
            				speedBucket = size -1;
            			}
            			buckets[speedBucket] += contribution;
            		}
            		for(int i=0; i<size; i++)
            		{
            			speedDistributionData[i] = new GraphViewData(
            					localMinSpeed + i*interval, buckets[i], 0);
            		}
            		
                    Date d = new Date();
                    d.setTime(workoutId);
                    String summaryInfo = Utils.getDateString(d);
            		graphView.addSeries(new GraphViewSeries(summaryInfo, colour, speedDistributionData));
        		}
                colourIndex++;
			}
            
            if(!speedDistribution)
            {
            	graphView.setViewPort(0,  maxX);
            }
            else
            {
            	// The histogram viewport runs from the smallest bucket start across all workouts
            	// to the largest smoothed speed.
            	graphView.setViewPort(minSpeed, maxX-minSpeed);
            }
        	
            graphView.setScrollable(true);
            graphView.setScalable(true);
            
            graphView.setTextSize(48);
            graphView.setScaleFactor(1.0);
            
            graphView.setBitsPrecision(1);
            graphView.setScaleRatio(diagonalPixels);
            graphView.setTextPixelSize(screenInches);
            
            graphView.setShowLegend(true);
            if((timeSetting && speedPrimary) ||
            		compareWorkouts)
            	graphView.setLegendAlign(LegendAlign.TOP);
            else
            	graphView.setLegendAlign(LegendAlign.BOTTOM);
            graphView.setLegendWidth(550);            
            
            if(timeSetting && speedPrimary && !compareWorkouts)
            	graphView.setVerLabelsTime(true);
            else
            	graphView.setVerLabelsTime(false);
             
            if(timeSetting && speedPrimary)
            	graphView.setVerLabelsTime(true);

            // Histogram heights are percentages of each workout's points, so the vertical labels
            // show percent.
            if(speedDistribution)
            	graphView.setVerLabelsPercent(true);
            
            if(timeSetting && speedDistribution)
            	graphView.setHorLabelsTime(true);
            
            LinearLayout layout1 = (LinearLayout) rootView.findViewById(R.id.graph1);
            layout1.removeAllViews();
            layout1.addView(graphView);
        }
    }

	/**
	 * Two or more ids draw a comparison. One id draws that workout alone and leaves comparison
	 * mode. An empty list changes only the stored list.
	 */
	public void setCompareList(ArrayList<Long> compareList1)
	{
		compareList = compareList1;
		if(compareList.size() > 1)
		{
			compareWorkouts = true;
			compareWorkouts();
		}
		if(compareList.size() == 1)
		{		
	    	compareWorkouts = false;
	        workoutToGraph = compareList.get(0);
			graphWorkout();
		}
	}
	
	/**
	 * An empty list is ignored and leaves the current graph. Otherwise summation mode is switched
	 * on and the bars are drawn at once.
	 */
	public void setSummationList(int summationPeriod, List<LogBook.SummationPoint> summationList)
	{
		this.summationPeriod = summationPeriod;
		this.summationList = summationList;
		if(summationList.size() == 0)
			return;
		doingSummation = true;
		printSummation();
	}
	
	/**
	 * Draw a bar graph of the summation list, as distance or as time
	 */
	public void printSummation()
	{
		String Ytext;
		
		if(timeSummation)
			Ytext = getString(R.string.time_hours);
		else
			Ytext = getString(R.string.distance_km);
		
	    GraphView graphView = new BarGraphView(
	    		rootView.getContext()
	   			, Ytext
	    		);
	    
        int numBars = summationList.size();
        GraphViewData[] graphData = new GraphViewData[numBars];
        
        double tallestBar = 0.0;
        
        //Populate the series, last entry of the list first
		for(int position = numBars-1; position >= 0; position--)
		{
		    LogBook.SummationPoint sp =  summationList.get(position);
		    if(!timeSummation)
		    {
		    	graphData[numBars-1-position] = new GraphViewData(
		    			sp.cal.getTimeInMillis(), sp.meters/1000.0, 0);
		    	tallestBar = Math.max(tallestBar, sp.meters/1000.0);
		    }
		    else
		    {
		    	graphData[numBars-1-position] = new GraphViewData(
		    			sp.cal.getTimeInMillis(), sp.seconds/3600.0, 0);
		    	tallestBar = Math.max(tallestBar, sp.seconds/3600.0);
		    }
		}
		
		double xScaleMinimum = summationList.get(0).cal.getTimeInMillis();
		double xScaleMaximum = summationList.get(summationList.size()-1).cal.getTimeInMillis();
	        
	    GraphViewSeries distanceSeries = new GraphViewSeries("hi there", Color.BLUE, graphData);
	    graphView.addSeries(distanceSeries);
	    
		// The viewport starts at the last entry's time and spans to the first entry's time, which
		// is a positive width when the first entry is the later one.
		graphView.setViewPort(xScaleMaximum, xScaleMinimum - xScaleMaximum);
	    		        
	    graphView.setScrollable(true);
	    graphView.setScalable(true);
	    
	    graphView.setTextSize(48);
	    graphView.setScaleFactor(1.0);
	    // The y axis is fixed from 0 to the tallest bar, so every bar fits.
	    graphView.setManualYAxisBounds(tallestBar, 0);
	    graphView.setMaxLabels(numBars);
	    
	    graphView.setBitsPrecision(1);
	    graphView.setScaleRatio(diagonalPixels);
	    graphView.setTextPixelSize(screenInches);
	    
	    graphView.setShowLegend(false);
	    graphView.setLegendAlign(LegendAlign.TOP);
	    graphView.setLegendWidth(550);            
	    
	    graphView.setVerLabelsTime(false);
	    if(timeSummation)
	    	graphView.setVerLabelsTime(true);
	    // Dates on the x axis are formatted according to the summation period.
	    graphView.setHorLabelDate(true, summationPeriod);
	    
	    LinearLayout layout1 = (LinearLayout) rootView.findViewById(R.id.graph1);
	    layout1.removeAllViews();
	    layout1.addView(graphView);
	    
		hideOption(R.id.settings);
		hideOption(R.id.xAxis);
		hideOption(R.id.yAxis);
		hideOption(R.id.demodata);
		hideOption(R.id.getGraphInfo);			
    }

	private void hideOption(int id)
	{
		// The menu is only known after onCreateOptionsMenu has run; before that the call does
		// nothing.
		if(menu == null)
			return;
		
	    MenuItem item = menu.findItem(id);
	    if(item != null)
	        item.setVisible(false);
	}
	
	private void showOption(int id)
	{
		if(menu == null)
			return;
		
	    MenuItem item = menu.findItem(id);
	    if(item != null)
	        item.setVisible(true);
	}

}
