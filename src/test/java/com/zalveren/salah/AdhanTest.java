package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** A prayer alarm posts its notification; the page's test adhan. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {

  static NotificationManager notifications() {
    return Host.app().getSystemService(NotificationManager.class);
  }

  @Test public void aFiredAlarmPostsThePrayerThatOpensTheTimesAndRearms() {
    Host.grantNotifications();
    AdhanScheduler.reschedule(Host.app());
    ScheduledAlarm al = Host.alarms(AdhanScheduler.ACTION_ADHAN).get(0);
    String prayer = Host.intent(al.operation).getStringExtra("prayer");
    shadowOf(Host.app().getSystemService(AlarmManager.class)).fireAlarm(al);
    Host.idle(0);

    Notification n = shadowOf(notifications()).getNotification(4201);
    assertEquals("صلاة " + AdhanNotifications.prayerName(prayer), n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("حان الآن وقت صلاة " + AdhanNotifications.prayerName(prayer) + " في القاهرة",
        n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(AdhanNotifications.CH_PRAYER, n.getChannelId());
    assertEquals("/times", Host.intent(n.contentIntent).getStringExtra("open_path"));
    assertEquals("/times", Host.intent(n.actions[0].actionIntent).getStringExtra("open_path"));
    assertFalse(Host.alarms(AdhanScheduler.ACTION_ADHAN).isEmpty());
  }

  @Test public void testAdhanArmsATestAlarmOrSaysWhyNot() {
    MainActivity a = Host.launch();
    WebBridge bridge = Host.bridge(a);

    shadowOf(Host.app()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(bridge.testAdhan());
    Host.idle(0);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("الإشعارات مقفولة"));

    Host.grantNotifications();
    assertTrue(bridge.testAdhan());
    ScheduledAlarm test = null;
    for (ScheduledAlarm al : Host.alarms(AdhanScheduler.ACTION_ADHAN)) if (shadowOf(al.operation).getRequestCode() == 9500) test = al;
    assertTrue(Host.intent(test.operation).getBooleanExtra("test", false));
    assertNotNull(test.getAlarmClockInfo());
  }
}
