/*
 * Schedules prayer-time alarms through AlarmManager so that AdhanReceiver fires even when the app
 * is closed. reschedule first cancels every alarm on a fixed grid of request codes. It then
 * gathers future slots from the saved AlarmPlan, and from PrayerTimes for days the plan does not
 * cover. It sorts the slots, arms each one through alarmClock or exact, and finally arms a refresh
 * broadcast to BootReceiver shortly after next midnight. Each (day, prayer) pair has a fixed
 * request code, so every run replaces or cancels the same PendingIntents. scheduleTest and nextKey
 * use the same receiver path for a one-off test alarm.
 */
package com.zalveren.salah;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * جدولة الأذان بـ AlarmManager الأصلي لضمان العمل في الخلفية والتطبيق مغلق.
 *
 * يقرأ الخطة المضبوطة (AlarmPlan) عند توفرها، ويكمّل باقي الأيام القادمة بحساب
 * PrayerTimes. req ثابت لكل (يوم,صلاة) فإعادة الجدولة بتلغي نفس المنبهات وتضبطها من جديد.
 */
public final class AdhanScheduler {

    private static final String TAG = "AdhanScheduler";

    /**
     * The two actions separate a prayer alarm from the midnight refresh broadcast. EXTRA_PRAYER
     * carries a key from PrayerTimes.ALARM_KEYS or from the plan.
     */
    public static final String ACTION_ADHAN   = "com.zalveren.salah.action.ADHAN";
    public static final String ACTION_REFRESH = "com.zalveren.salah.action.REFRESH";
    public static final String EXTRA_PRAYER   = "prayer";

    // علامة منبه التجربة في الـ Intent.
    public static final String EXTRA_TEST = "test";

    // نتايج scheduleTest عشان الصفحة تعرض السبب بالظبط.
    public static final int TEST_OK         = 0; // المنبه اتضبط
    public static final int TEST_NO_NOTIF   = 1; // الإشعارات مقفولة للتطبيق
    public static final int TEST_NO_EXACT   = 2; // اتضبط بس inexact فممكن يتأجّل
    public static final int TEST_NO_ALARM   = 3; // ولا حتى inexact قدر يتضبط

    // نوع المنبه اللي اتضبط فعلاً — بيطلع في اللوج.
    static final int KIND_CLOCK   = 0; // setAlarmClock
    static final int KIND_EXACT   = 1; // setExactAndAllowWhileIdle
    static final int KIND_INEXACT = 2; // set() عادي — ممكن يتأجّل
    static final int KIND_NONE    = 3; // ولا حتى ده

    // req لكل (يوم,صلاة) من الخطة = REQ_PLAN + يوم*10 + ترتيب الصلاة؛
    // الحساب اليومي بيستخدم نفس الصيغة من غير REQ_PLAN.
    private static final int REQ_PLAN = 200;
    // عدد أيام الخطة اللي ليها أكواد req محجوزة.
    private static final int PLAN_DAYS = 5;
    /**
     * Daily codes are day*10+index, so seven days give codes 0..69, all below REQ_PLAN. Plan codes
     * run from 200 to 200+4*10+index. The ranges stay apart only while ALARM_KEYS has at most ten
     * entries.
     */
    private static final int DAYS_AHEAD = 7;        // أيام الحساب اليومي

    /**
     * These fixed codes sit far above both day grids, so the launcher, refresh and test intents
     * never match a prayer alarm.
     */
    private static final int REQ_SHOW = 9001, REQ_REFRESH = 9100, REQ_TEST = 9500;

    private AdhanScheduler() {}

    /**
     * A linear scan over ALARM_KEYS. The position becomes the units digit of a request code, and a
     * key that is not found gives 0.
     */
    private static int indexOf(String key) {
        for (int i = 0; i < PrayerTimes.ALARM_KEYS.length; i++)
            if (PrayerTimes.ALARM_KEYS[i].equals(key)) return i;
        return 0;
    }

