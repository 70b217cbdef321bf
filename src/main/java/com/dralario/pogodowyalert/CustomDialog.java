/*
 * Titleless dialog from the my_dialog layout showing a caption and text. With the three-argument
 * constructor the listener stays null, so only the yes button is shown and it simply closes the
 * dialog. The four-argument constructor shows both buttons and routes their clicks to the supplied
 * listener, falling back to this dialog's own dismissing onClick when that listener is null.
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

public class CustomDialog extends Dialog implements android.view.View.OnClickListener {

    protected Activity ctx;
    protected Button no, yes;
    protected ProgressBar pbWait;
    protected TextView caption;
    protected TextView text;
    protected String sCap;
    protected String sText;
    protected View.OnClickListener listener = null;


    public CustomDialog(Activity activity, String text, String caption) {
        super(activity);
        initControls(activity, text, caption);
    }

    public CustomDialog(Activity activity, String text, String caption, View.OnClickListener onClickListener) {
        super(activity);
        if (onClickListener != null)
            this.listener = onClickListener;
        else
            this.listener = this;
        initControls(activity, text, caption);
    }

    /**
     * Called from both constructors, so the no-title feature is requested before onCreate sets the
     * content view.
     */
    private void initControls(Activity activity, String text, String caption) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.sText = text;
        this.ctx = activity;
        this.sCap = caption;
    }

    /**
     * Lets a supplied click listener close the dialog, since clicks routed to that listener do not
     * dismiss on their own.
     */
    public void dismissDialog(){
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dialog);

        yes = findViewById(R.id.btYes);
        no = findViewById(R.id.btNo);

        pbWait = findViewById(R.id.pbWait);

        caption = findViewById(R.id.txtCaptionDlg);

        text = findViewById(R.id.txtInfoDlg);

        caption.setText(sCap);
        text.setText(sText);

        if (this.listener == null) {
            no.setOnClickListener(this);
            // GONE rather than INVISIBLE, so the hidden button takes no layout space.
            no.setVisibility(View.GONE);
            yes.setOnClickListener(this);
        } else {
            no.setOnClickListener(this.listener);
            yes.setOnClickListener(this.listener);
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {

        dismiss();
    }


}
