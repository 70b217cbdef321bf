/*
 * Starts MainActivity on a chosen page after the shared host setup and checks the result. The
 * tests cover ten tabs with their titles, the GPS service started and bound, an alarm restored for
 * an alert saved as on, and alert marks staying on their own pages when a tab is hidden. They also
 * check the current-conditions WebView's URL and touch scrolling, and the info page text. startOn
 * passes the page in the page_number extra and idles the main looper, so work posted during
 * start-up has run before the checks.
 */
package com.dralario.pogodowyalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1, 8 and 13: the start, the current-conditions page and the info page. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void setUp() {
        WeatherJobTest.host();
        // Clears flags that an earlier test may have left set, so start-up follows its normal
        // path.
        GPSService.IS_SERVICE_RUNNING = false;
        Globalne.bDestroy = false;
    }

    private MainActivity startOn(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page_number", page);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WeatherJobTest.idle();
        return activity;
    }

    @Test
    public void startShowsTenTabsStartsServiceAndRestartsSavedAlert() {
        // The avalanche alert is saved as on, so start-up is expected to schedule its receiver
        // again.
        Globalne.savePreferences(RuntimeEnvironment.getApplication(), Globalne.PREF_LAWINY, true);
        MainActivity activity = startOn(0);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(10, tabs.getTabCount());
        // Tabs 2 to 9 show the titles array unchanged. Tab 0 is checked separately, and so is tab
        // 1, which carries the active-alert prefix.
        for (int i = 2; i < 10; i++)
            assertEquals(activity.getString(Globalne.TAB_TITLES[i]), tabs.getTabAt(i).getText().toString());
        assertEquals("Pogoda", tabs.getTabAt(0).getText().toString());
        assertEquals(Globalne.sCheckBox + activity.getString(R.string.lawiny), tabs.getTabAt(1).getText().toString());

        assertEquals(GPSService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // The PendingIntent of the next scheduled alarm must target AvalancheReceiver.
        assertEquals(AvalancheReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
        assertNotNull(Globalne.gpsService);
    }

    @Test
    public void alertMarksFollowTheirPagesWhenATabIsHidden() {
        // Hiding the weather page leaves nine tabs. With the storm and wind alerts on, those two
        // titles carry the prefix, and each title keeps it after moving one place left.
        Globalne.savePreferences(RuntimeEnvironment.getApplication(), pageEnum.POGODA.name(), false);
        Globalne.savePreferences(RuntimeEnvironment.getApplication(), Globalne.PREF_BURZE, true);
        Globalne.savePreferences(RuntimeEnvironment.getApplication(), Globalne.PREF_WIND, true);
        TabLayout tabs = startOn(0).findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(tabs.getTabAt(i).getText()).append(" | ");
        assertEquals("Lawiny | \u2611 Burze | \u2611 Wiatr | Kamery | SAT | W Tatrach | Historia | O programie | Ustawienia | ",
                titles.toString());
    }

    @Test
    public void currentConditionsPageLoadsItsUrlAndScrollsByTouch() {
        WebView web = startOn(pageEnum.AKTUALNIE.val).findViewById(R.id.aktualnieWeb);
        assertEquals("http://weather-monitor.example/Monitor_Pogodynka/aktualna_mk.php", shadowOf(web).getLastLoadedUrl());

        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 200, 0));
        // Down at (100, 300) and up at (60, 200) is a drag 40 left and 100 up, so the page scrolls
        // to x 40, y 100: the start point minus the end point.
        assertEquals(40, web.getScrollX());
        assertEquals(100, web.getScrollY());
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        assertEquals(40, web.getScrollX()); // a new touch does not move the page sideways
    }

    @Test
    public void infoPageShowsDisclaimer() {
        TextView text = startOn(pageEnum.KONTAKT.val).findViewById(R.id.textViewCopyright);
        assertTrue(text.getText().toString().contains("Usługodawca nie jest zobowiązany"));
    }
}
