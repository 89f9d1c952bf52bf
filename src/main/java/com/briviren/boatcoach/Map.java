/*
 * Draws the GPS tracks of one or more logged workouts on a Google map as coloured polylines and
 * zooms the camera to fit them. onCreate reads the workout ids from the intent, opens the shared
 * graph-data adapter and asks the map fragment for its map. onMapReady then calls addLines, which
 * reads each workout's points, splits each track into segments wherever the colour changes, and
 * fits the camera. Colouring follows colorType: by workout, by effort of the piece, or by speed
 * relative to the fastest point of all shown workouts. Menu choices either switch the map type in
 * place or change colorType and redraw through the same async path.
 */
package com.briviren.boatcoach;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.briviren.data.DBAdapterGraphWorkoutData;
import com.briviren.data.GraphWorkoutData;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

//___________________________________________________________________
public class Map extends FragmentActivity  implements OnMapReadyCallback {

	/**
	 * Workout ids to plot, taken from the "compareList" intent extra; with more than one id the
	 * default colouring switches from speed to per-workout.
	 */
	ArrayList<Long> compareList;

	String date;
	static DBAdapterGraphWorkoutData dbGraphData;
	List<GraphWorkoutData> dataPoints;
	GoogleMap googleMap = null;
	List<Polyline> polylines = new ArrayList<Polyline>();
	/**
	 * Expected to be "speed", "piece" or "workout"; any other value leaves each segment with
	 * colour 0 and width 0.
	 */
	String colorType = "speed";
	/**
	 * Kept so the choice survives a redraw; the camera listener in addLines applies it again.
	 */
	int mapType = GoogleMap.MAP_TYPE_NORMAL;
	//___________________________________________________________________
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);

		setContentView(R.layout.map);

		// Customize action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle(getString(R.string.back_to_logbook));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Create a colorDrawable object and pass it the resource file for the color
		int actionBarColor = getResources().getColor(R.color.DarkSlateBlue);
		ColorDrawable colorDrawable = new ColorDrawable(actionBarColor);
		actionBar.setBackgroundDrawable(colorDrawable);

		Bundle extras = getIntent().getExtras();  
		compareList = ((ArrayList<Long>) extras.getSerializable("compareList"));

		// Default color info: 	
		if (compareList.size() > 1) colorType = "workout";

		// Database for graph data:
		dbGraphData = MainActivity.dbGraphData;
		// Opened before setUpMapIfNeeded because addLines, reached through onMapReady, queries
		// this adapter.
		dbGraphData.open();

		// Update usage data
		MainActivity.incrementUsage("numTimesUsedMap", 1);

		setUpMapIfNeeded();
	}
	//___________________________________________________________________
	private void setUpMapIfNeeded()
	{
		// Do a null check to confirm that we have not already instantiated the map.
		if (googleMap == null) {
			// Obtains the SupportMapFragment and get notified when the map is ready to be used.
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		};

	};

	//_______________________________________________________________________
	@Override
	public void onMapReady(GoogleMap readyMap) {
		
  		this.googleMap = readyMap;  
        
  		if(googleMap != null) {  
  			addLines();
  		}  
	}

	//________________________________________________________________
	private void addLines() 
	{
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// maxSpeed starts at 1, so the speed thresholds are never zero. If every point is slower
		// than 1, all are scaled against 1: for example, speed 0.5 is below 0.6 and is drawn
		// green.
		double lat1,lon1, maxSpeed = 1;
		CameraUpdate cameraUpdate;
		int numPointsInPolyLine = 0;

		// Old polylines are removed first, so a recolour redraw does not stack new lines on top of
		// old ones.
		if (polylines != null)
		{
			for (Polyline p:polylines)  p.remove();  
			polylines.clear();
		}  

		// Find the max speed of all workouts:
		for (long workout: compareList)
		{
			// This first pass over all workouts only finds the overall top speed, so colours
			// compare across workouts; each workout is read again in the second pass.
			dataPoints = dbGraphData.getGraphWorkoutData(workout);
			for(GraphWorkoutData d: dataPoints) maxSpeed = Math.max(d.getSpeed(), maxSpeed); 
		};

		// Index of the workout in compareList; in workout mode the first eight get distinct
		// colours and every later one is black.
		int thisWorkout = 0;

		for (long workout: compareList)
		{
			dataPoints = dbGraphData.getGraphWorkoutData(workout);
			PolylineOptions options = new PolylineOptions();
			int currentColor = 0;

			for(GraphWorkoutData thisDataPoint: dataPoints)
			{
				int newColor = 0;
				int lineWidth = 0;

				// Find the correct color for this piece:
				int effort = thisDataPoint.getEffort();

				// Color definitions:

				if (colorType.equals("workout"))
				{				
					// The workout itself defines the color of the line:
					switch(thisWorkout)
					{
					case (0) : 	
						newColor = Color.RED;	
						break;
					case (1) : 
						newColor = Color.GREEN;	
						break;
					case (2) : 
						newColor = Color.BLUE;	
						break;
					case (3) : 
						newColor = Color.YELLOW;	
						break;
					case (4) : 
						newColor = Color.GRAY;	
						break;
					case (5) : 
						newColor = Color.MAGENTA;	 
						break;
					case (6) : 
						newColor = Color.CYAN;	 
						break;
					case (7) : 
						newColor = Color.DKGRAY;	 
						break;
					default: 
						newColor = Color.BLACK;
						break;
					}
					lineWidth = 12;
				}
				else if (colorType.equals("piece"))
				{
					// Sprint red (work) green (recovery)

					switch (effort)
					{
					// Effort 2 is red, 1 is yellow, and every other value, including 0 or
					// negative, is green.
					case (2) : 						
						newColor = Color.RED;		// Sprint
						break;
					case (1) : 
						newColor = Color.YELLOW;
						break;
					default: newColor = Color.GREEN;// Recovery								
					}
					lineWidth = 25;
				}
				else if (colorType.equals("speed"))
				{
					// Speed relative to max speed:
					// green (lower speed) red (max speed)

					int red = 255;
					int green = 255;
					int blue = 0;
					double speed = thisDataPoint.getSpeed();
					double upLimit = 0.6;

					if (speed < upLimit*maxSpeed)			
					{
						green = 255;
						red = 0;
					}
					else if (speed < 0.8*maxSpeed) 
					{
						green = 255;
						// Worked example with maxSpeed 5: below 3 gives pure green. Speed 3.5
						// gives red = 255*(0.5/1) = 127, green = 255. Reaching 4 gives yellow. Speed 4.5
						// gives green = 255*(1-0.5/1) = 127, red = 255. Speed 5 gives red.
						red = (int)(255*((speed-upLimit*maxSpeed)/(0.2*maxSpeed)));
					}
					else 
					{
						red = 255;
						green = (int)(255*(1 - (speed-0.80*maxSpeed)/(0.2*maxSpeed)));
					};
					newColor = Color.rgb(red, green, blue);				
					lineWidth = 25;
				}
				lat1 = 			thisDataPoint.getLat();			// in deg
				lon1 = 			thisDataPoint.getLon();			// in deg

				// A point with a zero latitude or longitude is not drawn, but its colour is
				// recorded, so a colour change there starts no new segment; the next valid point
				// joins the previous one directly.
				if (lat1 == 0 || lon1 == 0 )					// No added line for this point
				{
					currentColor = newColor;
					continue;
				}

				// On a colour change the point is first appended to the running segment, so that
				// segment ends exactly where the next begins. That segment then goes onto the map,
				// and a new one starts at the same point in the new colour. For example, colours
				// A, A, B give one A line through all three points and a B line starting at the
				// third.
				if (newColor != currentColor)
				{
					options.add(new LatLng(lat1,lon1)).color(currentColor).width(lineWidth);
					// Create new polyline:
					if (newColor != currentColor)
					{
						polylines.add(googleMap.addPolyline(options));
						options = new PolylineOptions();
						options.add(new LatLng(lat1,lon1)).color(newColor).width(lineWidth);
						currentColor = newColor;
					};
				}
				else
				{
					options.add(new LatLng(lat1,lon1)).color(currentColor).width(lineWidth);
				}
			};

			// Coloring done for this workout:

			if (options != null) polylines.add(googleMap.addPolyline(options));

			// Boundary around every point of the route:

			for (int i=0; i<dataPoints.size(); i++)
			{
				// This second pass covers the same points: only valid coordinates extend the
				// bounds and the count that decides between zooming and the toast.
				lat1 = 			dataPoints.get(i).getLat();		// in deg
				lon1 = 			dataPoints.get(i).getLon();		// in deg

				if (lat1 == 0 || lon1 == 0 ) continue;

				builder.include(new LatLng(lat1,lon1)); 
				numPointsInPolyLine++;
			}

			thisWorkout ++;
		}

		if (numPointsInPolyLine == 0)
		{
			Toast toast = Toast.makeText(this, 
					getString(R.string.no_data_to_map_in_this_workout), 
					Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			LatLngBounds bounds = builder.build();  
			// Fits all included points with 50 pixels of padding.
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);  

			// A bounds update needs a map that has been laid out, so the move waits for the first
			// camera change. The listener then removes itself so that later panning by the user is
			// not reset.
			googleMap.setOnCameraChangeListener(new OnCameraChangeListener(){  
				@Override  
				public void onCameraChange(CameraPosition position){  
					// Move camera.  
					googleMap.moveCamera(cameraUpdate);  
					// Remove listener to prevent position reset on camera move.  
					googleMap.setOnCameraChangeListener(null);  
					googleMap.setMapType(mapType);
				}  
			});
		};
	};
	//_______________________________________________________________________

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.satellite: 	
		{	
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			mapType = GoogleMap.MAP_TYPE_SATELLITE; 
			break;
		}

		case R.id.street:		
		{
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mapType = GoogleMap.MAP_TYPE_NORMAL; 
			break;
		}

		case R.id.speed:		
		{
			colorType = "speed";
			// Clearing googleMap lets setUpMapIfNeeded request the map again; onMapReady then
			// reruns addLines with the new colorType.
			googleMap = null;
			setUpMapIfNeeded();
			break;
		}

		case R.id.piece:		
		{
			colorType = "piece";
			googleMap = null;
			setUpMapIfNeeded();
			break;
		}

		case R.id.workout:		
		{
			colorType = "workout";
			googleMap = null;
			setUpMapIfNeeded();
			break;
		}

		// Home finishes the activity; with no break it simply leaves the switch.
		case android.R.id.home:
		{ 
			finish();
		}

		} // switch

		// True is returned for every item, including ones not handled above.
		return true;
	};	

	//_______________________________________________________________________
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_options_menu, menu);
		return true;
	};
	//________________________________________________________________________

}
