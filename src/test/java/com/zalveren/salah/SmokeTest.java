package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void starts() {
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview";
    wv.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(wv);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    MainActivity a = c.get();
    WebView w = a.getBridge().getWebView();
    System.out.println("webview " + w.getClass() + " url " + w.getUrl());
    assertTrue(w instanceof TimingWebView);
  }
}
