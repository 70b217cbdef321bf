/*
 * Floating button that the user drags within its parent and that also opens two emergency call
 * buttons. Pressing it reveals those buttons and a grey overlay in the MainActivity set through
 * setActivity. Dragging moves it, clamped to the parent minus its margins, and releasing snaps it
 * back to the position recorded on the first touch. If the finger's offset from the press point
 * lands inside a call button, that button's number is dialled and the other button slides away;
 * otherwise both slide away. A release within the drag tolerance also counts as a click.
 */
package com.dralario.pogodowyalert;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dralario.pogodowyalert.ui.main.MainActivity;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    private static final String TOPR_PHONE = "tel:+48601100300";
    private static final String TANAP_PHONE = "tel:18300";
    /**
     * -1 marks the home position as not yet recorded; the first touch stores the view's position,
     * and every release animates back to it.
     */
    private float startY = -1;
    private float startX = -1;
    private float dX, dY;
    private float downRawX,downRawY;
    private static final float CLICK_DRAG_TOLERANCE = 10; // Often, there will be a slight, unintentional, drag when the user taps the FAB, so we need to account for this.
    private Context ctx;
    /**
     * Must be set through setActivity before a touch ends, since the release branch and makeCall
     * dereference it directly.
     */
    private MainActivity mainActivity;

    public MovableFloatingActionButton(Context context) {
        super(context);
        this.init(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        if (startY == -1 && startX == -1) {

            startY = view.getY();
            startX = view.getX();

            Log.e("MOUSE", "" + startX + "x" + startY);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                // RawX is the screen coordinate. We want the virtual distance from the view position, so we subtract its current X and Y coordinates.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Offset from finger to view; e.g. view x 500 and finger raw x 520 give dX = -20,
                // so a finger at 600 later places the view at 580.
                dX = view.getX() - downRawX;
                dY = view.getY() - downRawY;

                if (mainActivity != null) {
                    mainActivity.findViewById(R.id.btnTOPR).setVisibility(View.VISIBLE);
                    mainActivity.findViewById(R.id.btnTANAP).setVisibility(View.VISIBLE);
                    mainActivity.findViewById(R.id.viewGrey).setVisibility(View.VISIBLE);
                }

                // Returning true claims the gesture, so the MOVE and UP events reach this
                // listener.
                return true;
            }
            case MotionEvent.ACTION_MOVE: {

                // COMPUTE FAB BOUNDS:
                int fabWidth = view.getWidth();
                int fabHeight = view.getHeight();
                View viewParent = (View) view.getParent();
                int parentViewWidth = viewParent.getWidth();
                int parentViewHeight = viewParent.getHeight();

                // THE FAB COORDINATES:
                float fabNewX = event.getRawX() + dX;
                // X is clamped to [leftMargin, parent width - button width - rightMargin]; e.g. a
                // 1080 px parent, a 168 px button and a 32 px right margin cap x at 880.
                fabNewX = Math.max(marginParams.leftMargin, fabNewX); // calculate X position for max left padding
                // This Math.min function will restrict the X coordinate of the FAB such that it does not extend into the right margin
                fabNewX = Math.min((parentViewWidth - fabWidth - marginParams.rightMargin), fabNewX);
                float fabNewY = event.getRawY() + dY;
                fabNewY = Math.max(marginParams.topMargin, fabNewY); // calculate Y position for top of FAB
                // This Math.min function will restrict the Y coordinate of the FAB such that it does not extend into the bottom margin
                fabNewY = Math.min((parentViewHeight - fabHeight - marginParams.bottomMargin), fabNewY);

                view.animate().x(fabNewX).y(fabNewY).setDuration(0).start();
                return true;
            }

            case MotionEvent.ACTION_UP: {

                Button btnTOPR = mainActivity.findViewById(R.id.btnTOPR);
                Button btnTANAP = mainActivity.findViewById(R.id.btnTANAP);

                float upRawX = event.getRawX();
                float upRawY = event.getRawY();

                float x = upRawX - downRawX;
                float y = upRawY - downRawY;

                // Returns to the home position over 100 ms, whether or not the button was dragged.
                view.animate().x(startX).y(startY).setDuration(100).start();

                if (mainActivity != null) {
                    (mainActivity.findViewById(R.id.viewGrey)).setVisibility(View.INVISIBLE);
                }

                // x and y are the finger's displacement since the press, not screen points; see
                // isButtonHit.
                boolean isClickTOPR = isButtonHit(x, y, btnTOPR);
                if (isClickTOPR) {
                    Log.e("MOUSE TOPR", "HIT TOPR");
                    animateButton(btnTOPR);
                    animateBtn(btnTANAP, 800);
                    makeCall(TOPR_PHONE);
                }

                boolean isClickTANAP = isButtonHit(x, y, btnTANAP);

                if (isClickTANAP) {
                    Log.e("MOUSE TOPR", "HIT TANAP");
                    animateBtn(btnTOPR, -800);
                    animateButton(btnTANAP);
                    makeCall(TANAP_PHONE);
                }

                if (!isClickTOPR && !isClickTANAP){
                    animateBtn2(btnTOPR, -800);
                    animateBtn2(btnTANAP, 800);
                }

                // A movement within the tolerance counts as a click
                if (Math.abs(x) < CLICK_DRAG_TOLERANCE && Math.abs(y) < CLICK_DRAG_TOLERANCE) {
                    // E.g. x = 4 and y = -7 counts as a click, while x = 12 counts as a drag.
                    return performClick();
                } else {
                    return true;
                }
            }
            // Other actions, such as cancel, fall back to the default touch handling.
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Slides the button by pix over 500 ms, then hides it and resets the translation so it
     * reappears in place when next shown; the animator starts by itself on the next frame.
     */
    private void animateBtn2(Button button, float pix) {

        button.animate().translationX(pix).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                button.setVisibility(INVISIBLE);
                button.setTranslationX(0);
            }
        });
    }

    /**
     * Same slide-and-hide as animateBtn2, with an explicit start.
     */
    private void animateBtn(Button button, float pix) {
        button
                .animate()
                .translationX(pix)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        button.setVisibility(INVISIBLE);
                        button.setTranslationX(0);
                    }
                }).start();
    }

    /**
     * Animates no property; the 2500 ms run only delays hiding the chosen button, so it stays
     * visible while the call starts.
     */
    private void animateButton(Button button) {
        button.animate().setDuration(2500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                button.setVisibility(INVISIBLE);
            }
        }).start();
    }

    /**
     * ACTION_CALL dials straight away rather than opening the dialler, and it needs the CALL_PHONE
     * permission.
     */
    private void makeCall(String phone) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(phone));
        mainActivity.startActivity(intent);
    }

    /**
     * Compares the displacement against the button's position in its parent: x against its
     * horizontal span, and -y, which is positive for upward drags, against its vertical span. E.g.
     * a button at (100, 300) sized 200x100 is hit by x = 150, y = -350.
     */
    private boolean isButtonHit(float x, float y, Button button) {
        float buttonX = button.getX();
        float buttonY = button.getY();
        float buttonWidth = button.getWidth();
        float buttonHeight = button.getHeight();

        return x >= buttonX && x <= buttonX + buttonWidth &&
                -y >= buttonY && -y <= buttonY + buttonHeight;
    }

    public void setActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
