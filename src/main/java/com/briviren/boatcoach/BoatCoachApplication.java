package com.briviren.boatcoach;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.briviren.utilities.SavedState;

import drift.com.drift.Drift;

public class BoatCoachApplication extends Application implements LifecycleObserver {
    /**
     * Keeps track of if app was in foreground or background
     */
    public static boolean inForeground;
    public static MainActivity mainActivity;
    /**
     * Keeps track of the context of the application
     */
    private static Context appContext;

    /**
     * Initialize any singletons used by the application
     */
    protected void initSingletons() {
        SavedState.initInstance(this);
    }

    /**
     * Initialize any singletons, listeners to lifecycle and chat
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Singletons are built before anything else runs. SavedState gets the Application itself
        // because appContext is not yet assigned at this point.
        initSingletons();
        appContext = this;
        //Listeners for switching between foreground and background modes
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        //Initialize the chat icon
        Drift.Companion.setupDrift(this, "YOUR_DRIFT_EMBED_ID");
    }

    /**
     * ProcessLifecycleOwner sends ON_START once, when the first activity of the whole process
     * starts. It is not sent for each activity. ON_STOP follows, after a short delay, once the
     * last activity stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        inForeground = true;
        // app moved to foreground
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // app moved to background
        inForeground = false;
    }
}
