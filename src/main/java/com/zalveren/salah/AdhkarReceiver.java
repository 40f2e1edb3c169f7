/*
 * Handles the reminder alarm broadcast. When the action matches AdhkarScheduler.ACTION, it posts a
 * notification for the slot carried in the intent. Then, whatever the intent, it calls
 * AdhkarScheduler.reschedule, which cancels the alarms and re-arms the following seven days. Each
 * step catches its own failure, so a failed post still lets rescheduling run.
 */
package com.zalveren.salah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Fires a scheduled dhikr reminder. On every alarm it ALSO re-arms the
 *  next week. */
public class AdhkarReceiver extends BroadcastReceiver {

    private static final String TAG = "AdhkarReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (AdhkarScheduler.ACTION.equals(
                intent == null ? null : intent.getAction())) {
            String slot = intent.getStringExtra(AdhkarScheduler.EXTRA_SLOT);
            Log.i(TAG, "dhikr reminder fired: " + slot);
            try {
                AdhanNotifications.postAdhkar(ctx, slot);
            } catch (Throwable t) {
                Log.w(TAG, "post failed", t);
            }
        }
        // Re-arm on EVERY receive, including stray or null intents.
        try {
            AdhkarScheduler.reschedule(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "reschedule failed", t);
        }
    }
}
