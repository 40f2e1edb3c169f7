/*
 * Measures how long the app takes to open and logs it to a small text file in the app's internal
 * files directory. start() resets the shared static state, and mark, markSince and signal add to
 * it. visible() writes a header with all collected marks and ends the run, so a startAt of 0 means
 * no run is active. flush, error and note can write at any time, and report reads the file back.
 * Each public method that touches the state is synchronized on the class, so calls from different
 * threads do not interleave.
 */
package com.zalveren.salah;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * مؤقّت قياس وقت فتح التطبيق — للتشخيص فقط.
 *
 * نبدأ العدّ عند start()، ونسجّل كل علامة باسمها، ثم نكتب النتيجة كاملة دفعة
 * واحدة عند visible() في ملف داخلي يحتفظ بآخر KEEP سطراً.
 */
public final class OpenTiming {

    private static final String TAG = "SalahTiming";
    private static final String FILE = "timing.txt";
    private static final int KEEP = 240; // سطر

    /**
     * Elapsed-realtime milliseconds when the run started; 0 means no run is active, and every
     * measuring method checks that first.
     */
    private static long startAt;
    private static long signalAt;
    private static String signalKind = "";
    /**
     * Pending mark lines for the current run; start() clears them, and so does drain() each time
     * they are written.
     */
    private static final StringBuilder marks = new StringBuilder();

    private OpenTiming() {}