    /**
     * PendingIntent matching uses the request code, action and component but ignores extras. A
     * repeat call with the same req therefore updates the existing intent through
     * FLAG_UPDATE_CURRENT, and cancelAll can rebuild the same intent in order to cancel it.
     */
    private static PendingIntent prayerIntent(Context ctx, int req, String key) {
        Intent i = new Intent(ctx, AdhanReceiver.class)
                .setAction(ACTION_ADHAN).putExtra(EXTRA_PRAYER, key);
        return PendingIntent.getBroadcast(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * This is the activity the system shows for an alarm-clock entry. Every alarm shares REQ_SHOW,
     * so they all point to the same MainActivity intent.
     */
    private static PendingIntent showIntent(Context ctx) {
        return PendingIntent.getActivity(ctx, REQ_SHOW, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null or empty id falls back to Africa/Cairo. TimeZone.getTimeZone returns GMT for an
     * unknown id rather than throwing, so the catch only covers unexpected failures.
     */
    private static java.util.TimeZone zoneOf(String id) {
        try { return (id == null || id.isEmpty()) ? java.util.TimeZone.getTimeZone("Africa/Cairo")
                : java.util.TimeZone.getTimeZone(id); }
        catch (Throwable t) { return java.util.TimeZone.getTimeZone("Africa/Cairo"); }
    }

    /**
     * Midnight of the day containing ms, measured in tz rather than in the device zone.
     */
    private static long startOfDay(java.util.TimeZone tz, long ms) {
        java.util.Calendar c = java.util.Calendar.getInstance(tz);
        c.setTimeInMillis(ms);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // فرق الأيام من بداية اليوم الحالي (0=النهارده)، محصور في [0,PLAN_DAYS-1].
    private static int dayOffset(java.util.TimeZone tz, long todayStart, long timeMs) {
        // Integer division by one day in ms. An alarm 30 hours after today0 gives 30/24 = 1, which
        // is day 1.
        long d = (timeMs - todayStart) / 86_400_000L;
        if (d < 0) return 0;
        if (d > PLAN_DAYS - 1) return PLAN_DAYS - 1;
        return (int) d;
    }

    // هل التطبيق معفي من تحسين البطارية؟ أي خطأ = false.
    private static boolean batteryExempt(Context ctx) {
        try {
            android.os.PowerManager pm =
                    (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) { return false; }
    }

    // جدولة بمنبه الساعة (setAlarmClock)، ولو فشل نرجع لـ exact.
    private static int alarmClock(AlarmManager am, long at, PendingIntent action,
                                  PendingIntent show) {
        // setAlarmClock is the alarm kind most likely to fire on time under power saving. If it
        // throws, for example because exact-alarm permission is missing on API 31+, exact takes
        // over and its result is returned.
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), action);
            return KIND_CLOCK;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "setAlarmClock failed, falling back: " + t);
            return exact(am, at, action);
        }
    }

    private static boolean exactAllowed(AlarmManager am) {
        try {
            // Before API 31 exact alarms need no permission, so the check only runs from 31 up.
            // Any exception counts as not allowed, which leads to the inexact path.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) return false;
            return true;
        } catch (Throwable t) { return false; }
    }

    // دقيق لو مسموح وإلا عادي؛ بيرجع النوع اللي اتنفّذ فعلاً.
    private static int exact(AlarmManager am, long at, PendingIntent action) {
        // The returned KIND_* value reports what was actually armed; scheduleTest turns it into a
        // TEST_* code.
        try {
            if (!exactAllowed(am)) {
                android.util.Log.w(TAG, "exact alarms not allowed on this phone: scheduling an inexact alarm");
                am.set(AlarmManager.RTC_WAKEUP, at, action); return KIND_INEXACT;
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, action); return KIND_EXACT;
        } catch (Throwable t) {
            android.util.Log.w(TAG, "exact alarm failed, falling back to inexact: " + t);
            try { am.set(AlarmManager.RTC_WAKEUP, at, action); return KIND_INEXACT; }
            catch (Throwable t2) {
                android.util.Log.w(TAG, "inexact alarm failed too: " + t2);
                return KIND_NONE;
            }
        }
    }

    /** يمسح أي منبهات قديمة ويجدول كل التوقيتات القادمة. */
    public static void reschedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // now is read once, so every slot is compared against the same instant. The cancel below
        // must run before any alarm is armed, because a slot that is no longer produced, such as a
        // prayer whose alert was switched off, would otherwise keep its old alarm.
        final long now = System.currentTimeMillis();

        // امسح كل المنبهات القديمة الأول.
        cancelAll(ctx, am);

        SalahPrefs p = SalahPrefs.load(ctx);
        AlarmPlan plan = AlarmPlan.load(ctx);
        // الخطة الفاضية معناها مفيش منبهات، فمنرجعش للحساب اليومي.
        if (plan != null && plan.alarms.isEmpty()) {
            // Even with no alarms, the refresh is still armed so that the next midnight checks the
            // plan and prefs again.
            android.util.Log.i(TAG, "plan has no alarms: nothing scheduled");
            scheduleDailyRefresh(ctx, am, plan, now);
            return;
        }
        List<Slot> list = new ArrayList<>();
        // Records which day offsets the plan filled, so the daily calculation below skips those
        // days entirely instead of duplicating them.
        java.util.Set<Integer> planDays = new java.util.HashSet<>();
        java.util.TimeZone tz;

        if (plan != null) {
            // An empty zone in the plan falls back to the zone saved in the prefs.
            tz = zoneOf(plan.tz.isEmpty() ? p.tz : plan.tz);
            // إعدادات الخطة بتتطبق على الحساب اليومي كمان.
            p = plan.toPrefs(p);
            long today0 = startOfDay(tz, now);
            // 1) منبهات الخطة (تجاهل اللي فات أو اللي تنبيهه مقفول).
            for (AlarmPlan.Alarm a : plan.alarms) {
                // Alarms that have passed, or are less than 2 s away, are skipped, because
                // AlarmManager fires an alarm set in the past immediately.
                if (a.at <= now + 2000L) continue;
                if (!p.alertOn(a.key)) continue;
                int d = dayOffset(tz, today0, a.at);
                planDays.add(d);
                // Example: a key at index 2, falling on day 1, gets code 200+10+2 = 212.
                list.add(new Slot(a.at, a.key, REQ_PLAN + d * 10 + indexOf(a.key)));
            }
        } else {
            tz = zoneOf(p.tz);
        }

        // 2) تكميل باقي الأيام القادمة بالحساب (تجاهل أيام عندها خطة).
        long today0 = startOfDay(tz, now);
        java.util.Calendar cal = java.util.Calendar.getInstance(tz);
        cal.setTimeInMillis(today0);
        for (int day = 0; day < DAYS_AHEAD; day++) {
            // The clone is taken from today0 each time, so day N is today0 plus N days and the
            // additions never pile up across iterations.
            java.util.Calendar dc = (java.util.Calendar) cal.clone();
            dc.add(java.util.Calendar.DAY_OF_MONTH, day);
            // planDays only holds offsets 0..PLAN_DAYS-1, so from day 5 onward the calculation
            // always runs.
            if (plan != null && day < PLAN_DAYS && planDays.contains(day)) continue;
            // Calendar months are zero-based, so 1 is added before the month goes to PrayerTimes.
            LinkedHashMap<String, Long> times = PrayerTimes.times(
                    dc.get(java.util.Calendar.YEAR), dc.get(java.util.Calendar.MONTH) + 1,
                    dc.get(java.util.Calendar.DAY_OF_MONTH), p);
            for (String key : PrayerTimes.ALARM_KEYS) {
                if (!p.alertOn(key)) continue;
                Long ms = times.get(key);
                if (ms == null || ms <= now + 2000L) continue;
                // Example: day 3 with the key at index 4 gives code 34.
                list.add(new Slot(ms, key, day * 10 + indexOf(key)));
            }
        }

        if (list.isEmpty()) {
            android.util.Log.i(TAG, "nothing to schedule");
            // The refresh is armed on this path too, so scheduling resumes after midnight.
            scheduleDailyRefresh(ctx, am, plan, now); return;
        }

        // الأقرب زمنياً يُضبط الأول.
        java.util.Collections.sort(list,
                (a, b) -> Long.compare(a.at, b.at));

        // أول منبه دايماً setAlarmClock. بعده: المعفي من البطارية بياخد exact،
        // وغير المعفي بياخد setAlarmClock لأول ظهور لكل صلاة و exact للباقي.
        PendingIntent show = showIntent(ctx);
        // Asked once per run. The result decides whether slots after the first may also use the
        // alarm clock.
        boolean clockExempt = batteryExempt(ctx);
        java.util.Set<String> clockTaken = new java.util.HashSet<>();
        boolean first = true;
        for (Slot s : list) {
            PendingIntent pi = prayerIntent(ctx, s.req, s.key);
            // Example for a phone that is not exempt, with slots A, B, then B again. A is first
            // and takes the clock, and is recorded too. The first B also takes the clock because
            // add returns true. The second B, like a later A, goes to exact because add returns
            // false. On an exempt phone only the first slot uses the clock.
            boolean useClock = (!clockExempt && clockTaken.add(s.key)) || first;
            if (useClock) alarmClock(am, s.at, pi, show);
            else exact(am, s.at, pi);
            first = false;
        }
        android.util.Log.i(TAG, "scheduled " + list.size() + " alarms (plan="
                + (plan != null) + ", exempt=" + clockExempt + ")");

        // تجديد يومي بعد منتصف الليل الجاي عشان يعيد الجدولة.
        scheduleDailyRefresh(ctx, am, plan, now);
    }

    // يمسح أي منبهات قديمة بأكواد الحساب اليومي و REQ_PLAN.
    private static void cancelAll(Context ctx, AlarmManager am) {
        // Rebuilds every intent reschedule can create, in both code ranges, so each cancel
        // matches. Exceptions are swallowed so that one failure does not stop the remaining
        // cancels.
        for (int day = 0; day < DAYS_AHEAD; day++)
            for (String key : PrayerTimes.ALARM_KEYS) {
                try { am.cancel(prayerIntent(ctx, day * 10 + indexOf(key), key)); } catch (Throwable ignore) {}
            }
        for (int day = 0; day < PLAN_DAYS; day++)
            for (String key : PrayerTimes.ALARM_KEYS) {
                try { am.cancel(prayerIntent(ctx, REQ_PLAN + day * 10 + indexOf(key), key)); } catch (Throwable ignore) {}
            }
    }

    /** يضبط منبه تجديد الساعة 00:10 بكرة بتوقيت المنطقة. */
    private static void scheduleDailyRefresh(Context ctx, AlarmManager am, AlarmPlan plan, long now) {
        // Example: at 22:00 on Monday, adding one day and setting 00:10 gives 00:10 on Tuesday in
        // the plan's zone, or in the prefs zone if the plan has none.
        try {
            java.util.TimeZone tz = zoneOf(plan != null && !plan.tz.isEmpty() ? plan.tz
                    : SalahPrefs.load(ctx).tz);
            java.util.Calendar c = java.util.Calendar.getInstance(tz);
            c.setTimeInMillis(now);
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
            c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 10);
            c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0);
            // The refresh always uses REQ_REFRESH, so each run replaces the previous refresh alarm
            // instead of adding another.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_REFRESH,
                    new Intent(ctx, BootReceiver.class).setAction(ACTION_REFRESH),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // دقيق أو inexact بس، مش setAlarmClock.
            exact(am, c.getTimeInMillis(), pi);
        } catch (Throwable t) {
            android.util.Log.w(TAG, "refresh arm failed", t);
        }
    }

    /**
     * منبه تجريبي يطلق بعد delayMs ميلي ثانية (ثانية على الأقل) عبر مستقبل الأذان الحقيقي.
     */
    public static int scheduleTest(Context ctx, long delayMs) {
        // لو الإشعارات مقفولة التجربة مش هتبان، فنقول كده صراحة.
        if (!AdhanNotifications.canPost(ctx)) {
            // This check comes before any alarm is armed, so a test that could never show produces
            // no alarm.
            android.util.Log.w(TAG, "test alarm not scheduled: notifications are off for this app");
            return TEST_NO_NOTIF;
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // No AlarmManager service means nothing can be armed, which is reported as TEST_NO_ALARM.
        if (am == null) return TEST_NO_ALARM;
        // REQ_TEST مميز: لا يصطدم بمنبهات الأيام ولا بكود التجديد.
        long at = System.currentTimeMillis() + Math.max(1000L, delayMs);
        // The delay is clamped to at least one second, so delayMs 0 fires after 1000 ms. The fixed
        // REQ_TEST makes a repeated test replace the previous one. EXTRA_TEST lets the receiver
        // tell a test apart from a real prayer alarm.
        PendingIntent action = PendingIntent.getBroadcast(ctx, REQ_TEST,
                new Intent(ctx, AdhanReceiver.class).setAction(ACTION_ADHAN)
                        .putExtra(EXTRA_PRAYER, nextKey(ctx))
                        .putExtra(EXTRA_TEST, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // نفس مسار الأذان الحقيقي بالظبط.
        int kind = alarmClock(am, at, action, showIntent(ctx));
        // The note records the delay still remaining after scheduling, floored at 0, together with
        // the kind that was armed.
        OpenTiming.note(ctx, "منبه التجربة: req=" + REQ_TEST + " | هيرن "
                + at + " (بعد " + Math.max(0, at - System.currentTimeMillis()) + " ms)"
                + " | النوع اللي اتضبط فعلاً: " + kindName(kind));
        android.util.Log.i(TAG, "test alarm scheduled: at=" + at + " req=" + REQ_TEST + " kind=" + kindName(kind));
        // Both the clock kind and the exact kind count as TEST_OK. Only the inexact kind and the
        // none kind produce warnings.
        if (kind == KIND_NONE) return TEST_NO_ALARM;
        if (kind == KIND_INEXACT) return TEST_NO_EXACT;
        return TEST_OK;
    }

    /** النوع بالكلام — بيتطبع في اللوج. */
    static String kindName(int kind) {
        if (kind == KIND_CLOCK) return "alarm clock";
        if (kind == KIND_EXACT) return "exact";
        if (kind == KIND_INEXACT) return "inexact";
        return "none";
    }

    /** مفتاح أول صلاة قادمة (للتجربة) من الخطة أو الحساب. */
    public static String nextKey(Context ctx) {
        // Picks the earliest plan alarm that is still in the future, ignoring alert settings. With
        // no such alarm it uses PrayerTimes.nextPrayer, whose element 0 is the key, and falls back
        // to "fajr" when that gives null.
        AlarmPlan plan = AlarmPlan.load(ctx);
        if (plan != null && !plan.alarms.isEmpty()) {
            long now = System.currentTimeMillis(); AlarmPlan.Alarm best = null;
            for (AlarmPlan.Alarm a : plan.alarms)
                if (a.at > now && (best == null || a.at < best.at)) best = a;
            if (best != null) return best.key;
        }
        Object[] n = PrayerTimes.nextPrayer(SalahPrefs.load(ctx), System.currentTimeMillis());
        return n == null ? "fajr" : String.valueOf(n[0]);
    }

    /** الوقت المتبقي لأول صلاة قادمة (بالميلي ثانية) من الحساب، أو -1. */
    public static long millisToNext(Context ctx) {
        SalahPrefs p = SalahPrefs.load(ctx);
        Object[] n = PrayerTimes.nextPrayer(p, System.currentTimeMillis());
        // Element 2 of nextPrayer is unboxed as a time in ms. The result is -1 when no next prayer
        // is found.
        return n == null ? -1 : ((long) n[2]) - System.currentTimeMillis();
    }

    /**
     * One alarm to arm: the trigger time, the prayer key for the intent extra, and the request
     * code that identifies it.
     */
    private static final class Slot {
        final long at; final String key; final int req;
        Slot(long a, String k, int r) { at = a; key = k; req = r; }
    }
}
