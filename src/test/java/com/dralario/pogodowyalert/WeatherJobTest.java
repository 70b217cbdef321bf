/*
 * Tests the weather page: the forecast URL its WebView loads, the switch that stores POGODA_ALERT,
 * marks the first tab and schedules an hourly WeatherReceiver alarm, the single alert a fired
 * alarm posts for the served page, and that a failed fetch posts and stores nothing. Its static
 * helpers are shared with UpdateJobTest and WindJobTest. host clears the served files and the
 * static app state, start builds MainActivity and lets its first posts run, drain waits for the
 * queued AsyncTasks and then their results, and notifications separates the page alerts from other
 * notifications.
 */
package com.dralario.pogodowyalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Switch;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Job 2: weather page, its switch and hourly alarm, and the alert WeatherTask posts. */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {
    @Before
    public void setUp() {
        host();
    }

    /** The host's part (GPS service for MainActivity's bind, a notification sound) and clean app state. */
    static void host() {
        Application app = RuntimeEnvironment.getApplication();
        // Deletes every served file, starting the stub server on first use, so each test sees only
        // what it puts.
        StubWeb.reset();
        // Globalne's static fields outlive a test inside one sandbox, so they are set back to the
        // application, page 0 and no alarm managers.
        Globalne.ctx = app;
        Globalne.currentPage = 0;
        Globalne.WeatherAlarmManager = Globalne.AvalancheAlarmManager = null;
        // MainActivity binds to GPSService; Robolectric answers that bind with the binder of a
        // GPSService created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class),
                Robolectric.buildService(GPSService.class).create().get().onBind(null));
        // Gives every MediaPlayer data source empty media info, which Robolectric's
        // ShadowMediaPlayer needs before a data source can be set and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    static MainActivity start() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return act;
    }

    static void idle() {
        // Runs main-looper tasks due within the next 100 ms of simulated time, not only those due
        // now, so short delayed posts run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for every AsyncTask queued so far (they run one after another), then their results. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind every earlier task on the serial executor. The 30 s
        // limit turns a stuck task into a failed assertion instead of a hang.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    /** The posted alerts (each opens a page), not GPSService's own notification. */
    static List<Notification> notifications(Context c) {
        // Keeps only notifications whose tap intent carries a page_number extra.
        return shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> shadowOf(n.contentIntent).getSavedIntent().hasExtra("page_number")).collect(Collectors.toList());
    }

    static String text(Notification n) {
        // Throws NullPointerException if the notification has no EXTRA_TEXT.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void weatherPageSwitchAlarmAndAlert() throws Exception {
        // The page the alarm's fetch reads; its text decides whether a new alert is posted.
        StubWeb.put("http://203.0.113.10/lawiny/pogo_gory.php", "<html><body>Halny 25 m/s</body></html>");
        MainActivity act = start();
        WebView web = act.findViewById(R.id.pogodaWeb);
        assertEquals("http://weather-forecast.example/prognoza_imgw/index_mk.php", shadowOf(web).getLastLoadedUrl());

        Switch sw = act.findViewById(R.id.switchPogoda);
        TabLayout tabs = act.findViewById(R.id.tabs);
        SharedPreferences prefs = act.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        ShadowAlarmManager alarms = shadowOf(act.getSystemService(AlarmManager.class));
        sw.performClick();
        assertTrue(prefs.getBoolean("POGODA_ALERT", false));
        assertTrue(tabs.getTabAt(0).getText().toString().startsWith("\u2611 "));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(3600000L, alarm.interval);
        assertEquals(WeatherReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // fireAlarm sends the alarm's PendingIntent; idle delivers the broadcast so
        // WeatherReceiver can queue its task, and drain waits for the fetch and runs its result.
        alarms.fireAlarm(alarm);
        idle();
        drain();
        assertEquals(1, notifications(act).size());
        // Tapping the alert opens MainActivity on the POGODA page.
        Intent tap = shadowOf(notifications(act).get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(pageEnum.POGODA.val, tap.getIntExtra("page_number", -1));

        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // same page text: no second alert
        idle();
        drain();
        assertEquals(1, notifications(act).size());

        // Turning the switch off clears the flag, cancels the alarm and puts back the plain tab
        // title from R.string.pogoda.
        sw.performClick();
        assertFalse(prefs.getBoolean("POGODA_ALERT", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(act.getString(R.string.pogoda), tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void failedFetchPostsAndStoresNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Calls the receiver directly, with no alarm and no activity.
        new WeatherReceiver().onReceive(app, new Intent(app, WeatherReceiver.class)); // nothing served: 404
        drain();
        assertTrue(notifications(app).isEmpty());
        // After the failed fetch, PREF_HTML_WEATHER must still be absent.
        assertFalse(app.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).contains("PREF_HTML_WEATHER"));
    }
}
