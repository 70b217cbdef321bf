/*
 * Each time the weather alarm broadcast arrives, starts a WeatherTask with the received Context,
 * and that task does the network work off the main thread.
 */
package com.dralario.pogodowyalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WeatherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("WEATHERRECEIVER", "Entered Weather Alarm");
        // Every broadcast starts a new task.
        new WeatherTask(context).execute();

    }

}
