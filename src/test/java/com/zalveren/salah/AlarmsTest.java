/*
 * Tests that the bridge's setPrefs, setAlerts and setPrayerAlarms calls arm AlarmManager alarms
 * carrying AdhanScheduler's actions. The alarms are read back through Host.alarms and each saved
 * intent's prayer extra. Each test launches a fresh MainActivity. The last test checks the
 * foreground poll, which evaluates script in the page while the activity is resumed and stops once
 * it is paused.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The page's settings, alert switches and alarm plan arm the prayer alarms. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

  /**
   * The prayer extras of the armed adhan alarms, in the order the alarm shadow lists them, with
   * duplicates kept.
   */
  static List<String> prayers() {
    List<String> out = new ArrayList<>();
    for (ScheduledAlarm al : Host.alarms(AdhanScheduler.ACTION_ADHAN)) out.add(Host.intent(al.operation).getStringExtra("prayer"));
    return out;
  }

  /**
   * The date is advanced first, then the hour is set and smaller fields are zeroed in Cairo time.
   * For example, hour 12 gives tomorrow at 12:00:00.000 Cairo as epoch millis, a time always in
   * the future.
   */
  static long tomorrowAt(int hour) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
    c.add(Calendar.DAY_OF_MONTH, 1);
    c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  @Test public void newSettingsArmAWeekOfAlarmsAtTheirTimes() {
    WebBridge bridge = Host.bridge(Host.launch());
    assertTrue(bridge.setPrefs("{\"tz\":\"Asia/Riyadh\",\"lat\":21.4225,\"lon\":39.8262,\"method\":\"MAKKAH\"}"));
    List<ScheduledAlarm> armed = Host.alarms(AdhanScheduler.ACTION_ADHAN);
    // Five prayers a day over about a week: between 30 and 35 alarms.
    assertTrue(armed.size() >= 30 && armed.size() <= 35);
    Object[] next = PrayerTimes.nextPrayer(SalahPrefs.load(Host.app()), System.currentTimeMillis());
    ScheduledAlarm first = armed.get(0);
    // The earliest alarm is found by scanning, since the list order is not relied on.
    for (ScheduledAlarm al : armed) if (al.triggerAtTime < first.triggerAtTime) first = al;
    // nextPrayer's array carries the prayer name at index 0 and its time in millis at index 2.
    assertEquals(next[2], first.triggerAtTime);
    assertEquals(next[0], Host.intent(first.operation).getStringExtra("prayer"));
    Set<Integer> codes = new HashSet<>();
    // Set.add returns false on a repeat, so every alarm must have its own request code.
    // PendingIntents with the same action and code would otherwise match each other.
    for (ScheduledAlarm al : armed) assertTrue(codes.add(shadowOf(al.operation).getRequestCode()));
    // Exactly one refresh alarm sits beside the prayer alarms.
    assertEquals(1, Host.alarms(AdhanScheduler.ACTION_REFRESH).size());
  }

  @Test public void aSwitchedOffPrayerArmsNoAlarm() {
    WebBridge bridge = Host.bridge(Host.launch());
    assertTrue(bridge.setAlerts("{\"fajr\":false,\"isha\":true}"));
    assertFalse(prayers().contains("fajr"));
    assertTrue(prayers().contains("isha"));
  }

  @Test public void aPlanArmsItsOwnAlarmsByPrayerAndARejectedPlanChangesNothing() {
    WebBridge bridge = Host.bridge(Host.launch());
    long dhuhr = tomorrowAt(12), asr = tomorrowAt(15);
    // Plan keys are capitalised, but the armed extras and the stored adjustments use lowercase
    // ("dhuhr", "fajr").
    assertTrue(bridge.setPrayerAlarms("{\"place\":\"القاهرة\",\"tz\":\"Africa/Cairo\",\"adj\":{\"Fajr\":1},"
        + "\"alarms\":[{\"k\":\"Dhuhr\",\"n\":\"الظهر\",\"at\":" + dhuhr + "},{\"k\":\"Asr\",\"at\":" + asr + "},"
        + "{\"k\":\"Fajr\",\"at\":1000}]}"));
    Set<Integer> codes = new HashSet<>();
    for (ScheduledAlarm al : Host.alarms(AdhanScheduler.ACTION_ADHAN)) {
      if (al.triggerAtTime == dhuhr) assertEquals("dhuhr", Host.intent(al.operation).getStringExtra("prayer"));
      if (al.triggerAtTime == dhuhr || al.triggerAtTime == asr) codes.add(shadowOf(al.operation).getRequestCode());
    }
    // Dhuhr and Asr get request codes 211 and 212.
    assertEquals(Set.of(211, 212), codes);
    assertEquals(1.0, SalahPrefs.load(Host.app()).adjOf("fajr"), 0);

    int before = Host.alarms(AdhanScheduler.ACTION_ADHAN).size();
    // Text that is not JSON is rejected and leaves the armed alarms as they were.
    assertFalse(bridge.setPrayerAlarms("not json"));
    assertEquals(before, Host.alarms(AdhanScheduler.ACTION_ADHAN).size());
    // An empty plan is accepted and disarms every adhan alarm.
    assertTrue(bridge.setPrayerAlarms("{\"alarms\":[]}"));
    assertTrue(Host.alarms(AdhanScheduler.ACTION_ADHAN).isEmpty());
  }

  @Test public void theForegroundPollSendsThePagePrefsEveryTwentySeconds() {
    ActivityController<MainActivity> c = Host.start(IntentTest.main());
    WebView view = c.get().getBridge().getWebView();
    Host.idle(1_000);
    // "0" is evaluated as a marker, so any later script replaces it as the last one evaluated.
    view.evaluateJavascript("0", null);
    Host.idle(19_500);
    // 1 s plus 19.5 s is past 20 s, so the poll reading salah_prefs_v1 has run.
    assertTrue(Host.web(c.get()).getLastEvaluatedJavascript().contains("salah_prefs_v1"));
    c.pause();
    Host.idle(100);
    view.evaluateJavascript("0", null);
    // After pause, 40 s pass and the marker is still the last script, so the poll did not run.
    Host.idle(40_000);
    assertEquals("0", Host.web(c.get()).getLastEvaluatedJavascript());
  }
}
