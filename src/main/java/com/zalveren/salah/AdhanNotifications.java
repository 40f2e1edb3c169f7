/*
 * Builds and posts this app's prayer-time and adhkar notifications. createChannels runs first on
 * every post path, so the target channel exists before notify is called. post and build turn a
 * prayer key into one alert that replaces the previous one. postAdhkar turns a slot name into a
 * title, a count, a day number and a variant, picks a text through AdhkarContent, and posts it
 * under a per-slot id. Failures of the prayer path are written to OpenTiming and reported through
 * a boolean result.
 */
package com.zalveren.salah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

/**
 * Prayer-time and adhkar notifications. Four channels — prayer alert, hissn reminder,
 * adhkar reminder, and a setup channel. Old channels from earlier builds are deleted,
 * since a channel's sound can't be changed once created.
 */
public final class AdhanNotifications {

    private AdhanNotifications() {}

    private static final String TAG = "AdhanNotifications";
    /**
     * One fixed id for every prayer alert, so a new alert replaces the one still in the shade
     * instead of stacking.
     */
    private static final int NOTIF_ID = 4201;

    public static final String CH_PRAYER = "prayer_alerts_v2";
    public static final String CH_REMINDERS = "hissn_reminders_v1";
    public static final String CH_ADHKAR = "adhkar_reminders_v2";
    public static final String CH_SETUP = "adhan_setup_v2";

    // Channel ids from earlier builds, deleted on every createChannels().
    private static final String[] RETIRED = {
        "adhan_sound",
        "adhan_playing",
        "prayer_alerts",
        "adhan_setup",
        "salah_reminders",
        "adhkar_reminders",
        "salah_reminders_v2",
    };

    /**
     * Linear lookup that relies on PrayerTimes.KEYS and PrayerTimes.NAMES being index-aligned; an
     * unknown or null key returns the generic fallback name.
     */
    public static String prayerName(String key) {
        for (int i = 0; i < PrayerTimes.KEYS.length; i++) {
            if (PrayerTimes.KEYS[i].equals(key)) return PrayerTimes.NAMES[i];
        }
        return "الصلاة";
    }

