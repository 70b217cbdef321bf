/*
 * Checks HistoryFragment's table of saved hikes against a database seeded with one hike whose
 * track is a two-point KML line. setUp clears the route statics, writes the hike through
 * RouteSQLHelper and closes it, then adds the fragment to a bare FragmentActivity, so the table is
 * filled from the database. row keeps the first table row. The tests act on the row's cells by
 * index (0 is the name field, 6 the selection checkbox), then read back through a new helper. They
 * confirm that renames, deletions and exports reach the database or external storage, and that
 * tapping a row opens the map on that hike.
 */
package com.dralario.pogodowyalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.maps.OSMActivity;
import com.dralario.pogodowyalert.maps.Route;
import com.dralario.pogodowyalert.maps.RouteManager;
import com.dralario.pogodowyalert.ui.main.AltData;
import com.dralario.pogodowyalert.ui.main.HistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Job 9: the hike history table of HistoryFragment over one saved hike. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    /**
     * Two points at the same longitude, 0.001 degrees of latitude apart, at altitudes 1000 and
     * 1100. The map test expects these as the profile's minimum and maximum, and the export test
     * looks for the second point's triple in the file.
     */
    private static final String KML = "<kml><Placemark><LineString><coordinates>"
            + "19.9,49.2,1000.0 19.9,49.201,1100.0</coordinates></LineString></Placemark></kml>";
    private final Application app = RuntimeEnvironment.getApplication();
    private FragmentActivity host;
    private TableRow row;

    @Before
    public void setUp() {
        // Static state is cleared so a route or map intent left by another test cannot change what
        // the fragment or the map shows.
        Globalne.currentRouteToDisplay = Globalne.route = null;
        Globalne.mapIntent = null;
        RouteSQLHelper db = helper();
        // The start time 1_600_000_000_000 ms and the end time one hour later (plus 3_600_000 ms).
        // The start time reappears in the exported file name, Wycieczka_1600000000000.kml.
        db.saveRoute(new RouteManager(new Route("Wycieczka", 0, 0, KML, 1_600_000_000_000L,
                1_600_003_600_000L, 111, 100, 0, app)));
        // Closed before the fragment opens its own connection to the same database file.
        db.close();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new HistoryFragment()).commitNow();
        row = (TableRow) table().getChildAt(0);
    }

    private RouteSQLHelper helper() {
        // Uses the same database name and schema version as the app, so reads here see what the
        // fragment wrote.
        return new RouteSQLHelper(app, "alertpogodowy.bd", null, Globalne.SQLVer);
    }

    private TableLayout table() {
        return host.findViewById(R.id.tly);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameWithDoneKeyIsStored() {
        EditText name = (EditText) row.getChildAt(0);
        name.setText("Giewont");
        // Fires the keyboard's done action. The check reads the name through a new helper, so the
        // rename must have been written to the database and not only to the view.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Giewont", helper().getRoutes().get(0).getSumRoute().getName());
    }

    @Test
    public void deleteAfterYesRemovesRow() {
        ((CheckBox) row.getChildAt(6)).setChecked(true);
        host.findViewById(R.id.btnDelete).performClick();
        // The delete button only opens a confirmation dialog; the row and its record go away when
        // the dialog's yes button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btYes).performClick();
        assertEquals(0, table().getChildCount());
        assertEquals(0, helper().getRoutes().size());
    }

    @Test
    public void deleteAfterExportRemovesOnlyTheHikeTickedSince() {
        RouteSQLHelper db = helper();
        db.saveRoute(new RouteManager(new Route("Beta", 0, 0, KML, 1_600_100_000_000L,
                1_600_103_600_000L, 111, 100, 0, app)));
        db.close();
        // Replaces the fragment with a new one so the table is rebuilt from the database, now
        // holding both hikes.
        host.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new HistoryFragment()).commitNow();
        ((CheckBox) rowOf("Wycieczka").getChildAt(6)).setChecked(true);
        // Wycieczka is exported and the export dialog dismissed. Then only Beta is ticked and
        // deleted, and Wycieczka is expected to remain, so the export must not leave Wycieczka
        // marked for the later delete.
        host.findViewById(R.id.btEksport).performClick();
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        ((CheckBox) rowOf("Beta").getChildAt(6)).setChecked(true);
        host.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btYes).performClick();
        assertEquals(1, helper().getRoutes().size());
        assertEquals("Wycieczka", helper().getRoutes().get(0).getSumRoute().getName());
    }

    private TableRow rowOf(String name) {
        // Finds a row by the text in its name field, since the tests do not rely on the table's
        // order.
        for (int i = 0; i < table().getChildCount(); i++) {
            TableRow r = (TableRow) table().getChildAt(i);
            if (((EditText) r.getChildAt(0)).getText().toString().equals(name)) return r;
        }
        // Fails with the hike's name as the message when no row matches.
        throw new AssertionError(name);
    }

    @Test
    public void exportWritesKmlAndListsItsPath() throws Exception {
        ((CheckBox) row.getChildAt(6)).setChecked(true);
        host.findViewById(R.id.btEksport).performClick();
        // Lets the export work posted to the main looper finish before the file is read.
        idle();
        // The file goes under external storage, in a folder named after the app, as
        // name_starttime.kml.
        File kml = new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.app_name) + "/Wycieczka_1600000000000.kml");
        assertTrue(new String(Files.readAllBytes(kml.toPath())).contains("19.9,49.201,1100.0"));
        TextView list = ShadowDialog.getLatestDialog().findViewById(R.id.txtInfoDlg);
        assertTrue(list.getText().toString().contains(kml.getPath()));
    }

    @Test
    public void tapOpensMapInHistoryModeWithProfile() {
        StubWeb.reset(); // map tiles go to the stub proxy
        // OSMActivity binds to GPSService; the shadow hands it this service's binder, so the bind
        // succeeds inside the test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSService.class),
                Robolectric.buildService(GPSService.class).create().get().onBind(null));
        row.performClick();
        // Builds the map from the intent the row click started, as the system would on a real tap.
        OSMActivity map = Robolectric.buildActivity(OSMActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        // In history mode the record button is hidden.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.play).getVisibility());
        RelativeLayout layout = map.findViewById(R.id.relativeLayout1);
        // The altitude profile view is added as the layout's last child.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AltView);
        assertEquals(1000f, AltData.min, 0);
        assertEquals(1100f, AltData.max, 0);
        int points = 0; // the track survives onResume's storm redraw
        // Adds up the points of every polyline on the map; a total of 2 means only the saved
        // track's two points are drawn.
        for (Overlay o : Globalne.map.getOverlays())
            if (o instanceof Polyline) points += ((Polyline) o).getActualPoints().size();
        assertEquals(2, points);
    }
}
