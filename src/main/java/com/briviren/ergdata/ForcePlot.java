/*
 * Draws rowing-stroke force curves from VPM.listForcePlotLines as line graphs inside a fragment,
 * redrawing them once a second while the fragment is resumed. onResume reloads the settings,
 * measures the display and starts redrawLoop. Each timer tick calls getSettings and then
 * graphWorkout, until onPause cancels the timer. graphWorkout averages the 100-point lines, both
 * overall and per quarter of the list. The screenNumber field, which the options menu cycles,
 * chooses which series appear. The menu can also save the graph as a JPEG and offer it through a
 * share chooser.
 */
package com.briviren.ergdata;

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

import com.briviren.boatcoach.BuyList;
import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.GraphViewSeries;
import com.jjoe64.graphview.GraphView.LegendAlign;
import com.jjoe64.graphview.LineGraphView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ForcePlot extends Fragment{
String TAG="ForcePlot";
	View rootView;
	String name,club,email;
	/**
	 * Static, and reassigned from MainActivity.settingsFile on every getSettings call.
	 */
	static SharedPreferences settingsFile;
	boolean speedVsStroke,distanceVsTime,timeSummation,speedDistribution;
	boolean screenVisibleNow;
	/**
	 * 0 shows the last stroke plus the average, 1 the four quarter averages, 2 a sample of
	 * individual strokes; nextGraph cycles it.
	 */
	int screenNumber;
	/**
	 * Every plotted force value is divided by this: 2.20462 when weightSelection is 0, otherwise
	 * 1.0.
	 */
	double weightDivisor;
	int weightSelection;
	String boat;
	CountDownTimer redrawTimer;
	String graphTitle; 

	float screenInches;
	int diagonalPixels;
	int displayWidth;
	int displayHeight;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		rootView=inflater.inflate(R.layout.graphworkout,container,false);
		
		getSettings();  //load the user settings.
		

		
	    return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		getSettings();  //reload in case the settings have changed.

		// The other views keep the title that nextGraph gave them.
		if(screenNumber==0){
			// Uses the _cap title string, while nextGraph uses the plain power_curve string when
			// it returns to view 0.
			if(weightSelection==0)graphTitle=getString(R.string.power_curve_cap)+" (Kg)";
			else graphTitle=getString(R.string.power_curve_cap)+" (Lb)";
		}
		
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);

        // The display's nominal dpi; for example, density 2.0 gives 320.
        float dpi = 160*displayMetrics.density;
        
        float xdpi = displayMetrics.xdpi;
        float ydpi = displayMetrics.ydpi;

        if(Math.abs((xdpi/dpi)-1)>.05 && Math.abs((ydpi/dpi)-1)>.05){ //check for junk reported dpi's and set it to generic mdpi.
            xdpi=dpi;
            ydpi=dpi;
        }
        
        displayHeight=displayMetrics.heightPixels;
        displayWidth=displayMetrics.widthPixels;
        // Pixel diagonal, later passed to setScaleRatio; 1080 by 1920 gives 2202.
        diagonalPixels = (int) Math.sqrt(displayWidth*displayWidth+displayHeight*displayHeight);

        double screenWidth=displayMetrics.widthPixels/xdpi;
        double screenHeight=displayMetrics.heightPixels/ydpi;

        // Physical diagonal in inches, later passed to setTextPixelSize.
        screenInches=(float) Math.sqrt(screenWidth*screenWidth+screenHeight*screenHeight);
        
		redrawLoop();
	}
	
	/**
	 * Each CountDownTimer fires onFinish once after one second and then starts a new timer, so the
	 * field only ever holds the newest link of the chain.
	 */
	public void redrawLoop(){
		redrawTimer=new CountDownTimer(1000,1000){
			@Override
			public void onFinish() {
				getSettings();
				graphWorkout();
				redrawLoop();
			}
			@Override
			public void onTick(long millisUntilFinished) {	}
		}.start();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Cancelling the newest timer stops the chain, because onFinish is what schedules the next
		// one.
		if(redrawTimer!=null)
		redrawTimer.cancel();
	}
	
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		// screenVisibleNow is only set through setUserVisibleHint, so it is false until the pager
		// has reported visibility.
		if(screenVisibleNow==true)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    this.screenVisibleNow = isVisibleToUser;
	}
	
	public void graphWorkout(){
		List<VPM.ForcePlotData> listData=VPM.listForcePlotLines;
		if(listData==null || listData.size()==0)return;
		// Integer division, so a list of 3 lines gives 0 and every line lands in quartile 3.
		int sizeOfOneQuarter=listData.size()/4;
		int[] lastLine=listData.get(listData.size()-1).forcePlotLine;
		
		// The division is done on ints before the double is stored, so spacing is whole-numbered:
		// 300 lines gives 2 (every second line is summed), and 100 lines gives 0, which is raised
		// to 1.
		double averagerSpacing=listData.size()/128;	if(averagerSpacing<1)averagerSpacing=1;
		
		LineGraphView graphView = new LineGraphView(rootView.getContext() , graphTitle);
		GraphViewData[]lastStroke=new GraphViewData[100];
		GraphViewData[]averageData=new GraphViewData[100];
		GraphViewData[]quartile1=new GraphViewData[100];
		GraphViewData[]quartile2=new GraphViewData[100];
		GraphViewData[]quartile3=new GraphViewData[100];
		GraphViewData[]quartile4=new GraphViewData[100];

		int[] singleLine;
		int[] totalPoints=new int[100];
		int[][] quartileTotalPoints=new int[4][100];
		int lastDataPoint=0,totalLines=0,totalQuartileLines[] = new int[4];
		int quartile=0;
		
		/*Accumulate the averager data and determine where the power ends*/
		for(int k=0;k<listData.size();k=(int) (k+averagerSpacing)){
			quartile=0;
			singleLine=listData.get(k).forcePlotLine;
			//lines past the fourth quarter, the newest, are counted with the fourth one.
			if(k>=sizeOfOneQuarter){ quartile=1;if(k>=sizeOfOneQuarter*2){quartile=2;if(k>=sizeOfOneQuarter*3){quartile=3;}}}
			
			totalLines++;
			totalQuartileLines[quartile]++;

			for(int i=0;i<100;i++){
				totalPoints[i]+=singleLine[i];

				quartileTotalPoints[quartile][i]+=singleLine[i];
			}
		}
		
		for(int i=0;i<100;i++){
			// Integer division truncates each averaged point. totalLines is at least 1 here,
			// because the empty list returned earlier.
			totalPoints[i]/=totalLines;

			if(sizeOfOneQuarter!=0){  //don't divide by zero.
				// When the quarter size is nonzero, each quartile received at least one sampled
				// line, so none of these divisors is zero.
				for(int k=0;k<4;k++){quartileTotalPoints[k][i]/=totalQuartileLines[k];}
			}
			// Keeps the highest index where either the average or the last stroke exceeds 5, so
			// the viewport stops where force has died away.
			if(totalPoints[i]>5 || lastLine[i]>5)lastDataPoint=i;
		}
		
		/*put the data into the graph data array*/
		for(int i=0;i<100;i++){
			// The x step is 1/64, so the 100 samples span 0 to 1.546875 on the x axis.
			lastStroke[i]=new GraphViewData(i*.015625 , lastLine[i]/weightDivisor,2);
			averageData[i]=new GraphViewData(i*.015625 , totalPoints[i]/weightDivisor,2);

			quartile1[i]=new GraphViewData(i*.015625 , quartileTotalPoints[0][i]/weightDivisor,2);
			quartile2[i]=new GraphViewData(i*.015625 , quartileTotalPoints[1][i]/weightDivisor,2);
			quartile3[i]=new GraphViewData(i*.015625 , quartileTotalPoints[2][i]/weightDivisor,2);
			quartile4[i]=new GraphViewData(i*.015625 , quartileTotalPoints[3][i]/weightDivisor,2);

		}
		
		if(screenNumber==0)graphView.addSeries(new GraphViewSeries("Last stroke",Color.RED,lastStroke));

		// The average curve is only drawn once the premium analytics purchase flag is set.
		if((screenNumber==0||screenNumber==1) && MainActivity.settingsFile.getBoolean("premium_analytics_purchased",false)==true)
			graphView.addSeries(new GraphViewSeries(getString(R.string.average_cap),Color.BLACK,averageData));
		
		if(screenNumber==1){
			graphView.addSeries(new GraphViewSeries(getString(R.string.quarter)+" 1",Color.BLUE,quartile1));
			graphView.addSeries(new GraphViewSeries(getString(R.string.quarter)+" 2",Color.YELLOW,quartile2));
			graphView.addSeries(new GraphViewSeries(getString(R.string.quarter)+" 3",Color.RED,quartile3));
			graphView.addSeries(new GraphViewSeries(getString(R.string.quarter)+" 4",Color.MAGENTA,quartile4));
		}
		
		if(screenNumber==2){  //plot a sample of the individual strokes.
			// Integer division again: 320 lines gives a step of 10 and so about 32 grey, unlabeled
			// series.
			double subDivisions=listData.size()/32; if(subDivisions<1)subDivisions=1;
			int chartColor=Color.GRAY;
			for(int j=0;j<listData.size();j=(int) (j+subDivisions)){
				int[] subData = listData.get(j).forcePlotLine;
				GraphViewData[] dataPoints = new GraphViewData[100];
				for(int k=0;k<100;k++)dataPoints[k]=new GraphViewData(k*.015625 , subData[k]/weightDivisor,2);	
				graphView.addSeries(new GraphViewSeries("",chartColor,dataPoints));
			}
		}

		// If no point exceeded 5, lastDataPoint stays 0 and the viewport width is 0.
		graphView.setViewPort(0, lastDataPoint*.015625);
		graphView.setScrollable(true);
		graphView.setScalable(true);
		graphView.setTextSize(48);
		graphView.setBitsPrecision(0);
		graphView.setScaleRatio(diagonalPixels);
		graphView.setTextPixelSize(screenInches);
		// The legend is hidden on view 2, where the series have empty names.
		if(screenNumber!=2)graphView.setShowLegend(true);
		graphView.setLegendAlign(LegendAlign.TOP);
		graphView.setLegendWidth(550);

		
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.graph1);
		// Each redraw replaces the previous graph instead of stacking a new one on top of it.
		layout.removeAllViews();
		layout.addView(graphView);

	}

	public void getSettings(){
		settingsFile = MainActivity.settingsFile;
		name=settingsFile.getString("name", "");
		club=settingsFile.getString("club", "");
		email=settingsFile.getString("email", "");
		// Stored as a long, defaulting to 1, which gives a divisor of 1.0.
		weightSelection=(int)settingsFile.getLong("weightSelection", 1);
		if(weightSelection==0)weightDivisor=2.20462;
		else weightDivisor=1.0;
	}

	
	public Bitmap takeScreenShot(){
	       // Reads the view with id graph, which is a different id from graph1, the view that
	       // graphWorkout fills.
	       View graph =rootView.findViewById(R.id.graph);
	       graph.setDrawingCacheEnabled(true);
	       graph.buildDrawingCache();
	       Bitmap bitmap1 = graph.getDrawingCache();
	       int height=bitmap1.getHeight()-1;    	
	       int width=bitmap1.getWidth()-1;
	       // Copies the cached image minus its last pixel row and column, taken before the cache
	       // is destroyed on the next line.
	       Bitmap bitmap2 = Bitmap.createBitmap(bitmap1, 0, 0, width, height);
	       graph.destroyDrawingCache();
		return bitmap2;
	   }

	   // A failure is printed and returns false, so nothing is shared.
	   public boolean savePic(Bitmap b, String strFileName) {
	       // try-with-resources closes the stream on both success and failure.
	       try (FileOutputStream fos = new FileOutputStream(strFileName)) {
	           b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
	           fos.flush();
	           return true;
	       }
	       catch (FileNotFoundException e) { e.printStackTrace(); }
	       catch (IOException e) {e.printStackTrace();} 
	       return false;
	   }

	   public void shoot() {
		   Date date=new Date();
		   // The timestamp makes each capture's file name distinct to the second.
		   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
		   String fileName=sdf.format(date);			   
	       // Saves into app-private storage. On failure the method returns without building the
	       // share intent.
	       if(!savePic(takeScreenShot(), getContext().getFilesDir() + "/boatcoach_graph_"+fileName+".jpg"))
	    	   return;
	   
	    	Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	sendIntent.setType("image/jpeg");
	    	
	    	sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
	    	sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BoatCoach Power Curve");

	    	// Rebuilds exactly the path written above; the two strings must stay identical for the
	    	// URI to point at the saved file.
	    	File fileWithinMyDir = new File(getContext().getFilesDir()+ "/boatcoach_graph_"+fileName+".jpg");
	    	// FileProvider turns the private file into a content URI that the receiving app can
	    	// read; the authority string must match the provider the app declares.
	    	Uri fileUri= FileProvider.getUriForFile(getContext(),"com.briviren.boatcoach.provider", fileWithinMyDir);
	    	sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

	    	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Here's your boatcoach power curve screen capture from your cell phone");
	    	startActivity(Intent.createChooser(sendIntent, "Email:"));
	   }

		@Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        inflater.inflate(R.menu.forceplot_options_menu, menu);
	    }
		
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        //every menu item needs the analytics upgrade.
	        if(MainActivity.settingsFile.getBoolean("premium_analytics_purchased",false)!=true){
	            Toast.makeText(rootView.getContext(),getString(R.string.upgrade_to_analytics_required_for_additional_functionality),Toast.LENGTH_SHORT).show();		             
	            startActivity(new Intent(getActivity(),BuyList.class));
	            return true;
	        }
	        switch (item.getItemId()) {
	        case R.id.nextGraph:
	        	// Wraps from 2 back to 0, and the new title takes effect on the next timer redraw.
	        	screenNumber++;
	        	if(screenNumber>=3)screenNumber=0;
	        	if(screenNumber==0){
	        		if(weightSelection==0)graphTitle=getString(R.string.power_curve)+" (Kg)";
	        		else graphTitle=getString(R.string.power_curve)+" (Lb)";
	        	}
	        	if(screenNumber==1){
	        		if(weightSelection==0)graphTitle=getString(R.string.power_curve_average)+" (Kg)";
	        		else graphTitle=getString(R.string.power_curve_average)+" (Lb)";
	        	}
	        	if(screenNumber==2){
	        		if(weightSelection==0)graphTitle=getString(R.string.power_curve_distribution)+" (Kg)";
	        		else graphTitle=getString(R.string.power_curve_distribution)+" (Lb)";
	        	}
	        	break;
	        case R.id.screenCapture:
	        	shoot();
	        	break;
	        case R.id.getGraphInfo:
	        	Uri uri=Uri.parse("http://www.rowing-graphs.example");
	        	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	        	startActivity(intent);
	        	break;
	        default:
	        	break;
	        }

	        // Counted after every item that passes the purchase check, including ids the switch
	        // does not handle.
	        MainActivity.incrementUsage("numTimesUsedForcePlot",1);
	        return true;
	    }
}
