/*
 * On each broadcast, refreshes every storm entry in Globalne.burze and then redraws the map. Each
 * Burze is marked active and given a task that calls BurzeTask.parseURL with its location and its
 * radius as text. The executor has a single thread, so the tasks run one after another, and
 * onReceive blocks until all of them finish.
 */
package com.dralario.pogodowyalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.maps.Burze;
import com.dralario.pogodowyalert.ui.main.BurzeTask;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StormReceiver extends BroadcastReceiver
{
    private final static String TAG = "StormReceiver";
    private BurzeTask st;
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Log.e("AVALANCHERECEIVER", "Entered Storm Alarm" );
        if (Globalne.burze != null)
        {
            ExecutorService es = Executors.newSingleThreadExecutor();
            Set<Callable<Burze>> callables = new HashSet<Callable<Burze>>();

            for (final Burze br : Globalne.burze)
            {
                br.setActiveTask();
                callables.add(new Callable<Burze>()
                {
                    @Override
                    public Burze call() throws Exception
                    {
                        new BurzeTask(context, br).parseURL(br.sLocation, "" + br.getiRadius());
                        return br;
                    }
                });
            }

            try {
                // invokeAll waits for every task. An exception thrown in one task is kept in its
                // Future, so it neither stops the others nor reaches this method.
                es.invokeAll(callables);
                // The redraw happens only after all entries have been refreshed.
                if (Globalne.map != null)
                    Globalne.map.invalidate();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            es.shutdown();

        }
    }

}
