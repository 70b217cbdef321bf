/*
 * Shows a titleless warning dialog from the my_dialog layout with the given text. The caption
 * holds only a warning sign, because the constructor sets sCap to null. Both buttons do the same
 * thing: close the dialog.
 */
package com.dralario.pogodowyalert;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

class ClearErrorsDialog extends Dialog implements android.view.View.OnClickListener {

    protected Activity ctx;
    protected Button no, yes;
    protected ProgressBar pbWait;
    protected TextView caption;
    protected TextView text;
    protected String sCap;
    protected String sText;
    private String sBlad = "";


    public ClearErrorsDialog(Activity activity, String text) {
        super(activity);
        ctx = activity;
        this.sText = text;
        sCap = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.my_dialog);

        yes = findViewById(R.id.btYes);
        no = findViewById(R.id.btNo);

        pbWait = findViewById(R.id.pbWait);

        caption = findViewById(R.id.txtCaptionDlg);

        text = findViewById(R.id.txtInfoDlg);

        caption.setText(sCap);
        text.setText(sText);

        // Replaces the caption set two lines above, prefixing the warning sign when sCap is
        // present.
        if (sCap != null) caption.setText("\u26A0" + sCap);
        else
            caption.setText("\u26A0");

        yes.setOnClickListener(this);
        no.setOnClickListener(this);

        // A transparent window background leaves only the layout's own drawing visible instead of
        // the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }


}
