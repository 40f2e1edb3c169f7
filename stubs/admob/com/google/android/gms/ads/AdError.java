/*
 * Stand-in for the Google Mobile Ads SDK (not served here); not the SDK. Only the members the app
 * calls, filling every request with a plain placeholder ad and making no network call.
 */
package com.google.android.gms.ads;

/** Stand-in ad error: a code and a message. */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }
}
