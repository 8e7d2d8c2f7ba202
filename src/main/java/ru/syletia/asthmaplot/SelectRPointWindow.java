/*
 * Restores the Measurements table from a restore-point file picked in a spinner. The spinner shows
 * the labels in mRPointSet, and mResult takes the file name at the same index of mFileName, so the
 * two arrays are read in parallel. On OK, onClick checks external storage and the app folder and
 * reads the whole file on the UI thread. It then hides this dialog, shows the dialog from
 * StartProgress and rebuilds the table on a background thread. After the inserts it returns to the
 * UI thread to reload the local buffer, refresh the list, close the progress dialog and report the
 * restored point.
 */
package ru.syletia.asthmaplot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

// Class for Dialog SelectRPointWindow 
public class SelectRPointWindow  extends Dialog implements android.view.View.OnClickListener {

	// Fields for storing context, adapter, list and dialog views
	Context mContext; 
	MainActivity.MedlistAdapter mAdapter;
	ListView mListView;
	/**
	 * Labels shown in the spinner, index-aligned with mFileName.
	 */
	String[] mRPointSet;
	ArrayAdapter<String> mArrayAdapter;
	TextView mTitle;
	TextView mSubTitle;
	Button mOkButton;
	Button mCancelButton;
	Spinner mSpinner;
	/**
	 * File name for the current spinner choice; it stays null until the spinner reports a
	 * selection, and onClick treats null as nothing chosen.
	 */
	String mResult;
	String[] mFileName;
	
