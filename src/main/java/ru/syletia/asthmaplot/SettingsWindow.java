/*
 * A settings dialog that edits three threshold levels held in MainActivity static fields (good,
 * warning and critical) and offers menu actions: save a CSV restore point to external storage,
 * load or mail one, cycle the language, leave feedback, and exit. The constructor locks a portrait
 * orientation, fills the fields and wires four listeners. One click listener handles all nine
 * radio buttons by id. The editor-action listener checks typed levels so that critical ≥ 1 and
 * critical ≤ warning ≤ good. The focus and touch listeners restore the shown value and keep the
 * matching radio button checked. The orientation lock is released by Exit, feedback or cancel;
 * Save, Load and Mail leave that to the dialog they open.
 */
package ru.syletia.asthmaplot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the host list and its adapter so Exit can refresh the list and Load can pass both on;
 * mContext must be an Activity, since the constructor and handlers cast it to one.
 */
public class SettingsWindow extends Dialog{
	Context mContext;
	ListView mListView;
	MainActivity.MedlistAdapter mAdapter;
	EditText edMaxPFV, edMedPFV, edLowPFV;
	/**
	 * These nine buttons act as one menu: SetChecked clears all of them and checks only the one
	 * chosen.
	 */
	RadioButton rbSetMaxPFV, rbSetMedPFV, rbSetLowPFV, rbExit, rbSave, rbLoad, rbEmail, rbLang, rbLeaveFeedback;
	/** Load and Mail list only readable files named as Save names them: digits plus ".csv". */
	private static final FilenameFilter RESTORE_POINT_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			File sel = new File(dir, filename);
			if (!sel.canRead()) return false;
			return filename.matches("\\d{1,18}\\.csv");
		}
	};
	
	public SettingsWindow(Context context, MainActivity.MedlistAdapter adapter, ListView listview) {
		super(context);
		mContext = context;
		mAdapter = adapter;
		mListView = listview;
		
		// Must come before setContentView, because Android refuses window features once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.actvity_settings);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

		// Keep the current portrait orientation while the dialog is open
		int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
		int orient = ((Activity) mContext).getResources().getConfiguration().orientation;
		// In landscape no orientation is requested, so the dialog can still rotate; in portrait,
		// rotation 0 or 270 maps to normal portrait and 90 or 180 to reverse portrait.
		if (orient == Configuration.ORIENTATION_PORTRAIT) {
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		    }
		}
		edMaxPFV = (EditText)findViewById(R.id.edMaxPFV);
		edMedPFV = (EditText)findViewById(R.id.edMedPFV);
		edLowPFV = (EditText)findViewById(R.id.edLowPFV);
		rbSetMaxPFV = (RadioButton)findViewById(R.id.rbMaxPFV);
		rbSetMedPFV = (RadioButton)findViewById(R.id.rbMedPFV);
		rbSetLowPFV = (RadioButton)findViewById(R.id.rbLowPFV);
		rbExit = (RadioButton)findViewById(R.id.rbExit);
		rbSave = (RadioButton)findViewById(R.id.rbSave);
		rbLoad = (RadioButton)findViewById(R.id.rbLoad);
		rbEmail = (RadioButton)findViewById(R.id.rbMail);
		rbLang = (RadioButton)findViewById(R.id.rbLanguage);
		rbLeaveFeedback = (RadioButton)findViewById(R.id.rbLeaveFeedback);
		// The fields start with the stored thresholds; the listeners below restore these same
		// values whenever input is rejected or focus leaves.
		edMaxPFV.setText(String.valueOf(MainActivity.sGoodLevelValue));
		edMedPFV.setText(String.valueOf(MainActivity.sWarningLevelValue));
		edLowPFV.setText(String.valueOf(MainActivity.sCriticalLevelValue));
		
		// Checks the clicked button first, then acts on its id; the three level buttons only move
		// focus to their field, and the other six each end by dismissing the dialog.
		View.OnClickListener radioListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v;
				SetChecked(rb);
				// May be null, so each keyboard call below is guarded.
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
				
				switch (rb.getId()) {
				case R.id.rbMaxPFV:
					edMaxPFV.requestFocus();
					// The selection runs from the end of the text back to 0, so it spans the whole
					// value and typing replaces it.
					edMaxPFV.setSelection(edMaxPFV.getText().length(), 0);
	            	if (imm != null) {
	            		imm.showSoftInput(edMaxPFV, 0);
	            	}
					break;
				case R.id.rbMedPFV:
					edMedPFV.requestFocus();
					edMedPFV.setSelection(edMedPFV.getText().length(), 0);
	            	if (imm != null) {
	            		imm.showSoftInput(edMedPFV, 0);
	            	}
					break;
				case R.id.rbLowPFV:
					edLowPFV.requestFocus();
					edLowPFV.setSelection(edLowPFV.getText().length(), 0);
	            	if (imm != null) {
	            		imm.showSoftInput(edLowPFV, 0);
	            	}
					break;
				case R.id.rbLoad:
			    	rb.requestFocus();
			    	
					// Load needs a readable storage root and an existing folder named by
					// R.string.astmagraph; if either is missing, an error message is shown and the
					// dialog closes.
					File fLoad = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			    	if (fLoad.canRead()){
				    	File fLoadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mContext.getString(R.string.astmagraph));
				    	if(fLoadDir.exists()){
					    	List<String> ldatelist = new ArrayList<String>();
				    		String[] filelist = fLoadDir.list(RESTORE_POINT_FILTER);
				    		// Each name minus ".csv" is parsed as epoch milliseconds; for example,
				    		// "1000.csv" becomes 1000 ms after the epoch. At most 18 digits keep
				    		// parseLong within range.
				    		for(String file : filelist){
						    	ldatelist.add(DateFormat.format(Utils.SQL_FORMAT, new Date(Long.parseLong(file.replace(".csv", "")))).toString());
				    		}
					    	// datelist and filelist are built in the same order, so index i of
					    	// each refers to the same file when SelectRPointWindow receives them.
					    	if(ldatelist.size() != 0) { 
					    		String[] datelist = new String[ldatelist.size()];
					    		datelist = ldatelist.toArray(datelist);
					    		new SelectRPointWindow(mContext, mAdapter, mListView, datelist, filelist).show();
								dismiss();
							} else {
								new Utils().showMess(mContext, 
										mContext.getString(R.string.error), 
										mContext.getString(R.string.system_state_restore), 
										mContext.getString(R.string.no_restore_point_found), Color.RED);
								dismiss();
							}
				    	} else {
							new Utils().showMess(mContext, 
									mContext.getString(R.string.error), 
									mContext.getString(R.string.system_state_restore), 
									mContext.getString(R.string.no_restore_point_found), Color.RED);
							dismiss();
				    	}
			    	} else {
						new Utils().showMess(mContext, 
								mContext.getString(R.string.error), 
								mContext.getString(R.string.system_state_restore), 
								mContext.getString(R.string.access_denied), Color.RED);
						dismiss();
			    	}
			    				    	
					break;
				// Save writes all buffered rows to a new file named by the current time, then
				// restores the buffer for the shown period and closes.
				case R.id.rbSave:
			    	rb.requestFocus();

			    	// The buffer is filled with (ALL_PERIOD, sCurrentPeriod) before Utils.bfValue is read.
			    	// It is refilled with the arguments swapped at the end, whichever branch ran.
			    	new Utils().setLocalBuffer(mContext, Utils.ALL_PERIOD, MainActivity.sCurrentPeriod);
			    	// An empty buffer means nothing to save, so no folder or file is touched.
			    	if(Utils.bfValue.size() != 0){
						File fSave = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
				    	if (fSave.canWrite()){
					    	File fSaveDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mContext.getString(R.string.astmagraph));
				    		if(fSaveDir.isDirectory() == false) fSaveDir.mkdir();
				    		
							Date dateNow = new Date();
							long timeStamp = dateNow.getTime();
							// For example, a timestamp of 1000 ms gives "1000.csv", which
							// RESTORE_POINT_FILTER accepts, so Load and Mail will list it.
							String filename = String.valueOf(timeStamp) + ".csv";
							boolean isOk = false;
							FileOutputStream foFileStream = null;
							try{
					    		File bffile = new File(fSaveDir, filename);
					    		// createNewFile returns false if the name already exists. The
					    		// success message depends on this result and on the writes.
					    		isOk = bffile.createNewFile();
					            foFileStream = new FileOutputStream(bffile, false);
					            for(int ii = 0; ii < Utils.bfValue.size(); ii++){
						            // Rows use the layout date;value;comment ended by CR LF; for
						            // example, value 250 and comment "am" give "<date>;250;am".
						            // bfDate, bfValue and bfComment are read at the same index,
						            // bounded by the size of bfValue.
						            foFileStream.write((Utils.bfDate.get(ii) + ";" + String.valueOf(Utils.bfValue.get(ii)) + ";" + Utils.bfComment.get(ii) + "\r\n").getBytes()); 
					            }
					            foFileStream.close();
							} catch(Exception e){
								isOk = false;
								// A failed close is ignored so that the error message below is
								// still shown.
								try { if (foFileStream != null) foFileStream.close(); } catch (Exception ce) {}
								new Utils().showMess(mContext, 
										mContext.getString(R.string.error), 
										mContext.getString(R.string.create_restore_point), 
										mContext.getString(R.string.access_denied), Color.RED);
							}
							if(isOk) {
								// The message formats the same timeStamp as the file name, so the
								// time it shows matches the file Load and Mail will list.
								new Utils().showMess(mContext,
										  mContext.getString(R.string.information),
										  mContext.getString(R.string.create_restore_point),
										  mContext.getString(R.string.the_restore_point) + DateFormat.format(Utils.SQL_FORMAT, timeStamp).toString() + mContext.getString(R.string.created_successfully),
										  Color.GREEN);
							}
				    	} else {
							new Utils().showMess(mContext, 
									mContext.getString(R.string.error), 
									mContext.getString(R.string.create_restore_point), 
									mContext.getString(R.string.access_denied), Color.RED);
						}
			    	} else {
						new Utils().showMess(mContext, 
								mContext.getString(R.string.error), 
								mContext.getString(R.string.create_restore_point), 
								mContext.getString(R.string.no_data_to_save), Color.RED);
					}
			    	new Utils().setLocalBuffer(mContext, MainActivity.sCurrentPeriod, Utils.ALL_PERIOD);
			    	dismiss();
					break;
				// Mail follows the same checks as Load, titled send_email, and passes the matching
				// date and file arrays to SendMailWindow.
				case R.id.rbMail:
			    	rb.requestFocus();
			    	
					File fEmail = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			    	if (fEmail.canRead()){
				    	File fEmailDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + mContext.getString(R.string.astmagraph));
				    	if(fEmailDir.exists()){
					    	List<String> ldatelist = new ArrayList<String>();
				    		String[] filelist = fEmailDir.list(RESTORE_POINT_FILTER);
				    		for(String file : filelist){
						    	ldatelist.add(DateFormat.format(Utils.SQL_FORMAT, new Date(Long.parseLong(file.replace(".csv", "")))).toString());
				    		}
					    	if(ldatelist.size() != 0) { 
					    		String[] datelist = new String[ldatelist.size()];
					    		datelist = ldatelist.toArray(datelist);
					    		new SendMailWindow(mContext, datelist, filelist).show();
								dismiss();
							} else {
								new Utils().showMess(mContext, 
										mContext.getString(R.string.error), 
										mContext.getString(R.string.send_email), 
										mContext.getString(R.string.no_restore_point_found), Color.RED);
								dismiss();
							}
				    	} else {
							new Utils().showMess(mContext, 
									mContext.getString(R.string.error), 
									mContext.getString(R.string.send_email), 
									mContext.getString(R.string.no_restore_point_found), Color.RED);
							dismiss();
				    	}
			    	} else {
						new Utils().showMess(mContext, 
								mContext.getString(R.string.error), 
								mContext.getString(R.string.send_email), 
								mContext.getString(R.string.access_denied), Color.RED);
						dismiss();
			    	}
					break;
				case R.id.rbLanguage:
			    	rb.requestFocus();
			    	// Cycles the language index: past Utils.LOCALE_NUM it wraps to
			    	// Utils.LOCALE_RU.
			    	MainActivity.sCurrentLocale++;
			    	if(MainActivity.sCurrentLocale > Utils.LOCALE_NUM) {
			    		MainActivity.sCurrentLocale = Utils.LOCALE_RU;
			    	}
			    	new Utils().setLocale(mContext, MainActivity.sCurrentLocale);
					dismiss();
					break;
				case R.id.rbLeaveFeedback:
			    	rb.requestFocus();
			    	new Utils().googlePlayFeedback(mContext);
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					dismiss();
					break;
				case R.id.rbExit:
			    	rb.requestFocus();
			    	new Utils().setLocalBuffer(mContext, MainActivity.sCurrentPeriod, -1);
			    	// The adapter is refreshed before the orientation lock from the constructor is
			    	// released. Save, Load and Mail leave it to the dialog they open next.
			    	mAdapter.notifyDataSetChanged();
					((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	            	dismiss();
					break;
				}
			}
		};
		
		// Handles only the Done action for the three level fields. A new value is stored only if
		// it keeps the order with its neighbours; otherwise the field shows the old value again.
		// The keyboard is hidden either way.
		TextView.OnEditorActionListener editTextListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE); 
				int level;
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
			            switch(v.getId()) {
			            case R.id.edMaxPFV:
			                if (v.getText().toString().length() != 0) {
				            	// Text that is not a valid int, including out-of-range numbers,
				            	// gives 0, which no level accepts.
				            	level = parseLevel(v);
			                	// Good must not fall below warning; with warning at 200, typing
			                	// 150 restores the old good level, while 300 is stored.
			                	if(level >= MainActivity.sWarningLevelValue) {
			                		MainActivity.sGoodLevelValue = level;
			                	} else {
				                	v.setText(String.valueOf(MainActivity.sGoodLevelValue));
			                	}
			                } else {
			                	v.setText(String.valueOf(MainActivity.sGoodLevelValue));
			                }
		                	inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		                	break;
			            case R.id.edMedPFV:
			                if (v.getText().toString().length() != 0) {
				            	level = parseLevel(v);
			                	// Warning must lie between critical and good inclusive; with
			                	// critical 100 and good 400, 250 is stored and 450 is rejected.
			                	if(level >= MainActivity.sCriticalLevelValue && level <= MainActivity.sGoodLevelValue) {
			                		MainActivity.sWarningLevelValue = level;
			                	} else {
				                	v.setText(String.valueOf(MainActivity.sWarningLevelValue));
			                	}
			                } else {
			                	v.setText(String.valueOf(MainActivity.sWarningLevelValue));
			                }
		                	inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		                    break;
			            case R.id.edLowPFV:
			                if (v.getText().toString().length() != 0) {
				            	level = parseLevel(v);
			                	// Critical must be at least 1 and at most warning; together with
			                	// the two checks above, this keeps 1 ≤ critical ≤ warning ≤ good
			                	// as long as the stored values already held it.
			                	if(level >= 1 && level <= MainActivity.sWarningLevelValue) {
			                		MainActivity.sCriticalLevelValue = level;
			                	} else {
				                	v.setText(String.valueOf(MainActivity.sCriticalLevelValue));
			                	}
			                } else {
			                	v.setText(String.valueOf(MainActivity.sCriticalLevelValue));
			                }
		                	inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		                    break;
			            }
						break;
		            // Other actions are left to the view's own handling.
		            default:
		                return false;
				}
				// True marks Done as consumed, so the view takes no default action for it.
				return true;
			}
		};
	    
		// On focus loss the field always shows the stored value again, so text left without
		// pressing Done is discarded.
		View.OnFocusChangeListener editTextOnExitListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
		            switch(v.getId()) {
		            case R.id.edMaxPFV:
		                ((TextView)v).setText(String.valueOf(MainActivity.sGoodLevelValue));
		                break;
		            case R.id.edMedPFV:
		                ((TextView)v).setText(String.valueOf(MainActivity.sWarningLevelValue));
		            	break;
		            case R.id.edLowPFV:
		                ((TextView)v).setText(String.valueOf(MainActivity.sCriticalLevelValue));
		                break;
		            }
    		    }
			}
		};
		// Touching a level field checks its radio button; returning false lets the EditText still
		// take focus and place the cursor.
		View.OnTouchListener editTextOnTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            switch(v.getId()) {
	            case R.id.edMaxPFV:
	            	SetChecked(rbSetMaxPFV);
	                break;
	            case R.id.edMedPFV:
	            	SetChecked(rbSetMedPFV);
	            	break;
	            case R.id.edLowPFV:
	            	SetChecked(rbSetLowPFV);
	                break;
	            }
	            return false;
			}
		};
		edMaxPFV.setOnEditorActionListener(editTextListener);
		edMaxPFV.setOnFocusChangeListener(editTextOnExitListener);
		edMaxPFV.setOnTouchListener(editTextOnTouchListener);
		edMedPFV.setOnEditorActionListener(editTextListener);
		edMedPFV.setOnFocusChangeListener(editTextOnExitListener);
		edMedPFV.setOnTouchListener(editTextOnTouchListener);
		edLowPFV.setOnEditorActionListener(editTextListener);
		edLowPFV.setOnFocusChangeListener(editTextOnExitListener);
		edLowPFV.setOnTouchListener(editTextOnTouchListener);
				
		rbSetMaxPFV.setOnClickListener(radioListener);
		rbSetMedPFV.setOnClickListener(radioListener);
		rbSetLowPFV.setOnClickListener(radioListener);
		rbLoad.setOnClickListener(radioListener);
		rbSave.setOnClickListener(radioListener);
		rbEmail.setOnClickListener(radioListener);
		rbLang.setOnClickListener(radioListener);
		rbLeaveFeedback.setOnClickListener(radioListener);
		// Every menu button shares one listener, which switches on the button id.
		rbExit.setOnClickListener(radioListener);
		// Cancelling the dialog, as Back does, releases the lock as Exit does.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		});
	}

	/** The field's number, or 0 when it is not a valid int. */
	private static int parseLevel(TextView v) {
		try {
			return Integer.parseInt(v.getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Works as a single-choice group by hand: every non-null menu button is cleared, then rb is
	 * checked.
	 */
	private void SetChecked(RadioButton rb){
		if(rbSetMaxPFV != null) rbSetMaxPFV.setChecked(false);			
		if(rbSetMedPFV != null) rbSetMedPFV.setChecked(false);
		if(rbSetLowPFV != null) rbSetLowPFV.setChecked(false);
		if(rbLoad != null) rbLoad.setChecked(false);
		if(rbSave != null) rbSave.setChecked(false);
		if(rbEmail != null) rbEmail.setChecked(false);			
		if(rbLang != null) rbLang.setChecked(false);
		if(rbLeaveFeedback != null) rbLeaveFeedback.setChecked(false);
		if(rbExit != null) rbExit.setChecked(false);			
		rb.setChecked(true);
	}
}
