package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Adhkar reminders, their plan, their text and their switches. */
@RunWith(RobolectricTestRunner.class)
public class AdhkarTest {

  @Before public void allowNotifications() {
    Host.grantNotifications();
  }

  static NotificationManager nm() {
    return Host.app().getSystemService(NotificationManager.class);
  }

  /** The texts of one category of the bundled assets/adhkar.json. */
  static List<String> texts(int cat) throws Exception {
    java.io.InputStream in = Host.app().getAssets().open("adhkar.json");
    JSONObject root = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    List<String> out = new ArrayList<>();
    for (int i = 0; i < root.getJSONArray("cats").length(); i++) {
      JSONObject c = root.getJSONArray("cats").getJSONObject(i);
      if (c.getInt("id") == cat) for (int j = 0; j < c.getJSONArray("items").length(); j++) {
        out.add(c.getJSONArray("items").getJSONObject(j).getString("t"));
      }
    }
    return out;
  }

  static void fire(String slot) {
    new AdhkarReceiver().onReceive(Host.app(), new Intent(AdhkarScheduler.ACTION).putExtra(AdhkarScheduler.EXTRA_SLOT, slot));
  }

  @Test public void theStateSwitchArmsAWeekOfRemindersByThePlan() {
    WebBridge bridge = Host.bridge(Host.launch());
    assertTrue(bridge.setAdhkarState("{\"enabled\":true}"));
    List<ScheduledAlarm> armed = Host.alarms(AdhkarScheduler.ACTION);
    List<AdhkarPlan.Item> plan = AdhkarScheduler.plan(Host.app(), 7);
    assertEquals(plan.size(), armed.size());
    assertEquals(plan.get(0).at, armed.get(0).triggerAtTime);
    assertEquals(plan.get(0).slot, Host.intent(armed.get(0).operation).getStringExtra(AdhkarScheduler.EXTRA_SLOT));
    for (AdhkarPlan.Item it : plan) {
      if (it.slot.equals("morning")) {
        SalahPrefs p = SalahPrefs.load(Host.app());
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(p.tz));
        c.setTimeInMillis(it.at);
        long fajr = PrayerTimes.times(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
            c.get(java.util.Calendar.DAY_OF_MONTH), p).get("fajr");
        assertEquals(fajr + 45 * 60_000L, it.at);
      }
    }

    assertTrue(bridge.setAdhkarState("{\"on\":false}"));
    assertTrue(Host.alarms(AdhkarScheduler.ACTION).isEmpty());
  }

  @Test public void aMorningReminderShowsACategory27TextAndOpensTheAdhkar() throws Exception {
    fire("morning");
    Notification n = shadowOf(nm()).getNotification(5100);
    assertEquals("أذكار الصباح", n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(texts(27).contains(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    assertEquals("أذكار الصباح والمساء", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
    assertEquals(AdhanNotifications.CH_ADHKAR, n.getChannelId());
    assertEquals("/adhkar", Host.intent(n.contentIntent).getStringExtra("open_path"));

    fire("night");
    assertTrue(texts(28).contains(shadowOf(nm()).getNotification(5106).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    fire("day2");
    assertTrue(texts(130).contains(shadowOf(nm()).getNotification(5102).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
  }

  @Test public void dayByDayThePicksGoThroughEveryItemOfACategory() throws Exception {
    java.util.Set<String> seen = new java.util.HashSet<>();
    for (long day = 0; day < 4; day++) seen.add(AdhkarContent.pick(Host.app(), 27, day)[0]);
    assertEquals(new java.util.HashSet<>(texts(27)), seen);
  }

  @Test public void theConfigSwitchesGateEachKind() throws Exception {
    AdhkarConfig.apply(Host.app(), new JSONObject().put("ampm", new JSONObject().put("on", false)));
    fire("morning");
    fire("night");
    assertNull(shadowOf(nm()).getNotification(5100));
    assertNotNull(shadowOf(nm()).getNotification(5106));

    AdhkarConfig.apply(Host.app(), new JSONObject().put("enabled", false));
    fire("night");
    assertEquals(1, shadowOf(nm()).getAllNotifications().size());
    assertTrue(Host.alarms(AdhkarScheduler.ACTION).isEmpty());
  }

  @Test public void thePreviewShowsOncePerInstall() {
    Host.launch();
    Host.idle(11_000);
    assertNotNull(shadowOf(nm()).getNotification(5199));
    nm().cancelAll();
    Host.launch();
    Host.idle(11_000);
    assertNull(shadowOf(nm()).getNotification(5199));
  }
}
