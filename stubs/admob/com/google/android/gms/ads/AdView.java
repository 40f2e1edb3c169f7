/*
 * Stand-in for the Google Mobile Ads SDK (not served here); not the SDK. Only the members the app
 * calls, filling every request with a plain placeholder ad and making no network call.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/** Stand-in banner view: each load shows a plain block of the ad size and reports it loaded. */
public class AdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String id) { adUnitId = id; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdSize(AdSize size) { adSize = size; }

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            removeAllViews();
            View ad = new View(getContext());
            ad.setBackgroundColor(0xFF16213A);
            float d = getResources().getDisplayMetrics().density;
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(adSize.getHeight() * d)));
            if (listener != null) listener.onAdLoaded();
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