	// Constructor	
	public SelectRPointWindow(Context context, MainActivity.MedlistAdapter adapter, ListView listview, String[] text, String[] filename) {
		super(context);
		mContext = context;
		mAdapter = adapter;
		mListView = listview;
		mRPointSet = text;
		mFileName = filename;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_rpoint);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		// Obtain descriptors for manipulation fields
		mTitle = (TextView) findViewById(R.id.tvSelectRPointWindowTitle);
		mSubTitle = (TextView) findViewById(R.id.tvSelectRPointWindowSubTitle);
		mSpinner = (Spinner) findViewById(R.id.spRPointValue);
		mOkButton = (Button) findViewById(R.id.btAccept);
		mOkButton.setOnClickListener(this);
		mCancelButton = (Button) findViewById(R.id.btUndo);
		mCancelButton.setOnClickListener(this);
		// Set initial properties for fields
		mTitle.setText(mContext.getString(R.string.system_state_restore));
		mSubTitle.setText(mContext.getString(R.string.select_restore_point));
	    mSubTitle.setTextColor(Color.GREEN);
	    // Set adapter with data
	    mArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, R.id.tvSpinnerText, mRPointSet);
		mArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mSpinner.setAdapter(mArrayAdapter);
		// Preselects the newest, last entry, which makes the spinner report that position to the
		// listener below.
		mSpinner.setSelection(mRPointSet.length-1);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		        	// mFileName must hold at least as many entries as mRPointSet, or this index is
		        	// out of bounds.
		        	mResult = mFileName[position];
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {
		        }
		});
	}

	// Handler for clicking on buttons
	@Override
	public void onClick(View v) {
		if (v == mOkButton) {
			if(mResult != null) {
				// The storage root must be readable before the folder named by R.string.astmagraph
				// is looked up under it.
				if((new File(Environment.getExternalStorageDirectory().getAbsolutePath())).canRead()) {
					final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mContext.getString(R.string.astmagraph)); 
				    if(dir.isDirectory()) {
				    	File file;
				    	BufferedReader inputReader = null;
						StringBuffer stringBuffer = null;
						try {
								file = new File(dir, mResult);
							    inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
							    stringBuffer = new StringBuffer();
							    String inputString;
							    // readLine strips line breaks, so each line gets "\n" back; the
							    // background thread splits on it again.
							    while ((inputString = inputReader.readLine()) != null) {
							        stringBuffer.append(inputString + "\n");
							    }
							    inputReader.close();
						} catch (IOException e) { new Utils().showMess(mContext, mContext.getString(R.string.error), mContext.getString(R.string.system_state_restore), mContext.getString(R.string.error_reading_data), Color.RED); dismiss(); return; }
						// hide() takes this dialog off screen while the progress dialog shows;
						// mSpinner is still read later in the UI-thread callback.
						hide();
						final Dialog progress = StartProgress(mContext);
						// Copied into a final local so the anonymous Runnable can capture it.
						final StringBuffer strBuff = stringBuffer;
				        new Thread(new Runnable() {
				            public void run() {
				        		SqlHelper sqh =  new SqlHelper(mContext);
				        		SQLiteDatabase sqdb = sqh.getWritableDatabase();
				        		// The old table is dropped and recreated before any row is
				        		// inserted, so the file replaces the data rather than adding to
				        		// it.
				        		sqdb.execSQL("DROP TABLE IF EXISTS Measurements");
				        		sqdb.execSQL("CREATE TABLE Measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT,dateOfEvent TIMESTAMP DEFAULT CURRENT_TIMESTAMP, value INTEGER, comments VARCHAR(256));");
						        // StringTokenizer skips empty tokens, so blank lines are ignored
						        // and ";;" gives no empty field. Each remaining line needs three
						        // fields or nextToken throws; for example, "d;420;ok" gives
						        // dateOfEvent "d", value "420" and comments "ok", and any fields
						        // after the third are dropped.
						        StringTokenizer stTokenDb = new StringTokenizer(strBuff.toString(),"\n");
						        while(stTokenDb.hasMoreTokens()) {
						        	StringTokenizer stTokenLine = new StringTokenizer(stTokenDb.nextToken(),";");
						    		ContentValues cv = new ContentValues();
						    		cv.put("dateOfEvent", stTokenLine.nextToken());
						    		cv.put("value", stTokenLine.nextToken());
						    		cv.put("comments", stTokenLine.nextToken());
						    		sqdb.insert("Measurements", null, cv);  
						        }				        			        
						        sqdb.close();
						        sqh.close();
						        ((Activity) mContext).runOnUiThread(new Runnable() {
						            public void run() {
								        // Passes -1 as the previous period and discards the return
								        // value, so sCurrentPeriod keeps its value.
								        new Utils().setLocalBuffer(mContext, MainActivity.sCurrentPeriod, -1);	
						        		mAdapter.notifyDataSetChanged();
								        mListView.setSelection(mListView.getAdapter().getCount() - 1);
				        				progress.dismiss();
			        		         	new Utils().showMess(mContext, mContext.getString(R.string.information), mContext.getString(R.string.system_state_restore), mContext.getString(R.string.database_upgraded)+mSpinner.getSelectedItem().toString(), Color.GREEN);
						            }
						        });
				            }
				        }).start();
						dismiss(); 	
				    }
				    else{
				    	new Utils().showMess(mContext, mContext.getString(R.string.error), mContext.getString(R.string.system_state_restore), mContext.getString(R.string.no_catalog_found), Color.RED); 
				    	dismiss();
				    }
				} else{
					new Utils().showMess(mContext, mContext.getString(R.string.error), mContext.getString(R.string.system_state_restore), mContext.getString(R.string.access_denied), Color.RED); 
					dismiss(); 
				}		
			}
			else {
				new Utils().showMess(mContext, mContext.getString(R.string.error), mContext.getString(R.string.system_state_restore), mContext.getString(R.string.no_restore_point_selected), Color.RED); 
				dismiss(); 
			}
		}
		else {
			// If Cancel button is pressed
			((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			dismiss(); 
		}
	}

	// Start progress dialog
	public Dialog StartProgress(Context context) {
		 // A non-cancelable, title-less dialog whose only content is an animated image; it can
		 // only be closed in code, here by the UI-thread callback in onClick.
		 Dialog progress = new Dialog(context,android.R.style.Theme_Dialog);
		 progress.setCancelable(false);
		 ImageView imageView = new ImageView(context);
		 imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		 imageView.setBackgroundResource(R.drawable.progress_dialog_icon_drawable_animation);
		 progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 progress.setContentView(imageView);
		 progress.setCanceledOnTouchOutside(false);
		 progress.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_transparent));
		 progress.show(); 
		 // The frame animation comes from the image's background and is started after show().
		 AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
		 frameAnimation.start();
		 return progress;
	}
}
