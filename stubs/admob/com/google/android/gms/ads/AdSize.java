/*
 * Stand-in for the Google Mobile Ads SDK (not served here); not the SDK. Only the members the app
 * calls, filling every request with a plain placeholder ad and making no network call.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in banner size in dp. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A full-width banner of the standard height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
