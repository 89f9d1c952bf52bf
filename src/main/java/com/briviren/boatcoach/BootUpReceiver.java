package com.briviren.boatcoach;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Acts on system broadcast to start the WhatToDo activity
public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, WhatToDo.class);
        // The receiver's context is not an activity, so startActivity needs NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

}
