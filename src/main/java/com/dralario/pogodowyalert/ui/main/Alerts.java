/*
 * Schedules and cancels repeating broadcast alarms that wake the storm, avalanche, weather and
 * wind receivers, and shows tooltip and snackbar messages on views. Each start method builds a
 * PendingIntent from the receiver class and a request code from Globalne, then keeps the
 * AlarmManager in a matching static Globalne field. The stop methods rebuild an equal
 * PendingIntent with the same receiver and request code, so AlarmManager.cancel removes the alarm
 * scheduled earlier, and then clear the field. Storm checks use a user-set interval in minutes;
 * the other three repeat hourly.
 */
package com.dralario.pogodowyalert.ui.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.dralario.pogodowyalert.AvalancheReceiver;
import com.dralario.pogodowyalert.StormReceiver;
import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.WeatherReceiver;
import com.dralario.pogodowyalert.WindReceiver;

import java.util.Calendar;

public class Alerts {
    private static final String TAG = "ALERTS";
    /**
     * One hour in milliseconds; wind and weather use the same period. setInexactRepeating lets the
     * system shift each firing to batch wake-ups.
     */
    private static final long TM_AVALANCHE = AlarmManager.INTERVAL_HOUR; /* 60 minut */
    private static final long TM_WIND = AlarmManager.INTERVAL_HOUR;
    private static final long TM_WEATHER = AlarmManager.INTERVAL_HOUR;

    @SuppressLint("WrongConstant")
    static void startStormAlert(Context context) {
        Intent intent = new Intent(context, StormReceiver.class);
        // The StormReceiver intent and request code alertStormInt identify this alarm;
        // stopStormAlert must build the same pair for cancel to match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Globalne.alertStormInt, intent, 0);
        Globalne.StormAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        // Interval in minutes, 15 when never stored. It becomes milliseconds as an int product: 15
        // * 60 * 1000 = 900000; values above 35791 minutes exceed the int range.
        int tmBurze = sharedPreferences.getInt("CZĘSTTLIWOŚĆ SPRAWDZANIA DANYCH NA SERWERZE", 15);
        Log.i(TAG, "Czas dla Burz: " + tmBurze + " minut");
        // The first trigger is the current time, so the receiver fires right away and then roughly
        // once per interval; RTC_WAKEUP wakes the device when it is asleep.
        Globalne.StormAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                tmBurze * 60 * 1000, pendingIntent);
    }

    static void startAvalancheAlert(Context context) {
        Intent intent = new Intent(context, AvalancheReceiver.class);
        // Built with the application context while stopAvalancheAlert uses the given context;
        // PendingIntent matching goes by package, intent and request code, so both refer to the
        // same alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), Globalne.alertAvalancheInt, intent, 0);
        Globalne.AvalancheAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.HOUR, 0);

        Globalne.AvalancheAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                TM_AVALANCHE, pendingIntent);
    }

    static void stopAvalancheAlert(Context context) {
        // Does nothing unless startAvalancheAlert stored a manager, so a second stop call has no
        // effect.
        if (Globalne.AvalancheAlarmManager != null) {
            Intent intent = new Intent(context, AvalancheReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Globalne.alertAvalancheInt, intent, 0);
            Globalne.AvalancheAlarmManager.cancel(pendingIntent);
            Globalne.AvalancheAlarmManager = null;
            Log.e(TAG, "STOP AvalancheAlarmManager MANAGER");
        }
    }

    static void stopStormAlert(Context context) {
        if (Globalne.StormAlarmManager != null) {
            Intent intent = new Intent(context, StormReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Globalne.alertStormInt, intent, 0);
            Globalne.StormAlarmManager.cancel(pendingIntent);
            Globalne.StormAlarmManager = null;
            Log.e(TAG, "STOP StormAlarmManager MANAGER");
        }
    }

    public static void startWeatherAlert(Context context) {
        Intent intent = new Intent(context, WeatherReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Globalne.alertWeatherInt, intent, 0);
        Globalne.WeatherAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // First firing is immediate, then about hourly.
        Globalne.WeatherAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), TM_WEATHER, pendingIntent);
    }

    public static void stopWeatherAlert(Context context) {
        if (Globalne.WeatherAlarmManager != null) {
            Intent intent = new Intent(context, WeatherReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Globalne.alertWeatherInt, intent, 0);
            Globalne.WeatherAlarmManager.cancel(pendingIntent);
            Globalne.WeatherAlarmManager = null;
            Log.e(TAG, "STOP WeatherAlarmManager MANAGER");
        }
    }

    static void startWindAlert(Context context) {
        Intent intent = new Intent(context, WindReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Globalne.alertWindInt, intent, 0);
        Globalne.WindAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Globalne.WindAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                TM_WIND, pendingIntent);
    }

    /**
     * Mirrors the other stop methods: rebuild the PendingIntent with WindReceiver and
     * alertWindInt, cancel it, then clear the static so further stop calls do nothing until start
     * runs again.
     */
    static void stopWindAlert(Context context) {
        if (Globalne.WindAlarmManager != null) {
            Intent intent = new Intent(context, WindReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Globalne.alertWindInt, intent, 0);
            Globalne.WindAlarmManager.cancel(pendingIntent);
            Globalne.WindAlarmManager = null;
            Log.e(TAG, "STOP WindAlarmManager MANAGER");
        }
    }

    /**
     * Podpowiedz wyswietlana przy widoku po sekundzie
     */
    public static void showTip(final String sInfo, final View v) {
        // Handler() binds to the calling thread's looper, so this must be called on a thread with
        // a Looper. The tooltip is posted to show after one second, without blocking that thread,
        // and then stays for 5000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Created inside the delayed task with the global Globalne.ctx, not the context of
                // v, and shown for 5000 ms.
                TooltipWindow tipWindow = new TooltipWindow(Globalne.ctx);
                tipWindow.showToolTip(v, sInfo, 5000);
            }
        }, 1000);
    }

    /**
     * Snackbar alert okienkowy
     */
    static void snackAlert(View view, String msg) {
        // The parent serves only as a check: with no CoordinatorLayout or FrameLayout at or above
        // the view, no snackbar is shown. Snackbar.make receives the original view and looks up
        // its own parent.
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            return;
        }
        // With a null listener setAction leaves the action button hidden, so the snackbar shows
        // only the message.
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.RED);
        snackbar.show();
    }

    private static ViewGroup findSuitableParent(View view) {
        // Each non-content FrameLayout passed on the way up overwrites this, so the fallback is
        // the one farthest from the starting view.
        ViewGroup fallback = null;
        // A null view runs the body once, matches nothing and leaves the loop, so null is
        // returned.
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }
            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                // The walk ends at the root, whose parent is not a View.
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);
        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }

}
