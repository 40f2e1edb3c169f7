/*
 * Stand-in for the Google Mobile Ads SDK (not served here); not the SDK. Only the members the app
 * calls, filling every request with a plain placeholder ad and making no network call.
 */
package com.google.android.gms.ads;

/** Stand-in ad request: carries nothing. */
public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
