/*
 * Hands a file either from an http(s) URL or from base64 chunks sent by the page to a location the
 * user picks, and reports success only after the bytes are written there. All session state is
 * held in static fields guarded by LOCK, so only one save runs at a time and starting a new one
 * discards the old. A session opens the picker, and onPickerResult records the answer and counts
 * down a latch. For a URL it then streams the download on a worker thread. For chunks, appendSave
 * fills a temp file and endSave waits on the latch, copies the file to the picked URI, notifies
 * and resets.
 */
package com.zalveren.salah;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Saves files to a location the user picks through the system save picker.
 *
 * <p>Two delivery paths:
 * <ul>
 *   <li><b>External URLs</b> go through {@link #startUrl}; once a location is picked the file is
 *       streamed natively from the source to it.
 *   <li><b>In-page saves</b> hand the bytes across as base64 chunks:
 *       {@link #beginSave} → {@link #appendSave}×N → {@link #endSave}. The chunks are buffered in
 *       an app-private temp file and copied to the picked location at the end.
 * </ul>
 * A file is only reported as saved after it actually reached the chosen location.
 */
public final class Downloads {

    private static final String TAG = "Downloads";
    /**
     * The same channel id is used both to create the channel and to build each notification, so
     * the two must stay equal.
     */
    private static final String CHANNEL = "salahi_downloads";
    /** Hard safety bound — no single in-page save may grow bigger than this. */
    private static final long MAX_BYTES = 200L << 20;
    /**
     * Bounds how long endSave blocks for the picker's answer; after 120 seconds it goes on with
     * whatever state it finds.
     */
    private static final long PICKER_WAIT_SECONDS = 120;

    /**
     * Set by remember; onPickerResult reads it to start URL downloads and show toasts, and when it
     * is still null it does neither.
     */
    private static Context appContext;

    // ---- Shared save session state (one active save at a time). ----
    private static final Object LOCK = new Object();
    private static File tempFile;
    private static FileOutputStream stream;
    private static long written;
    private static String pendingName;
    private static String pendingMime;
    private static String pendingUrl;             // set when the source is an external URL
    /**
     * A fresh count-1 latch is made per session; onPickerResult counts it down and endSave awaits
     * it.
     */
    private static CountDownLatch latch;
    /**
     * Together these tell an explicit cancel (answered with a null uri) apart from a picker that
     * never answered within the wait.
     */
    private static boolean pickerAnswered;
    private static boolean pickerCancelled;
    private static Uri chosenUri;

    private Downloads() {}

    /** Opens the native save picker. */
    public interface Picker {
        void open(String displayName, String mime);
    }

    /**
     * While no picker is attached, startUrl and beginSave fail at once with an error string and
     * change no state.
     */
    private static Picker picker;

    public static void attach(Picker p) {
        picker = p;
    }

    /** Keeps a handle to the app context (needed to start a download after the picker returns). */
    public static void remember(Context ctx) {
        // The application context is kept rather than the caller's, so the reference outlives any
        // activity passed in.
        appContext = ctx.getApplicationContext();
    }

    /** @return "" on success, otherwise an Arabic error string. */
    public static String startUrl(Context ctx, String url, String contentDisposition, String mime) {
        try {
            // Only http and https sources can be fetched natively; any other scheme, or a null
            // url, gets an error string.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                return "التنزيل ده محتاج المتصفح";
            }
            if (picker == null) return "مقدرناش نفتح منتقي الملفات";
            String name = safeName(URLUtil.guessFileName(url, contentDisposition, mime));
            String m = (mime == null || mime.length() == 0) ? "application/octet-stream" : mime;
            synchronized (LOCK) {
                // Resetting first deletes the temp file of any unfinished session, so a new
                // request silently abandons the previous one.
                resetLocked();
                pendingUrl = url;
                pendingName = name;
                pendingMime = m;
                latch = new CountDownLatch(1);
            }
            // The picker is opened only after the pending fields and latch are in place, so an
            // answer arriving on any thread finds them set.
            picker.open(name, m);   // result arrives in onPickerResult()
            return "";
        } catch (Throwable t) {
            Log.w(TAG, "startUrl", t);
            return "مقدرناش نبدأ التنزيل";
        }
    }

    /** Begins an in-page save. @return "" on success, otherwise an Arabic error string. */
    public static String beginSave(Context ctx, String name, String mime) {
        try {
            if (picker == null) return "مقدرناش نفتح منتقي الملفات";
            String n = safeName(name);
            String m = (mime == null || mime.length() == 0) ? "application/octet-stream" : mime;
            synchronized (LOCK) {
                resetLocked();
                // The temp file goes to the app-specific external downloads folder, or to the
                // cache directory when external storage is unavailable and that call returns null.
                File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) dir = ctx.getCacheDir();
                //noinspection ResultOfMethodCallIgnored
                if (!dir.exists()) dir.mkdirs();
                // A dot-prefixed, timestamped name keeps each session's buffer separate from the
                // user-visible file name.
                tempFile = new File(dir, ".saving-" + System.currentTimeMillis());
                stream = new FileOutputStream(tempFile);
                written = 0;
                pendingUrl = null;
                pendingName = n;
                pendingMime = m;
                latch = new CountDownLatch(1);
            }
            picker.open(n, m);      // result arrives in onPickerResult()
            return "";
        } catch (Throwable t) {
            Log.w(TAG, "beginSave", t);
            // Any failure after the stream was opened deletes the half-created temp file and
            // clears the session.
            synchronized (LOCK) { resetLocked(); }
            return "مقدرناش نبدأ حفظ الملف";
        }
    }

    /** Appends one base64 chunk. @return "" on success, otherwise an Arabic error string. */
    public static String appendSave(String base64) {
        synchronized (LOCK) {
            try {
                // The stream is null with no session open, or after a reset or a picker cancel, so
                // late chunks get this error.
                if (stream == null) return "مفيش حفظ مفتوح";
                // Malformed base64 throws, which lands in the catch below and ends the whole
                // session.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                // The count is raised before writing, so a chunk crossing the bound is never
                // written: with 209,715,000 bytes already in, a 300-byte chunk makes 209,715,300,
                // above 200 × 1,048,576 = 209,715,200, and the session is discarded.
                written += bytes.length;
                if (written > MAX_BYTES) {
                    resetLocked();
                    return "الملف أكبر من الحد المسموح";
                }
                stream.write(bytes);
                return "";
            } catch (Throwable t) {
                Log.w(TAG, "appendSave", t);
                resetLocked();
                return "حصل خطأ وانت بتنقل الملف";
            }
        }
    }

    /** Finishes an in-page save: waits for the picker, writes the file, confirms. Never throws. */
    public static String endSave(Context ctx) {
        CountDownLatch l;
        // The latch is read under the lock but awaited outside it, because onPickerResult needs
        // LOCK to count it down; awaiting while holding LOCK would stall until the timeout.
        synchronized (LOCK) { l = latch; }
        if (l != null) {
            // An interrupt or a timeout simply ends the wait; the checks below then decide the
            // result from the recorded state.
            try { l.await(PICKER_WAIT_SECONDS, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }
        synchronized (LOCK) {
            JSONObject out = new JSONObject();
            try {
                if (pickerCancelled) return out.put("ok", false).put("error", "اتلغى الحفظ").toString();
                // Temp data is gone when no session was begun or when an append error reset the
                // session.
                if (tempFile == null) return out.put("ok", false).put("error", "مفيش حفظ مفتوح").toString();

                // The temp stream is flushed and closed first so every buffered chunk is on disk
                // before it is read back.
                try { if (stream != null) { stream.flush(); stream.close(); } } catch (Throwable ignored) {}
                stream = null;

                // A null chosenUri at this point means the picker gave no answer within the wait.
                if (!pickerCancelled && chosenUri != null) {
                    String name = pendingName;
                    String mime = pendingMime;
                    // Mode "wt" truncates the picked document, so earlier content there never
                    // mixes with the new bytes.
                    copy(tempFile, ctx.getContentResolver().openOutputStream(chosenUri, "wt"));
                    notifySaved(ctx, chosenUri, name, mime);
                    return out.put("ok", true).put("name", name).put("uri", chosenUri.toString()).toString();
                }
                return out.put("ok", false)
                        .put("error", pickerAnswered ? "اتلغى الحفظ" : "مفيش مكان اتحدد للحفظ").toString();
            } catch (Throwable t) {
                Log.w(TAG, "endSave", t);
                // On a failed copy the picked document is deleted, so no partial file stays behind
                // where the user chose.
                try { if (chosenUri != null) DocumentsContract.deleteDocument(ctx.getContentResolver(), chosenUri); }
                catch (Throwable ignored) {}
                try { out.put("ok", false).put("error", "مقدرناش نحفظ الملف"); }
                catch (Throwable ignored) {}
                return out.toString();
            } finally {
                // Every exit path, success included, resets the session and deletes the temp file.
                resetLocked();
            }
        }
    }

    /** Called once the user picks a location (or cancels, with a null uri). */
    public static void onPickerResult(Uri uri) {
        // The pending values are copied under the lock because the download runs outside it and a
        // new session may reset the fields meanwhile.
        String url, name, mime;
        Context ctx = appContext;
        synchronized (LOCK) {
            pickerAnswered = true;
            pickerCancelled = uri == null;
            chosenUri = uri;
            url = pendingUrl; name = pendingName; mime = pendingMime;
            // Counting down wakes an endSave that is waiting; for URL sessions nothing awaits it.
            if (latch != null) latch.countDown();
            if (uri == null) {
                // Cancelled: throw away any partial temp data.
                try { if (stream != null) stream.close(); } catch (Throwable ignored) {}
                stream = null;
                // pickerCancelled stays true here, so a following endSave reports cancellation and
                // appends get the no-open-save error.
                if (tempFile != null && tempFile.exists()) tempFile.delete();
                tempFile = null;
                toast(ctx, "اتلغى حفظ الملف");
                return;
            }
        }
        // URL sessions start the transfer now; chunked sessions do nothing here and leave the rest
        // to endSave.
        if (url != null && ctx != null) {
            // External URL: stream straight from the source to the chosen location.
            downloadToUri(ctx, url, uri, name, mime);
        }
        // In-page saves: endSave() finishes the work once the page's chunks are all in.
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private static void downloadToUri(final Context ctx, final String url, final Uri uri,
                                      final String name, final String mime) {
        // A dedicated thread keeps network I/O off the caller's thread; the calling method returns
        // before the transfer finishes.
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(20000);
                    c.setReadTimeout(30000);
                    c.setInstanceFollowRedirects(true);
                    // The User-Agent comes from the http.agent system property, or "SalahApp" when
                    // it is unset.
                    c.setRequestProperty("User-Agent", System.getProperty("http.agent", "SalahApp"));
                    try {
                        // Cookies the WebView holds for this URL are forwarded; a failure to read
                        // them just sends the request without cookies.
                        String cookie = CookieManager.getInstance().getCookie(url);
                        if (cookie != null && cookie.length() > 0) c.setRequestProperty("Cookie", cookie);
                    } catch (Throwable ignored) {}
                    int code = c.getResponseCode();
                    // Any non-2xx status becomes an exception, so the picked document is deleted
                    // and a failure toast is shown.
                    if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                    InputStream in = c.getInputStream();
                    OutputStream out = ctx.getContentResolver().openOutputStream(uri, "wt");
                    if (out == null) throw new IOException("no stream");
                    copy(in, out);
                    notifySaved(ctx, uri, name, mime);
                } catch (Throwable t) {
                    Log.w(TAG, "downloadToUri", t);
                    // The document created by the picker is removed on any failure, keeping the
                    // only-saved-when-complete rule.
                    try { DocumentsContract.deleteDocument(ctx.getContentResolver(), uri); }
                    catch (Throwable ignored) {}
                    toast(ctx, "فشل التنزيل، مفيش ملف اتحفظ");
                } finally {
                    if (c != null) c.disconnect();
                    // Only pendingUrl is cleared here, and only while the session is still the one
                    // this download answered (a newer one has reset chosenUri); the rest of the
                    // session fields keep their values until the next reset.
                    synchronized (LOCK) { if (uri.equals(chosenUri)) pendingUrl = null; }
                }
            }
        }, "salah-download").start();
    }

    /**
     * The file stream is closed here, while the inner copy closes the output.
     */
    private static void copy(File from, OutputStream to) throws Exception {
        FileInputStream fis = new FileInputStream(from);
        try { copy(fis, to); } finally { try { fis.close(); } catch (Throwable ignored) {} }
    }

    /**
     * Both streams are always closed, even on error, so callers must not use either afterwards;
     * data is copied in 64 KiB blocks until the end of the input.
     */
    private static void copy(InputStream in, OutputStream to) throws Exception {
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) to.write(buf, 0, n);
            to.flush();
        } finally {
            try { to.close(); } catch (Throwable ignored) {}
            try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /** Notification tap opens the saved file in a viewer (app-scoped URI grant). */
    private static void notifySaved(Context ctx, Uri uri, String name, String mime) {
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Channels exist only from API 26; creating one with an existing id each time is
            // allowed and does not make duplicates.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL, "التنزيلات", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setDataAndType(uri, (mime != null) ? mime : "application/octet-stream");
            // The read grant lets the viewing app open the picked document through this URI.
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_IMMUTABLE is added only on API 23 and later, where the flag exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // The request code is the name's hash masked to 0–65535, so saving the same name again
            // updates the same PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(
                    ctx, name.hashCode() & 0xffff, open, flags);

            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notif_wordmark)
                    .setContentTitle("الملف اتحفظ")
                    .setContentText(name)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            // The notification id is derived the same way from "dl:" plus the name, so a second
            // save under one name replaces the earlier notification.
            nm.notify(("dl:" + name).hashCode() & 0xffff, b.build());
        } catch (Throwable t) {
            Log.w(TAG, "notifySaved", t);
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Toasts are posted to the main looper because callers include the download worker thread; a
     * null context shows nothing.
     */
    private static void toast(final Context ctx, final String msg) {
        if (ctx == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                try { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Callers must hold LOCK; this closes the temp stream, deletes the temp file and clears every
     * session field, including the picker answer flags.
     */
    private static void resetLocked() {
        try { if (stream != null) stream.close(); } catch (Throwable ignored) {}
        stream = null;
        if (tempFile != null && tempFile.exists()) tempFile.delete();
        tempFile = null;
        pendingName = null;
        pendingMime = null;
        pendingUrl = null;
        latch = null;
        chosenUri = null;
        pickerAnswered = false;
        pickerCancelled = false;
        written = 0;
    }

    /** A display name safe to put into SAF / notifications (no path separators, bounded length). */
    private static String safeName(String name) {
        // Only the part after the last forward or back slash is kept, so "a/b\\c.pdf" becomes
        // "c.pdf".
        String n = (name == null) ? "" : name.trim();
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) n = n.substring(slash + 1);
        n = n.replaceAll("[\\p{Cntrl}]", "").trim();
        // A name left empty after stripping control characters falls back to "salah-file".
        if (n.length() == 0) n = "salah-file";
        if (n.length() > 120) {
            int dot = n.lastIndexOf('.');
            // An extension is kept only if the dot is not the first character and the extension,
            // dot included, is at most 12 characters; a 130-character "….pdf" becomes its first
            // 116 characters plus ".pdf", 120 in all.
            String ext = (dot > 0 && n.length() - dot <= 12) ? n.substring(dot) : "";
            n = n.substring(0, 120 - ext.length()) + ext;
        }
        return n;
    }
}
