/*
 * Main screen of the peak flow log: it loads preferences and the measurement buffers once per
 * process, applies the chosen locale, then shows either a list of readings in portrait or a plot
 * in landscape. The static fields hold the settings and the sDataSet guard so they survive
 * activity recreation on rotation, and onPause writes them all back to preferences. In portrait
 * the list adapter reads straight from the Utils buffers, a swipe deletes a reading from both the
 * database and the buffers, and a long press opens AddPeakFlowWindow for editing. The options menu
 * opens the settings, period and add windows, hiding add and settings in landscape.
 */
package ru.syletia.asthmaplot;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.Date;
import java.util.Locale;

public class MainActivity extends ActionBarActivity {
	/**
	 * 0 until preferences and buffers are loaded; set to 1 so later recreations in the same
	 * process skip the reload.
	 */
	public static int sDataSet = 0;
	/**
	 * Saved and restored through PREF_CURRENT_PERIOD; -1 only until onCreate reads the preference.
	 */
	public static int sCurrentPeriod = -1;
	public static int sCriticalLevelValue;
	public static int sWarningLevelValue;
	public static int sGoodLevelValue;
	public static int sCurrentLocale;
	public static String sEmail;
	/**
	 * 1 shows ads; passed to AdMobController as its create flag and toggled by AddPeakFlowWindow's
	 * hidden setting.
	 */
	public static int sAdsShow = 1;
	/**
	 * 1 until the user accepts the disclaimer, after which it is persisted as 0.
	 */
	public static int sDisclaimerShow = 1;
	Context mContext;
	XYPlot mXYPlot;
	AdMobController mAdMobInstance;
	MedlistAdapter mAdapter;
	ListView mListView;
	
