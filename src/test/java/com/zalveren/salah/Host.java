/*
 * Shared helpers for the Robolectric tests. They start MainActivity with a WebView package
 * reported, reach the WebView's shadow and the SalahNative bridge it exposes, and read started
 * activities, armed alarms and PendingIntent contents. They also advance the paused main looper,
 * in virtual time or in real time.
 */
package com.zalveren.salah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for tests: a WebView package like a device's, the launcher, the main looper. */
final class Host {
  private Host() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static ActivityController<MainActivity> start(Intent intent) {
    // setup() runs create through resume, so the WebView package is set before the activity is
    // built.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static MainActivity launch() {
    return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).get();
  }

  static ShadowWebView web(MainActivity a) {
    return shadowOf(a.getBridge().getWebView());
  }

  static WebBridge bridge(MainActivity a) {
    // The bridge is the object registered on the WebView under the SalahNative interface name.
    return (WebBridge) web(a).getJavascriptInterface("SalahNative");
  }

  /** What the activity started since the last call, oldest first: component class names, or actions. */
  static List<String> started(Activity a) {
    List<String> out = new ArrayList<>();
    for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
      // Each intent is inserted at the front, so the list reads oldest first. Calling this drains
      // the shadow's queue.
      out.add(0, i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
    }
    return out;
  }

  /** The armed alarms whose intent has this action. */
  static List<ShadowAlarmManager.ScheduledAlarm> alarms(String action) {
    List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      // Only alarms whose saved intent has exactly this action are kept.
      if (action.equals(intent(al.operation).getAction())) out.add(al);
    }
    return out;
  }

  static Intent intent(PendingIntent pi) {
    return shadowOf(pi).getSavedIntent();
  }

  /** Waits in real time (for the app's own threads) until done, running the main looper meanwhile. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // At most 300 rounds of 50 ms, about 15 s of real time, before failing.
    for (int i = 0; i < 300; i++) {
      if (done.getAsBoolean()) return;
      Thread.sleep(50);
      // idle(0) runs tasks already due, delivering work the app's threads posted to the main
      // thread.
      idle(0);
    }
    org.junit.Assert.fail("timed out");
  }

  static void idle(long ms) {
    // Advances the looper's virtual clock, running every task that falls due on the way.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  static void grantNotifications() {
    shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
  }

  /** The WebView's paint report (a renderer's visual-state callback, which Robolectric never sends). */
  static void painted(MainActivity a) {
    // Calls the activity's onPainted(String) by reflection, standing in for the renderer's report.
    ReflectionHelpers.callInstanceMethod(a, "onPainted", ReflectionHelpers.ClassParameter.from(String.class, "test"));
  }

  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    // A GET request with no headers that is never a redirect; only URL, frame and gesture vary.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
