/*
 * Tests the wind page and the wind alarm against two served meteoalarm RSS feeds. The first test
 * opens MainActivity on the METEO page, waits until the page's WebView gets HTML built from both
 * feeds, opens the legend dialog, toggles the wind switch to schedule and cancel the WindReceiver
 * alarm, then moves the pager away and back to check that the rebuilt view fetches the feeds
 * again. The second fires WindReceiver directly twice and expects one alert carrying the item's
 * title and description. fire() waits until the parser's thread has posted its answer before
 * running the main looper.
 */
package com.dralario.pogodowyalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.dralario.pogodowyalert.ui.main.MainActivity;
import com.dralario.pogodowyalert.ui.main.MeteoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/** Job 5: the wind page (two meteoalarm feeds, legend, alert switch) and the wind alarm. */
@RunWith(RobolectricTestRunner.class)
public class WindJobTest {
    private static final String TATRY = "https://www.meteoalarm.eu/documents/rss/pl/PL1217.rss";
    private static final String NOWY_TARG = "https://www.meteoalarm.eu/documents/rss/pl/PL1211.rss";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds an RSS 2.0 document with a single item; the description sits in CDATA, so HTML in it
     * reaches the parser as text, not as nested tags.
     */
    private static String feed(String title, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>MeteoAlarm</title>"
                + "<item><title>" + title + "</title><pubDate>Mon, 12 Feb 2024 10:00:00 +0000</pubDate>"
                + "<description><![CDATA[" + description + "]]></description></item></channel></rss>";
    }

    @Before
    public void setUp() {
        WeatherJobTest.host();
    }

    @Test
    public void windPageShowsBothFeedsAndItsSwitchRunsTheAlarm() throws Exception {
        StubWeb.put(TATRY, feed("Tatry: wiatr", "<b>Silny wiatr</b> do 90 km/h"));
        StubWeb.put(NOWY_TARG, feed("Nowy Targ: burze", "Burze z gradem"));
        // The page_number extra opens the activity directly on the METEO page, the same extra the
        // alerts put in their tap intents.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("page_number", pageEnum.METEO.val)).setup().get();
        // Finds the MeteoFragment among the attached fragments; if there is none, page stays null
        // and the next line throws.
        MeteoFragment page = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MeteoFragment) page = (MeteoFragment) f;
        ShadowWebView web = shadowOf((WebView) page.getView().findViewById(R.id.webViewRSSTatry));
        // The feeds are fetched on the parser's thread and loaded through loadDataWithBaseURL only
        // after the answer reaches the main looper, so the test polls for the first load. Its data
        // must hold both items' titles and descriptions, with the description's markup kept.
        UpdateJobTest.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        for (String s : new String[]{"Tatry: wiatr", "<b>Silny wiatr</b> do 90 km/h", "Nowy Targ: burze", "Burze z gradem"})
            assertTrue(s, web.getLastLoadDataWithBaseURL().data.contains(s));

        // The legend button must show an OKDialog that is actually showing, not only created.
        page.getView().findViewById(R.id.btnLegend).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OKDialog && ShadowDialog.getLatestDialog().isShowing());

        Switch sw = page.getView().findViewById(R.id.switchWind);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Checking the switch stores PREF_WIND and schedules an alarm for WindReceiver; unchecking
        // clears the flag and leaves no alarm scheduled.
        sw.setChecked(true);
        assertTrue(app.getSharedPreferences("com.dralario.pogodowyalert", 0).getBoolean("PREF_WIND", false));
        assertEquals(WindReceiver.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        sw.setChecked(false);
        assertFalse(app.getSharedPreferences("com.dralario.pogodowyalert", 0).getBoolean("PREF_WIND", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // the pager drops the page's view and makes it again: both feeds are read anew
        StubWeb.put(NOWY_TARG, feed("Nowy Targ: upał", "Upał"));
        // The changed NOWY_TARG feed served just before means only a fresh fetch can show "Nowy
        // Targ: upał". Moving to USTAWIENIA and idling lets the pager drop the METEO page's view,
        // and moving back makes a new one.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(pageEnum.USTAWIENIA.val, false);
        WeatherJobTest.idle();
        pager.setCurrentItem(pageEnum.METEO.val, false);
        // page.getView() now gives the new view, so this is the new WebView's shadow and the wait
        // ends only after it loads the feeds.
        ShadowWebView again = shadowOf((WebView) page.getView().findViewById(R.id.webViewRSSTatry));
        UpdateJobTest.waitFor(() -> again.getLastLoadDataWithBaseURL() != null);
        // The loaded data is the assertion message, so a failure prints the HTML actually shown.
        assertTrue(again.getLastLoadDataWithBaseURL().data, again.getLastLoadDataWithBaseURL().data.contains("Nowy Targ: upał"));
    }

    @Test
    public void firedWindReceiverNotifiesAChangedDescriptionOnce() throws Exception {
        // The description holds an image inside a table, yet the alert's big text must still
        // contain "Silny wiatr".
        StubWeb.put(TATRY, feed("Tatry: wiatr", "<table><tr><td><img src=\"https://www.meteoalarm.eu/w.png\"></td></tr></table>Silny wiatr"));
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Counting the notifications already posted keeps the later checks relative to what other
        // code posts.
        int before = nm.size(); // the GPS service's own
        fire();
        assertEquals(before + 1, nm.size());
        // Picks the alert whose title is the feed item's title; get() fails if there is none.
        Notification n = nm.getAllNotifications().stream()
                .filter(x -> "Tatry: wiatr".equals(x.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Silny wiatr"));
        // A second fire on the same served feed must post nothing new, so the count stays at
        // before + 1.
        fire();
        assertEquals(before + 1, nm.size());
    }

    /** Fires the wind receiver and runs the parser's answer, once it is posted to the main thread. */
    private void fire() throws InterruptedException {
        // onReceive returns once the parse has started on another thread.
        new WindReceiver().onReceive(app, new Intent(app, WindReceiver.class));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // Waits until something is queued on the main looper, the parser's posted answer, polling
        // every 20 ms for up to 10 s, then idle runs it so WindReceiver can post its alert.
        while (main.isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        main.idle();
    }
}
