/*
 * Stand-in for the Google Mobile Ads SDK (not served here); not the SDK. Only the members the app
 * calls, filling every request with a plain placeholder ad and making no network call.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Stand-in media view: an empty frame. */
public class MediaView extends FrameLayout {
    public MediaView(Context context) { super(context); }

    public void setImageScaleType(ImageView.ScaleType type) {}
}
