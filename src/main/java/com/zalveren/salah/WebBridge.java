/*
 * Exposes native features to the web app's JavaScript through @JavascriptInterface methods, which
 * the WebView calls on a background thread rather than the UI thread. Each method wraps its work
 * in try/catch and reports failure as false, "" or a fixed fallback string, so a native error
 * never reaches the page as an exception. Most calls either forward to the hosting MainActivity or
 * load, change and save shared state through SalahPrefs, AlarmPlan, WirdReminder, QuranMedia,
 * AdhkarConfig or Downloads and then reschedule the matching alarms. Activity starts and
 * permission prompts are posted to the main looper. The file save must be driven in order:
 * saveBegin, any number of saveChunk calls, then saveEnd.
 */
package com.zalveren.salah;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * JavaScript bridge exposed to the web app's WebView.
 *
 * Every method is best-effort: if anything throws, it returns false (or a fallback value) and the
 * WebView carries on as normal.
 *
 * UI work (startActivity) is posted to the main thread.
 */
public class WebBridge {

  private static final String TAG = "WebBridge";

  /**
   * Application context, used for prefs, alarms and system services; because it is not an activity
   * context, activities started from it need FLAG_ACTIVITY_NEW_TASK.
   */
  private final Context ctx;
  private final MainActivity act; // UI host (updater, ads, permission prompts)
  /**
   * Bridge calls arrive off the UI thread, so startActivity and the permission prompt are posted
   * through this main-looper handler.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Wall-clock milliseconds of the last notification notify posted; starting at 0 lets the first
   * call pass the 3-second limit.
   */
  private long lastNotifyAt = 0L;

  public WebBridge(MainActivity activity) {
    act = activity;
    ctx = activity.getApplicationContext();
  }

