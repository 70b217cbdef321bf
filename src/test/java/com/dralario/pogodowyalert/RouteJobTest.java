/*
 * Exercises OSMActivity's hike recording, feeding GPS fixes through Robolectric's LocationManager
 * shadow. setUp clears the storm list and the route statics, leaves a stale route with history
 * mode off, grants fine location, registers the GPS service's binder for the bind, and builds the
 * map. play toggles recording and fix sends one location. The tests then read the saved hike back
 * through HistoryFragment, or count the storm-zone notifications.
 */
package com.dralario.pogodowyalert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.maps.Burze;
import com.dralario.pogodowyalert.maps.OSMActivity;
import com.dralario.pogodowyalert.maps.Route;
import com.dralario.pogodowyalert.ui.main.HistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: hike recording on the map, its storm-zone alarm, and job 9 listing the saved hike. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private OSMActivity map;

    @Before
    public void setUp() {
        StubWeb.reset(); // map tiles go to the stub proxy
        Globalne.burze.clear();
        Globalne.route = null;
        Globalne.bHistoria = false; // as the map button leaves it after a history visit:
        // A leftover route from an earlier history view. The recording test still expects the
        // table to hold only the newly recorded hike.
        Globalne.currentRouteToDisplay = new Route("stara", 1, 1, "", 0, 0, 0, 0, 0, app);
        Globalne.gpsService = null;
        Globalne.ctx = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GPSService.class), service.onBind(null));
        map = Robolectric.buildActivity(OSMActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play() {
        map.findViewById(R.id.play).performClick();
        idle();
    }

    /**
     * Static and never reset, so elapsed times keep rising across both tests; each fix is 60 s
     * after the one before.
     */
    private static long t;

    private void fix(double lat, double alt) {
        // Longitude stays at 19.9, so successive fixes differ only in latitude and altitude.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(19.9);
        l.setAltitude(alt);
        l.setElapsedRealtimeNanos(t += 60_000_000_000L); // past minTime
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    @Test
    public void playThreeFixesStopSavesHikeListedInHistory() {
        play();
        fix(49.200, 1000);
        fix(49.201, 1100);
        fix(49.202, 1050);
        play();
        assertEquals(5, Globalne.currentPage); // first fix re-enabled the button

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new HistoryFragment()).commitNow();
        TableLayout table = host.findViewById(R.id.tly);
        // Exactly one hike was saved when recording stopped.
        assertEquals(1, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(0);
        // 2 x 0.001 deg of latitude on osmdroid's 6378137 m sphere
        assertEquals("223m", ((TextView) row.getChildAt(3)).getText().toString());
        // The climb is 1000 to 1100, which gives 100 m; the descent is 1100 to 1050, which gives
        // 50 m.
        assertEquals("100m", ((TextView) row.getChildAt(4)).getText().toString());
        assertEquals("50m", ((TextView) row.getChildAt(5)).getText().toString());
    }

    @Test
    public void fixInsideStormRadiusNotifiesOnceAndSkipsPlaceWithoutReport() {
        Globalne.burze.add(new Burze("Zakopane", app.getResources())); // no report yet: no position
        Burze storm = new Burze("Kasprowy Wierch", app.getResources());
        // Only this entry gets a position, so it is the only storm the fixes are measured against.
        storm.loc = new GeoPoint(49.23, 19.98);
        Globalne.burze.add(storm);
        play();
        fix(49.20, 1000);
        fix(49.21, 1100);
        int alarms = 0;
        // Counts posted notifications whose title starts with the zone text. Prefixing the title
        // with an empty string turns a missing title into "null" instead of throwing.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (("" + n.extras.get(Notification.EXTRA_TITLE)).startsWith("Znajdujesz sie w strefie"))
                alarms++;
        // Two fixes produce a single zone alarm, not one per fix, and the entry without a position
        // does not stop the check.
        assertEquals(1, alarms);
    }
}