    /** يصفّر العدّ ويبدأ قياساً جديداً. */
    public static synchronized void start(Context ctx) {
        startAt = SystemClock.elapsedRealtime();
        signalAt = 0;
        signalKind = "";
        marks.setLength(0);
        // إن عُرف زمن بدء العملية فهو أسبق من أول سطر للدالة:
        // ما بينهما هو زمن إعداد العملية قبل onCreate.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                // The process start time is on the same elapsed-realtime clock, so startAt - ps is
                // the time spent before this call; a zero or later value is skipped, and any
                // failure is ignored because the line is only informative.
                long ps = android.os.Process.getStartElapsedRealtime();
                if (ps > 0 && startAt >= ps)
                    marks.append("  +0 ms  من بداية العملية لـonCreate: ")
                        .append(startAt - ps).append(" ms\n");
            } catch (Throwable ignored) {}
        }
        Log.i(TAG, "open start");
    }

    /** اللحظة الحالية — تُمرَّر لاحقاً إلى markSince كي يقيس ما بينهما. */
    public static long now() { return SystemClock.elapsedRealtime(); }

    public static synchronized void mark(Context ctx, String name) {
        // A mark with no earlier start() begins the run here, so its offset is 0.
        if (startAt == 0) startAt = SystemClock.elapsedRealtime();
        long e = SystemClock.elapsedRealtime() - startAt;
        marks.append("  +").append(e).append(" ms  ").append(name).append('\n');
        Log.i(TAG, "+" + e + " ms " + name);
    }

    /**
     * علامة مع مدّة محسوبة: نمرّر لحظة بدء الأمر، ونسجّل وقت انتهائه،
     * فتظهر المدّة بين قوسين.
     */
    public static synchronized void markSince(Context ctx, String name, long from) {
        // Offsets are measured from from, not from now, so e is when the step began and d how long
        // it lasted: with startAt 1000, from 1300 and now 1450, the line reads +300 ms name [150
        // ms].
        if (startAt == 0) startAt = from;
        long e = from - startAt;
        long d = SystemClock.elapsedRealtime() - from;
        marks.append("  +").append(e).append(" ms  ").append(name)
             .append("  [").append(d).append(" ms]").append('\n');
        Log.i(TAG, "+" + e + " ms " + name + " [" + d + " ms]");
    }

    /** أول محتوى أُظهر — يُسجَّل مرة واحدة لكل قياس. */
    public static synchronized void signal(Context ctx, String what) {
        // Only the first signal in a run is kept; later calls, and calls with no active run, are
        // ignored.
        if (startAt == 0 || signalAt != 0) return;
        signalAt = SystemClock.elapsedRealtime();
        signalKind = what;
        Log.i(TAG, "content signal: " + what + " at " + (signalAt - startAt) + " ms");
    }

    /**
     * ظهرت الستارة. هنا يُكتب كل شيء: العلامات + الخلاصة، ثم ينتهي القياس.
     */
    public static synchronized void visible(Context ctx, String trigger) {
        if (startAt == 0) return;
        long total = SystemClock.elapsedRealtime() - startAt;
        // sig stays -1 when no signal arrived, and the header then prints the no-signal text
        // instead of a number.
        long sig   = signalAt == 0 ? -1 : signalAt - startAt;
        // Locale.US keeps the timestamp format and digits the same whatever the device language.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String head = "=== " + when
            + " | الستارة اتشالت: " + total + " ms (" + trigger + ")"
            + " | أول إشارة: " + (sig < 0 ? "مفيش" : sig + " ms (" + signalKind + ")")
            + " ===";
        Log.i(TAG, head);
        try {
            // drain() empties the marks before append runs, so a failed write does not carry them
            // into the next write.
            append(ctx, head + "\n" + drain());
        } catch (Throwable e) {
            Log.w(TAG, "write failed", e);
        }
        // Zeroing startAt ends the run, so later visible, signal and flush calls do nothing until
        // start() or mark() begins a new one; zeroing signalAt lets that run record its own signal.
        startAt = 0; // لا تُسجَّل المرات اللاحقة
        signalAt = 0;
    }

    /** يكتب العلامات المسجّلة حتى الآن إن كان هناك قياس جارٍ. */
    public static synchronized void flush(Context ctx) {
        if (startAt == 0 || marks.length() == 0) return;
        try { append(ctx, "=== خطوات لحد دلوقتي ===\n" + drain()); }
        catch (Throwable e) { Log.w(TAG, "write failed", e); }
    }

    private static String drain() {
        String s = marks.toString();
        marks.setLength(0);
        return s;
    }

    /**
     * Rewrites the whole file on every call: it reads the old text, adds the new text, keeps the
     * last KEEP lines and writes them back in overwrite mode, not append mode.
     */
    private static void append(Context ctx, String text) throws Exception {
        File f = new File(ctx.getFilesDir(), FILE);
        String old = "";
        // A file of 128 KiB or more is not read, so old stays empty and the new text alone
        // replaces the file.
        if (f.exists() && f.length() > 0 && f.length() < 128 * 1024) {
            // ملف صغير محدود أصلاً بـ KEEP سطراً؛ يُقرأ كاملاً.
            try (FileInputStream in = new FileInputStream(f);
                 ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096]; int r;
                while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
                old = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        // For example, 230 old lines plus 20 new ones give 250 entries, so from is 10 and the last
        // 240 are kept; empty lines are then dropped, so the file can end up shorter.
        String[] lines = (old + text).split("\n");
        int from = Math.max(0, lines.length - KEEP);
        // نُبقي آخر KEEP سطراً ونُسقط الأسطر الفارغة.
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < lines.length; i++)
            if (!lines[i].isEmpty()) sb.append(lines[i]).append('\n');
        try (FileOutputStream out = new FileOutputStream(f, false)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * سجلّ عطل التحميل. يكتب مباشرة، ويُحسب الوقت من بداية القياس
     * كي يُعرَف متى وقع الخطأ بالنسبة للفتح.
     */
    public static synchronized void error(Context ctx, String desc, int code, String url,
                                          boolean mainFrame) {
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // With no active run, the offset is written as -1; note() does the same.
        long t = startAt == 0 ? -1 : SystemClock.elapsedRealtime() - startAt;
        String msg = when + " | +" + t + " ms | خطأ تحميل: "
            + (mainFrame ? "الصفحة الرئيسية" : "مورد") + " | " + code + " "
            + (url == null ? "" : url) + " | " + (desc == null ? "" : desc);
        Log.w(TAG, msg);
        try { append(ctx, msg + "\n"); } catch (Throwable e) { Log.w(TAG, "write failed", e); }
    }

    /** سطر ملاحظة حرّ يُكتب في السجلّ مع وقته. */
    public static synchronized void note(Context ctx, String what) {
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        long t = startAt == 0 ? -1 : SystemClock.elapsedRealtime() - startAt;
        String msg = when + " | +" + t + " ms | " + what;
        Log.i(TAG, msg);
        try { append(ctx, msg + "\n"); } catch (Throwable e) { Log.w(TAG, "write failed", e); }
    }

    /** يُعاد محتوى السجلّ لعرضه. */
    public static synchronized String report(Context ctx) {
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            // A missing or empty file, or any read failure, returns an empty string; otherwise the
            // content is returned trimmed.
            if (!f.exists() || f.length() == 0) return "";
            try (FileInputStream in = new FileInputStream(f);
                 ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096]; int r;
                while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
                return new String(bo.toByteArray(), StandardCharsets.UTF_8).trim();
            }
        } catch (Throwable e) { Log.w(TAG, "read failed", e); return ""; }
    }
}
