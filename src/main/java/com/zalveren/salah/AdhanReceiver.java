/*
 * Handles alarm broadcasts. It logs the action and every extra to OpenTiming, including whether
 * the intent is marked as a test. Only the adhan action posts the prayer notification and
 * refreshes the widget. Every broadcast, whatever its action, then reschedules the alarms.
 */
package com.zalveren.salah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Fires when a prayer alarm comes due: posts the prayer notification, refreshes the
 * widget, and reschedules the alarms through {@link AdhanScheduler}.
 */
public class AdhanReceiver extends BroadcastReceiver {

    private static final String TAG = "AdhanReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is tolerated; it leads straight to rescheduling.
        String action = intent == null ? null : intent.getAction();

        // Record what arrived, including all extras.
        StringBuilder extras = new StringBuilder();
        // The extras dump is guarded so a failure reading the bundle cannot stop the notification
        // or the reschedule.
        try {
            Bundle bundle = intent == null ? null : intent.getExtras();
            if (bundle != null) {
                for (String k : bundle.keySet()) {
                    extras.append(k).append('=').append(bundle.get(k)).append(' ');
                }
            }
        } catch (Throwable ignored) {}
        boolean isTest = intent != null && intent.getBooleanExtra("test", false);
        OpenTiming.note(context, "AdhanReceiver اتنادى: action=" + action
                + " | تجربة=" + (isTest ? "أيوه" : "لأ")
                + " | extras=" + extras.toString().trim());

        if ("com.zalveren.salah.action.ADHAN".equals(action)) {
            // A missing prayer extra passes null on, and prayerName then falls back to its generic
            // name.
            String prayerKey = intent.getStringExtra("prayer");
            Log.i(TAG, "prayer alarm fired: " + prayerKey);
            boolean posted = AdhanNotifications.post(context, prayerKey);
            OpenTiming.note(context, "تنبيه الصلاة " + prayerKey + ": "
                    + (posted ? "اتعرض" : "اتلغى"));
            NextPrayerWidget.refreshAll(context);
        }

        // Whatever just fired, reschedule the alarms.
        try {
            // Failures are only logged, so an exception here never escapes onReceive.
            AdhanScheduler.reschedule(context);
        } catch (Throwable t) {
            Log.w(TAG, "reschedule failed", t);
        }
    }
}
