// Stand-in for the AdMob SDK, which no registry here serves: a banner view that shows no ad.
// With no ad network here, loadAd tells the listener once, on the main thread, that the load
// failed with ERROR_CODE_NETWORK_ERROR.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;
    private final Runnable loadFailed = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        }
    };

    public AdView(Context context) {
        super(context);
    }

    // No ad is ever loaded, so the banner takes no room.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        post(loadFailed);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeCallbacks(loadFailed);
    }
}
