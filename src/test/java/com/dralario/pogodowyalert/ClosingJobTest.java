/*
 * Checks closing from the GPS service's foreground notification. The stop action's intent carries
 * CLOSING, the activity started with it relaunches MainActivity with SHOULD_FINISH, and that
 * second activity must end closed as SettingsJobTest.assertClosed checks.
 */
package com.dralario.pogodowyalert;

import static com.dralario.pogodowyalert.WeatherJobTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15, closing: the stop action of the GPS service's notification closes the app. */
@RunWith(RobolectricTestRunner.class)
public class ClosingJobTest {
    @Before
    public void setUp() {
        // Preferences and shared state are reset through SettingsJobTest before each test.
        SettingsJobTest.reset();
    }

    @Test
    public void notificationStopActionClosesTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        Globalne.savePreferences(app, Globalne.PREF_POGODA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE); // no permission request in between
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        // Binding to GPSService returns this service's own binder, so the activity binds to the
        // instance whose notification is inspected; the test then expects Globalne.gpsService to
        // be set.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class), service.onBind(null));
        Notification noty = shadowOf(service).getLastForegroundNotification();
        // The saved intent behind the notification's first action is what the stop button would
        // send.
        Intent stop = shadowOf(noty.actions[0].actionIntent).getSavedIntent();
        assertTrue(stop.getBooleanExtra("CLOSING", false));

        MainActivity first = Robolectric.buildActivity(MainActivity.class, stop).setup().get();
        idle();
        assertNotNull(Globalne.gpsService);
        Intent relaunch = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("SHOULD_FINISH", false));

        MainActivity last = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        SettingsJobTest.assertClosed(last);
    }
}
