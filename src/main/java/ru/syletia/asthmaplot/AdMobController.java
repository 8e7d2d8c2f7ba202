/*
 * Creates an AdMob banner and attaches it to the hosting activity's main LinearLayout, or creates
 * nothing when the create flag is zero. Both constructors go through AdMobInit, which stores the
 * context, the flag and the test-device id and then builds the view at once, so the banner exists
 * as soon as the object does. The controller registers itself as the banner's AdListener, so load
 * failures arrive in onAdFailedToLoad and are mapped to a localized reason string. Callers reach
 * the banner through the public adView field and must check it for null.
 */
package ru.syletia.asthmaplot;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobController extends AdListener {
	/**
	 * Stays null when ads are disabled, which is why MainActivity tests it before pause, resume
	 * and destroy.
	 */
	public AdView adView = null;
	private Context mContext = null;
	/**
	 * Nonzero means build and load a banner; zero leaves adView null.
	 */
	private int mIsCreateAds = 0;
	private String mEmulatorId;
	
	private static final String ADMOB_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	public AdMobController(Context vContext, int vCreate) {
		// An empty id means no test devices are added to the request.
		AdMobInit(vContext, vCreate, "");
	}	
	public AdMobController(Context vContext, int vCreate, String vEmulId) {
		AdMobInit(vContext, vCreate, vEmulId);
	}
	private void AdMobInit(Context vContext, int vCreate, String vEmulId) {
		mContext = vContext;
		mIsCreateAds = vCreate;
		mEmulatorId = vEmulId;
		createView();
	}
	private void createView(){
		if(mIsCreateAds != 0)
        {
			// Create an ad
            adView = new AdView(mContext);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(ADMOB_ID);
             
            // Add the AdView to the view hierarchy. The view will have no size
            // until the ad is loaded.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            
            
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
         
            // The emulator and handset test devices are registered only when a non-empty id was
            // supplied.
            if (mEmulatorId.length() > 0)
            {
            	// Test AdMob requests by adding the emulator:
            	adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            	// ... and your handset manually:
            	.addTestDevice(mEmulatorId);
            }
            // The context must be an Activity whose current layout contains llMainActivity;
            // otherwise the cast or addView fails.
            LinearLayout mainActivityLayout = (LinearLayout)((Activity)mContext).findViewById(R.id.llMainActivity);
            mainActivityLayout.addView(adView, layoutParams);
            // Start loading the ad.
            adView.loadAd(adRequestBuilder.build());
            adView.setAdListener(this);
        }		
	}
	@Override
    public void onAdFailedToLoad(int errorCode) {
        getErrorReason(errorCode);
    }				
    
	/**
	 * Maps each known AdRequest error code to its string resource; any other code gets
	 * unknown_error.
	 */
	private void getErrorReason(int errorCode) {
		@SuppressWarnings("unused")
		String errorReason = "";
		switch (errorCode)
		{
	        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
	        	errorReason = mContext.getString(R.string.ERROR_CODE_INTERNAL_ERROR);
	        break;
	        case AdRequest.ERROR_CODE_INVALID_REQUEST:
	        	errorReason = mContext.getString(R.string.ERROR_CODE_INVALID_REQUEST);
	        break;
	        case AdRequest.ERROR_CODE_NETWORK_ERROR:
	        	errorReason = mContext.getString(R.string.ERROR_CODE_NETWORK_ERROR);
	        break;
	        case AdRequest.ERROR_CODE_NO_FILL:
	        	errorReason = mContext.getString(R.string.ERROR_CODE_NO_FILL);
	        break;
			default:
				errorReason = mContext.getString(R.string.unknown_error);
			break;
		}
    }
}
