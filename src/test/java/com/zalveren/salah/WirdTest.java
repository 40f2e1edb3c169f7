/*
 * Tests the daily wird reminder through the web bridge. setWirdReminder normalises and stores the
 * time, arms or cancels one alarm for WirdReminder.ACTION, and refuses an invalid time. When the
 * alarm fires, a notification opens the app's root page in wird mode, and the reminder stays
 * armed. A separate test notification is posted only when notification permission is granted.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The daily wird reminder. */
@RunWith(RobolectricTestRunner.class)
public class WirdTest {

  @Test public void theReminderIsStoredArmedAndPostsTheWirdCard() {
    Host.grantNotifications();
    WebBridge bridge = Host.bridge(Host.launch());
    // The padded " 9:5 " is accepted, trimmed and stored zero-padded as "09:05".
    assertTrue(bridge.setWirdReminder(" 9:5 ", true));
    assertEquals("{\"time\":\"09:05\",\"enabled\":true}", bridge.getWirdReminder());
    ScheduledAlarm al = Host.alarms(WirdReminder.ACTION).get(0);
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(al.triggerAtTime);
    assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(5, at.get(Calendar.MINUTE));
    // The first trigger is the next 09:05, so it falls after now and at most 86 400 000 ms (one
    // day) ahead.
    assertTrue(al.triggerAtTime > System.currentTimeMillis() && al.triggerAtTime <= System.currentTimeMillis() + 86_400_000L);

    shadowOf(Host.app().getSystemService(AlarmManager.class)).fireAlarm(al);
    Host.idle(0);
    Notification n = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(4201);
    assertEquals("wird_reminder", n.getChannelId());
    Intent tap = Host.intent(n.contentIntent);
    assertEquals("/", tap.getStringExtra("open_path"));
    assertTrue(tap.getBooleanExtra("wird", false));
    // After firing, exactly one alarm is scheduled for the action, neither none nor a duplicate.
    assertEquals(1, Host.alarms(WirdReminder.ACTION).size());
  }

  @Test public void aBadTimeIsRefusedAndOffCancelsTheAlarm() {
    WebBridge bridge = Host.bridge(Host.launch());
    assertTrue(bridge.setWirdReminder("21:30", true));
    // "24:00" is an out-of-range hour and "9" has no minutes. Both are refused, and a refused call
    // changes nothing, not even the enabled flag.
    assertFalse(bridge.setWirdReminder("24:00", false));
    assertFalse(bridge.setWirdReminder("9", false));
    assertEquals("{\"time\":\"21:30\",\"enabled\":true}", bridge.getWirdReminder());
    // A valid time with enabled false is accepted and cancels the alarm.
    assertTrue(bridge.setWirdReminder("21:30", false));
    assertTrue(Host.alarms(WirdReminder.ACTION).isEmpty());
  }

  @Test public void testNotificationPostsWhileOffButNotWithoutPermission() {
    WebBridge bridge = Host.bridge(Host.launch());
    shadowOf(Host.app()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    // No reminder is enabled in this test, so the result depends only on the notification
    // permission: false while it is denied, true once granted, with notification 4202 posted.
    assertFalse(bridge.testNotification());
    Host.grantNotifications();
    assertTrue(bridge.testNotification());
    assertNotNull(shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(4202));
  }
}
