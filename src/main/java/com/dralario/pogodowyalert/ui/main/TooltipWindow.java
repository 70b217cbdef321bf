/*
 * Each instance reuses one popup and one TextView; showToolTip swaps the text, shows the popup
 * below the anchor and posts a dismiss on the main looper after the given milliseconds.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Podpowiedź: shows a text beside the anchor view and hides it after the given time.
 */
public class TooltipWindow {

    private final PopupWindow tipWindow;
    private final TextView text;

    public TooltipWindow(Context ctx) {
        text = new TextView(ctx);
        text.setBackgroundColor(Color.DKGRAY);
        text.setTextColor(Color.WHITE);
        text.setPadding(16, 8, 16, 8);
        tipWindow = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showToolTip(View anchor, String tip, int millis) {
        text.setText(tip);
        tipWindow.showAsDropDown(anchor);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // The isShowing check makes the delayed dismiss do nothing if the popup is already
                // closed.
                if (tipWindow.isShowing()) tipWindow.dismiss();
            }
        }, millis);
    }
}
