package com.briviren.boatcoach;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app from its launcher activity under Robolectric and
 * prints what the start screen shows. Not part of the test suite (pom.xml leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void start() {
        WhatToDo screen = Robolectric.buildActivity(WhatToDo.class).setup().get();
        print(screen.getWindow().getDecorView(), "");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
