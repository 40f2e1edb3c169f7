/*
 * Drives the notification permission flow, the settings shortcuts and page-posted notifications
 * through the bridge that MainActivity gives the page. Each test checks what Robolectric records:
 * started activities, dialogs and posted notifications. Host.started is called once right after
 * launch, so a later call lists only the starts caused by the test's own steps.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Notification permission, the settings screens, and the page's own notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

  /**
   * The first request returns "default" and only launches the system permission request. A denial,
   * fed back with request code 61, shows a dialog whose positive button opens this app's
   * notification settings.
   */
  @Test public void thePageAsksForPermissionAndADenialOffersTheSettings() {
    MainActivity a = Host.launch();
    Host.started(a);
    WebBridge bridge = Host.bridge(a);
    assertEquals("default", bridge.requestNotificationPermission());
    Host.idle(0);
    assertEquals(java.util.List.of(PackageManager.ACTION_REQUEST_PERMISSIONS), Host.started(a));

    a.onRequestPermissionsResult(61, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_DENIED});
    android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.idle(0);
    Intent settings = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(Host.app().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    // Once the system would show a rationale, the state is reported as "denied" rather than the
    // untouched "default"; after a grant it becomes "granted".
    shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
    assertEquals("denied", bridge.requestNotificationPermission());
    Host.grantNotifications();
    assertEquals("granted", bridge.requestNotificationPermission());
  }

  /**
   * Each of the three calls returns true and queues its start. One idle then shows them in call
   * order: app notification settings, application details, then SetupActivity.
   */
  @Test public void theSettingsScreensOpenFromThePage() {
    MainActivity a = Host.launch();
    Host.started(a);
    WebBridge bridge = Host.bridge(a);
    assertTrue(bridge.openNotificationSettings());
    assertTrue(bridge.openAppSettings());
    assertTrue(bridge.openSettings());
    Host.idle(0);
    assertEquals(java.util.List.of(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        SetupActivity.class.getName()), Host.started(a));
  }

  /**
   * Without permission the call returns false. The first call after a grant is posted on the
   * reminders channel, with the page path carried as "open_path" in its content intent. A repeat
   * within three seconds is refused, so exactly one notification exists.
   */
  @Test public void pageNotificationsNeedPermissionAndKeepThreeSecondsApart() throws Exception {
    WebBridge bridge = Host.bridge(Host.launch());
    String json = "{\"title\":\"ورد المساء\",\"body\":\"لا تنس أذكار المساء\",\"path\":\"/adhkar/evening\"}";
    assertFalse(bridge.notify(json));
    Host.grantNotifications();
    assertTrue(bridge.notify(json));
    assertFalse(bridge.notify(json));
    NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals(AdhanNotifications.CH_REMINDERS, n.getChannelId());
    assertEquals("ورد المساء", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("/adhkar/evening", Host.intent(n.contentIntent).getStringExtra("open_path"));
    assertEquals("افتح الأذكار", n.actions[0].title.toString());
    // A real sleep, not an idle, is what passes the three-second gap here. After it, even a JSON
    // holding only a title is accepted.
    Thread.sleep(3_000);
    assertTrue(bridge.notify("{\"title\":\"x\"}"));
  }
}
