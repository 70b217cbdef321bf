/*
 * Builds a one-button information dialog on the shared my_dialog layout. The constructor keeps the
 * text and an optional listener. onCreate wires the Yes button to that listener, or else to this
 * dialog's own onClick, which dismisses it, and hides the No button.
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

class YesDialog extends Dialog implements View.OnClickListener {
    private Button yes;
    private Button no;
    private ProgressBar pbWait;
    private TextView caption;
    protected TextView text;
    protected Activity ctx;
    private String sCap;
    private String sText;
    private View.OnClickListener listener = null;

    /**
     * With a null onClickListener, Yes just closes the dialog. A non-null listener replaces that
     * behaviour, so it has to dismiss the dialog itself if needed.
     */
    YesDialog(Activity context, String txt, View.OnClickListener onClickListener)
    {
        super(context);
        sText = txt;
        sCap = null;
        listener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_dialog);

        yes = findViewById(R.id.btYes);
        no = findViewById(R.id.btNo);
        pbWait = findViewById(R.id.pbWait);
        caption = findViewById(R.id.txtCaptionDlg);
        text = findViewById(R.id.txtInfoDlg);

        // sCap is always null from the constructor, so the caption shows empty.
        caption.setText(sCap);
        text.setText(sText);

        if(listener==null)
            yes.setOnClickListener(this);
        else
            yes.setOnClickListener(listener);

        // The hidden No button still gets the dismissing listener.
        no.setOnClickListener(this);
        no.setVisibility(View.GONE);

        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
    }


    @Override
    public void onClick(View v) {
        this.dismiss();
    }

}
