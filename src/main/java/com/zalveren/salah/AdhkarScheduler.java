/*
 * Turns the reminder plan into alarms. plan() computes local day starts and Fajr/Asr instants for
 * each day in the configured zone and passes them, with the AdhkarConfig settings, to
 * AdhkarPlan.build. reschedule() cancels every alarm in its request-code range, then arms one
 * alarm per planned item, using the item's position as the request-code offset. AdhkarReceiver
 * calls reschedule() on every fire, which keeps the window rolling forward. millisToNext() reads
 * the same plan for two days without touching the alarms.
 */
package com.zalveren.salah;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/** Weekly self-rescheduling of dhikr reminders (plan: AdhkarPlan). One
 *  alarm per reminder over the next 7 days, each with its own request
 *  code; on every fire the receiver re-arms the next week.
 *
 *  Days and prayer times are computed in the configured zone
 *  ({@link SalahPrefs#tz}, default Africa/Cairo). */
public final class AdhkarScheduler {
    private AdhkarScheduler() {}

    private static final String TAG = "AdhkarScheduler";
    public static final String ACTION = "com.zalveren.salah.action.ADHKAR";
    public static final String EXTRA_SLOT = "slot";
    /**
     * Request codes run from REQ_BASE to REQ_BASE + REQ_SPAN - 1; at most REQ_SPAN alarms are
     * armed, and cancelAll clears exactly this range.
     */
    private static final int REQ_BASE = 12000;
    private static final int REQ_SPAN = 80;
    private static final int DAYS_AHEAD = 7;

    /** All slot names a reminder can carry. */
    public static final String[] SLOTS = {AdhkarPlan.MORNING,
            AdhkarPlan.PERIODIC[0], AdhkarPlan.PERIODIC[1],
            AdhkarPlan.PERIODIC[2], AdhkarPlan.PERIODIC[3],
            AdhkarPlan.EVENING, AdhkarPlan.NIGHT};

