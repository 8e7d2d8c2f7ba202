/*
 * Lets the user pick the time period shown on the main screen, in a title-less dialog of radio
 * buttons. The constructor checks the button that matches the shared static
 * MainActivity.sCurrentPeriod before it attaches the listener, so this first check does not run
 * the handler. When the user picks a new period, the handler passes it to Utils.setLocalBuffer and
 * stores the result back in sCurrentPeriod. It then refreshes the list or the plot, depending on
 * screen orientation, and closes the dialog.
 */
package ru.syletia.asthmaplot;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.androidplot.xy.XYPlot;

// Class for Dialog SelectPeriodWindow
public class SelectPeriodWindow extends Dialog implements RadioGroup.OnCheckedChangeListener {
	
	// Fields for storing context, plot, adapter and list
	Context mContext; 
	/**
	 * The plot is redrawn in landscape, while the adapter and list are refreshed in portrait.
	 */
	XYPlot mXYPlot;
	MainActivity.MedlistAdapter mAdapter;
	ListView mListView;
	
	// Constructor
	public SelectPeriodWindow(Context context, MainActivity.MedlistAdapter adapter, ListView listview, XYPlot xyPlot) {
		super(context);
		mContext = context;
		mAdapter = adapter;
		mListView = listview;
		mXYPlot = xyPlot;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_period);
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
	    RadioGroup rgInstance = (RadioGroup) findViewById(R.id.PeriodDialogRadioGroup);
		// Both -1 and ALL_PERIOD check the All button; a value that matches no case leaves every
		// button unchecked.
		switch (MainActivity.sCurrentPeriod) {
			case -1: rgInstance.check(R.id.PeriodDialogRadioButtonAll);        
			break;
			case Utils.ALL_PERIOD: rgInstance.check(R.id.PeriodDialogRadioButtonAll);        
			break;
			case Utils.LAST_WEEK: rgInstance.check(R.id.PeriodDialogRadioButtonLastWeek);
			break;
			case Utils.LAST_MONTH: rgInstance.check(R.id.PeriodDialogRadioButtonLastMonth);
			break;
			case Utils.LAST_TREE_MONTH: rgInstance.check(R.id.PeriodDialogRadioButtonLastTreeMonth);
			break;
			case Utils.LAST_YEAR: rgInstance.check(R.id.PeriodDialogRadioButtonLastYear);
			break;
		}
		rgInstance.setOnCheckedChangeListener(this);		
	}

	// Handler of choosing period
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {		
	    // An id outside these cases leaves sCurrentPeriod unchanged, but the refresh and dismiss
	    // below still run.
	    switch(checkedId){
		    case R.id.PeriodDialogRadioButtonAll: 
		    	MainActivity.sCurrentPeriod = new Utils().setLocalBuffer(mContext, Utils.ALL_PERIOD, MainActivity.sCurrentPeriod);
			    break;
		    case R.id.PeriodDialogRadioButtonLastWeek:
		    	MainActivity.sCurrentPeriod = new Utils().setLocalBuffer(mContext, Utils.LAST_WEEK, MainActivity.sCurrentPeriod);
			    break;
		    case R.id.PeriodDialogRadioButtonLastMonth:
		    	MainActivity.sCurrentPeriod = new Utils().setLocalBuffer(mContext, Utils.LAST_MONTH, MainActivity.sCurrentPeriod);
			    break;
		    case R.id.PeriodDialogRadioButtonLastTreeMonth:
		    	MainActivity.sCurrentPeriod = new Utils().setLocalBuffer(mContext, Utils.LAST_TREE_MONTH, MainActivity.sCurrentPeriod);
			    break;
		    case R.id.PeriodDialogRadioButtonLastYear:
		    	MainActivity.sCurrentPeriod = new Utils().setLocalBuffer(mContext, Utils.LAST_YEAR, MainActivity.sCurrentPeriod);
			    break;
	    }
		// In portrait the adapter is notified and the list scrolls to its last row; in any other
		// orientation the plot is rebuilt from Utils.bfDate and Utils.bfValue.
		if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	        mAdapter.notifyDataSetChanged();
	        mListView.setSelection(mListView.getAdapter().getCount() - 1); 
		}
		else {
	        new XYPlotHelper(mXYPlot, Utils.bfDate, Utils.bfValue).Redraw();  
		}		
		dismiss();
	}	
}
