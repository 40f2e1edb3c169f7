/*
 * Exposes share methods to JavaScript in a WebView and opens the system share chooser with plain
 * text. Each overload checks for blank text on the calling thread. It then posts openChooser to
 * the main looper, because JavascriptInterface methods are called off the UI thread. openChooser
 * drops the request if the activity is gone, and retries with NEW_TASK if starting the chooser
 * throws.
 */
package com.zalveren.salah;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * جسر مشاركة أصلي — Android.share(...) ← يفتح منتقي المشاركة في النظام.
 */
public class AndroidShare {
    private static final String TAG = "AndroidShare";
    private final Activity act;
    private final Handler main = new Handler(Looper.getMainLooper());

    public AndroidShare(Activity act) { this.act = act; }

    // مشاركة نص فقط
    @JavascriptInterface
    public void share(String text) {
        // Logs only the text length, with -1 for null, never the text itself.
        try { Log.i(TAG, "share(text) called len=" + (text == null ? -1 : text.length())); } catch (Throwable t) {}
        String body = text == null ? "" : text;
        if (body.trim().isEmpty()) return;
        main.post(() -> openChooser("", body));
    }

    // عنوان + نص + وسم يُلحق بسطر جديد إن وُجد
    @JavascriptInterface
    public void share(String title, String text, String tag) {
        // The tag is added on its own line only when it is not blank; text "abc" with tag "#x"
        // gives "abc\n#x".
        String body = (text == null ? "" : text)
            + ((tag == null || tag.trim().isEmpty()) ? "" : ("\n" + tag));
        if (body.trim().isEmpty()) return;
        String subject = title == null ? "" : title;
        main.post(() -> openChooser(subject, body));
    }

    // عنوان + نص؛ يرجع false إن كان النص فارغاً أو حدث خطأ
    @JavascriptInterface
    public boolean share(String title, String text) {
        try { Log.i(TAG, "share(title,text) called title=" + title + " len=" + (text == null ? -1 : text.length())); } catch (Throwable t) {}
        try {
            // Blank text returns false; true only means the chooser was posted, not that it
            // opened.
            if (text == null || text.trim().length() == 0) return false;
            String subject = title == null ? "" : title;
            main.post(() -> openChooser(subject, text));
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "share failed", t);
            return false;
        }
    }

    // معرّف نسخة الجسر
    @JavascriptInterface
    public String bridgeInfo() { return "AndroidShare/1.5.130"; }

    private void openChooser(String subject, String text) {
        try {
            // The activity may have finished by the time the posted task runs, in which case
            // nothing opens.
            if (act == null || act.isFinishing() || act.isDestroyed()) return;
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            // An empty subject leaves EXTRA_SUBJECT out of the intent entirely.
            if (subject.length() > 0) send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooser = Intent.createChooser(send, "مشاركة");
            // إن فشل الفتح من النشاط نعيد المحاولة مع NEW_TASK
            try { act.startActivity(chooser); }
            catch (Throwable t2) { chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(chooser); }
        } catch (Throwable t) { Log.w(TAG, "chooser failed", t); }
    }
}
