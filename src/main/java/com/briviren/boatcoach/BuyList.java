/*
 * Shows the store screen for the eight premium upgrades. Each price comes from a static field of
 * MainActivity, and each owned state is read from MainActivity.settingsFile under the key SKU plus
 * "_purchased", which is the same key Buy writes after a successful purchase. onCreate fills every
 * row: an owned item gets the already-purchased label and no click listener, and any other item
 * gets this activity as its listener. A tap in onClick maps the button to a SKU and starts Buy
 * with it. Because onPause finishes this activity, the list is built again from the saved flags on
 * the next visit.
 */
package com.briviren.boatcoach;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class BuyList extends Activity implements View.OnClickListener {
    static final String TAG = "BoatCoach";
    static final int RC_REQUEST = 10001; // The request code must be > 0 or onActivityResult() will not be called
    boolean premiumProgramsPurchased = false;
    ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen hides the status bar while the list is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Replaces the default transition with the in_from_bottom and out_to_top animation pair.
        overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
        setContentView(R.layout.buylist);
        //Also show purchases that are done
        TextView tv = (TextView) findViewById(R.id.program_price);
        tv.setText(getString(R.string.price) + ": " + MainActivity.programPrice);
        // An owned item gets no click listener, so its button shows the already-purchased text and
        // does nothing when tapped.
        if (MainActivity.settingsFile.getBoolean("premium_program_purchased", false)) {
            Button b = (Button) findViewById(R.id.program_button);
            b.setText(getString(R.string.already_purchased));
        } else {
            Button b = (Button) findViewById(R.id.program_button);
            b.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.graph_price);
        tv.setText(getString(R.string.price) + ": " + MainActivity.graphPrice);
        if (MainActivity.settingsFile.getBoolean("premium_graph_purchased", false)) {
            Button b = (Button) findViewById(R.id.graph_button);
            b.setText(getString(R.string.already_purchased));
        } else {
            Button b = (Button) findViewById(R.id.graph_button);
            b.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.capture_price);
        tv.setText(getString(R.string.price) + ": " + MainActivity.capturePrice);
        if (MainActivity.settingsFile.getBoolean("premium_capture_purchased", false)) {
            Button b = (Button) findViewById(R.id.capture_button);
            b.setText(getString(R.string.already_purchased));
        } else {
            Button b = (Button) findViewById(R.id.capture_button);
            b.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.bundle_price);
        tv.setText(getString(R.string.price) + ": " + MainActivity.bundlePrice);
        // The bundle counts as owned either when it was bought or when program, graph and capture
        // were each bought singly. For example, owning those three separately disables the bundle
        // button even though premium_bundle_purchased is false.
        if (MainActivity.settingsFile.getBoolean("premium_bundle_purchased", false) || (MainActivity.settingsFile.getBoolean("premium_program_purchased", false) && MainActivity.settingsFile.getBoolean("premium_graph_purchased", false) && MainActivity.settingsFile.getBoolean("premium_capture_purchased", false))) {
            Button b = (Button) findViewById(R.id.bundle_button);
            b.setText(getString(R.string.already_purchased));
        } else {
            Button b = (Button) findViewById(R.id.bundle_button);
            b.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.elite_price);
        tv.setText(getString(R.string.price) + ": " + MainActivity.elitePrice);
        // Elite counts as owned when its own flag is set or when all six single items are owned.
        // The bundle flag alone does not pass this check, because the bundle does not include map,
        // heart or analytics.
        if (MainActivity.settingsFile.getBoolean("premium_elite_purchased", false) || (MainActivity.settingsFile.getBoolean("premium_program_purchased", false) && MainActivity.settingsFile.getBoolean("premium_graph_purchased", false) && MainActivity.settingsFile.getBoolean("premium_capture_purchased", false) && MainActivity.settingsFile.getBoolean("premium_map_purchased", false) && MainActivity.settingsFile.getBoolean("premium_heart_purchased", false) && MainActivity.settingsFile.getBoolean("premium_analytics_purchased", false))) {
            Button b = (Button) findViewById(R.id.elite_button);
            b.setText(getString(R.string.already_purchased));
        } else {
            Button b = (Button) findViewById(R.id.elite_button);
            b.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.analytics_price);
        tv.setText(getString(R.string.price) + ": " + MainActivity.analyticsPrice);
        if (MainActivity.settingsFile.getBoolean("premium_analytics_purchased", false)) {
            Button b = (Button) findViewById(R.id.analytics_button);
            b.setText(getString(R.string.already_purchased));
        } else {
            Button b = (Button) findViewById(R.id.analytics_button);
            b.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.heart_price);
        tv.setText(getString(R.string.price) + ": " + MainActivity.heartPrice);
        if (MainActivity.settingsFile.getBoolean("premium_heart_purchased", false)) {
            Button b = (Button) findViewById(R.id.heart_button);
            b.setText(getString(R.string.already_purchased));
        } else {
            Button b = (Button) findViewById(R.id.heart_button);
            b.setOnClickListener(this);
        }
        tv = (TextView) findViewById(R.id.map_price);
        tv.setText(getString(R.string.price) + ": " + MainActivity.mapPrice);
        if (MainActivity.settingsFile.getBoolean("premium_map_purchased", false)) {
            Button b = (Button) findViewById(R.id.map_button);
            b.setText(getString(R.string.already_purchased));
        } else {
            Button b = (Button) findViewById(R.id.map_button);
            b.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is styled on every resume, and its Up button is handled in
        // onOptionsItemSelected as a back press.
        actionBar = getActionBar();
        int color = getResources().getColor(R.color.DarkSlateBlue);
        actionBar.setBackgroundDrawable(new ColorDrawable(color));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(getString(R.string.no_upgrade_thanks));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause keeps this list out of the back stack. Starting Buy pauses and closes
        // the list, so when Buy finishes the list is not shown again with stale flags.
        this.finish();
    }


    @Override
    public void onClick(View view) {
        String purchaseOptionChosen;

        // Each button id maps to one SKU constant. Only buttons whose item was not owned in
        // onCreate reach this method.
        switch (view.getId()) {
            case R.id.program_button:
                purchaseOptionChosen = SKUS.PROGRAM;
                break;
            case R.id.graph_button:
                purchaseOptionChosen = SKUS.GRAPH;
                break;
            case R.id.capture_button:
                purchaseOptionChosen = SKUS.CAPTURE;
                break;
            case R.id.analytics_button:
                // Analytics can be bought only once graph or bundle is owned. Otherwise a message
                // is shown and no purchase starts. Elite owners pass this check because Buy also
                // sets the graph flag for an elite purchase.
                if (MainActivity.settingsFile.getBoolean("premium_graph_purchased", false) || MainActivity.settingsFile.getBoolean("premium_bundle_purchased", false)) {
                    purchaseOptionChosen = SKUS.ANALYTICS;
                } else {
                    Toast.makeText(this, getString(R.string.before_purchasing_analytics), Toast.LENGTH_LONG).show();
                    return;

                }
                break;
            case R.id.heart_button:
                purchaseOptionChosen = SKUS.HEART;
                break;
            case R.id.map_button:
                purchaseOptionChosen = SKUS.MAP;
                break;
            case R.id.bundle_button:
                purchaseOptionChosen = SKUS.BUNDLE;
                break;
            case R.id.elite_button:
                purchaseOptionChosen = SKUS.ELITE;
                break;
            default:
                // Any other view id leaves the option as an empty string, which is still passed on
                // to Buy.
                purchaseOptionChosen = "";
        }
        // The chosen SKU goes to Buy under the key "purchaseOptionChosen", which Buy reads in its
        // onCreate.
        Intent i = new Intent(this, Buy.class);
        Bundle b = new Bundle();
        b.putString("purchaseOptionChosen", purchaseOptionChosen);
        i.putExtras(b);
        startActivity(i);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {


            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back, and Back here only finishes the activity.
                this.onBackPressed();
                return true;
            // getInfo comes from buylist_options_menu, which is inflated in onCreateOptionsMenu.
            // It opens the info page in a browser through ACTION_VIEW.
            case R.id.getInfo:
                Uri uri = Uri.parse("http://www.rowingtrainer.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing but finish, because the purchase flags have already been written by
        // Buy.
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.buylist_options_menu, menu);
        return true;
    }

    /**
     * Each value joined with "_purchased" is the preference key read in onCreate and written by
     * Buy. Changing a value therefore leaves flags already saved under the old key unread. The
     * class is not static, but its fields are compile-time constants, so Buy can read
     * BuyList.SKUS.ELITE without an instance.
     */
    public class SKUS {
        public static final String PROGRAM = "premium_program";
        public static final String GRAPH = "premium_graph";
        public static final String CAPTURE = "premium_capture";
        public static final String ANALYTICS = "premium_analytics";
        public static final String HEART = "premium_heart";
        public static final String MAP = "premium_map";
        public static final String BUNDLE = "premium_bundle";
        public static final String ELITE = "premium_elite";
    }
}
