/*
 * Foreground service holding location access and periodic storm checks. On API 26 and up, onCreate
 * registers a low-importance notification channel and calls startForeground with a notification:
 * tapping it opens MainActivity, and its action button relaunches MainActivity with a CLOSING
 * extra in a cleared task. The route it acts on is re-read from Globalne.route on each start
 * command and each location call, so that global must be set before those calls. Storm timers
 * started through initStormTimerDeprecated accumulate in a list until onDestroy cancels them, and
 * bound clients reach the instance through GPSBinder.
 */
package com.dralario.pogodowyalert;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.maps.Burze;
import com.dralario.pogodowyalert.maps.Route;
import com.dralario.pogodowyalert.ui.main.BurzeTask;
import com.dralario.pogodowyalert.ui.main.MainActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.views.overlay.Marker;

public class GPSService extends Service {

    private static String TAG = "SERVICE";

    public static boolean IS_SERVICE_RUNNING = false;

    /**
     * Shared by startForeground and the cancel in onDestroy, so both address the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1347;

    private NotificationManager notificationManager;

    private Route r = null;

    private IBinder mBinder = new GPSBinder();

    /**
     * One Timer per initStormTimerDeprecated call; none are removed until onDestroy.
     */
    private List<Timer> stormTimer = new LinkedList<>();

    private Notification startNotification() {
        // The PendingIntent to launch our activity if the user selects
        // this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("CLOSING", true);

        // start the main activity in a fresh task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The time-based request code and FLAG_CANCEL_CURRENT give each build a fresh
        // PendingIntent, so the stop action carries the current extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

        /* Create Notification chanel */
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel("ALARM BURZOWY", "Storm Channel", importance);
        mChannel.setShowBadge(false);

        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(mChannel);

        // These early returns come after the channel exists but before startForeground, so in
        // these cases no foreground notification is posted and null is returned.
        if (Globalne.ctx == null)
            return null;
        if ((Globalne.ctx instanceof Activity) && (((Activity) Globalne.ctx).isFinishing()))
            return null;

        int bgColor = ContextCompat.getColor(Globalne.ctx, R.color.bgRouteProfile);

        String text = getString(R.string.stop_app);
        Log.e(TAG, text);
        Html.fromHtml(text);

        Notification noty = new Notification.Builder(getApplicationContext(), "ALARM BURZOWY")
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ikona_start_label))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setChannelId("ALARM BURZOWY")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getString(R.string.opis_applikacji))
                .setColor(bgColor)
                .addAction(R.drawable.button_blue_stop, text, pendingIntent)
                .build();

        startForeground(NOTIFICATION_ID, noty);
        return noty;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startNotification();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        r = Globalne.route;
        // START_STICKY asks the system to recreate the service after it is killed; the route is
        // read again from the global, not from the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the notification, where startNotification posted one (API 26+), and cancels every
        // storm timer so no task fires after destroy.
        if (notificationManager != null)
            notificationManager.cancel(NOTIFICATION_ID);
        if (stormTimer != null) {
            if (!stormTimer.isEmpty()) {
                for (Timer t : stormTimer) {
                    t.cancel();
                    t.purge();
                }
            }
        }
        Log.e(TAG, "DESTROY!!!!!");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    public void disableLocation() {
        r = Globalne.route;
        if (r != null)
            r.disableLocation(getApplicationContext());
    }

    public void enableLocation(Resources res) {
        r = Globalne.route;
        if (r != null)
            r.enableLocation(res);
    }

    /**
     * Returns null when no route is set globally.
     */
    public Marker getGeoLoc() {
        r = Globalne.route;
        if (r != null)
            return r.getGeoLoc();
        return null;
    }

    /* runs the storm task periodically, every minTime * 6 seconds */
    public void initStormTimerDeprecated(Burze b) {
        MyTimerTask myTask = new MyTimerTask(Globalne.ctx, b);
        Timer myTimer = new Timer();
        // Runs first with no delay, then with a period of b.minTime * 6000 ms; e.g. minTime 10
        // gives a run every 60 s.
        myTimer.schedule(myTask, 0, b.minTime * 6 * 1000);
        stormTimer.add(myTimer);
        Log.e(TAG, "ODPALA Z czasem: " + b.minTime);
    }

    public class MyTimerTask extends TimerTask {

        final private Context ctx;
        private final Burze b;

        public MyTimerTask(Context ctx, Burze b) {
            this.ctx = ctx;
            this.b = b;
        }

        @Override
        public void run() {
            // Hands this task to the Burze object before each run, then starts a BurzeTask with
            // the location and the radius turned into a string; this runs on the Timer's own
            // thread.
            b.setMyTimerTask(this);
            new BurzeTask(ctx, b).execute(b.sLocation, "" + b.getiRadius());

            Log.e(TAG, "ODPALA!");
        }
    }

    public class GPSBinder extends Binder {
        /**
         * Bound clients in the same process get the service instance directly and call its
         * methods.
         */
        public GPSService getService() {
            return GPSService.this;
        }
    }


}
