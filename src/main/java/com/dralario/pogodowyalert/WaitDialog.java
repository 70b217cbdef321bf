/*
 * Shows a progress dialog with a caption and no buttons. onCreate inflates the shared my_dialog
 * layout, hides both buttons and shows the progress bar, so the dialog offers no button to close
 * it.
 */
package com.dralario.pogodowyalert;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

class WaitDialog extends Dialog {
    protected Button yes;
    protected Button no;
    protected ProgressBar pbWait;
    protected TextView caption;
    protected TextView text;
    protected Activity ctx;
    protected String sCap;
    protected String sText;

    public WaitDialog(Activity c, String cap) {
        super(c);
        sCap = cap;
        sText = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because the platform refuses window features once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_dialog);
        yes = findViewById(R.id.btYes);
        no = findViewById(R.id.btNo);
        pbWait = findViewById(R.id.pbWait);
        caption = findViewById(R.id.txtCaptionDlg);
        text = findViewById(R.id.txtInfoDlg);

        caption.setText(sCap);
        text.setText(sText);

        // sText is null after the constructor, so the text view stays hidden unless a subclass
        // sets sText before onCreate runs.
        if (sText == null)
            text.setVisibility(View.GONE);

        pbWait.setVisibility(View.VISIBLE);
        no.setVisibility(View.GONE);
        yes.setVisibility(View.GONE);


        // Removes the default dialog background so only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
    }

}
