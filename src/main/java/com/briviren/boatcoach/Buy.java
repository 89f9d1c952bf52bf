package com.briviren.boatcoach;

import android.app.Activity;
import android.os.Bundle;

/**
 * BuyList starts this screen with the chosen SKU id string in the "purchaseOptionChosen" extra.
 */
public class Buy extends Activity {
    static final String TAG = "BoatCoach";
    // The request code must be > 0 or onActivityResult() will not be called
    static final int RC_REQUEST = 10001;
    // Used to select between standard and bundle purchases
    String purchaseOptionChosen;
    // Whether the upgrade has been purchased
    boolean upgradePurchased = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
