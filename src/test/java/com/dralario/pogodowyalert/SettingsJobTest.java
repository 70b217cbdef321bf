/*
 * Tests the settings page of MainActivity and provides static helpers that other test classes use.
 * reset clears the shared statics, and onSettings starts the activity on the settings page.
 * switchLang and tickRow act on the current activity and return the one that results; assertClosed
 * checks what stopping the app leaves behind. Language and page changes recreate the activity, so
 * the helpers read Globalne.activityMain afterwards instead of keeping the old reference. The
 * tests cover tab titles across a language switch, hiding and restoring a page's tab, the phone
 * switch, and the stop button.
 */
package com.dralario.pogodowyalert;

import static com.dralario.pogodowyalert.WeatherJobTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 12: the settings page on its tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Before
    public void setUp() {
        reset();
    }

    /** The host's part (GPS service for the bind) and the app statics these jobs read. */
    static void reset() {
        WeatherJobTest.host();
        // A chained assignment that sets both flags to false.
        Globalne.bDestroy = Globalne.isSwitchedLang = false;
        Globalne.gpsService = null;
        Globalne.activityMain = null;
        Globalne.StormAlarmManager = Globalne.WindAlarmManager = null;
        // Cleared so every test begins with the same service flag.
        GPSService.IS_SERVICE_RUNNING = false;
    }

    static MainActivity onSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("page_number", pageEnum.USTAWIENIA.val);
        MainActivity act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return act;
    }

    static String tab(MainActivity act, int i) {
        // getTabAt returns null for an index outside the tab count, so a wrong index fails with a
        // NullPointerException.
        return ((TabLayout) act.findViewById(R.id.tabs)).getTabAt(i).getText().toString();
    }

    /** Flips the language switch, waits out its 200 ms guard against the recreate's events, returns the new activity. */
    static MainActivity switchLang() throws InterruptedException {
        Globalne.activityMain.findViewById(R.id.switchLang).performClick();
        // The first 300 ms outlasts the 200 ms guard.
        Thread.sleep(300);
        // Polls every 50 ms while the switch flag is still set, for at most 40 rounds, which adds
        // up to 2 s more.
        for (int i = 0; Globalne.isSwitchedLang && i < 40; i++) Thread.sleep(50);
        idle();
        return Globalne.activityMain;
    }

    static MainActivity tickRow(pageEnum page) {
        TableLayout table = Globalne.activityMain.findViewById(R.id.tableSettings);
        ((TableRow) table.getChildAt(page.val)).getChildAt(1).performClick();
        idle();
        return Globalne.activityMain;
    }

    @Test
    public void languageSwitchTurnsTitlesEnglishAndBack() throws Exception {
        MainActivity act = onSettings();
        // Index 9 is the settings tab while all ten tabs are shown.
        assertEquals("Ustawienia", tab(act, 9));
        act = switchLang();
        assertEquals("Settings", tab(act, 9));
        act = switchLang();
        assertEquals("Ustawienia", tab(act, 9));
    }

    @Test
    public void untickedPageLosesItsTabAndTickedGetsItBack() {
        onSettings();
        MainActivity act = tickRow(pageEnum.KAMERY); // the settings page stays on its (now 9th) tab
        // Ten tabs minus the unticked camera page leaves 9. SAT moves up into index 4, which the
        // camera tab held before.
        assertEquals(9, ((TabLayout) act.findViewById(R.id.tabs)).getTabCount());
        assertEquals("SAT", tab(act, 4));
        act = tickRow(pageEnum.KAMERY);
        assertEquals(10, ((TabLayout) act.findViewById(R.id.tabs)).getTabCount());
        assertEquals("Kamery", tab(act, 4));
    }

    @Test
    public void phoneSwitchStoresPermitAndAsksForCallPhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity act = onSettings();
        act.findViewById(R.id.switchPhone).performClick();
        // Reads the app's own preferences file, where the switch stores PHONE_PERMIT as true.
        assertTrue(act.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).getBoolean("PHONE_PERMIT", false));
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        // 9991 is the request code the app uses for the CALL_PHONE request.
        assertEquals(9991, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
    }

    @Test
    public void stopButtonStopsAlarmsAndServiceAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        Globalne.savePreferences(app, Globalne.PREF_POGODA, true);
        Globalne.savePreferences(app, Globalne.PREF_WIND, true);
        MainActivity act = onSettings();
        assertNotNull(Globalne.gpsService);
        // Two repeating alarms, one for each alert stored as on (weather and wind).
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        act.findViewById(R.id.btStopApp).performClick();
        assertClosed(act);
    }

    /** What closingApp leaves: no alarm, the GPS service stopped, the activity finishing. */
    static void assertClosed(MainActivity act) {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNull(Globalne.gpsService);
        // getNextStoppedService returns the intent of the last stopService call, which must name
        // GPSService.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }
}
