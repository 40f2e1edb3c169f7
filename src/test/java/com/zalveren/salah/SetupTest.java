/*
 * Checks SetupActivity. Its status lines follow notification permission, exact-alarm ability,
 * battery-optimisation exemption and install permission, and they are re-read on resume. Each
 * button launches its own system screen. Done marks the screen seen and arms the adhan alarms.
 * Seven taps on the next-prayer line open the timing report with a share button.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The setup screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

  /**
   * Returns the text currently shown by the TextView with the given id.
   */
  static String text(SetupActivity s, int id) {
    return ((TextView) s.findViewById(id)).getText().toString();
  }

  /**
   * Device state is set before the activity is built because the statuses are read then; later
   * changes show only after pause and resume.
   */
  @Test public void statusesFollowTheSettingsAndEachButtonOpensItsScreen() {
    shadowOf(Host.app()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    shadowOf(Host.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(Host.app().getPackageName(), true);
    shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(false);
    ActivityController<SetupActivity> c = Robolectric.buildActivity(SetupActivity.class).setup();
    SetupActivity s = c.get();

    assertEquals("مش مسموح", text(s, R.id.tvNotifStatus));
    assertEquals(s.getColor(R.color.salahi_warn), ((TextView) s.findViewById(R.id.tvNotifStatus)).getCurrentTextColor());
    assertEquals("مش مفعّل", text(s, R.id.tvExactStatus));
    assertEquals("مستثنى", text(s, R.id.tvBatteryStatus));
    assertEquals("مفعّل", text(s, R.id.tvDhikrStatus));
    assertEquals("ذكر الساعة ٠٩:٠٠، ١٥:٠٠ و٢١:٠٠، حسب التوقيت اللي وصلك من الموقع.", text(s, R.id.tvDhikrDetail));
    assertEquals("أذكار الصباح والمساء بعد الفجر والعصر بـ٤٥ دقيقة.", text(s, R.id.tvAmpmDetail));
    assertEquals("مش مسموح", text(s, R.id.tvInstallStatus));
    // The pattern needs: any text, " · ", a one- or two-digit hour, a colon, two-digit minutes, a
    // space, one of the two bracketed characters, " · ", then the remainder.
    assertTrue(text(s, R.id.tvNext).matches(".+ · \\d{1,2}:\\d\\d [صم] · باقي .+"));

    // Four clicks give four starts in click order: the notification button requests the
    // permission, and the other three open their Settings actions.
    s.findViewById(R.id.btnNotif).performClick();
    s.findViewById(R.id.btnExact).performClick();
    s.findViewById(R.id.btnBattery).performClick();
    s.findViewById(R.id.btnInstall).performClick();
    assertEquals(java.util.List.of("android.content.pm.action.REQUEST_PERMISSIONS", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), Host.started(s));

    Host.grantNotifications();
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // After pause and resume the notification status turns to the accent colour and exact alarms
    // read as enabled.
    c.pause().resume();
    assertEquals("مسموح", text(s, R.id.tvNotifStatus));
    assertEquals(s.getColor(R.color.salahi_accent), ((TextView) s.findViewById(R.id.tvNotifStatus)).getCurrentTextColor());
    assertEquals("مفعّل", text(s, R.id.tvExactStatus));
  }

  /**
   * Done finishes the activity, sets setup_seen in the "salah_native" prefs and leaves at least
   * one ACTION_ADHAN alarm scheduled.
   */
  @Test public void doneMarksTheScreenSeenAndArmsTheAlarms() {
    SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
    s.findViewById(R.id.btnDone).performClick();
    assertTrue(s.isFinishing());
    assertTrue(Host.app().getSharedPreferences("salah_native", 0).getBoolean("setup_seen", false));
    assertFalse(Host.alarms(AdhanScheduler.ACTION_ADHAN).isEmpty());
  }

  /**
   * The note is written before the activity exists, so the report must include it. Six taps show
   * nothing; the seventh shows the dialog, whose neutral button starts a chooser wrapping a send
   * intent that carries the report text.
   */
  @Test public void sevenQuickTapsOnTheNextPrayerShowTheTimingReportToShare() {
    OpenTiming.note(Host.app(), "سطر قياس");
    SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
    for (int i = 0; i < 6; i++) s.findViewById(R.id.tvNext).performClick();
    assertNull(ShadowDialog.getLatestDialog());
    s.findViewById(R.id.tvNext).performClick();
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("سطر قياس"));
    d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    Host.idle(0);
    Intent chooser = shadowOf(s).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("سطر قياس"));
  }
}
