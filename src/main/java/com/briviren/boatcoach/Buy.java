package com.briviren.boatcoach;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import billing.StoreBilling;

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
        purchaseOptionChosen = getIntent().getStringExtra("purchaseOptionChosen");
        upgradePurchased = StoreBilling.purchase(purchaseOptionChosen);
        if (upgradePurchased) {
            // The bundle holds program, graph and capture; elite holds those and map, heart and analytics.
            SharedPreferences.Editor editor = getSharedPreferences("RowingSettings", 0).edit();
            editor.putBoolean(purchaseOptionChosen + "_purchased", true);
            if (BuyList.SKUS.BUNDLE.equals(purchaseOptionChosen) || BuyList.SKUS.ELITE.equals(purchaseOptionChosen))
                editor.putBoolean(BuyList.SKUS.PROGRAM + "_purchased", true).putBoolean(BuyList.SKUS.GRAPH + "_purchased", true).putBoolean(BuyList.SKUS.CAPTURE + "_purchased", true);
            if (BuyList.SKUS.ELITE.equals(purchaseOptionChosen))
                editor.putBoolean(BuyList.SKUS.MAP + "_purchased", true).putBoolean(BuyList.SKUS.HEART + "_purchased", true).putBoolean(BuyList.SKUS.ANALYTICS + "_purchased", true);
            editor.commit();
        } else {
            Toast.makeText(this, getString(R.string.purchase_not_completed), Toast.LENGTH_LONG).show();
        }
        finish();
    }

}
