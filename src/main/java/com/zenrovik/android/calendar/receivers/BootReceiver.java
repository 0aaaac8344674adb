/*
 * Calls MainActivity.scheduleAlarmWork with the context on any broadcast it receives, whatever the
 * intent's action.
 */
package com.zenrovik.android.calendar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrovik.android.calendar.MainActivity;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.scheduleAlarmWork(context);
    }
}