  /** Stores the alarm plan sent by the web app and reschedules the prayer alarms from it. */
  @JavascriptInterface
  public boolean setPrayerAlarms(String json) {
    try {
      // save decides whether the message is accepted; on rejection nothing is rescheduled and the
      // caller gets false.
      if (!AlarmPlan.save(ctx, json)) {
        Log.w(TAG, "setPrayerAlarms: message rejected");
        return false;
      }
      // Reloads the stored plan instead of reusing the raw JSON, then copies it into SalahPrefs
      // and saves that before AdhanScheduler.reschedule runs; the widget refresh comes last.
      AlarmPlan plan = AlarmPlan.load(ctx);
      if (plan != null) plan.toPrefs(SalahPrefs.load(ctx)).save(ctx);
      AdhanScheduler.reschedule(ctx);
      NextPrayerWidget.refreshAll(ctx);
      // Logs 0 alarms when load returned null, even though save succeeded.
      Log.i(TAG, "setPrayerAlarms: " + (plan == null ? 0 : plan.alarms.size()) + " alarms");
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "setPrayerAlarms failed", t);
      return false;
    }
  }

  /** Installed versionCode. */
  @JavascriptInterface
  public int versionCode() {
    return Updater.installedCode(ctx);
  }

  /** Starts an update for the given tag, verified against the given sha256. */
  @JavascriptInterface
  public boolean updateWithSha(String tagName, String sha256) {
    try {
      MainActivity a = act;
      // Null tag or hash become "" before reaching the activity; true means only that the request
      // was forwarded without throwing.
      if (a != null) a.startUpdate(tagName == null ? "" : tagName, sha256 == null ? "" : sha256);
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "updateWithSha failed", t);
      return false;
    }
  }

  /** Starts an update for the given tag. */
  @JavascriptInterface
  public boolean update(String tagName) {
    try {
      MainActivity a = act;
      if (a != null) a.startUpdate(tagName == null ? "" : tagName);
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "update failed", t);
      return false;
    }
  }

  /** Runtime gate for ad loading, reported by the web app. */
  @JavascriptInterface
  public boolean setAdsAllowed(boolean allowed) {
    try {
      MainActivity a = act;
      // Returns true once forwarded; the activity's handling of the flag is not reported back.
      if (a != null) a.setAdsAllowed(allowed);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** The device's Settings.Secure ANDROID_ID, or "" if it can't be read. */
  @JavascriptInterface
  public String deviceId() {
    try {
      MainActivity a = act;
      if (a == null) return "";
      // Reads ANDROID_ID through the activity's ContentResolver; a null result becomes "" so the
      // page always gets a string.
      String aid = android.provider.Settings.Secure.getString(a.getContentResolver(),
          android.provider.Settings.Secure.ANDROID_ID);
      return aid != null ? aid : "";
    } catch (Throwable t) {
      return "";
    }
  }

  /** Forwards an ad event name to the activity. */
  @JavascriptInterface
  public boolean adEvent(String name) {
    try {
      MainActivity a = act;
      if (a != null) a.onAdEvent(name);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Native ad-slot placement for a named slot. */
  @JavascriptInterface
  public boolean adNativeSlot(String slot, int top, int height) {
    try {
      MainActivity a = act;
      if (a != null) a.onAdNativeSlot(slot, top, height);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Native ad-slot teardown for a named slot. */
  @JavascriptInterface
  public boolean adNativeHidden(String slot) {
    try {
      MainActivity a = act;
      if (a != null) a.onAdNativeHidden(slot);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /* Overloads without a slot name. */
  @JavascriptInterface
  public boolean adNativeSlot(int top, int height) {
    try {
      MainActivity a = act;
      // Same forwarding as the named-slot overload; the page chooses which one to call by argument
      // count.
      if (a != null) a.onAdNativeSlot(top, height);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  @JavascriptInterface
  public boolean adNativeHidden() {
    try {
      MainActivity a = act;
      if (a != null) a.onAdNativeHidden();
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Sets the daily wird reminder time and on/off state. */
  @JavascriptInterface
  public boolean setWirdReminder(String time, boolean on) {
    try {
      // False here means WirdReminder.set rejected the time or could not write it; a thrown error
      // is logged and also reported as false.
      return WirdReminder.set(ctx, time, on);
    } catch (Throwable t) {
      Log.w(TAG, "setWirdReminder failed", t);
      return false;
    }
  }

  /** Current wird reminder settings (time + on/off) for the web app. */
  @JavascriptInterface
  public String getWirdReminder() {
    try {
      org.json.JSONObject o = new org.json.JSONObject();
      o.put("time", WirdReminder.time(ctx));
      o.put("enabled", WirdReminder.enabled(ctx));
      return o.toString();
    } catch (Throwable t) {
      // Fallback mirrors WirdReminder's own defaults, 21:00 and off, so the page still gets
      // parseable JSON.
      return "{\"time\":\"21:00\",\"enabled\":false}";
    }
  }

  /**
   * Whether notifications can be posted. If not, asks the activity to request the permission and
   * reports the current state. Returns granted|denied|default.
   */
  @JavascriptInterface
  public String requestNotificationPermission() {
    try {
      // Already allowed: reports granted without prompting.
      if (WirdReminder.canPost(ctx)) return "granted";
      final MainActivity a = act;
      if (a != null) {
        // The prompt runs later on the main thread, so the value returned below is the state
        // before the user answers it.
        main.post(() -> {
          try { a.requestNotifPermissionNow(); } catch (Throwable ig) { /* no-op */ }
        });
      }
      return notificationState();
    } catch (Throwable t) { return "denied"; }
  }

  /** Why posting notifications is blocked: denied vs default. */
  private String notificationState() {
    try {
      // On API 33 and up the activity's rationale flag picks the answer: true gives "denied",
      // false gives "default".
      if (Build.VERSION.SDK_INT >= 33) {
        MainActivity a = act;
        return (a != null && a.shouldShowRationale()) ? "denied" : "default";
      }
      // Below API 33 there is no runtime permission, so the system notification toggle alone
      // decides granted or denied.
      return androidx.core.app.NotificationManagerCompat.from(ctx).areNotificationsEnabled()
          ? "granted" : "denied";
    } catch (Throwable t) { return "default"; }
  }

  /** Posts a test notification so the user can confirm delivery. Ignores the on/off setting. */
  @JavascriptInterface
  public boolean testNotification() {
    // Passes test=true so the reminder uses its separate test id; WirdReminder.post never reads
    // the on/off setting.
    try { return WirdReminder.post(ctx, true); } catch (Throwable t) { return false; }
  }

  /** Asks the activity to repair a stuck load. */
  @JavascriptInterface
  public boolean repairLoading() {
    try {
      MainActivity a = act;
      // Only a missing activity makes this false without an exception.
      if (a == null) return false;
      a.repairLoading();
      return true;
    } catch (Throwable t) { Log.w(TAG, "repairLoading failed", t); return false; }
  }

  /** Quran audio media update from the web app. */
  @JavascriptInterface
  public boolean mediaUpdate(String json) {
    try {
      MainActivity a = act;
      // The activity is told first; malformed JSON then throws in the JSONObject constructor after
      // that call, so the result is false but the notice was already sent.
      if (a != null) a.onMediaUpdateArrived();
      QuranMedia.update(ctx, new org.json.JSONObject(json));
      return true;
    } catch (Throwable t) { Log.w(TAG, "mediaUpdate failed", t); return false; }
  }

  /**
   * Read-only diagnostics for the media player/notification: installed version, notification
   * permission, QuranMedia state, web environment and channel importance.
   */
  @JavascriptInterface
  public String mediaDebug() {
    try {
      org.json.JSONObject o = new org.json.JSONObject();
      // These stay 0 and "" if the package lookup fails, so the rest of the report is still
      // produced.
      int vc = 0; String vn = "";
      try {
        android.content.pm.PackageInfo pi = ctx.getPackageManager()
            .getPackageInfo(ctx.getPackageName(), 0);
        vc = pi.versionCode; vn = pi.versionName;
      } catch (Throwable ignored) { /* no-op */ }
      o.put("vc", vc);
      o.put("vn", vn);
      // Uses the same rules as requestNotificationPermission, without prompting.
      o.put("notif", WirdReminder.canPost(ctx) ? "granted" : notificationState());
      o.put("updates", QuranMedia.updateCount());
      long lastU = QuranMedia.lastUpdateAt();
      // Milliseconds since the last media update, e.g. last update 10,000 ms before now gives
      // 10000; -1 when no update was ever recorded (lastU <= 0).
      o.put("lastUpdateAgo", lastU <= 0 ? -1 : (System.currentTimeMillis() - lastU));
      o.put("service", QuranMedia.serviceStarted());
      o.put("playing", QuranMedia.playing());
      o.put("surah", QuranMedia.surah());
      o.put("env", MainActivity.envJson());
      o.put("channel", channelState());
      // Re-capture the env for the next debug read.
      try { MainActivity a = act; if (a != null) a.probeEnv(); } catch (Throwable ignored) { /* no-op */ }
      return o.toString();
    } catch (Throwable t) { return "{\"error\":\"debug failed\"}"; }
  }

  /** The playback notification channel's importance. */
  private String channelState() {
    try {
      // Notification channels exist only from API 26.
      if (Build.VERSION.SDK_INT < 26) return "n/a";
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return "no-manager";
      // "missing" means the quran_playback channel has not been created yet.
      android.app.NotificationChannel ch = nm.getNotificationChannel("quran_playback");
      return ch == null ? "missing" : ("importance=" + ch.getImportance());
    } catch (Throwable t) { return "error"; }
  }

  /** Clears the media notification state. */
  @JavascriptInterface
  public boolean mediaClear() {
    try { QuranMedia.clear(ctx); return true; } catch (Throwable t) {
      Log.w(TAG, "mediaClear failed", t); return false;
    }
  }

  /** Opens this app's notification settings (app details page before API 26). */
  @JavascriptInterface
  public boolean openNotificationSettings() {
    try {
      Intent i = new Intent();
      // API 26 and up can open the app's notification settings page directly; older versions fall
      // back to the app details page.
      if (Build.VERSION.SDK_INT >= 26) {
        i.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
      } else {
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(android.net.Uri.parse("package:" + ctx.getPackageName()));
      }
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Starts directly on the calling bridge thread, unlike open(), which posts to the main
      // looper.
      ctx.startActivity(i);
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "openNotificationSettings failed", t);
      return false;
    }
  }

  /** Sets the splash's secondary line — pass "" to clear. */
  @JavascriptInterface
  public boolean setSplashTag(String tag) {
    try {
      MainActivity a = act;
      if (a != null) a.setSplashTag(tag == null ? "" : tag);
      return true;
    } catch (Throwable t) { return false; }
  }

  /** Opens the credits screen. */
  @JavascriptInterface
  public boolean credits() {
    try { MainActivity a = act; if (a != null) a.openCredits(); return true; } catch (Throwable t) {
      Log.w(TAG, "credits failed", t); return false; }
  }

  /** Posts a test adhan via MainActivity.postTestAdhan; true if it was posted. */
  @JavascriptInterface
  public boolean testAdhan() {
    try {
      MainActivity a = act;
      // False when there is no activity or postTestAdhan reports it did not post.
      return a != null && a.postTestAdhan();
    } catch (Throwable t) { Log.w(TAG, "testAdhan failed", t); return false; }
  }

  /** Saves the web-owned preferences and reschedules the adhan alarms. */
  @JavascriptInterface
  public boolean setPrefs(String json) {
    try {
      // Malformed JSON throws here, before any prefs are loaded, so nothing is saved or
      // rescheduled.
      org.json.JSONObject o = new org.json.JSONObject(json);
      SalahPrefs p = SalahPrefs.load(ctx);
      p.applyJson(o);
      p.save(ctx);
      // Runs after save so the scheduler sees the new preferences.
      AdhanScheduler.reschedule(ctx);
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "setPrefs failed", t);
      return false;
    }
  }

  /** Called when the web app reports it is ready. */
  @JavascriptInterface
  public boolean ready() {
    try {
      // Only logs; the return value carries no state.
      Log.i(TAG, "web app reported ready");
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Open Android's app-info page. */
  @JavascriptInterface
  public boolean openAppSettings() {
    try {
      return open(new Intent(
          android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          android.net.Uri.parse("package:" + ctx.getPackageName())));
    } catch (Throwable t) {
      Log.w(TAG, "openAppSettings failed", t);
      return false;
    }
  }

  /** Open the Salah settings screen. */
  @JavascriptInterface
  public boolean openSettings() {
    // Relies on open() for error handling; open() returns true as soon as the start is posted.
    return open(new Intent(ctx, SetupActivity.class));
  }

  /**
   * Adds NEW_TASK, which the application context needs, then posts the start to the main thread; a
   * failing startActivity is only logged there, after true has already been returned.
   */
  private boolean open(final Intent intent) {
    try {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      main.post(new Runnable() {
        @Override
        public void run() {
          try {
            ctx.startActivity(intent);
          } catch (Throwable t) {
            Log.w(TAG, "startActivity failed", t);
          }
        }
      });
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "open failed", t);
      return false;
    }
  }

  /** Applies the adhan alert settings from the web app and reschedules the alarms. */
  @JavascriptInterface
  public boolean setAlerts(String json) {
    try {
      org.json.JSONObject o = new org.json.JSONObject(json);
      SalahPrefs p = SalahPrefs.load(ctx);
      p.applyAlerts(o);
      p.save(ctx);
      AdhanScheduler.reschedule(ctx);
      Log.i(TAG, "alerts updated");
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "setAlerts failed", t);
      return false;
    }
  }

  /**
   * Posts an adhkar reminder notification natively from a {title, body, path, action} payload.
   * Drops silently if permission is missing or the previous one was under 3 seconds ago.
   */
  @JavascriptInterface
  public boolean notify(String json) {
    try {
      // On API 33 and up a missing POST_NOTIFICATIONS grant ends the call before the JSON is
      // parsed; older versions skip this check.
      if (Build.VERSION.SDK_INT >= 33
          && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
      // Rate limit: at most one notification every 3 seconds.
      long now = System.currentTimeMillis();
      // Example: last post at 10,000 ms and now 12,500 gives 2,500 < 3000, so the call is dropped;
      // at 13,000 it goes through. lastNotifyAt is set only after a successful notify, so failed
      // calls never start the window.
      if (now - lastNotifyAt < 3000) return false;
      org.json.JSONObject o = new org.json.JSONObject(json);
      String title = o.optString("title", "");
      String body = o.optString("body", "");
      // Missing keys default to empty title and body and the "/adhkar" path.
      String path = o.optString("path", "/adhkar");
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return false;
      // Runs on every call, before the notification is built for the "hissn_reminders_v1" channel.
      AdhanNotifications.createChannels(ctx);
      String actionLabel = o.optString("action", "افتح الأذكار");
      NotificationCompat.Builder b = SalahNotif.content(ctx, "hissn_reminders_v1", title, body, path, actionLabel);
      // Id is now modulo 100000, e.g. now = 1700000123456 gives 23456. Consecutive reminders
      // therefore get different ids and stack, and ids repeat only after 100 seconds; the value
      // always fits in an int.
      nm.notify((int) (now % 100000), b.build());
      lastNotifyAt = now;
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "notify failed", t);
      return false;
    }
  }

  /** Sets the adhkar reminder on/off state and reschedules. */
  @JavascriptInterface
  public boolean setAdhkarState(String json) {
    try {
      org.json.JSONObject o = new org.json.JSONObject(json);
      // Read "enabled" when present, else fall back to "on"; both default to true.
      boolean on = o.has("enabled") ? o.optBoolean("enabled", true) : o.optBoolean("on", true);
      // Stored before AdhkarScheduler.reschedule runs, so the new state is already saved when
      // rescheduling starts.
      AdhkarConfig.setUserOn(ctx, on);
      AdhkarScheduler.reschedule(ctx);
      return true;
    } catch (Throwable t) {
      Log.w(TAG, "setAdhkarState failed", t);
      return false;
    }
  }

  // -------- file save --------
  // Streamed in three calls: begin → chunks → end.

  /** Starts a new file save with the given mime type and name. */
  @JavascriptInterface
  public String saveBegin(String mime, String name) {
    try {
      // Returns Downloads' own string; only a thrown error is replaced by the fixed message, so
      // the page must check the text it gets back.
      return Downloads.beginSave(ctx, name, mime);
    } catch (Throwable t) {
      Log.w(TAG, "saveBegin", t);
      return "مقدرناش نبدأ حفظ الملف";
    }
  }

  /** Appends one base64 chunk to the in-progress save. */
  @JavascriptInterface
  public String saveChunk(String base64) {
    try {
      // Each chunk is added to the save started by saveBegin; no context is passed here.
      return Downloads.appendSave(base64);
    } catch (Throwable t) {
      Log.w(TAG, "saveChunk", t);
      return "حصل خطأ وانت بتنقل الملف";
    }
  }

  /** Finishes the save and returns its JSON result. */
  @JavascriptInterface
  public String saveEnd() {
    try {
      // The catch returns a JSON object with ok=false, so the page can parse the result whether or
      // not saving failed.
      return Downloads.endSave(ctx);
    } catch (Throwable t) {
      Log.w(TAG, "saveEnd", t);
      return "{\"ok\":false,\"error\":\"مقدرناش نحفظ الملف\"}";
    }
  }

  /** Always 0: there is no native bar. */
  @JavascriptInterface
  public int barHeight() {
    // Constant 0 for the page's layout.
    return 0;
  }

}
