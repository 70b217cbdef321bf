/*
 * Builds a two-button confirmation dialog with a caption and text. Both buttons share one
 * listener, which by default is this dialog's own onClick and only dismisses it. A caller-supplied
 * listener has to tell the buttons apart by view id and dismiss the dialog itself.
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

public class YesNoDialog extends Dialog implements View.OnClickListener {
    protected Button yes;
    protected Button no;
    protected TextView text;
    protected Activity ctx;
    protected ProgressBar pbWait;
    protected TextView caption;
    protected View.OnClickListener listener = null;
    protected String sCap;
    protected String sText;


    public YesNoDialog(Activity context, String txt, String cap, View.OnClickListener onClickListener)
    {
        super(context);
        sText = txt;
        sCap = cap;

        // A null listener keeps the default behaviour of dismissing on either button.
        if(onClickListener!=null)   //podmiana listenera
        {
            listener = onClickListener;
        }
        else
            listener = this;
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

        caption.setText(sCap);
        text.setText(sText);

        // The listener is copied to the buttons only here, so setListener takes effect only if it
        // is called before the dialog is first shown.
        yes.setOnClickListener(listener);
        no.setOnClickListener(listener);

        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
    }


    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    /**
     * Replaces any listener, including one given to the constructor; see onCreate for when the
     * change takes effect.
     */
    public void setListener(View.OnClickListener onClickListener) {
        listener = onClickListener;
    }
}
