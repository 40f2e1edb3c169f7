/*
 * Robolectric tests for the ad layer. Each launch first stores an ads config shaped like the
 * server's reply in the salah_ads preferences, then drives the WebView client and the SalahNative
 * bridge to check the bottom banner slot, the native card laid over the page, the overlay dialog
 * and the rewarded flow. Visibility depends on two inputs together: the page's gate from
 * setAdsAllowed, and the screen taken from each onPageStarted or doUpdateVisitedHistory URL. For
 * that reason the tests re-enter the home page before asserting a shown ad. The last test calls
 * AdsConfig directly on raw JSON, without launching an activity.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Ads on the AdMob stand-in, from a stored ads config. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  /**
   * One unit code is shared by every placement and by the rewarded unit, so the banner's
   * getAdUnitId can be compared with it directly.
   */
  static final String UNIT = "ca-app-pub-1234567890123456/1234567890";

  /** An ads config as the ads server sends it. */
  static String config() {
    // Four placements, one per format: the interstitial has a 60 s cooldown, and offline_listen
    // refers to unit u1 through unitId instead of a code. That unit carries the offline_24h reward
    // checked in the rewarded test. "duas" is blocked, and the nav overlay has a 120 s cooldown.
    return "{\"ok\":true,\"enabled\":true,"
        + "\"units\":[{\"id\":\"u1\",\"kind\":\"rewarded\",\"code\":\"" + UNIT + "\",\"enabled\":true,"
        + "\"reward\":{\"name\":\"offline_24h\",\"amount\":1}}],"
        + "\"placements\":["
        + "{\"id\":\"home_bottom\",\"unit\":\"" + UNIT + "\",\"format\":\"banner\",\"enabled\":true,\"active\":true},"
        + "{\"id\":\"home_native\",\"unit\":\"" + UNIT + "\",\"format\":\"native\",\"enabled\":true,\"active\":true},"
        + "{\"id\":\"adhkar_done\",\"unit\":\"" + UNIT + "\",\"format\":\"interstitial\",\"enabled\":true,\"active\":true,\"cooldownSec\":60},"
        + "{\"id\":\"offline_listen\",\"unitId\":\"u1\",\"format\":\"rewarded\",\"enabled\":true,\"active\":true}],"
        + "\"blocked\":[\"duas\"],\"nav_overlay\":{\"enabled\":true,\"cooldownSec\":120,\"every\":1}}";
  }

  /** Stores the config as a successful sync leaves it. */
  static void storeConfig() {
    // commit writes synchronously, so the config and a current checked_at are in place before the
    // activity launched next reads them.
    Host.app().getSharedPreferences("salah_ads", 0).edit()
        .putString("last_good", config()).putLong("checked_at", System.currentTimeMillis()).commit();
  }

  /**
   * Both fields are set by launchWithAds, so every test that uses them calls it first.
   */
  private MainActivity a;
  private WebView view;

  /** Launches with a stored config, ads allowed by the page, on the home page. */
  private FrameLayout launchWithAds() {
    // The config is stored before launch so the activity starts with it.
    storeConfig();
    a = Host.launch();
    view = a.getBridge().getWebView();
    // Ads stay hidden until the page's gate allows them; this makes the call the page would make.
    Host.bridge(a).setAdsAllowed(true);
    // Starting the root URL sets the current screen to home, and the 3 s idle lets the queued ad
    // loads finish on the main looper.
    Host.web(a).getWebViewClient().onPageStarted(view, "https://app.example/", null);
    Host.idle(3_000);
    return a.findViewById(R.id.adSlot);
  }

  @Test public void theBannerShowsOnHomeAndHidesOnABlockedScreen() {
    FrameLayout slot = launchWithAds();
    assertEquals(View.VISIBLE, slot.getVisibility());
    assertEquals(UNIT, ((AdView) slot.getChildAt(0)).getAdUnitId());
    // /duas/3 maps to the blocked duas screen, so the slot hides at once with no idle.
    Host.web(a).getWebViewClient().onPageStarted(view, "https://app.example/duas/3", null);
    assertEquals(View.GONE, slot.getVisibility());

    Host.web(a).getWebViewClient().onPageStarted(view, "https://app.example/", null);
    // Gate off, an idle, then gate on: re-enabling queues a fresh banner request, and the single
    // task run next starts it without letting it finish.
    Host.bridge(a).setAdsAllowed(false);
    Host.idle(0);
    Host.bridge(a).setAdsAllowed(true);
    shadowOf(Looper.getMainLooper()).runOneTask(); // a new banner request goes out
    // The switch to /login falls between that request and its response.
    Host.web(a).getWebViewClient().onPageStarted(view, "https://app.example/login", null);
    Host.idle(100); // the ad arrives on a page without ads
    assertEquals(View.GONE, slot.getVisibility());
    Host.web(a).getWebViewClient().onPageStarted(view, "https://app.example/", null);
    // Back on home, the banner already loaded shows again with no idle needed.
    assertEquals(View.VISIBLE, slot.getVisibility());
  }

  @Test public void aNativeCardIsPlacedWhereThePageAsksAndTheGateHidesEverything() {
    FrameLayout slot = launchWithAds();
    WebBridge bridge = Host.bridge(a);
    // Robolectric's WebView takes no size; give it a device's, which the card layer is sized from
    view.getLayoutParams().width = 320;
    view.getLayoutParams().height = 470;
    // The slot is requested twice, with an idle after each; the card checks below hold after the
    // second. The second argument becomes the card's translationY, as the 300 asserted below
    // shows.
    bridge.adNativeSlot("top", 300, 120);
    Host.idle(100);
    bridge.adNativeSlot("top", 300, 120);
    Host.idle(100);
    // The card is searched for under the WebView's parent, where the card layer sits beside the
    // page.
    NativeAdView card = find((ViewGroup) view.getParent());
    assertEquals(View.VISIBLE, card.getVisibility());
    assertEquals(300f, card.getTranslationY(), 0f);
    assertEquals("إعلان تجريبي", ((TextView) card.getHeadlineView()).getText().toString());

    // Closing the gate hides both ads, but differently: the banner slot becomes GONE, while the
    // card only becomes INVISIBLE.
    bridge.setAdsAllowed(false);
    Host.idle(0);
    assertEquals(View.GONE, slot.getVisibility());
    assertEquals(View.INVISIBLE, card.getVisibility());
  }

  /**
   * Depth-first search that returns the first NativeAdView found, or null when the tree has none.
   * A subtree that holds a match is searched twice, once to test and once to return, and both
   * searches give the same view.
   */
  static NativeAdView find(ViewGroup g) {
    for (int i = 0; i < g.getChildCount(); i++) {
      View v = g.getChildAt(i);
      if (v instanceof NativeAdView) return (NativeAdView) v;
      if (v instanceof ViewGroup && find((ViewGroup) v) != null) return find((ViewGroup) v);
    }
    return null;
  }

  @Test public void theNavOverlayShowsOnAScreenChangeThenWaitsItsCooldown() {
    launchWithAds();
    WebViewClient client = Host.web(a).getWebViewClient();
    client.doUpdateVisitedHistory(view, "https://app.example/adhkar", false); // loads the overlay's ad
    Host.idle(100);
    // With the overlay's ad loaded, this next screen change shows the dialog.
    client.doUpdateVisitedHistory(view, "https://app.example/hadiths", false);
    Dialog shown = ShadowDialog.getLatestDialog();
    assertTrue(shown.isShowing());
    shown.dismiss();
    // This change comes straight after, well inside the 120 s cooldown, so no new dialog opens and
    // the latest dialog is still the dismissed one.
    client.doUpdateVisitedHistory(view, "https://app.example/articles", false);
    assertSame(shown, ShadowDialog.getLatestDialog());
  }

  @Test public void adhkarDoneShowsTheOverlayAndOfflineListenGrantsTheReward() {
    launchWithAds();
    WebBridge bridge = Host.bridge(a);
    // The event is sent twice with idles between; after the second, an interstitial dialog is
    // showing.
    bridge.adEvent("adhkar_done");
    Host.idle(100);
    bridge.adEvent("adhkar_done");
    Host.idle(100);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    String log = OpenTiming.report(a);
    // split gives one more piece than there are markers in the report, as long as the last marker
    // is not at its very end. For example, two markers mid-text give three pieces, so 3 - 1 = 2.
    assertEquals("the shown ad is used up and a fresh one loads", 2, log.split("طبقة native: اتحمّل").length - 1);

    bridge.adEvent("offline_listen");
    Host.idle(100);
    bridge.adEvent("offline_listen");
    Host.idle(100);
    // The reward reaches the page as script calling HisnAds.onReward with the unit's reward name.
    assertTrue(Host.web(a).getLastEvaluatedJavascript().contains("HisnAds.onReward({name:'offline_24h'"));
    // The offline grant must end at least 23 hours after now.
    assertTrue(AdsFull.offlineUntil(a) > System.currentTimeMillis() + 23 * 3600_000L);
  }

  @Test public void theConfigRulesPickPlacementsAndScreens() {
    // parse returns null both for an ok:false reply and for text that is not JSON.
    assertNull(AdsConfig.parse("{\"ok\":false}"));
    assertNull(AdsConfig.parse("<html>"));
    // Only one of the two placements survives, and the surviving unit's malformed code "bad" is
    // emptied to "".
    AdsConfig.Config c = AdsConfig.parse("{\"ok\":true,\"placements\":[{\"id\":\"home_bottom\",\"unit\":\"bad\"},"
        + "{\"id\":\"x\",\"unit\":\"bad\",\"preview\":true}],\"blocked\":[\" Duas \"]}");
    assertEquals(1, c.placements.size());
    assertEquals("", c.placements.get(0).unit);
    // The listed " Duas " is trimmed and lowercased to "duas". Three more screens are blocked
    // although this JSON does not list them.
    assertTrue(c.blocked.containsAll(java.util.List.of("duas", "quran_reader", "athan", "prayer_times_at_prayer")));
    // nav_overlay is absent here, so the cooldown is 300 s.
    assertEquals(300, c.navCooldownSec);

    // Two home_bottom entries: the one with order 1 wins over order 5 even though it is listed
    // second.
    Host.app().getSharedPreferences("salah_ads", 0).edit().putString("last_good", "{\"ok\":true,\"enabled\":true,"
        + "\"placements\":[{\"id\":\"home_bottom\",\"unit\":\"" + UNIT + "\",\"enabled\":true,\"active\":true,\"order\":5},"
        + "{\"id\":\"home_bottom\",\"unit\":\"ca-app-pub-0000000000000001/0000000001\",\"enabled\":true,\"active\":true,\"order\":1}]}").commit();
    assertEquals("ca-app-pub-0000000000000001/0000000001", AdsConfig.placement(Host.app(), "home_bottom").unit);
    // screenFor ignores query and fragment. /quran maps to quran_reader, the root maps to home,
    // and /p/notices yields just its first segment, "p".
    assertEquals("quran_reader", AdsConfig.screenFor("https://app.example/quran/2?x=1"));
    assertEquals("home", AdsConfig.screenFor("https://app.example/?ref=x#top"));
    assertEquals("p", AdsConfig.screenFor("https://app.example/p/notices"));
    // The stored config lists no blocked screens, so athan comes from the built-in set, and the
    // lookup ignores case.
    assertTrue(AdsConfig.blocked(Host.app(), "Athan"));
  }
}
