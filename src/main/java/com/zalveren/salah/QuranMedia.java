/*
 * The Quran playback state the page last reported through WebBridge.mediaUpdate: whether it is
 * playing, the surah and the reciter, with a count of updates and the time of the last one. Each
 * update starts or refreshes QuranMediaService while notifications can be posted; clear ends it.
 * Commands from the notification's controls go back to the page as window.HisnMedia.onCommand
 * through the attached activity, which is held weakly.
 */
package com.zalveren.salah;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** حالة تشغيل القرآن اللي الصفحة بعتتها آخر مرة. */
final class QuranMedia {

    private QuranMedia() {}

    private static volatile boolean playing;
    private static volatile String surah = "";
    private static volatile String reciter = "";
    private static volatile int updates;
    private static volatile long lastAt;
    static volatile boolean serviceStarted;
    private static WeakReference<MainActivity> host = new WeakReference<>(null);

    static void attach(MainActivity activity) {
        host = new WeakReference<>(activity);
    }

    /** Stores the page's state, e.g. {"playing":true,"surah":"الفاتحة","reciter":"…"}. */
    static void update(Context ctx, JSONObject state) {
        playing = state.optBoolean("playing", false);
        surah = state.optString("surah", "");
        reciter = state.optString("reciter", "");
        updates++;
        lastAt = System.currentTimeMillis();
        if (WirdReminder.canPost(ctx)) QuranMediaService.startOrUpdate(ctx);
    }

    static void clear(Context ctx) {
        playing = false;
        surah = "";
        reciter = "";
        QuranMediaService.stop(ctx);
    }

    /** Hands a control (play, pause, nexttrack, previoustrack) to the page. */
    static void command(String cmd) {
        MainActivity a = host.get();
        if (a == null) return;
        a.jsToPage("(function(){try{if(window.HisnMedia&&typeof window.HisnMedia.onCommand==='function')"
                + "window.HisnMedia.onCommand('" + cmd + "');}catch(e){}})()");
    }

    static int updateCount() { return updates; }

    static long lastUpdateAt() { return lastAt; }

    static boolean serviceStarted() { return serviceStarted; }

    static boolean playing() { return playing; }

    static String surah() { return surah; }

    static String reciter() { return reciter; }
}
