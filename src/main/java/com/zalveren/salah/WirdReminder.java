/*
 * Stores the daily wird reminder time and on/off flag in the "salah_native" prefs, computes the
 * next time it is due, and keeps a single wake-up alarm that fires WirdReceiver. set validates and
 * stores both values and then calls reschedule or cancel. reschedule always reads back from prefs,
 * so the stored values are the single source for the alarm. When the alarm fires, WirdReceiver
 * calls post and then reschedule, which chains one alarm per day. post creates the channel if
 * needed and checks only OS permission.
 */
package com.zalveren.salah;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The daily wird reminder.
 *
 * One daily alarm posts a single notification on the "wird_reminder" channel.
 *
 * Time + enabled state live in the "salah_native" prefs (keys "wird_time" / "wird_on"); the web app
 * writes them via the bridge. Notification permission is re-checked before posting.
 */
public final class WirdReminder {

  private WirdReminder() {}

  public static final String ACTION = "com.zalveren.salah.action.WIRD";

  /**
   * Request code shared by schedule and cancel; together with the fixed ACTION it makes both
   * address the same single alarm.
   */
  private static final int REQ_ALARM = 31415;
  /**
   * Scheduled and test notifications use separate ids, so a test neither replaces nor clears the
   * real one.
   */
  private static final int NOTIF_ID = 4201;
  private static final int NOTIF_ID_TEST = 4202;

  private static final String PREFS = "salah_native";
  private static final String KEY_TIME = "wird_time";
  private static final String KEY_ON = "wird_on";

  public static final String DEFAULT_TIME = "21:00";

  private static final String TAG = "WirdReminder";

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Current reminder time as zero-padded 24h "HH:mm" (defaults to 21:00). */
  public static String time(Context ctx) {
    try {
      // Stored values are normalized again on every read, so a bad stored value falls back to
      // 21:00 instead of breaking the alarm math.
      String t = prefs(ctx).getString(KEY_TIME, DEFAULT_TIME);
      String n = normalize(t);
      return n != null ? n : DEFAULT_TIME;
    } catch (Throwable t) {
      return DEFAULT_TIME;
    }
  }

  /** Wall-clock time of the next reminder: today at the set time if still ahead (2s grace), else tomorrow. */
  public static long nextAt(Context ctx) {
    String t = time(ctx);
    int hh = 21, mm = 0;
    // time() always returns normalized "HH:mm", so this parse normally succeeds; the catch leaves
    // the 21:00 fallback.
    try { int c = t.indexOf(':'); hh = Integer.parseInt(t.substring(0, c)); mm = Integer.parseInt(t.substring(c + 1)); }
    catch (Throwable ignored) { /* fall back to 21:00 */ }
    // Today's date in the device's default time zone, with the clock set to the reminder time.
    java.util.Calendar slot = java.util.Calendar.getInstance();
    slot.set(java.util.Calendar.HOUR_OF_DAY, hh);
    slot.set(java.util.Calendar.MINUTE, mm);
    slot.set(java.util.Calendar.SECOND, 0);
    slot.set(java.util.Calendar.MILLISECOND, 0);
    long at = slot.getTimeInMillis();
    // Example: set time 21:00. At 20:59:59 the slot is only 1 s ahead, within the 2 s grace, so it
    // moves to 21:00 tomorrow (a calendar day, so a clock change keeps the set time); at 20:50 it
    // stays today. This keeps an alarm that fires a little early from scheduling itself again for
    // the same slot.
    if (at <= System.currentTimeMillis() + 2000) {
      slot.add(java.util.Calendar.DAY_OF_MONTH, 1);
      at = slot.getTimeInMillis();
    }
    return at;
  }

  public static boolean enabled(Context ctx) {
    try {
      // Off by default until the web app turns it on through set.
      return prefs(ctx).getBoolean(KEY_ON, false);
    } catch (Throwable t) {
      return false;
    }
  }

