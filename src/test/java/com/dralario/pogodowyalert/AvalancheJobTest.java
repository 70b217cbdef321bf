/*
 * Robolectric tests of the avalanche alert: the URLs of the two web pages, the switch that stores
 * LAWINY_ALERT and schedules an alarm for AvalancheReceiver, and the notifications raised from
 * stubbed HZS JSON and TOPR text. Each test stubs the responses through StubWeb, seeds or reads
 * the shared preferences, runs the receiver through the alarm or directly, and drains pending work
 * before counting notifications. The helpers host, start, idle, drain, notifications and text come
 * from WeatherJobTest.
 */
package com.dralario.pogodowyalert;

import static com.dralario.pogodowyalert.WeatherJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Switch;

import com.dralario.pogodowyalert.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Job 3: both avalanche pages, the switch and alarm, and the HZS and TOPR alerts. */
@RunWith(RobolectricTestRunner.class)
public class AvalancheJobTest {
    static final String HZS = "http://weather-monitor.example/lawiny/sk/alert_mobi_sk.php";
    static final String TOPR = "http://weather-monitor.example/lawiny/pl/alert_mobi.php";
    @Before
    public void setUp() {
        host();
    }

    /** HZS data: each region's level as an image name, its forecast beside it. */
    static String hzs(String levelVysokeTatry) {
        List<String> kv = new ArrayList<>();
        for (String n : new String[]{"Vysoké Tatry", "Nízke Tatry", "Západné Tatry", "Malá Fatra", "Veľká Fatra"}) {
            kv.add("\"" + n + "\":\"img/" + (n.startsWith("Vys") ? levelVysokeTatry : "22") + ".png\"");
            kv.add("\"" + n + "_prognoza\":\"img/prognoza_2.png\"");
        }
        return "{" + String.join(",", kv) + "}";
    }

    @Test
    public void avalanchePagesSwitchAlarmAndAlerts() throws Exception {
        MainActivity act = start();
        WebView pl = act.findViewById(R.id.lawinyWeb), sk = act.findViewById(R.id.lawinyWebSlowakia);
        assertEquals("https://avalanche-maps.example/lawiny/pl/index_mobi.php", shadowOf(pl).getLastLoadedUrl());
        assertEquals("https://avalanche-maps.example/lawiny/sk/index_mobi_sk.php", shadowOf(sk).getLastLoadedUrl());

        Switch sw = act.findViewById(R.id.switchLawiny);
        SharedPreferences prefs = act.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        ShadowAlarmManager alarms = shadowOf(act.getSystemService(AlarmManager.class));
        sw.performClick();
        assertTrue(prefs.getBoolean("LAWINY_ALERT", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AvalancheReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The stored values differ from the stubbed ones (22 against 32 for Vysoké Tatry, "2"
        // against "3:2" for TOPR), and the test expects one HZS notification and one TOPR
        // notification.
        prefs.edit().putString("LAWINY_SK_JSON_DATA", hzs("22"))
                .putString("PREF_JSON_LAWINY_TOPR", "2").putString("PREF_JSON_PROGNOZA_TOPR", "2").commit();
        StubWeb.put(HZS, hzs("32"));
        StubWeb.put(TOPR, "3:2");
        alarms.fireAlarm(alarm);
        idle();
        drain();
        List<Notification> posted = notifications(act);
        assertEquals(2, posted.size());
        assertEquals("Vysoké Tatry:\t 3/2 ( ↗)", text(posted.get(0)));
        assertTrue(text(posted.get(1)), text(posted.get(1)).matches(".*3\\(znaczne\\) +↗"));

        // Switching off must clear the preference and leave no scheduled alarm.
        sw.performClick();
        assertFalse(prefs.getBoolean("LAWINY_ALERT", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firstHzsDataIsOnlyStoredAndToprTextWithoutColonIsDropped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StubWeb.put(HZS, hzs("22"));
        StubWeb.put(TOPR, "3");
        // With nothing stored, the test expects the HZS data to be saved without any notification,
        // and the TOPR text "3", which has no colon, to leave no TOPR preference.
        new AvalancheReceiver().onReceive(app, new Intent(app, AvalancheReceiver.class));
        drain();
        assertTrue(notifications(app).isEmpty());
        SharedPreferences prefs = app.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE);
        assertTrue(prefs.getString("LAWINY_SK_JSON_DATA", "").contains("img/22.png"));
        assertFalse(prefs.contains("PREF_JSON_LAWINY_TOPR"));
    }

    @Test
    public void textToprLevelsAndHzsDataWithoutARegionNotifyOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.dralario.pogodowyalert", Context.MODE_PRIVATE).edit().putString("LAWINY_SK_JSON_DATA", hzs("22"))
                .putString("PREF_JSON_LAWINY_TOPR", "2").putString("PREF_JSON_PROGNOZA_TOPR", "2").commit();
        // Renaming the "Veľká Fatra" key leaves one region missing from the fetched data.
        StubWeb.put(HZS, hzs("32").replace("Veľká Fatra\"", "Fatra\""));
        StubWeb.put(TOPR, "brak:brak");
        // The same responses are fetched twice; across both runs the test expects three
        // notifications: the Vysoké Tatry line and two ending in "BRAK() ".
        for (int run = 0; run < 2; run++) {
            new AvalancheReceiver().onReceive(app, new Intent(app, AvalancheReceiver.class));
            drain();
        }
        List<String> posted = new ArrayList<>();
        for (Notification n : notifications(app)) posted.add(text(n));
        assertEquals(3, posted.size());
        assertTrue(posted.toString(), posted.contains("Vysoké Tatry:\t 3/2 ( ↗)"));
        assertEquals(2, posted.stream().filter(t -> t.endsWith("BRAK() ")).count());
    }
}
