/*
 * Stand-in for the Google Mobile Ads SDK (not served here); not the SDK. Only the members the app
 * calls, filling every request with a plain placeholder ad and making no network call.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** Stand-in native ad: a placeholder headline, call to action and a plain icon. */
public class NativeAd {

    /** Receives a loaded native ad. */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    /** An ad image. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    private final Image icon = new Image() {
        @Override public Drawable getDrawable() { return new ColorDrawable(0xFF16304A); }
    };

    public String getHeadline() { return "إعلان تجريبي"; }

    public String getBody() { return ""; }

    public String getCallToAction() { return "اعرف أكثر"; }

    public Image getIcon() { return icon; }

    public void destroy() {}
}
