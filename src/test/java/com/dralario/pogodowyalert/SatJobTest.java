/*
 * Opens MainActivity on the satellite page, drives its two spinners and checks what the page's
 * WebView is given. On the first spinner, position 1 loads HTML passed as data, while positions 4
 * and 5 load bundled asset pages. The second spinner chooses which cross-section asset is shown.
 * Starting the activity again checks that the last choice, position 5, comes back together with
 * its page.
 */
package com.dralario.pogodowyalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import com.dralario.pogodowyalert.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: the satellite page's six views and the bundled cross-section pages. */
@RunWith(RobolectricTestRunner.class)
public class SatJobTest {

    @Before
    public void setUp() {
        WeatherJobTest.host();
    }

    private MainActivity startOnSat() {
        // The page_number extra makes the activity open directly on the satellite page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("page_number", pageEnum.SAT.val);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WeatherJobTest.idle();
        return activity;
    }

    private void select(MainActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        WeatherJobTest.idle();
    }

    @Test
    public void crossSectionListsOpenTheirOwnPagesAndChoiceIsRestored() throws Exception {
        MainActivity activity = startOnSat();
        WebView web = activity.findViewById(R.id.webViewSAT);

        select(activity, R.id.spinnerSAT, 1);
        // Position 1 hands the WebView HTML through loadData instead of a URL, so the check reads
        // the last loaded data.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("EU/infraPolair"));

        select(activity, R.id.spinnerSAT, 4);
        assertEquals("file:///android_asset/pion1.html", shadowOf(web).getLastLoadedUrl());
        // With position 4 chosen, the second spinner picks the cross-section file. The asset open
        // throws IOException if that file is not bundled.
        select(activity, R.id.spinnerSAT2, 2);
        assertEquals("file:///android_asset/pion3.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(activity.getAssets().open("pion3.html"));

        select(activity, R.id.spinnerSAT, 5);
        assertEquals("file:///android_asset/poziom1.html", shadowOf(web).getLastLoadedUrl());

        // A new activity instance, so the restored choice must come from stored state and not from
        // the old views.
        activity = startOnSat();
        assertEquals(5, ((Spinner) activity.findViewById(R.id.spinnerSAT)).getSelectedItemPosition());
        assertEquals("file:///android_asset/poziom1.html", shadowOf((WebView) activity.findViewById(R.id.webViewSAT)).getLastLoadedUrl());
    }
}
