/*
 * Full-screen activity that shows either a graph or a details view for the workouts passed in its
 * launching intent. onCreate copies the compareList, workoutType and graph extras into fields and
 * inflates the logbook layout with its summary container hidden. onResume styles the action bar
 * and, while fragment is still null, builds the chosen fragment with those values as arguments,
 * swaps it into the child container and hides the logbook's other sections. The home button acts
 * as back.
 */
package com.briviren.boatcoach;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.briviren.ergdata.DetailsFragment;

import java.util.ArrayList;

public class GraphWorkoutLauncher extends FragmentActivity
{
	FrameLayout fragmentContainer;
	FragmentTransaction ft;
	Fragment fragment;
	ArrayList<Long> compareList;
	ActionBar actionBar; 
	int workoutType;
	boolean graph;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras must return a bundle here; absent keys come back as null, 0 and false.
		compareList = (ArrayList<Long>) extras.getSerializable("compareList");
		workoutType = extras.getInt("workoutType");
		graph = extras.getBoolean("graph");


		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		overridePendingTransition(R.anim.in_from_bottom,R.anim.out_to_top);
		setContentView(R.layout.logbook_vertical);
		findViewById(R.id.summationcontainer).setVisibility(View.GONE);
	
	}
	
	@Override
	public void onResume(){

		super.onResume();

		actionBar = getActionBar();

		ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.DarkSlateBlue));
		actionBar.setBackgroundDrawable(colorDrawable);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle(getString(R.string.back_to_logbook));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Later resumes find the fragment already set and only restyle the action bar, so no
		// duplicate fragment transaction is committed.
		if(fragment==null)
		{
			if(graph)
				fragment = new GraphWorkout();
			else fragment = new DetailsFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("compareList", compareList);
			bundle.putInt("workoutType",workoutType);
			fragment.setArguments(bundle);
			ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.logbook_child_fragment, fragment);	
			ft.commit();
			findViewById(R.id.toprows).setVisibility(View.GONE);	
			findViewById(R.id.table).setVisibility(View.GONE);	
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// The up arrow in the action bar returns to the previous screen just like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

}
