/*
 * Shows the next prayer's name, its clock time in 12-hour form and the time remaining, on every
 * placed instance of this widget. A repeating broadcast alarm sends ACTION_TICK roughly each
 * minute; onReceive turns it into refreshAll, which redraws every instance through updateOne.
 * updateOne loads saved preferences, asks PrayerTimes for the next prayer and falls back to
 * placeholder text when none is known or loading fails. The alarm is set on enable and every
 * update and cancelled when the last widget is removed.
 */
package com.zalveren.salah;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Home-screen widget — the next prayer with a live countdown.
 * <p>
 * Data comes from {@link SalahPrefs} / {@link PrayerTimes}. The countdown has to tick while the
 * phone sits on the launcher, so a repeating alarm fires every minute and re-renders.
 * {@code onEnabled} / {@code onDisabled} start and stop that alarm along with the widget's
 * lifetime.
 */
public class NextPrayerWidget extends AppWidgetProvider {

    /** One-minute heartbeat; see the class note. */
    static final String ACTION_TICK = "com.zalveren.salah.action.WIDGET_TICK";
    /**
     * The tick PendingIntent is always built with this request code and action, so cancel in
     * onDisabled matches the alarm set by scheduleTick.
     */
    private static final int REQ_TICK = 9200;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) updateOne(ctx, mgr, id);
        // Scheduling again replaces the existing alarm because the PendingIntent is the same one.
        scheduleTick(ctx);
    }

    @Override
    public void onEnabled(Context ctx) {
        scheduleTick(ctx);
    }

    @Override
    public void onDisabled(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(tickIntent(ctx));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        super.onReceive(ctx, intent);
        // The base class dispatches the standard widget broadcasts first; only the tick action
        // adds the redraw.
        if (intent != null && ACTION_TICK.equals(intent.getAction())) refreshAll(ctx);
    }

    /** Re-renders every placed widget. */
    public static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName self = new ComponentName(ctx, NextPrayerWidget.class);
        for (int id : mgr.getAppWidgetIds(self)) updateOne(ctx, mgr, id);
    }

    private static PendingIntent tickIntent(Context ctx) {
        return PendingIntent.getBroadcast(ctx, REQ_TICK,
                new Intent(ctx, NextPrayerWidget.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void scheduleTick(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        // The first tick is aligned to the next whole minute: at 12:00:45.300 the offset is 60,000
        // − 45,300 = 14,700 ms.
        long minuteAlign = 60_000L - (now % 60_000L);
        try {
            // RTC does not wake a sleeping device, and repeating alarms are inexact on current
            // Android, so ticks may arrive late or be batched.
            am.setRepeating(AlarmManager.RTC, now + minuteAlign, 60_000L, tickIntent(ctx));
        } catch (Throwable ignored) {
        }
    }

    static void updateOne(Context ctx, AppWidgetManager mgr, int id) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_next_prayer);
        try {
            SalahPrefs p = SalahPrefs.load(ctx);
            // next[1] holds the display name and next[2] the prayer's epoch milliseconds; null
            // means no time is available.
            Object[] next = PrayerTimes.nextPrayer(p, System.currentTimeMillis());
            if (next == null) {
                v.setTextViewText(R.id.wName, "حصن الأذكار");
                v.setTextViewText(R.id.wTime, "--:--");
                v.setTextViewText(R.id.wLeft, "افتح التطبيق لتحديث المواقيت");
                v.setTextViewText(R.id.wPlace, "");
            } else {
                long whenMs = (Long) next[2];
                Calendar cal = Calendar.getInstance(
                        TimeZone.getTimeZone(p.tz != null && !p.tz.isEmpty() ? p.tz : "Africa/Cairo"));
                cal.setTimeInMillis(whenMs);
                int h = cal.get(Calendar.HOUR_OF_DAY);
                int m = cal.get(Calendar.MINUTE);
                // Hours 0 and 12 show as 12: 00:15 shows as 12:15 ص and 13:05 as 01:05 م.
                int h12 = h % 12 == 0 ? 12 : h % 12;
                String ap = h < 12 ? "ص" : "م";
                v.setTextViewText(R.id.wName, String.valueOf(next[1]));
                v.setTextViewText(R.id.wTime, two(h12) + ":" + two(m) + " " + ap);
                long leftMs = Math.max(0, whenMs - System.currentTimeMillis());
                // Remaining time is floored to minutes: 5,430,000 ms gives 1 hour 30 minutes, and
                // a time already passed shows 0 minutes.
                long hrs = leftMs / 3_600_000L, mins = (leftMs % 3_600_000L) / 60_000L;
                String left = hrs > 0
                        ? "باقي " + hrs + " ساعة و" + mins + " دقيقة"
                        : "باقي " + mins + " دقيقة";
                v.setTextViewText(R.id.wLeft, left);
                v.setTextViewText(R.id.wPlace, p.place != null ? p.place : "");
                // The place line is hidden when no place is stored, so it takes no space.
                v.setViewVisibility(R.id.wPlace,
                        (p.place != null && !p.place.isEmpty()) ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable t) {
            v.setTextViewText(R.id.wName, "حصن الأذكار");
            v.setTextViewText(R.id.wTime, "--:--");
            v.setTextViewText(R.id.wLeft, "افتح التطبيق لتحديث المواقيت");
        }
        // One tap opens the app.
        PendingIntent open = PendingIntent.getActivity(ctx, 9301,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Every render also re-binds the tap to open MainActivity, because each update replaces
        // the widget's views.
        v.setOnClickPendingIntent(R.id.wRoot, open);
        mgr.updateAppWidget(id, v);
    }

    private static String two(int n) {
        // Pads a single digit with a zero, giving the fixed hh:mm form.
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
