/*
 * Drives the storm alert from end to end. It covers the storm page's place checkboxes, radius and
 * frequency fields and switch, the repeating alarm they schedule, StormReceiver runs against
 * stubbed report pages, the status dialog, and the storm-area overlays on OSMActivity. setUp
 * clears the storm list and the map, sets the current page to storms, and opens the same shared
 * preferences file the app writes. report registers a stub HTML page for a place and radius, with
 * fixed coordinates and the given description. Each alarm or receiver run then fetches those pages
 * and updates the Burze entries in Globalne.burze.
 */
package com.dralario.pogodowyalert;

import static com.dralario.pogodowyalert.WeatherJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.Utils.IconType;
import com.dralario.pogodowyalert.maps.Burze;
import com.dralario.pogodowyalert.maps.OSMActivity;
import com.dralario.pogodowyalert.ui.main.MainActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Job 4 (storm page, alarm, BurzeTask reports) and the storm areas of job 10. */
@RunWith(RobolectricTestRunner.class)
public class StormJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host();
        Globalne.burze.clear();
        Globalne.map = null;
        Globalne.currentPage = pageEnum.BURZE.val;
        Globalne.StormAlarmManager = null;
        Burze.bEnableDrawingAllMarkers = true;
        prefs = app.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
    }

    static void report(String place, int km, String text) throws Exception {
        // The place name is URL-encoded as UTF-8, so names with spaces and Polish letters match
        // the request the app makes.
        StubWeb.put("http://weather-monitor.example/burze/burze_mobi.php?lokacja=" + URLEncoder.encode(place, "UTF-8")
                + "&promien=" + km, "<html><body><p id=lat>49.25</p><p id=lon>19.98</p><p id=opis>" + text + "</p></body></html>");
    }

    @Test
    public void stormPageAlarmReportsAndStatus() throws Exception {
        MainActivity act = start();
        ViewGroup places = act.findViewById(R.id.layoutLokacje);
        // Children 0 and 2 of the places layout are the two places ticked below.
        CheckBox zakopane = (CheckBox) places.getChildAt(0), hala = (CheckBox) places.getChildAt(2);
        zakopane.performClick();
        hala.performClick();
        ((EditText) act.findViewById(R.id.editPromien)).setText("7");
        ((EditText) act.findViewById(R.id.editCzestotliwosc)).setText("30");
        // Ticking a place and typing the radius store their preferences at once, before the switch
        // is turned on.
        assertTrue(prefs.getBoolean("Zakopane", false) && prefs.getBoolean("Hala Gąsienicowa", false));
        assertEquals(7, prefs.getInt(Globalne.DIST_RADAR, 0));

        Switch sw = act.findViewById(R.id.switchBurze);
        ShadowAlarmManager alarms = shadowOf(act.getSystemService(AlarmManager.class));
        sw.performClick();
        assertTrue(prefs.getBoolean(Globalne.PREF_BURZE, false));
        assertTrue(((TabLayout) act.findViewById(R.id.tabs)).getTabAt(2).getText().toString().startsWith("\u2611 "));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The 30 minutes typed in give a repeat interval of 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000L, alarm.interval);
        // One entry per ticked place, carrying the frequency and radius typed in.
        assertEquals(2, Globalne.burze.size());
        assertEquals(30, Globalne.burze.get(1).minTime);
        assertEquals(7, Globalne.burze.get(1).getiRadius());
        // A ticked place stays locked while the alert is on, and it is unlocked again after the
        // switch is turned off.
        assertFalse(hala.isEnabled());

        report("Zakopane", 7, "Brak wyładowań atmosferycznych w promieniu 5 km");
        report("Hala Gąsienicowa", 7, "12 wyładowań atmosferycznych w promieniu 5 km");
        alarms.fireAlarm(alarm);
        idle();
        // Every entry took its longitude from the stub page.
        for (Burze b : Globalne.burze) assertEquals(19.98, b.loc.getLongitude(), 1e-9);
        // Only the report with discharges raises a notification; the no-discharge report does not.
        assertEquals(1, notifications(act).size());
        assertTrue(text(notifications(act).get(0)).startsWith("12 wyładowań"));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // unchanged reports: no new alert
        idle();
        assertEquals(1, notifications(act).size());

        act.findViewById(R.id.btnStatusBurze).performClick();
        List<String> shown = new ArrayList<>();
        // The dialog lists each place and its report text, cut before "w promieniu"; for example,
        // "12 wyładowań atmosferycznych w promieniu 5 km" is shown as "12 wyładowań
        // atmosferycznych ".
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.planeLayoout);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof TextView) shown.add(((TextView) rows.getChildAt(i)).getText().toString());
        // The list's text is used as the failure message, so a failure shows what the dialog
        // actually listed.
        assertTrue(shown.toString(), shown.containsAll(List.of("Zakopane", "Brak wyładowań atmosferycznych ",
                "Hala Gąsienicowa", "12 wyładowań atmosferycznych ")));

        sw.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(Globalne.burze.isEmpty());
        assertTrue(hala.isEnabled());
    }

    /** An entry drawn on the map, as OSMActivity draws Globalne.burze. */
    private Burze onMap() {
        // Given a position and marked active; building OSMActivity then draws the list on
        // Globalne.map.
        Burze b = new Burze("Rysy", app.getResources());
        b.loc = new GeoPoint(49.18, 20.09);
        b.setActiveTask();
        Globalne.burze.add(b);
        Robolectric.buildActivity(OSMActivity.class).setup();
        return b;
    }

    @Test
    public void reportKindsReachIconType() throws Exception {
        Burze b = onMap();
        String[] texts = {"Burze z gradem II stopnia", "Opady deszczu I stopnia",
                "Brak wyładowań atmosferycznych w promieniu 5 km", "3 wyładowania w promieniu 5 km"};
        IconType[] kinds = {IconType.BURZA_DESZCZ, IconType.OPAD, IconType.NONE, IconType.PIORUN};
        // Five rounds for four texts. In the last round the stub is cleared so the fetch fails,
        // and Math.min(4, 3) expects the icon from round 3, PIORUN, to remain.
        for (int i = 0; i <= texts.length; i++) {
            if (i < texts.length) report("Rysy", 25, texts[i]);
            else StubWeb.reset(); // a failed fetch keeps the last report
            new StormReceiver().onReceive(app, new Intent(app, StormReceiver.class));
            assertEquals(kinds[Math.min(i, 3)], b.currentIconType);
        }
        // After the failed fetch the entry still holds the fourth report's text.
        assertEquals(texts[3], b.lastText);
    }

    @Test
    public void mapCheckboxHidesAndShowsStormAreas() {
        onMap();
        // The built map activity sets Globalne.mapActivity, which is where the checkbox is found.
        CheckBox chk = Globalne.mapActivity.findViewById(R.id.chkDisableAll);
        assertTrue(Globalne.map.getOverlays().containsAll(Burze.polyList));
        chk.performClick();
        // Unticking stores DISPLAY_RADARS as false and takes the storm polygons off the map;
        // ticking again puts them all back.
        assertFalse(prefs.getBoolean(Globalne.DISPLAY_RADARS, true));
        assertFalse(Globalne.map.getOverlays().contains(Burze.polyList.get(0)));
        chk.performClick();
        assertTrue(Globalne.map.getOverlays().containsAll(Burze.polyList));
    }
}
