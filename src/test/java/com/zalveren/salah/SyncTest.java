/*
 * Tests the app's background syncs against StubServer. Each test publishes the server files it
 * needs and calls the app's sync entry points. It then checks what was stored: config values, the
 * cached content file, preferences. It also checks what the app does with that stored data, namely
 * alarms, notifications and the ad banner. The server is a class rule, so a file published in one
 * test stays served in later tests unless it is overwritten or removed.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.ads.AdView;

/** What the app takes from its servers (the stand-in server here): adhkar config and content, ads config. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  @ClassRule public static final StubServer SERVER = new StubServer();

  // Long texts (under the notification's 900 characters), so the served file spans several 8192-byte reads.
  static final String SERVED_TEXT = String.join(" ", java.util.Collections.nCopies(8,
      "اللَّهُمَّ بِكَ أَصْبَحْنَا وَبِكَ أَمْسَيْنَا وَبِكَ نَحْيَا وَبِكَ نَمُوتُ وَإِلَيْكَ النُّشُورُ"));

  /**
   * Builds one category with id 27 holding 24 items, each with the long text and "r":1. Both the
   * content tests read category 27 back.
   */
  static JSONObject content() throws Exception {
    JSONArray items = new JSONArray();
    for (int i = 0; i < 24; i++) items.put(new JSONObject().put("t", SERVED_TEXT).put("r", 1));
    return new JSONObject().put("cats", new JSONArray().put(new JSONObject().put("id", 27).put("items", items)));
  }

  @Test public void adhkarConfigAndContentSyncApplyAndReschedule() throws Exception {
    Host.grantNotifications();
    SERVER.put("/api/adhkar/config", "{\"v\":7,\"adhkar\":{\"on\":true,\"slots\":[8,14]},\"ampm\":{\"on\":true,\"gap\":30}}");
    SERVER.put("/data/adhkar.json", content());
    AdhkarConfig.syncAsync(Host.app());
    // The async sync has no completion callback here, so the test waits until at least one alarm
    // for AdhkarScheduler.ACTION is armed before it checks the stored config.
    Host.await(() -> !Host.alarms(AdhkarScheduler.ACTION).isEmpty());
    assertEquals(7, AdhkarConfig.configVersion(Host.app()));
    assertEquals("8,14", AdhkarConfig.slotsText(Host.app()));
    assertEquals(30, AdhkarConfig.ampmGap(Host.app()));
    // With the served slots 8 and 14, no planned item may land in the "day3" slot.
    for (AdhkarPlan.Item it : AdhkarScheduler.plan(Host.app(), 7)) assertNotEquals("day3", it.slot);

    // Every stored item of category 27 must equal the served text exactly, so the multi-read
    // download must not cut or corrupt any part of it.
    for (String[] item : AdhkarContent.items(Host.app(), 27)) assertEquals(SERVED_TEXT, item[0]);
    AdhkarTest.fire("morning");
    Notification n = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(5100);
    // Notification 5100 must carry the whole served text, which stays under the 900-character
    // limit.
    assertEquals(SERVED_TEXT, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test public void aMissingOrBrokenBodyKeepsWhatIsStored() throws Exception {
    // First round: a good config (version 3, gap 20) and good content are stored, and the cached
    // file's size is recorded.
    SERVER.put("/api/adhkar/config", "{\"v\":3,\"ampm\":{\"gap\":20}}");
    SERVER.put("/data/adhkar.json", content());
    AdhkarConfig.sync(Host.app());
    AdhkarContent.refresh(Host.app());
    File cache = new File(Host.app().getFilesDir(), "adhkar.json");
    long size = cache.length();

    // Second round: both paths answer 404. Third round: the config is HTML and the content is
    // cut-off JSON. After both rounds the version, the gap, the cache size and the first item must
    // all be unchanged.
    SERVER.put("/api/adhkar/config", null);
    SERVER.put("/data/adhkar.json", null);
    AdhkarConfig.sync(Host.app());
    AdhkarContent.refresh(Host.app());
    SERVER.put("/api/adhkar/config", "<html>down</html>");
    SERVER.put("/data/adhkar.json", "{\"cats\":");
    AdhkarConfig.sync(Host.app());
    AdhkarContent.refresh(Host.app());
    assertEquals(3, AdhkarConfig.configVersion(Host.app()));
    assertEquals(20, AdhkarConfig.ampmGap(Host.app()));
    assertEquals(size, cache.length());
    assertEquals(SERVED_TEXT, AdhkarContent.items(Host.app(), 27).get(0)[0]);
  }

  @Test public void adsConfigSyncIsStoredAndTheBannerFollowsIt() throws Exception {
    MainActivity a = Host.launch();
    Host.idle(3_000);
    FrameLayout slot = a.findViewById(R.id.adSlot);
    SERVER.put("/api/app/ads", AdsTest.config());
    Host.bridge(a).setAdsAllowed(true);
    // The config is stored on the fetch thread before the banner's update is posted to the main one.
    Host.await(() -> AdsConfig.cached(a) != null && slot.getVisibility() == View.VISIBLE);
    // Idles another 100 ms and checks again, so a later main-thread task hiding the slot would
    // fail the test.
    Host.idle(100);
    assertEquals(View.VISIBLE, slot.getVisibility());
    assertTrue(slot.getChildAt(0) instanceof AdView);

    // Records the stored last_good value and clears checked_at before serving a failing
    // {"ok":false} reply. Toggling ads off and on then leads to a new fetch, and the check is that
    // last_good and the visible banner survive it.
    String stored = Host.app().getSharedPreferences("salah_ads", 0).getString("last_good", "");
    Host.app().getSharedPreferences("salah_ads", 0).edit().remove("checked_at").commit();
    SERVER.put("/api/app/ads", "{\"ok\":false}");
    Host.bridge(a).setAdsAllowed(false);
    Host.bridge(a).setAdsAllowed(true);
    Host.idle(0);
    // The fetch runs on its own thread in real time, so the test sleeps for real. Idling the
    // looper only before and after the sleep would not give that thread time to finish.
    Thread.sleep(2_000);
    Host.idle(100);
    assertEquals(stored, Host.app().getSharedPreferences("salah_ads", 0).getString("last_good", ""));
    assertEquals(View.VISIBLE, slot.getVisibility());
  }
}
