/*
 * Checks the paid-upgrade flow: logbook buttons that open BuyList until an upgrade is bought,
 * BuyList's price labels and buttons, and the Buy screen that StoreBilling answers. The static
 * StoreBilling.paidForTests decides whether a purchase succeeds, so tests set it and tearDown puts
 * it back to false, since statics outlive a single test. setUp reaches the logbook the way a user
 * would, from WhatToDo's erg button to MainActivity's fourth page. A purchase is recorded as a
 * boolean in the "RowingSettings" preferences, and the gates read those booleans.
 */
package com.briviren.boatcoach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Piece;
import com.briviren.ergdata.LogBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import billing.StoreBilling;

/** Upgrades: BuyList's prices, a purchase answered by the store, and the gates that lead there. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Every price label on BuyList; each one is checked to show only the price label and ": ".
     */
    static final int[] PRICES = {R.id.program_price, R.id.graph_price, R.id.capture_price, R.id.bundle_price,
            R.id.elite_price, R.id.analytics_price, R.id.heart_price, R.id.map_price};

    Application app;
    SharedPreferences settings;
    ActivityController<MainActivity> controller;
    LogBook logBook;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("RowingSettings", 0);
        // Clearing first drops any purchase flags left by a previous test, so every gate starts
        // locked.
        settings.edit().clear().putBoolean("firstTimeUser", false).commit();
        DBAdapterPiece db = new DBAdapterPiece(app);
        db.open();
        // One stored piece gives the logbook a row to tap below.
        db.insertPiece(new Piece(-1, 0, 100, "Morning row", "2026-04-12 08:15", 0, true, 80, 20, 4.0, 0, 0, 22, 0, "H", false, false));

        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        whatToDo.findViewById(R.id.ergometer).performClick();
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(whatToDo).getNextStartedActivity()).setup();
        // Page 3 is the logbook; the one-second idle lets the pager create and lay out that
        // fragment before it is looked up.
        controller.get().viewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>, so
        // this finds the logbook at position 3 without reaching into the adapter.
        logBook = (LogBook) controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        ((TableLayout) logBook.getView().findViewById(R.id.root)).getChildAt(0).performClick();
        // Clearing here means tapOnLogbook reads only the screen that its own tap starts.
        shadowOf(controller.get()).clearNextStartedActivities(); // the permission request at start
    }

    @After
    public void tearDown() {
        // Reset before destroy, so a paid state never carries over into the next test.
        StoreBilling.paidForTests = false;
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the view on the logbook page and returns the screen it starts (null for none). */
    Intent tapOnLogbook(int id) {
        logBook.getView().findViewById(id).performClick();
        // Idle first, so that a start posted by the click is already in the queue when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Taps the upgrade's button on BuyList and runs the Buy screen it starts. */
    Buy buy(BuyList buyList, int button) {
        buyList.findViewById(button).performClick();
        Intent purchase = shadowOf(buyList).getNextStartedActivity();
        // Building Buy runs the purchase at once; when paidForTests is false, it finishes with the
        // not-completed toast and writes no flag.
        return Robolectric.buildActivity(Buy.class, purchase).setup().get();
    }

    @Test
    public void graphLeadsToBuyListWhosePurchaseIsAnsweredUnpaidUnlessTheStorePaid() {
        Intent next = tapOnLogbook(R.id.graphButton);
        assertEquals(BuyList.class.getName(), next.getComponent().getClassName());
        BuyList buyList = Robolectric.buildActivity(BuyList.class, next).setup().get();
        for (int price : PRICES) {
            // Only R.string.price followed by ": ", with no amount after it.
            assertEquals(app.getString(R.string.price) + ": ", ((TextView) buyList.findViewById(price)).getText().toString());
        }

        Buy unpaid = buy(buyList, R.id.graph_button);
        assertEquals(BuyList.SKUS.GRAPH, unpaid.purchaseOptionChosen);
        assertTrue(unpaid.isFinishing());
        assertEquals(app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.getBoolean("premium_graph_purchased", false));
        // An unpaid attempt leaves the graph gate closed.
        assertEquals(BuyList.class.getName(), tapOnLogbook(R.id.graphButton).getComponent().getClassName());

        StoreBilling.paidForTests = true;
        // The same BuyList is reused; this time the paid purchase writes the flag that the graph
        // button checks next.
        buy(buyList, R.id.graph_button);
        assertTrue(settings.getBoolean("premium_graph_purchased", false));
        next = tapOnLogbook(R.id.graphButton);
        assertEquals(GraphWorkoutLauncher.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("graph", false));
    }

    @Test
    public void mapAndLongerTotalsAlsoLeadToBuyListUntilPaid() {
        assertEquals(BuyList.class.getName(), tapOnLogbook(R.id.mapButton).getComponent().getClassName());
        assertEquals(BuyList.class.getName(), tapOnLogbook(R.id.radioweek).getComponent().getClassName());
        assertEquals(BuyList.class.getName(), tapOnLogbook(R.id.radioyear).getComponent().getClassName());

        // Flags are written straight into the preferences, bypassing the store, because the gates
        // only read them.
        settings.edit().putBoolean("premium_map_purchased", true).putBoolean("premium_analytics_purchased", true).commit();
        assertEquals(Map.class.getName(), tapOnLogbook(R.id.mapButton).getComponent().getClassName());
        // With analytics bought, the week total starts no screen at all instead of BuyList.
        assertNull(tapOnLogbook(R.id.radioweek));
    }

    @Test
    public void analyticsNeedsGraphOrBundleFirstAndTheBundleUnlocksItsParts() {
        BuyList buyList = Robolectric.buildActivity(BuyList.class).setup().get();
        buyList.findViewById(R.id.analytics_button).performClick();
        // With neither graph nor bundle bought, analytics starts no Buy screen and a toast
        // explains why.
        assertNull(shadowOf(buyList).getNextStartedActivity());
        assertEquals(app.getString(R.string.before_purchasing_analytics), ShadowToast.getTextOfLatestToast());

        StoreBilling.paidForTests = true;
        buy(buyList, R.id.bundle_button);
        for (String sku : new String[] {BuyList.SKUS.BUNDLE, BuyList.SKUS.PROGRAM, BuyList.SKUS.GRAPH, BuyList.SKUS.CAPTURE}) {
            assertTrue(sku, settings.getBoolean(sku + "_purchased", false));
        }
        // The map is not part of the bundle.
        assertFalse(settings.getBoolean("premium_map_purchased", false));

        // Bought upgrades say so and start nothing; analytics can now be bought
        buyList = Robolectric.buildActivity(BuyList.class).setup().get();
        Button graph = (Button) buyList.findViewById(R.id.graph_button);
        assertEquals(app.getString(R.string.already_purchased), graph.getText().toString());
        graph.performClick();
        assertNull(shadowOf(buyList).getNextStartedActivity());
        // Graph now counts as bought through the bundle, so analytics passes its check and the
        // purchase goes through.
        buy(buyList, R.id.analytics_button);
        assertTrue(settings.getBoolean("premium_analytics_purchased", false));
    }
}
