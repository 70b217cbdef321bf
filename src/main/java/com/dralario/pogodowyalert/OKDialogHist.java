/*
 * Dialog showing a caption and a plain string in the shared my_dialog layout. The second button is
 * hidden, so a single OK button dismisses it. Unlike OKDialog it has one text mode and builds no
 * extra views.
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

/**
 * Okienko z tekstem i przyciskiem OK
 */
public class OKDialogHist extends Dialog implements View.OnClickListener
{
	protected TextView text, caption;
	protected Button yes, no;
	protected String sText;
	protected String sCap;
	protected Activity ctx;
	protected ProgressBar pbWait;
	
	public OKDialogHist(Activity ctx, String sText, String captionDialog)
	{
		super(ctx);
		this.sText = sText;
		this.sCap = captionDialog;
	}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_dialog);
		
		yes = findViewById(R.id.btYes);
		no = findViewById(R.id.btNo);

		pbWait = findViewById(R.id.pbWait);
		caption = findViewById(R.id.txtCaptionDlg);
		text = findViewById(R.id.txtInfoDlg);
		caption.setText(sCap);
		text.setText(sText);
		yes.setText("OK");
		yes.setOnClickListener(this);
		no.setVisibility(View.GONE);
		// A transparent window background removes the default dialog frame, so only the layout's
		// own drawing shows around the content.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}
	
	@Override
	public void onClick(View v)
	{
		dismiss();		
	}
}
