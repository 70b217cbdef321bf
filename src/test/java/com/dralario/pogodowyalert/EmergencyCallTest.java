/*
 * Drives MainActivity's phone button with touch events and checks what each gesture does. setUp
 * clears the shared app state, grants CALL_PHONE and stores the call permit preference before it
 * builds the activity, so the button is already visible when a test starts. A press, then a drag
 * onto the TOPR button and a release, must start an ACTION_CALL intent. A press and release a
 * couple of pixels apart counts as a tap: it starts no activity and shows a snackbar.
 */
package com.dralario.pogodowyalert;

import static com.dralario.pogodowyalert.WeatherJobTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dralario.pogodowyalert.Utils.Globalne;
import com.dralario.pogodowyalert.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11: the emergency call button, with CALL_PHONE granted and the call function on. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyCallTest {
    private MainActivity act;
    private View fab;

    @Before
    public void setUp() {
        SettingsJobTest.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The grant and the preference come before the activity is built, because the check at the
        // end of setUp expects the button to be visible straight after start-up.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Globalne.savePreferences(app, Globalne.PHONE_PERMIT, true);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that start-up posted to the main looper, so the views looked up below are
        // in their final state.
        idle();
        fab = act.findViewById(R.id.fabPhone);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    private void touch(int action, float rawX, float rawY) {
        // The arguments are downTime 0, eventTime 0, the action, x, y and metaState 0. The gesture
        // code compares later positions with the down point.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, rawX, rawY, 0));
    }

    @Test
    public void pressShowsButtonsAndReleaseOverToprCallsIt() {
        View topr = act.findViewById(R.id.btnTOPR);
        touch(MotionEvent.ACTION_DOWN, 40, 400);
        assertEquals(View.VISIBLE, topr.getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.btnTANAP).getVisibility());
        // the drag vector, y negated, must land inside TOPR's box in its parent
        float dx = topr.getX() + topr.getWidth() / 2f, dy = topr.getY() + topr.getHeight() / 2f;
        // For example, if TOPR sits at (100, 200) and is 80 by 40, then dx = 140 and dy = 220, so
        // the move goes to (180, 180). That is 140 right of and 220 above the down point at (40,
        // 400).
        touch(MotionEvent.ACTION_MOVE, 40 + dx, 400 - dy);
        touch(MotionEvent.ACTION_UP, 40 + dx, 400 - dy);

        Intent call = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+48601100300", call.getDataString());
    }

    @Test
    public void tapShowsTheSnackbar() {
        touch(MotionEvent.ACTION_DOWN, 40, 400);
        // A release only 2 px right of and 1 px below the press is treated as a tap, not a drag,
        // so no call is started.
        touch(MotionEvent.ACTION_UP, 42, 401);
        // Lets the snackbar post itself before its text view is looked up.
        idle();
        assertNull(shadowOf(act).getNextStartedActivity());
        TextView snack = act.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(act.getString(R.string.phoneInfo), snack.getText().toString());
    }
}