	/**
	 * Accept stores sDisclaimerShow as 0 and dismisses; decline finishes the activity. Either way
	 * the orientation lock taken in the dialog's constructor is released.
	 */
	private void showDisclaimer(){
		new AlertDialog(mContext,
				getString(R.string.disclaimer),
				getString(R.string.accept_to_continue),
				getString(R.string.disclaimer_text),
				Color.YELLOW) {
			@Override
			public void show() {
				mOkButton.setText(getString(R.string.accept));
				mCancelButton.setText(getString(R.string.decline));
				super.show();
			}

			public void onClick(View v) {
				if (v == mOkButton) {
					sDisclaimerShow = 0;
					new Utils().setAppPreferences(mContext, Utils.PREF_DISCLAIMER_SHOW, sDisclaimerShow);
					this.dismiss();
				} else {
					// Close application
					MainActivity.this.finish();
				}
				// unlock orientation mode
				((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}.show();
	}

	private boolean isLandscapeMode() {
		Resources res = getResources();
		return (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Writes every static setting to preferences, so values changed by the dialogs are kept for
	 * the next start.
	 */
	@Override
	protected void onPause() {
		// Pause AdMob view
		if (mAdMobInstance.adView != null) mAdMobInstance.adView.pause();
		super.onPause();
		// Save preferences
		Utils setPref = new Utils();
		setPref.setAppPreferences(mContext, Utils.PREF_CURRENT_PERIOD, sCurrentPeriod);
		setPref.setAppPreferences(mContext, Utils.PREF_CRITICAL_LEVEL_VALUE, sCriticalLevelValue);
		setPref.setAppPreferences(mContext, Utils.PREF_WARNING_LEVEL_VALUE, sWarningLevelValue);
		setPref.setAppPreferences(mContext, Utils.PREF_GOOD_LEVEL_VALUE, sGoodLevelValue);
		setPref.setAppPreferences(mContext, Utils.PREF_CURRENT_LOCALE, sCurrentLocale);
		setPref.setAppPreferences(mContext, Utils.PREF_EMAIL, sEmail);
		setPref.setAppPreferences(mContext, Utils.PREF_ADS_SHOW, sAdsShow);
		setPref.setAppPreferences(mContext, Utils.PREF_DISCLAIMER_SHOW, sDisclaimerShow);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume AdMob view
		if (mAdMobInstance.adView != null) mAdMobInstance.adView.resume();
		// Show feedback dialog
		if (mContext != null) {
			new Utils().feedbackDialog(mContext);
		}
	}

	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (mAdMobInstance.adView != null) mAdMobInstance.adView.destroy();
		mAdMobInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mContext = this;
		// Get preferences
		Utils getPref = new Utils();
		// The locale is read on every create, before the other settings, so the layout inflates
		// with the chosen language's resources.
		sCurrentLocale = getPref.getAppPreferences(mContext, Utils.PREF_CURRENT_LOCALE, Utils.LOCALE_EN);

		Locale locale = null;
		// LOCALE_RU gives ru_RU; LOCALE_EN and any unknown value give en_US.
		switch (sCurrentLocale) {
		case Utils.LOCALE_RU:
			locale = new Locale("ru", "RU");
			break;
		case Utils.LOCALE_EN:
			locale = new Locale("en", "US");
			break;
		default:
			locale = new Locale("en", "US");
			break;
		}
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Updating the base context's configuration before setContentView makes string and layout
		// lookups use this locale.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.activity_main);
		mXYPlot = (XYPlot) findViewById(R.id.SimpleXYPlot);
		
		// unlock orientation mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Initialize main data set
		if (sDataSet == 0) {
			// Get preferences
			sCurrentPeriod = getPref.getAppPreferences(mContext, Utils.PREF_CURRENT_PERIOD, Utils.ALL_PERIOD);
			// Each level threshold falls back to its Utils default when no preference exists yet.
			sCriticalLevelValue = getPref.getAppPreferences(mContext, Utils.PREF_CRITICAL_LEVEL_VALUE, Utils.CRITICAL_LEVEL_VALUE);
			sWarningLevelValue = getPref.getAppPreferences(mContext, Utils.PREF_WARNING_LEVEL_VALUE, Utils.WARNING_LEVEL_VALUE);
			sGoodLevelValue = getPref.getAppPreferences(mContext, Utils.PREF_GOOD_LEVEL_VALUE, Utils.GOOD_LEVEL_VALUE);
			sEmail = getPref.getAppPreferences(mContext, Utils.PREF_EMAIL, "");
			sAdsShow = getPref.getAppPreferences(mContext, Utils.PREF_ADS_SHOW, 1);
			sDisclaimerShow = getPref.getAppPreferences(mContext, Utils.PREF_DISCLAIMER_SHOW, 1);
			// Init peak flow data
			new Utils().setLocalBuffer(mContext, sCurrentPeriod, -1);
			// Marks the data set as loaded; because the statics outlive the activity, later
			// creates keep the in-memory values instead of rereading preferences.
			sDataSet = 1;
		}
		//Show disclaimer
		if (sDisclaimerShow == 1) showDisclaimer();
		
		
		// init AdMob 
		if (mAdMobInstance == null) mAdMobInstance = new AdMobController(mContext, sAdsShow);
		
		new Utils().feedbackDialog(mContext);

		// Portrait builds the editable list; landscape only draws the plot and leaves mAdapter and
		// mListView null.
		if (!isLandscapeMode()) // in portrait mode
		{
			mAdapter = new MedlistAdapter(this);
			mListView = (ListView) findViewById(R.id.lv_medlist);
			mListView.setAdapter(mAdapter);

			// Important: scroll to last line
			mListView.setSelection(mListView.getAdapter().getCount() - 1);
			
			
			// Swipe-to-delete handler; every position may be dismissed.
			SwipeDismissListViewTouchListener touchListener = 
					new SwipeDismissListViewTouchListener(
							mListView,
							new SwipeDismissListViewTouchListener.DismissCallbacks() {
								public boolean canDismiss(int position) {
									return true;
								}
		
								// Positions arrive in descending order, so removing higher indexes
								// first keeps the lower ones valid, e.g. [5, 2] removes index 5
								// and then 2 without shifting 2. Each row is deleted by its bfKey
								// id, then the same index is removed from all four buffers to keep
								// them aligned.
								public void onDismiss(ListView listView, int[] reverseSortedPositions) {
									SqlHelper sqh = new SqlHelper(mContext);
									SQLiteDatabase sqdb = sqh.getWritableDatabase();
									for (int position : reverseSortedPositions) {
										sqdb.delete("Measurements", 
												"_id" + " = "  + String.valueOf(Utils.bfKey.get(position)), null);
										Utils.bfKey.remove(position);
										Utils.bfDate.remove(position);
										Utils.bfValue.remove(position);
										Utils.bfComment.remove(position);
										mAdapter.notifyDataSetChanged();
									}
									sqdb.close();
									sqh.close();
								}
							});
			
			// The same listener also supplies a scroll listener that suppresses swipe detection
			// while the list scrolls.
			mListView.setOnTouchListener(touchListener);
			// Setting this scroll listener is required to ensure that during ListView scrolling,
			// we don't look for swipes.
			mListView.setOnScrollListener(touchListener.makeScrollListener());
			
			// Show peak flow window for editing (OnItemLongClickListener)
			mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Passing the clicked position opens the window in edit mode for that reading.
					new AddPeakFlowWindow(mContext, mAdapter, mListView, position).show();

					return true;
				}
			});
		} 
		else // in landscape mode	
		{
			new XYPlotHelper(mXYPlot, Utils.bfDate, Utils.bfValue).Redraw();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item_add_point = menu.findItem(R.id.action_add_point);
		MenuItem item_sel_period = menu.findItem(R.id.action_sel_period);
		MenuItem item_settings = menu.findItem(R.id.action_settings);

		// Landscape shows only the period selector, since adding and settings act on the list that
		// only portrait creates.
		if (isLandscapeMode()) {
			item_add_point.setVisible(false);
			item_sel_period.setVisible(true);
			item_settings.setVisible(false);
		} else {
			item_add_point.setVisible(true);
			item_sel_period.setVisible(true);
			item_settings.setVisible(true);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		boolean res = true;
		// Show the settings window
		if (id == R.id.action_settings) {
			new SettingsWindow(mContext, mAdapter, mListView).show();
		}
		// Show period window
		else if (id == R.id.action_sel_period) {
			new SelectPeriodWindow(mContext, mAdapter,
					mListView, mXYPlot).show();
		}
		// Show add point window
		else if (id == R.id.action_add_point) {
			// -1 opens the window in add mode; its title carries the date that will be stored.
			AddPeakFlowWindow wd = new AddPeakFlowWindow(mContext, mAdapter, mListView, -1);
			// New readings are dated now, in the same SQL_FORMAT that DBInflater writes.
			wd.setTitle(DateFormat.format(Utils.SQL_FORMAT, new Date()).toString());
			wd.show();
		} else
			res = super.onOptionsItemSelected(item);

		return res;
	}

	// Initialize the adapter of level items
	public class MedlistAdapter extends ArrayAdapter<String> {
		private final Context mAdapterContext;

		MedlistAdapter(Context context) {
			this.mAdapterContext = context;
		}

		/**
		 * Counts bfValue, so all four Utils buffers must stay the same length for getView's
		 * lookups.
		 */
		public int getCount() {
			return (Utils.bfValue.size());
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled row view when one is given, otherwise inflates lv_medlist_item;
		 * control characters in the comment are replaced by spaces.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(getBaseContext()).inflate(
						R.layout.lv_medlist_item, parent, false);
			}
			// Progress is the reading as a percent of the good level, with integer division: a
			// good level of 600 gives a divisor of 6, so a reading of 450 shows 75.
			int percent = Utils.bfValue.get(position).intValue() / (sGoodLevelValue / 100);
			((TextView) view.findViewById(R.id.lv_medlist_item_text)).setText(getString(R.string.peak_flow)
					+ Utils.bfValue.get(position).toString());
			((TextView) view.findViewById(R.id.lv_medlist_item_duration)).setText(Utils.bfDate.get(position));
			((TextView) view.findViewById(R.id.lv_medlist_item_comment)).setText(Utils.bfComment.get(position).replaceAll("[\\x00-\\x1F]", " "));
			((ProgressBar) view.findViewById(R.id.lv_medlist_item_progressBar)).setProgress(percent);
			// Color bands: at or below the critical level is red, above it up to the warning level
			// is yellow, and anything higher is green; with critical 200 and warning 350, 200 is
			// red, 300 yellow and 400 green.
			if (Utils.bfValue.get(position).intValue() <= sCriticalLevelValue) {
				Drawable drColor = getBaseContext().getResources().getDrawable(
						R.drawable.horizontal_progress_bar_red);
				((ProgressBar) view.findViewById(R.id.lv_medlist_item_progressBar)).setProgressDrawable(drColor);
			} else if (Utils.bfValue.get(position).intValue() > sCriticalLevelValue
					&& Utils.bfValue.get(position).intValue() <= sWarningLevelValue) {
				Drawable drColor = getBaseContext().getResources().getDrawable(
						R.drawable.horizontal_progress_bar_yellow);
				((ProgressBar) view.findViewById(R.id.lv_medlist_item_progressBar))
						.setProgressDrawable(drColor);
			} else {
				Drawable drColor = getBaseContext().getResources().getDrawable(
						R.drawable.horizontal_progress_bar_green);
				((ProgressBar) view.findViewById(R.id.lv_medlist_item_progressBar))
						.setProgressDrawable(drColor);
			}
			return view;
		}
	}
}
