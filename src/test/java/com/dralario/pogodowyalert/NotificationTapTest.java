/*
 * Posts two notifications for different pages, takes the first one's content intent as a tap would
 * deliver it, and starts MainActivity with that intent. The test passes only if the activity opens
 * on the first notification's page, both in the global current page and in the ViewPager. So
 * posting a second notification must not change the page the first one leads to.
 */
package com.dralario.pogodowyalert;

import static com.dralario.pogodowyalert.WeatherJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: a tapped notification opens MainActivity on its own page, also with a later one posted. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
    @Before
    public void setUp() {
        host();
    }

    @Test
    public void tapOpensTheNotificationsPage() {
        Notyfikacja.showNotification("Kamery", "a", "ALARM BURZOWY", (String) null, R.color.blue, pageEnum.KAMERY.val);
        Notyfikacja.showNotification("Lawiny", "b", "ALARM BURZOWY", (String) null, R.color.blue, pageEnum.LAWINY.val);
        // getSavedIntent returns the intent wrapped in the PendingIntent, which is what a tap
        // would send.
        Intent tap = shadowOf(notifications(Globalne.ctx).get(0).contentIntent).getSavedIntent();

        MainActivity act = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Lets the page switch posted during start-up run before the checks.
        idle();
        assertEquals(pageEnum.KAMERY.val, Globalne.currentPage);
        assertEquals(pageEnum.KAMERY.val, ((ViewPager) act.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
