/*
 * Dialog with a caption and a single OK button that dismisses it, showing either a Spanned text or
 * a list of storm descriptions. The constructor decides the mode: the Spanned ones set sp, the
 * List one leaves it null, and onCreate picks its branch from that. In list mode each entry
 * becomes a white name line and a status line coloured green or red, and the button row is moved
 * below them.
 */
package com.dralario.pogodowyalert;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Dialog z przyciskiem OK, pokazujący tekst Spanned albo listę opisów burz.
 */
public class OKDialog extends Dialog implements View.OnClickListener
{

    protected TextView text, caption;
    protected Button yes, no;
    protected Activity ctx;
    protected ProgressBar pbWait;
    protected List<String> sText;
    protected String sCap;
    private Spanned sp = null;

    /**
     * The caption defaults to the R.string.Legend resource.
     */
    public OKDialog(Activity activity, Spanned sText)
    {
        super(activity);
        this.sCap = activity.getString(R.string.Legend);
        this.sp = sText;
    }

    public OKDialog(Activity activity, Spanned sText, String caption)
    {
        super(activity);
        this.sCap = caption;
        this.sp = sText;
    }

    /**
     * sp stays null here, so onCreate builds the list layout and iterates sText, which therefore
     * must not be null.
     */
    public OKDialog(Activity activity, List<String> sText, String captionDialog)
    {
        super(activity);
        this.sText = sText;
        this.sCap = captionDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_dialog);
        LinearLayout layout = findViewById(R.id.planeLayoout);
        LinearLayout buttonLayout = findViewById(R.id.buttonLayout);

        yes = findViewById(R.id.btYes);
        no = findViewById(R.id.btNo);

        pbWait = findViewById(R.id.pbWait);
        caption = findViewById(R.id.txtCaptionDlg);
        text = findViewById(R.id.txtInfoDlg);
        caption.setText(sCap);
        yes.setText("OK");
        yes.setOnClickListener(this);
        // The shared layout has a second button, and hiding it leaves OK as the only action.
        no.setVisibility(View.GONE);
        if(sp!=null) // Spanned text shown as is
        {
            text.setText(sp);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else // list of storm descriptions, each "name\nstatus"
        {
            text.setText(" ");
            // The button row is taken out before the entries are added and put back at the end, so
            // it sits below them.
            layout.removeView(buttonLayout);
            for (String s : sText)
            {
                if(s.isEmpty())continue;
                // Everything from "w promieniu" onward is dropped, but only when it appears after
                // the first character. Example: "A\nBrak wyładowań w promieniu 50 km" becomes
                // "A\nBrak wyładowań ", giving name "A" and a green status.
                if(s.indexOf("w promieniu")>0)
                    s =  s.substring(0, s.indexOf("w promieniu"));

                String parts[] = s.split("\n");
                TextView nameView = new TextView(getContext());
                nameView.setText(parts[0]);
                nameView.setTextColor(Color.WHITE);
                // Copying the placeholder text view's layout params gives the new rows the same
                // sizing.
                nameView.setLayoutParams(text.getLayoutParams());

                TextView statusView = new TextView(getContext());
                statusView.setText(parts[1]);

                if(parts[1] != null && !parts[1].isEmpty())
                {
                    // Any status not starting with "Brak wyładowań" is shown in red.
                    if(parts[1].startsWith("Brak wyładowań"))
                    {
                        statusView.setTextColor(Color.rgb(20, 250, 20));
                    }
                    else
                        statusView.setTextColor(Color.RED);
                    statusView.setLayoutParams(text.getLayoutParams());
                }
                layout.addView(nameView);
                layout.addView(statusView);
            }
            layout.addView(buttonLayout);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    @Override
    public void onClick(View view)
    {
        dismiss();
    }
}
