/*
 * Checks that playback reported by the page through mediaUpdate starts QuranMediaService, which
 * posts a foreground media notification. The notification's actions reach the page as
 * window.HisnMedia.onCommand calls, and mediaClear stops the service. Playback holds back the
 * navigation overlay dialog. Without notification permission, the first update explains with a
 * toast and asks instead of starting the service. Robolectric only records service starts, so
 * runStartedService builds the service from the recorded intent.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Quran playback reported by the page, as a media notification whose controls reach the page. */
@RunWith(RobolectricTestRunner.class)
public class QuranMediaTest {

  /** Runs the service the app asked the system to start, as the system would. */
  static ServiceController<QuranMediaService> runStartedService() {
    // Takes the next recorded start, asserts it targets QuranMediaService, and creates the service
    // with that intent as start id 1; later commands reuse the controller with ids 2 and 3.
    Intent started = shadowOf(Host.app()).getNextStartedService();
    assertEquals(QuranMediaService.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildService(QuranMediaService.class, started).create().startCommand(0, 1);
  }

  @Test public void playbackPostsTheControlsThatReachThePageAndClearRemovesThem() throws Exception {
    Host.grantNotifications();
    MainActivity a = Host.launch();
    WebBridge bridge = Host.bridge(a);
    assertTrue(bridge.mediaUpdate("{\"playing\":true,\"surah\":\"سورة الكهف\",\"reciter\":\"الحصري\"}"));
    ServiceController<QuranMediaService> service = runStartedService();

    Notification n = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(QuranMediaService.CHANNEL, n.getChannelId());
    assertEquals("سورة الكهف", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("الحصري", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(3, n.actions.length);
    JSONObject debug = new JSONObject(bridge.mediaDebug());
    assertTrue(debug.getBoolean("playing"));
    assertTrue(debug.getBoolean("service"));
    assertEquals("سورة الكهف", debug.getString("surah"));
    // mediaDebug reports the channel importance as 2, the platform's IMPORTANCE_LOW.
    assertEquals("importance=2", debug.getString("channel"));

    // Delivering an action's intent as a new start command is how a tap reaches the service.
    // Action 2 becomes 'nexttrack' in the page and action 1 becomes 'pause'.
    service.withIntent(Host.intent(n.actions[2].actionIntent)).startCommand(0, 2);
    Host.idle(0);
    assertTrue(Host.web(a).getLastEvaluatedJavascript().contains("window.HisnMedia.onCommand('nexttrack')"));
    service.withIntent(Host.intent(n.actions[1].actionIntent)).startCommand(0, 3);
    Host.idle(0);
    assertTrue(Host.web(a).getLastEvaluatedJavascript().contains("onCommand('pause')"));

    // mediaClear returns true and stops the service; after destroy the foreground notification is
    // gone and mediaDebug shows playing false.
    assertTrue(bridge.mediaClear());
    assertEquals(QuranMediaService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertFalse(new JSONObject(bridge.mediaDebug()).getBoolean("playing"));
    // Truncated JSON is rejected with false.
    assertFalse(bridge.mediaUpdate("{\"playing\":"));
  }

  /**
   * With a stored ad config and ads allowed, a page start and three route changes 100 ms apart
   * produce no dialog while playback is on.
   */
  @Test public void playbackHoldsBackTheNavOverlay() {
    AdsTest.storeConfig();
    MainActivity a = Host.launch();
    Host.bridge(a).setAdsAllowed(true);
    Host.bridge(a).mediaUpdate("{\"playing\":true,\"surah\":\"سورة يس\"}");
    Host.idle(3_000);
    android.webkit.WebView view = a.getBridge().getWebView();
    Host.web(a).getWebViewClient().onPageStarted(view, "https://app.example/", null);
    for (String route : new String[] {"adhkar", "hadiths", "articles"}) {
      Host.web(a).getWebViewClient().doUpdateVisitedHistory(view, "https://app.example/" + route, false);
      Host.idle(100);
    }
    assertNull(ShadowDialog.getLatestDialog());
    Host.bridge(a).mediaClear();
  }

  /**
   * Without permission, the update shows a toast, launches the permission request and starts no
   * service.
   */
  @Test public void withoutNotificationsTheFirstUpdateExplainsAndAsksOnce() {
    MainActivity a = Host.launch();
    Host.started(a);
    Host.bridge(a).mediaUpdate("{\"playing\":true,\"surah\":\"سورة الملك\"}");
    Host.idle(0);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("فعّل إشعارات التطبيق"));
    assertEquals(java.util.List.of(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS), Host.started(a));
    assertNull(shadowOf(Host.app()).getNextStartedService());

    // Once the grant result arrives with code 61, the pending playback starts the service;
    // runStartedService fails if it did not.
    Host.grantNotifications();
    a.onRequestPermissionsResult(61, new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
        new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
    runStartedService();
    Host.bridge(a).mediaClear();
  }
}