    public static void createChannels(Context context) {
        // Notification channels exist only from API 26, so older devices need no setup here.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Every failure is swallowed per id, so one bad delete cannot stop the remaining deletes
        // or the channel creation below.
        for (String id : RETIRED) {
            try { nm.deleteNotificationChannel(id); } catch (Throwable ignored) {}
        }

        // Channels are created only once: their settings are frozen as soon as they exist.
        Uri defaultSound = Settings.System.DEFAULT_NOTIFICATION_URI;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // Because an existing channel is left untouched, changing the sound, importance or
        // vibration here has no effect where the channel already exists; that needs a new id, with
        // the old one added to RETIRED.
        if (nm.getNotificationChannel(CH_PRAYER) == null) {
            NotificationChannel c = new NotificationChannel(CH_PRAYER,
                    "تنبيه وقت الصلاة",
                    NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("إشعار عند دخول وقت كل صلاة، بصوت الإشعار العادي من غير اهتزاز");
            c.setSound(defaultSound, attrs);
            c.enableVibration(false);
            // Clearing the pattern as well as disabling vibration keeps the channel silent on the
            // vibrator.
            c.setVibrationPattern(null);
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_REMINDERS) == null) {
            NotificationChannel c = new NotificationChannel(CH_REMINDERS,
                    "تذكيرات حصن الأذكار",
                    NotificationManager.IMPORTANCE_DEFAULT); // shade only, no heads-up
            c.setDescription("أذكار وتذكيرات من التطبيق، بنفس صوت الإشعار العادي من غير اهتزاز");
            c.setSound(defaultSound, attrs);
            c.enableVibration(false);
            c.setVibrationPattern(null);
            c.enableLights(true);
            c.setLightColor(0xFF22C55E);
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_ADHKAR) == null) {
            NotificationChannel c = new NotificationChannel(CH_ADHKAR,
                    "تذكيرات الأذكار",
                    NotificationManager.IMPORTANCE_DEFAULT); // shade only, no heads-up
            c.setDescription("تذكير بالأذكار في مواعيدها، بصوت الإشعار العادي من غير اهتزاز");
            c.setSound(defaultSound, attrs);
            c.enableVibration(false);
            c.setVibrationPattern(null);
            c.enableLights(true);
            c.setLightColor(0xFF22C55E);
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_SETUP) == null) {
            NotificationChannel c = new NotificationChannel(CH_SETUP,
                    "تنبيهات إعداد المنبه",
                    NotificationManager.IMPORTANCE_DEFAULT);
            c.setDescription("تذكير لو محتاج تسمح بالإشعارات أو تستثني البطارية، من غير اهتزاز");
            c.setSound(defaultSound, attrs);
            c.enableVibration(false);
            c.setVibrationPattern(null);
            nm.createNotificationChannel(c);
        }
    }

    /** Prayer alert notification for one prayer key. */
    public static Notification build(Context context, String prayerKey) {
        // The place from AlarmPlan wins; the saved preference is only a fallback, with null
        // treated as empty.
        SalahPrefs prefs = SalahPrefs.load(context);
        String city = AlarmPlan.place(context);
        if (city.isEmpty()) city = prefs.place == null ? "" : prefs.place;
        String name = prayerName(prayerKey);
        // An empty city drops the whole place suffix, so the text ends right after the prayer
        // name.
        String text = "حان الآن وقت صلاة " + name + (city.isEmpty() ? "" : " في " + city);
        return SalahNotif.content(context, CH_PRAYER, "صلاة " + name, text,
                "/times", "افتح المواقيت").build();
    }

    /** Whether the system will actually show this app's notifications. */
    public static boolean canPost(Context context) {
        try {
            // From API 33 the runtime permission must be granted on top of the app-level switch
            // checked below.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm != null && nm.areNotificationsEnabled();
        } catch (Throwable t) {
            // Any exception counts as not allowed, so callers never see a throw from this check.
            return false;
        }
    }

    /** Post the alert for one prayer; returns whether it showed. */
    public static boolean post(Context context, String prayerKey) {
        // Creating channels first ensures CH_PRAYER exists; otherwise the system would drop the
        // notification on API 26+.
        createChannels(context);
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            OpenTiming.note(context, "إشعار الصلاة " + prayerKey + ": false — مفيش خدمة إشعارات");
            return false;
        }
        // Each early return below writes its reason to OpenTiming, so a missed alert can be traced
        // afterwards.
        if (!canPost(context)) {
            Log.w(TAG, "prayer alert dropped: notifications are off for this app (" + prayerKey + ")");
            OpenTiming.note(context, "إشعار الصلاة " + prayerKey
                    + ": false — الإشعارات مقفولة للتطبيق");
            return false;
        }
        try {
            // notify can still throw even after canPost passes; that case is caught, logged and
            // returned as false.
            nm.notify(NOTIF_ID, build(context, prayerKey));
        } catch (Throwable t) {
            Log.w(TAG, "notify failed", t);
            OpenTiming.note(context, "إشعار الصلاة " + prayerKey
                    + ": false — notify رفض: " + t.getClass().getSimpleName());
            return false;
        }
        OpenTiming.note(context, "إشعار الصلاة " + prayerKey + ": true — اتعرض");
        return true;
    }

    // ===================== ADHKAR reminder notifications =====================

    /** slot → {title, reminder count}. */
    public static String[] slotInfo(String slot) {
        // The count is returned as a string and parsed back by postAdhkar. Null and unknown slots
        // fall through to the last default entry.
        if ("morning".equals(slot))
            return new String[]{"أذكار الصباح", String.valueOf(AdhkarContent.CAT_MORNING_EVENING)};
        if ("evening".equals(slot))
            return new String[]{"أذكار المساء", String.valueOf(AdhkarContent.CAT_MORNING_EVENING)};
        if ("night".equals(slot))
            return new String[]{"أذكار النوم", String.valueOf(AdhkarContent.CAT_SLEEP)};
        if ("day2".equals(slot)) return new String[]{"ذكر النهار", String.valueOf(AdhkarContent.CAT_TASBEEH)};
        if ("day3".equals(slot) || "day4".equals(slot)) return new String[]{"ذكر", String.valueOf(AdhkarContent.CAT_TASBEEH)};
        return new String[]{"ذكر الصباح", String.valueOf(AdhkarContent.CAT_TASBEEH)};
    }

    /** Post the reminder for a slot, if the adhkar settings allow it. */
    public static void postAdhkar(Context context, String slot) {
        // Only the scheduled path is gated by the user's adhkar settings; the preview entry point
        // skips this check.
        if (!AdhkarConfig.allows(context, slot)) return;
        postAdhkar(context, slot, false);
    }

    /** Post the morning reminder as a preview, regardless of the settings. */
    public static void postAdhkarPreview(Context context) {
        postAdhkar(context, "morning", true);
    }

    public static String slotSubtitle(String slot) {
        // Any slot name starting with "day" shares one subtitle; null falls through to the
        // default.
        if ("night".equals(slot)) {
            return "أذكار النوم";
        } else if (slot != null && slot.startsWith("day")) {
            return "فضل التسبيح والتحميد والتهليل والتكبير";
        }
        return "أذكار الصباح والمساء";
    }

    private static void postAdhkar(Context context, String slot, boolean preview) {
        createChannels(context);
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        String[] info = slotInfo(slot);
        int count = Integer.parseInt(info[1]);
        // Whole days since the epoch in UTC, so the chosen text changes at UTC midnight, not at
        // local midnight; for example 86,400,000 ms gives day 1.
        long day = System.currentTimeMillis() / (24L * 60 * 60 * 1000);
        int variant = 0;
        if (slot != null && slot.startsWith("day")) {
            // Day slots pick a different variant outside 05:00–19:00.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // The hour is local time. Hours 5 through 18 give variant 0; for example 19 or 4 gives
            // 1.
            variant = hour < 19 && hour >= 5 ? 0 : 1;
        }
        String[] pair = AdhkarContent.pick(context, count, day, variant);
        // A null pick posts an empty body rather than failing.
        String body = pair == null ? "" : pair[0];
        // Longer bodies keep the first 899 characters, trimmed, plus an ellipsis, so the result is
        // at most 900 characters.
        if (body.length() > 900) body = body.substring(0, 899).trim() + "…";
        int id;
        if (preview) {
            // A fixed preview id means repeated previews replace each other.
            id = 5199;
        } else {
            // One id per slot; unknown slots share the id after the last one.
            id = 5100 + AdhkarScheduler.SLOTS.length;
            // A null slot never matches, so it gets the shared fallback id.
            for (int i = 0; i < AdhkarScheduler.SLOTS.length; i++) {
                if (AdhkarScheduler.SLOTS[i].equals(slot)) id = 5100 + i;
            }
        }
        nm.notify(id, SalahNotif.content(context, CH_ADHKAR, info[0], body,
                "/adhkar", "افتح الأذكار", slotSubtitle(slot)).build());
    }
}
