/*
 * Dialog for entering a new peak flow reading or editing an existing one, keeping the Measurements
 * table and the parallel Utils buffers (bfKey, bfDate, bfValue, bfComment) in step. A position of
 * -1 means add; any other position selects the reading to edit and prefills the fields from the
 * buffers. The text in the title view is the date that gets stored, so callers set it through
 * setTitle before showing. Orientation is locked on creation in portrait and released when a
 * button is pressed. Cancel with a particular literal in the comments field instead toggles the
 * ads preference and offers a restart.
 */
package ru.syletia.asthmaplot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class AddPeakFlowWindow extends Dialog implements View.OnClickListener {
	Context mContext;
	MainActivity.MedlistAdapter mAdapter;
	ListView mListView;
	TextView  mTitle;
	EditText  mValue;
	EditText  mComments;
	Button    mOkButton;
	Button    mCancelButton;
	/**
	 * -1 for a new reading, otherwise an index shared by all four Utils buffers.
	 */
	int mPosition = -1;
	
	public AddPeakFlowWindow(Context vContext, MainActivity.MedlistAdapter vAdapter, ListView vListView, int pos) {
		super(vContext);
		this.mContext = vContext;
		this.mAdapter = vAdapter;
		this.mListView = vListView;
		this.mPosition = pos;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_peakflow);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		mTitle = (TextView) findViewById(R.id.tvAlertDialogTitle);
		mValue = (EditText) findViewById(R.id.edMaxPFV);
		mComments = (EditText) findViewById(R.id.edComments);
		
	    mOkButton = (Button) findViewById(R.id.btPeakFlowOk);
	    mOkButton.setOnClickListener(this);
	    mCancelButton = (Button) findViewById(R.id.btPeakFlowCancel);
	    mCancelButton.setOnClickListener(this);
        
        // Fill parameters of the window
        if(mPosition != -1){
        	// Edit mode: the title, value and comment come from the same index in each buffer.
        	mTitle.setText(Utils.bfDate.get(pos));
        	mValue.setText(Utils.bfValue.get(pos).toString());
        	mComments.setText(Utils.bfComment.get(pos));	
        }
        // lock orientation mode
    	int rotation = ((Activity)mContext).getWindowManager().getDefaultDisplay().getRotation();
		int orient = ((Activity)mContext).getResources().getConfiguration().orientation;
		// Only portrait is locked: rotations 0 and 270 keep portrait, other rotations pick reverse
		// portrait, and landscape is left free.
		if (orient == Configuration.ORIENTATION_PORTRAIT) {
		    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
		    	((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    else ((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		}	
	}
    
    public void onClick(View v){
    	// OK with an empty value saves nothing but still falls through to the unlock and dismiss
    	// below.
    	if (v==mOkButton && mValue.getText().toString().length() != 0)
    	{
    		SqlHelper sqh = new SqlHelper(mContext);
    		SQLiteDatabase sqdb = sqh.getWritableDatabase();
    		ContentValues cv = new ContentValues();

    		cv.put("dateOfEvent", mTitle.getText().toString());
    		cv.put("value", mValue.getText().toString());
            // An empty comment is stored as the no_comments string, both in the row and in
            // bfComment.
            if (mComments.getText().toString().length() == 0) cv.put("comments", mContext.getString(R.string.no_comments));
            else cv.put("comments", mComments.getText().toString());
    		if(mPosition != -1) {
    			// Setting _id makes replace overwrite the existing row; the row id it returns is
    			// written back to bfKey.
    			cv.put("_id", String.valueOf(Utils.bfKey.get(mPosition)));
    			Utils.bfKey.set(mPosition, (int) sqdb.replace("Measurements", null, cv));
    			Utils.bfDate.set(mPosition, mTitle.getText().toString());
    			// The value text must parse as an int; otherwise parseInt throws here, after the
    			// row, bfKey and bfDate have already been written.
    			Utils.bfValue.set(mPosition, Integer.parseInt(mValue.getText().toString()));
                if (mComments.getText().toString().length() == 0) Utils.bfComment.set(mPosition, mContext.getString(R.string.no_comments));
                else Utils.bfComment.set(mPosition, mComments.getText().toString());
    		}
    		else
    		{
    			// insert returns the new row id, or -1 on failure, and that value becomes the
    			// buffer key; the new reading is appended to every buffer so the indexes stay
    			// aligned.
    			Utils.bfKey.add((int) sqdb.insert("Measurements", null, cv));
    			Utils.bfDate.add(mTitle.getText().toString());
    			Utils.bfValue.add(Integer.parseInt(mValue.getText().toString()));
                if (mComments.getText().toString().length() == 0) Utils.bfComment.add(mContext.getString(R.string.no_comments));
                else Utils.bfComment.add(mComments.getText().toString());
    		}
    		sqdb.close();
		    sqh.close();
		    mAdapter.notifyDataSetChanged();
		    // Scrolls to the last item so the newest reading is visible after the refresh.
		    mListView.setSelection(mListView.getAdapter().getCount()-1);
    	}
    	else if(v==mCancelButton && mComments.getText().toString().equals("81234567890")) {
	    	// Flips between 1 and 0 and persists at once; the banner is built only in
	    	// MainActivity.onCreate, so the change appears once the activity is recreated.
	    	if (MainActivity.sAdsShow == 1) MainActivity.sAdsShow = 0;
	    	else MainActivity.sAdsShow = 1;
	    	new Utils().setAppPreferences(mContext, Utils.PREF_ADS_SHOW, MainActivity.sAdsShow);
	    	new AlertDialog(mContext, 
	    			"Hidden settings", 
	    			"Application ads control",
	    			"Ads state changed after restart the application",
	    			Color.YELLOW) {
	    	@Override
			public void show(){
	    		// Relabels the alert's buttons before showing, so OK offers a restart and Cancel
	    		// declines.
	    		mOkButton.setText("Restart");
	    		mCancelButton.setText("No, thanks");					
	    		super.show();
	    	}
	    	public void onClick(View v){
	    	    if (v == mOkButton){
	    	    	// Recreate Activity in order to look at changes
	    	    	Intent refresh = new Intent(mContext, MainActivity.class);
	    	    	refresh.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	    	refresh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    	// Starting MainActivity again runs its onCreate, which builds the
	    	    	// AdMobController with the new sAdsShow.
	    	    	mContext.startActivity(refresh);
    	    		dismiss();
	    			
	    	    }
	    	    else {
    	    		dismiss();
	    		}
	    		// unlock orientation mode
	    		((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    	 }	     
	    	}.show();
    		 	
    	}
    	
        // unlock orientation mode
    	((Activity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    
	    // our work is done
	    AddPeakFlowWindow.this.dismiss();			    
    }
    /**
     * The window has no system title, so the text also goes to the custom title view, whose text
     * is saved as dateOfEvent.
     */
    @Override
    public void setTitle(CharSequence title){
    	super.setTitle(title);
    	mTitle.setText(title);
    }
    @Override
    public void setTitle(int resTitle){
    	super.setTitle(resTitle);
    	mTitle.setText(mContext.getResources().getString(resTitle));
    }	
}
