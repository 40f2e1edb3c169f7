/*
 * Foreground media-playback service that shows the Quran playback notification on the
 * quran_playback channel: the surah and reciter from QuranMedia, and previous, play/pause and next
 * controls bound to a platform MediaSession. Each control comes back here as an intent and goes to
 * the page through QuranMedia.command. The service stops, taking the notification with it, when
 * playback is cleared.
 */
package com.zalveren.salah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/** إشعار التحكم في تشغيل القرآن. */
public class QuranMediaService extends Service {

    static final String CHANNEL = "quran_playback";
    static final String EXTRA_CMD = "cmd";
    private static final int NOTIF_ID = 4301;

    private MediaSession session;

    static void startOrUpdate(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, QuranMediaService.class));
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, QuranMediaService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cmd = intent == null ? null : intent.getStringExtra(EXTRA_CMD);
        if (cmd != null) QuranMedia.command(cmd);
        Notification n = build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, n);
        }
        QuranMedia.serviceStarted = true;
        return START_NOT_STICKY;
    }

    private Notification build() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تشغيل القرآن",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        boolean playing = QuranMedia.playing();
        if (session == null) {
            session = new MediaSession(this, "quran");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { QuranMedia.command("play"); }
                @Override public void onPause() { QuranMedia.command("pause"); }
                @Override public void onSkipToNext() { QuranMedia.command("nexttrack"); }
                @Override public void onSkipToPrevious() { QuranMedia.command("previoustrack"); }
            });
        }
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, QuranMedia.surah())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, QuranMedia.reciter())
                .build());
        session.setPlaybackState(new PlaybackState.Builder()
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .build());
        session.setActive(true);

        Notification.Builder b = (Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
                .setSmallIcon(R.drawable.ic_notif_wordmark)
                .setContentTitle(QuranMedia.surah())
                .setContentText(QuranMedia.reciter())
                .setContentIntent(SalahNotif.openAt(this, "/quran"))
                .setOngoing(playing)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(control(1, android.R.drawable.ic_media_previous, "السابق", "previoustrack"))
                .addAction(playing
                        ? control(2, android.R.drawable.ic_media_pause, "إيقاف مؤقت", "pause")
                        : control(2, android.R.drawable.ic_media_play, "تشغيل", "play"))
                .addAction(control(3, android.R.drawable.ic_media_next, "التالي", "nexttrack"))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        return b.build();
    }

    private Notification.Action control(int req, int icon, String label, String cmd) {
        PendingIntent pi = PendingIntent.getService(this, req,
                new Intent(this, QuranMediaService.class).putExtra(EXTRA_CMD, cmd),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), label, pi).build();
    }

    @Override
    public void onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (session != null) session.release();
        session = null;
        QuranMedia.serviceStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
