/*
 * Builds the app's standard text notification: the wordmark icon, a title, a body that expands
 * to its full length, an optional subtitle, and a tap plus one labelled action that both open
 * MainActivity at a path of the site through the open_path extra (openAt, which the Quran playback
 * notification uses too).
 */
package com.zalveren.salah;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/** Shared notification builder for prayer alerts and reminders. */
final class SalahNotif {

    private SalahNotif() {}

    static NotificationCompat.Builder content(Context ctx, String channel, String title, String body,
                                              String path, String actionLabel) {
        return content(ctx, channel, title, body, path, actionLabel, null);
    }

    static NotificationCompat.Builder content(Context ctx, String channel, String title, String body,
                                              String path, String actionLabel, String subtitle) {
        PendingIntent tap = openAt(ctx, path);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_notif_wordmark)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .addAction(0, actionLabel, tap)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (subtitle != null && !subtitle.isEmpty()) b.setSubText(subtitle);
        return b;
    }

    /** A tap that opens MainActivity at path (open_path), for any of the app's notifications. */
    static PendingIntent openAt(Context ctx, String path) {
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra("open_path", path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One request code per path, so notifications for different paths keep their own extras.
        return PendingIntent.getActivity(ctx, String.valueOf(path).hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
