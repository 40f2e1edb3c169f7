/*
 * Checks a launcher start of MainActivity. It covers the bridge wiring, the cover and splash tag
 * read from stored prefs, and channel creation, then two timed phases. By 2 600 ms the alarms are
 * scheduled and SetupActivity has started while the cover stays up. After 18 000 ms more, the
 * cover is gone and the page has been reloaded exactly once. A stored setup_seen flag keeps
 * SetupActivity from starting.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The launcher start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test public void launcherOpensTheBridgeUnderTheCoverThenRunsDeferredWorkAndTheCap() {
    Host.app().getSharedPreferences("salah_native", 0).edit().putString("splash_tag", "رمضان كريم").commit();
    MainActivity a = Host.launch();

    assertTrue(a.getBridge().getWebView() instanceof TimingWebView);
    assertEquals("https://app.example", a.getBridge().getWebView().getUrl());
    assertNotNull(a.findViewById(R.id.adSlot));
    ShadowWebView web = Host.web(a);
    WebBridge bridge = Host.bridge(a);
    // The same bridge object is registered under both JavaScript names, so either name reaches the
    // same state.
    assertSame(bridge, web.getJavascriptInterface("SalahiNative"));
    assertSame(bridge, web.getJavascriptInterface("HisnNative"));
    assertTrue(web.getJavascriptInterface("AndroidShare") instanceof AndroidShare);
    assertTrue(web.getWebViewClient() instanceof SplashWebViewClient);
    assertTrue(web.getWebChromeClient() instanceof GeoChromeClient);

    View cover = (View) a.findViewById(R.id.launchMark).getParent();
    assertEquals(View.VISIBLE, cover.getVisibility());
    assertEquals("رمضان كريم", ((TextView) a.findViewById(R.id.launchTag)).getText().toString());
    assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(AdhanNotifications.CH_PRAYER));

    Host.idle(2_600);
    assertFalse(shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    assertTrue(Host.started(a).contains(SetupActivity.class.getName()));
    assertEquals(View.VISIBLE, cover.getVisibility());

    // No onPageFinished is delivered here, so the cover goes down by the cap; the cap also causes
    // the single reload.
    Host.idle(18_000);
    assertEquals(View.GONE, cover.getVisibility());
    assertEquals(1, web.getReloadInvocations());
  }

  /**
   * With setup_seen already true, 3 000 ms after launch, past the point where the first test sees
   * SetupActivity start, no setup start is recorded.
   */
  @Test public void setupScreenStaysClosedOnceSeen() {
    Host.app().getSharedPreferences("salah_native", 0).edit().putBoolean("setup_seen", true).commit();
    MainActivity a = Host.launch();
    Host.idle(3_000);
    assertFalse(Host.started(a).contains(SetupActivity.class.getName()));
  }
}
