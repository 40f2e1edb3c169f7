/*
 * Checks small bridge utilities and the launch timing log. credits loads the notices page,
 * deviceId returns the secure ANDROID_ID, ready returns true and barHeight is 0 here. A splash tag
 * set now appears on the next launch. OpenTiming.report lists load errors, the retry decision and
 * the steps from onCreate at +0 ms.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;

import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's small utilities and the timing log. */
@RunWith(RobolectricTestRunner.class)
public class PageUtilitiesTest {

  @Test public void creditsDeviceIdReadyAndBarHeight() {
    MainActivity a = Host.launch();
    WebBridge bridge = Host.bridge(a);
    assertTrue(bridge.credits());
    Host.idle(0);
    assertEquals("https://app.example/p/notices", Host.web(a).getLastLoadedUrl());
    Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    assertEquals("a1b2c3", bridge.deviceId());
    assertTrue(bridge.ready());
    assertEquals(0, bridge.barHeight());
  }

  @Test public void theSplashTagShowsOnTheNextLaunch() {
    // The tag is stored with its surrounding spaces trimmed and shows only on a later launch, not
    // on the one that set it.
    assertTrue(Host.bridge(Host.launch()).setSplashTag("  عيد مبارك "));
    MainActivity next = Host.launch();
    assertEquals("عيد مبارك", ((TextView) next.findViewById(R.id.launchTag)).getText().toString());
  }

  @Test public void theTimingLogRecordsTheLaunchAndLoadErrors() {
    org.robolectric.android.controller.ActivityController<MainActivity> c = Host.start(IntentTest.main());
    MainActivity a = c.get();
    Host.web(a).getWebViewClient().onReceivedError(a.getBridge().getWebView(),
        Host.request("https://app.example/", true, false), PageLoadTest.error(-2));
    // The error is delivered before the 21 000 ms idle, and the report is read after pause; it
    // must hold the error line, the network-retry line and the step header.
    Host.idle(21_000);
    c.pause();
    String report = OpenTiming.report(a);
    assertTrue(report.contains("خطأ تحميل: الصفحة الرئيسية | -2 https://app.example/ | net::ERR_INTERNET_DISCONNECTED"));
    assertTrue(report.contains("الصفحة فشلت: إعادة محاولة على الشبكة"));
    assertTrue(report.contains("=== خطوات لحد دلوقتي ===\n  +0 ms  onCreate بدأ"));
  }
}
