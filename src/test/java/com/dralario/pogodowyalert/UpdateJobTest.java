/*
 * Checks that MainActivity asks through a YesNoDialog when the served version file lists a newer
 * android build, that Yes opens the store and No stores the declined build so the same build stays
 * quiet while a higher one asks again. Each test resets the served files through
 * WeatherJobTest.host, serves the version file, starts the activity and waits for the dialog.
 * check() then reruns UpdatesChecker by hand and waits for it to finish. waitFor is shared with
 * WindJobTest: it polls a condition while running the main looper, because the check finishes on
 * another thread and posts its result back.
 */
package com.dralario.pogodowyalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.dralario.pogodowyalert.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Job 14: the update check MainActivity runs against the version file. */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    private static final String VERSION = "http://203.0.113.10/lawiny/version";
    private MainActivity activity;

    /**
     * Builds a one-entry JSON array for the given build: build 2 gives release "1.2" and the
     * description "Nowe lawiny", which yesOpensTheStore expects at the start of the dialog text.
     */
    private static String version(int build) {
        return "[{\"os\":\"android\",\"build\":" + build + ",\"release\":\"1." + build + "\",\"description\":\"Nowe lawiny\"}]";
    }

    /**
     * Polls done every 20 ms for up to 10 s, idling the main looper after each sleep so results
     * posted there by background threads get delivered, and fails with "timed out" after the
     * deadline. A condition that is already true returns at once, without any idling.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts MainActivity on a version file with build 2 (installed: 1) and waits for its Yes/No dialog. */
    @Before
    public void startWithNewerBuild() throws Exception {
        // host() must come before the put, because it resets StubWeb and deletes every served
        // file.
        WeatherJobTest.host();
        StubWeb.put(VERSION, version(2));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof YesNoDialog);
    }

    private YesNoDialog dialog() {
        return (YesNoDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesOpensTheStore() {
        assertTrue(dialog().text.getText().toString().startsWith("Nowe lawiny"));
        dialog().findViewById(R.id.btYes).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dralario.pogodowyalert", market.getDataString());
    }

    @Test
    public void noRemembersTheDeclinedBuildAndAHigherOneAsksAgain() throws Exception {
        dialog().findViewById(R.id.btNo).performClick();
        // No stores the declined build, 2, as PHONE_PERMIT in the APPLICATION_UPDATE preferences,
        // and a second check on the same file must show no new YesNoDialog, so only one has ever
        // been shown.
        assertEquals(2, activity.getSharedPreferences("APPLICATION_UPDATE", 0).getInt("PHONE_PERMIT", 0));
        check();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof YesNoDialog).count());

        // Build 3 is above the stored 2, so the next check shows a dialog again, and declining it
        // stores 3.
        StubWeb.put(VERSION, version(3));
        check();
        dialog().findViewById(R.id.btNo).performClick();
        assertEquals(3, activity.getSharedPreferences("APPLICATION_UPDATE", 0).getInt("PHONE_PERMIT", 0));
    }

    private void check() throws InterruptedException {
        // A new task each call, since an AsyncTask can be executed only once.
        UpdatesChecker checker = new UpdatesChecker(activity);
        checker.execute("");
        waitFor(() -> checker.getStatus() == AsyncTask.Status.FINISHED);
    }
}
