/*
 * Pans a WebView by the distance a finger travelled between press and release. ACTION_DOWN records
 * the start point and ACTION_UP records the end point. Every event then calls scrollBy with their
 * difference, and returning true marks each event as consumed.
 */
package com.dralario.pogodowyalert;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class WebViewOnTouchListener implements View.OnTouchListener {

    private static final String TAG = "WebViewClickListener";

    float x1, x2;
    float y1, y2;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof WebView) {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    x1 = event.getX();
                    y1 = event.getY();
                    // Setting x2 and y2 to x1 and y1 zeroes both deltas until the finger lifts.
                    x2 = x1;
                    y2 = y1;
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    x2 = event.getX();
                    y2 = event.getY();
                    break;
                }
            }
            // Example: down at (100, 200) and up at (40, 200) scroll by (60, 0); during moves the
            // delta stays zero.
            v.scrollBy((int) (x1 - x2), (int) (y1 - y2));
        }
        return true;
    }
}
