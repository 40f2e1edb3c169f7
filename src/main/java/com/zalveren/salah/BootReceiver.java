/*
 * On any broadcast delivered to it, this receiver first logs whether the app is exempt from
 * battery optimization and creates the notification channels. It then reschedules adhan, adhkar
 * and wird reminders, each in its own try so one failing scheduler does not stop the others.
 * Finally it records a note naming the action and the exemption state.
 */
package com.zalveren.salah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * يعيد جدولة الأذان والأذكار والوِرد عند استقبال البث (مثل إعادة الإقلاع)،
 * ويسجّل حالة استثناء البطارية.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is logged as "?", while a null action becomes the text "null" through
        // String.valueOf.
        String action = intent == null ? "?" : String.valueOf(intent.getAction());
        // هل التطبيق مستثنى من تحسين البطارية؟ (للتشخيص)
        boolean battExempt = false;
        try {
            PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
            // Any failure leaves the flag false, so the log and note then report the app as not
            // exempt.
            if (pm != null) battExempt = pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Throwable ignored) {}
        Log.i(TAG, action + " | battery exempt=" + battExempt);
        // قنوات الإشعارات أولاً قبل أي جدولة
        AdhanNotifications.createChannels(context);
        // إعادة جدولة الأذان
        try { AdhanScheduler.reschedule(context); }
        catch (Throwable t) { Log.w(TAG, "adhan reschedule failed", t); }
        // إعادة جدولة الأذكار والوِرد
        try { AdhkarScheduler.reschedule(context); }
        catch (Throwable t) { Log.w(TAG, "adhkar reschedule failed", t); }
        try { WirdReminder.reschedule(context); }
        catch (Throwable t) { Log.w(TAG, "wird reschedule failed", t); }
        OpenTiming.note(context,
                "إعادة جدولة بعد " + action + " | استثناء البطارية: "
                        + (battExempt ? "مستثنى" : "مش مستثنى"));
    }
}
