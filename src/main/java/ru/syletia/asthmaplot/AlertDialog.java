/*
 * Reusable styled dialog with a title, a colored subtitle, body text and two buttons, drawn from a
 * custom layout on a transparent window. Subclasses override show to relabel the buttons and
 * onClick to act on them, as MainActivity and AddPeakFlowWindow do. The constructor locks portrait
 * orientation, and the default onClick unlocks it and dismisses on either button.
 */
package ru.syletia.asthmaplot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AlertDialog extends Dialog implements View.OnClickListener {
	/**
	 * Must be an Activity: the constructor and onClick cast it to lock and unlock orientation.
	 */
	Context mContext;
	TextView  mTitle;
	TextView  mSubTitle;
	TextView  mText;
	Button    mOkButton;
	Button    mCancelButton;
	
	public AlertDialog(Context vContext, String vTitle, String vSubTitle, String vText, int vColor) {
		super(vContext);
		this.mContext = vContext;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alert);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		mTitle = (TextView) findViewById(R.id.tvAlertDialogTitle);
		mSubTitle = (TextView) findViewById(R.id.alertDialogSubTitle);
		mText = (TextView) findViewById(R.id.alertDialogText);
		
	    mOkButton = (Button) findViewById(R.id.btOk);
	    mOkButton.setOnClickListener(this);
	    mCancelButton = (Button) findViewById(R.id.btCancel);
	    mCancelButton.setOnClickListener(this);
        
        // Fill parameters of the window
        mTitle.setText(vTitle);
        mSubTitle.setText(vSubTitle);
        mSubTitle.setTextColor(vColor);
        mText.setText(vText);
        // lock orientation mode
    	int rotation = ((Activity)mContext).getWindowManager().getDefaultDisplay().getRotation();
		int orient = ((Activity)mContext).getResources().getConfiguration().orientation;
		// Same lock rule as AddPeakFlowWindow: only portrait is locked, rotations 0 and 270 giving
		// portrait and the others reverse portrait.
		if (orient == Configuration.ORIENTATION_PORTRAIT) {
		    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
		    	((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    else ((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}
        
	}
    
    public void onClick(View v){
    	if (v==mOkButton || v==mCancelButton){
    		// unlock orientation mode
    		((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		    // our work is done
		    AlertDialog.this.dismiss();
    	}
    }
}
