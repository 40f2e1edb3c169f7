/*
 * Stand-in for the Google Mobile Ads SDK (not served here); not the SDK. Only the members the app
 * calls, filling every request with a plain placeholder ad and making no network call.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/** Stand-in native ad loader: each load hands over one placeholder NativeAd on the main thread. */
public final class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener onLoaded;

    private AdLoader(NativeAd.OnNativeAdLoadedListener onLoaded) { this.onLoaded = onLoaded; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (onLoaded != null) onLoaded.onNativeAdLoaded(new NativeAd());
        });
    }

    public static final class Builder {
        private NativeAd.OnNativeAdLoadedListener onLoaded;

        public Builder(Context context, String adUnitId) {}

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener l) { onLoaded = l; return this; }

        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public Builder withAdListener(AdListener l) { return this; }

        public AdLoader build() { return new AdLoader(onLoaded); }
    }
}
