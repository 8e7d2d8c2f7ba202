/*
 * Sends a chosen restore-point file as an email attachment through the system share chooser. As in
 * the restore dialog, the spinner shows labels from mRPointSet and stores the file name at the
 * same index of mFileName in mResult. On OK, onClick saves the typed address in the shared static
 * MainActivity.sEmail, which fills in the address field the next time this dialog is built. It
 * then checks storage and the app folder, reads the file and stops with an error if that fails,
 * and otherwise sends an ACTION_SEND intent. Every path out of onClick ends in dismiss().
 */
package ru.syletia.asthmaplot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

// Class for Dialog SendMailWindow
public class SendMailWindow  extends Dialog implements android.view.View.OnClickListener {
	
	// Fields for storing context, adapter and dialog views
	Context mContext; 
	ArrayAdapter<String> mArrayAdapter;
	Button mOkButton;
	Button mCancelButton;
	Spinner mSpinner;
	String[] mRPointSet;
	/**
	 * File name for the current spinner choice; it stays null until the spinner reports a
	 * selection.
	 */
	String mResult;
	String[] mFileName;
	TextView mEmail;
	
	// Constructor	
	public SendMailWindow(Context context, String[] text, String[] filename) {
        super(context);
        mContext = context;
        mRPointSet = text;
        mFileName = filename;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_email);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        // Obtain descriptors for manipulation fields
        mEmail = (TextView) findViewById(R.id.edMail);
        mEmail.setText(MainActivity.sEmail);
        mSpinner = (Spinner) findViewById(R.id.spSelRPoint);
        mOkButton = (Button) findViewById(R.id.btSendMailOk);
        mOkButton.setOnClickListener(this);
        mCancelButton = (Button) findViewById(R.id.btSendMailCancel);
        mCancelButton.setOnClickListener(this);
		// Set adapter with data
        mArrayAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item, R.id.tvSpinnerText, mRPointSet);
		mArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mSpinner.setAdapter(mArrayAdapter); 
		// The last entry is preselected, so once the spinner calls back, mResult usually holds the
		// last file name.
		mSpinner.setSelection(mRPointSet.length-1);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
				// The address is saved before the storage checks, so it is kept even if a later
				// step fails.
				MainActivity.sEmail = mEmail.getText().toString();
				if((new File(Environment.getExternalStorageDirectory().getAbsolutePath())).canRead()) {
					File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mContext.getString(R.string.astmagraph)); 
					if(dir.isDirectory()) {
						File file;
						BufferedReader inputReader = null;
						StringBuffer stringBuffer = null;
						try {
								file = new File(dir, mResult);
							    inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
							    stringBuffer = new StringBuffer();
							    String inputString;
							    while ((inputString = inputReader.readLine()) != null) {
							        stringBuffer.append(inputString + "\n");
							    }
							    inputReader.close();
						} catch (IOException e) { new Utils().showMess(mContext, mContext.getString(R.string.error), mContext.getString(R.string.send_email), mContext.getString(R.string.error_reading_data), Color.RED); dismiss(); return; }
		                hide();
						final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    			emailIntent.setType("plain/text");
		    			// EXTRA_EMAIL takes an array of addresses, so the single typed address is
		    			// wrapped in a one-element array.
		    			emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[] { MainActivity.sEmail});
		    			// The subject is the asthma_log_for string, a space, and the label shown
		    			// in the spinner.
		    			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.asthma_log_for)+" " + mSpinner.getSelectedItem().toString());
				        emailIntent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.mail_text));
				        file = new File(dir, mResult);
				        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
						// A chooser with a null title lets the user pick which app sends the
						// message.
						mContext.startActivity(Intent.createChooser(emailIntent, null));	
						((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						dismiss(); 
					}
					else{
						new Utils().showMess(mContext, mContext.getString(R.string.error), mContext.getString(R.string.send_email), mContext.getString(R.string.no_catalog_found), Color.RED); 
						dismiss();
					} 
				} else {
					new Utils().showMess(mContext, mContext.getString(R.string.error), mContext.getString(R.string.send_email), mContext.getString(R.string.access_denied), Color.RED); 
					dismiss(); 
				}
			}
			else {
				new Utils().showMess(mContext, mContext.getString(R.string.error), mContext.getString(R.string.send_email), mContext.getString(R.string.no_restore_point_selected), Color.RED); 
				dismiss(); 
			}			
		}
		else {
			// If Cancel button is pressed
			((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			dismiss(); 
		}
	}
}