    /**
     * PendingIntents are matched by request code and intent (action and component), not by extras,
     * so FLAG_UPDATE_CURRENT replaces the slot extra of an existing one with the same code. From
     * API 31 a mutability flag is required, and IMMUTABLE is given.
     */
    private static PendingIntent intentFor(Context ctx, int req,
                                           String slot) {
        return PendingIntent.getBroadcast(ctx, req,
                new Intent(ctx, AdhkarReceiver.class)
                        .setAction(ACTION).putExtra(EXTRA_SLOT, slot),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void fire(AlarmManager am, long at, PendingIntent pi) {
        try {
            // Below API 31, exact alarms need no permission; from 31 on, canScheduleExactAlarms
            // decides, and without it an inexact set() is used.
            boolean canExact = Build.VERSION.SDK_INT < 31
                    || am.canScheduleExactAlarms();
            if (!canExact) {
                am.set(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Throwable t) {
            // If the exact call throws, an inexact alarm is tried; if that also fails, this
            // reminder is not armed.
            try { am.set(AlarmManager.RTC_WAKEUP, at, pi); }
            catch (Throwable ignore) { /* no dhikr notify if truly denied */ }
        }
    }

    public static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancel the full request-code range.
        for (int i = 0; i < REQ_SPAN; i++) {
            try {
                // The slot extra chosen here need not match the armed one, since extras take no
                // part in matching.
                am.cancel(intentFor(ctx, REQ_BASE + i,
                        SLOTS[i % SLOTS.length]));
            } catch (Throwable ignore) { /* not scheduled */ }
        }
    }

    private static TimeZone zoneOf(Context ctx) {
        SalahPrefs p = SalahPrefs.load(ctx);
        // An unset zone falls back to Africa/Cairo, and TimeZone.getTimeZone gives GMT for an
        // unknown id.
        String tz = (p.tz == null || p.tz.isEmpty()) ? "Africa/Cairo" : p.tz;
        return TimeZone.getTimeZone(tz);
    }

    /**
     * Returns local midnight of the day containing nowMs in zone tz.
     */
    private static long startOfDay(TimeZone tz, long nowMs) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(nowMs);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Reminder plan for {@code days} days starting today, with day starts
     *  and prayer times computed in the configured zone. */
    static List<AdhkarPlan.Item> plan(Context ctx, int days) {
        SalahPrefs p = SalahPrefs.load(ctx);
        TimeZone tz = zoneOf(ctx);
        long now = System.currentTimeMillis();
        long todayStart = startOfDay(tz, now);

        long[] dayStarts = new long[days];
        long[] fajr = new long[days];
        long[] asr = new long[days];
        for (int d = 0; d < days; d++) {
            Calendar day = Calendar.getInstance(tz);
            day.setTimeInMillis(todayStart);
            day.add(Calendar.DAY_OF_MONTH, d); // calendar math: DST-safe date
            dayStarts[d] = day.getTimeInMillis(); // = that day's local midnight
            try {
                // Calendar months are 0-based, so the month passed on is MONTH + 1.
                LinkedHashMap<String, Long> pt = PrayerTimes.times(
                        day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                        day.get(Calendar.DAY_OF_MONTH), p);
                Long f = pt.get("fajr"), a = pt.get("asr");
                // A missing time stays 0, which AdhkarPlan.build treats as no Morning or Evening
                // reminder for that day.
                fajr[d] = (f == null) ? 0L : f;
                asr[d] = (a == null) ? 0L : a;
            } catch (Throwable t) {
                Log.w(TAG, "prayer times failed", t); // night slot still goes out
            }
        }
        return AdhkarPlan.build(now, days, dayStarts, fajr, asr,
                AdhkarConfig.adhkarGroupOn(ctx), AdhkarConfig.slots(ctx),
                AdhkarConfig.ampmOn(ctx), AdhkarConfig.ampmGap(ctx));
    }

    /** (Re)schedule the next week. Safe to call any time; it rebuilds. */
    public static void reschedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancelling first means no alarm from an earlier plan stays armed after a shorter plan,
        // or when reminders are disabled.
        cancelAll(ctx);
        // Nothing is scheduled while reminders are disabled.
        if (!AdhkarConfig.enabled(ctx)) return;

        long now = System.currentTimeMillis();
        long todayStart = startOfDay(zoneOf(ctx), now);
        List<AdhkarPlan.Item> plan = plan(ctx, DAYS_AHEAD);

        int armed = 0;
        // The plan is chronological, so the earliest REQ_SPAN items are armed; an item skipped by
        // the time check below still uses up its request code.
        for (int i = 0; i < plan.size() && i < REQ_SPAN; i++) {
            AdhkarPlan.Item it = plan.get(i);
            if (it.at <= now + 2_000L) continue;
            fire(am, it.at, intentFor(ctx, REQ_BASE + i, it.slot));
            armed++;
        }
        Log.i(TAG, "armed " + armed + " reminders (adhkar="
                + AdhkarConfig.adhkarGroupOn(ctx)
                + " slots=" + AdhkarConfig.slotsText(ctx)
                + " ampm=" + AdhkarConfig.ampmOn(ctx)
                + " gap=" + AdhkarConfig.ampmGap(ctx) + ")");
        // Log only ACTUAL schedule changes, not every call.
        String sig = AdhkarConfig.slotsText(ctx) + "|"
                + AdhkarConfig.adhkarGroupOn(ctx) + "|"
                + AdhkarConfig.ampmOn(ctx) + "|"
                + AdhkarConfig.ampmGap(ctx) + "|" + armed;
        // The armed count is part of the signature, so a change in the count alone also records a
        // new note.
        if (!sig.equals(AdhkarConfig.planSignature(ctx))) {
            AdhkarConfig.setPlanSignature(ctx, sig);
            OpenTiming.note(ctx, "تذكيرات الأذكار من الكونفيج (v"
                    + AdhkarConfig.configVersion(ctx) + "): الأذكار "
                    + (AdhkarConfig.adhkarGroupOn(ctx) ? "مفعّلة" : "متوقفة")
                    + " على الساعات " + AdhkarConfig.slotsText(ctx)
                    + " | الصباح والمساء "
                    + (AdhkarConfig.ampmOn(ctx) ? "مفعّلة" : "متوقفة")
                    + " بفارق " + AdhkarConfig.ampmGap(ctx) + " دقيقة | "
                    + "النهارده: " + AdhkarPlan.describe(plan, todayStart)
                    + " | اتظبط " + armed + " تذكير في الأسبوع");
        }
    }

    /** Delay (ms) from now to the next planned reminder within today and
     *  tomorrow, or -1 when there is none. Does not touch the alarms. */
    public static long millisToNext(Context ctx) {
        List<AdhkarPlan.Item> plan = plan(ctx, 2);
        long now = System.currentTimeMillis();
        long next = -1L;
        for (AdhkarPlan.Item it : plan) {
            // Takes the minimum over items strictly after now; for example, now 10:00 with items
            // at 12:00 and 15:30 returns 7,200,000 ms.
            if (it.at > now && (next < 0 || it.at < next)) {
                next = it.at;
            }
        }
        return next >= 0 ? next - now : -1L;
    }
}
