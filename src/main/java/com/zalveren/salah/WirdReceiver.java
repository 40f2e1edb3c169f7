/*
 * Alarm receiver for the wird reminder: it posts the notification with test=false and then
 * schedules the next day's alarm. It does not check wird_on itself, because turning the reminder
 * off cancels the alarm. The two steps have separate try blocks, so a failed post still leaves the
 * next alarm scheduled.
 */
package com.zalveren.salah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Fires the daily wird reminder, then schedules the next one.
 */
public class WirdReceiver extends BroadcastReceiver {

  private static final String TAG = "WirdReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i(TAG, "wird reminder fired (" + (intent == null ? null : intent.getAction()) + ")");
    try {
      WirdReminder.post(context, false);
    } catch (Throwable t) {
      Log.w(TAG, "post failed", t);
    }
    try {
      WirdReminder.reschedule(context);
    } catch (Throwable t) {
      Log.w(TAG, "reschedule failed", t);
    }
  }
}