  /** Normalizes "9:5", "09:05 " etc. to zero-padded "HH:mm"; null if invalid. */
  public static String normalize(String raw) {
    if (raw == null) return null;
    String s = raw.trim();
    int c = s.indexOf(':');
    // Rejects input with no colon (-1) or starting with a colon (0).
    if (c <= 0) return null;
    try {
      int h = Integer.parseInt(s.substring(0, c).trim());
      // "9:" throws here because the minute is empty, and the catch turns that into null.
      int m = Integer.parseInt(s.substring(c + 1).trim());
      if (h < 0 || h > 23 || m < 0 || m > 59) return null;
      // Example: " 9:5 " gives "09:05"; "24:00" and "12:60" fail the range check and give null.
      return (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Sets the reminder time and enabled flag, then schedules or cancels the single daily alarm.
   * Returns true if the time was valid and stored.
   */
  public static boolean set(Context ctx, String time, boolean on) {
    String t = normalize(time);
    // An invalid time returns false before any write, so the on/off value is not stored either.
    if (t == null) return false;
    try {
      prefs(ctx).edit().putString(KEY_TIME, t).putBoolean(KEY_ON, on).apply();
    } catch (Throwable e) {
      return false;
    }
    // Runs after the write because reschedule reads both time and flag back from prefs.
    if (on) reschedule(ctx); else cancel(ctx);
    return true;
  }

  private static PendingIntent intentFor(Context ctx) {
    Intent i = new Intent(ctx, WirdReceiver.class).setAction(ACTION);
    // Same component, action and request code each time, so FLAG_UPDATE_CURRENT reuses one
    // PendingIntent; a new schedule replaces the old alarm, and cancel matches it.
    return PendingIntent.getBroadcast(
        ctx, REQ_ALARM, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static void cancel(Context ctx) {
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am != null) am.cancel(intentFor(ctx));
    } catch (Throwable ignored) {
      // no-op
    }
  }

  /**
   * Schedules the next reminder if enabled, otherwise cancels it. Uses an exact alarm when allowed,
   * else an inexact one; a SecurityException on the first attempt falls back to the inexact alarm.
   */
  public static void reschedule(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    PendingIntent pi = intentFor(ctx);
    // When the reminder is off, reschedule cancels any pending alarm instead of setting one.
    if (!enabled(ctx)) {
      try {
        am.cancel(pi);
      } catch (Throwable ignored) {
        // no-op
      }
      return;
    }
    long at = nextAt(ctx);
    boolean exact = true;
    // Below API 31 exact alarms need no special permission; from 31 the app asks, and any error
    // counts as not allowed.
    if (Build.VERSION.SDK_INT >= 31) {
      exact = false;
      try {
        exact = am.canScheduleExactAlarms();
      } catch (Throwable ignored) {
        // treat as not allowed
      }
    }
    try {
      if (exact) {
        // The AllowWhileIdle forms let the alarm fire while the device is idling.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      } else {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
      }
      return;
    } catch (SecurityException e) {
      // fall through to the inexact alarm
    } catch (Throwable t) {
      Log.w(TAG, "schedule failed", t);
      return;
    }
    // Reached only after a SecurityException from the first attempt; any other error has already
    // returned.
    try {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } catch (Throwable t) {
      Log.w(TAG, "inexact schedule failed", t);
    }
  }

  private static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < 26) return;
    try {
      android.app.NotificationManager nm =
          (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Created only when absent, so an existing channel is left as it is.
      if (nm != null && nm.getNotificationChannel("wird_reminder") == null) {
        android.app.NotificationChannel ch = new android.app.NotificationChannel(
            "wird_reminder", "تذكير الورد اليومي", android.app.NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("إشعار واحد في اليوم بوقت الورد، بصوت الإشعار العادي من غير اهتزاز");
        ch.enableVibration(false);
        ch.setVibrationPattern(null);
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
      }
    } catch (Throwable ignored) {
      // no-op
    }
  }

  /**
   * Whether we're allowed to post notifications. This is OS permission only — distinct from the
   * wird_on setting.
   */
  public static boolean canPost(Context ctx) {
    // Below API 33 there is no runtime permission, so the app-level notification toggle decides.
    if (Build.VERSION.SDK_INT < 33) {
      return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    }
    try {
      return androidx.core.content.ContextCompat.checkSelfPermission(
          ctx, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Posts the reminder notification; tapping it opens the app. Does not check wird_on. When
   * {@code test} is true it uses a distinct notification id so it doesn't replace the scheduled one.
   */
  public static boolean post(Context ctx, boolean test) {
    try {
      // Channel is ensured before the permission check, so it exists even when posting is refused.
      ensureChannel(ctx);
      if (!canPost(ctx)) return false; // no OS permission -> can't surface anything

      Intent open = new Intent(ctx, MainActivity.class);
      open.setAction(Intent.ACTION_VIEW);
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      open.putExtra("open_path", "/");
      open.putExtra("wird", true);
      // Request code NOTIF_ID is used for both test and scheduled posts, so FLAG_UPDATE_CURRENT
      // keeps one tap intent with the same extras.
      PendingIntent tap = PendingIntent.getActivity(ctx, NOTIF_ID, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "wird_reminder")
          .setSmallIcon(R.drawable.ic_notif_wordmark)
          .setContentTitle("وقت وردك اليومي")
          .setContentText("وردك مستنيك النهاردة")
          .setAutoCancel(true)
          .setContentIntent(tap)
          .setCategory(NotificationCompat.CATEGORY_REMINDER)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      // Test posts use NOTIF_ID_TEST; posting again with the same id replaces the earlier
      // notification.
      NotificationManagerCompat.from(ctx).notify(test ? NOTIF_ID_TEST : NOTIF_ID, builder.build());
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "post failed", t);
      return false;
    }
  }
}
