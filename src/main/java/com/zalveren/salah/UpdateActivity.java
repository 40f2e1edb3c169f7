/*
 * Reads update details from the launching intent, sizes the ring, progress bar and percentage
 * label from the screen dimensions, then downloads the APK on a background thread and hands it to
 * the system installer. When install-from-this-source permission is missing, a non-cancelable
 * dialog sends the user to settings, and onResume starts the download once the permission is
 * granted. Progress callbacks hop to the UI thread to move the bar and rewrite the label. The busy
 * flag keeps a second download from starting and blocks back navigation while one runs.
 */
package com.zalveren.salah;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.Locale;

/**
 * Download screen: ring, percentage line and progress bar. Starts the
 * download straight away with progress updates, then opens the installer.
 */
public class UpdateActivity extends AppCompatActivity {

    /**
     * Intent extra keys; the caller must supply at least the APK URL and SHA-256, otherwise
     * onCreate finishes at once.
     */
    public static final String EXTRA_APK = "apk";
    public static final String EXTRA_SHA = "sha256";
    public static final String EXTRA_NAME = "versionName";
    public static final String EXTRA_CODE = "versionCode";
    public static final String EXTRA_SIZE = "size";

    private Updater.Info info;
    private SplashProgress progress;
    private TextView pctLine;
    private TextView sub;
    private boolean asking = false;  // showing the permission prompt
    private AlertDialog prompt;      // the permission prompt, once shown
    private boolean busy = false;    // download running

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_update);

        info = new Updater.Info();
        Intent it = getIntent();
        info.apkUrl = it.getStringExtra(EXTRA_APK);
        info.sha256 = it.getStringExtra(EXTRA_SHA);
        info.versionName = it.getStringExtra(EXTRA_NAME);
        // Missing code and size default to 0; a size of 0 drops the megabyte part from the
        // percentage line.
        info.versionCode = it.getIntExtra(EXTRA_CODE, 0);
        info.size = it.getLongExtra(EXTRA_SIZE, 0);
        // Returning right after finish keeps the rest of onCreate from building views or starting
        // a download.
        if (info.apkUrl == null || info.sha256 == null) { finish(); return; }

        sub = findViewById(R.id.updSub);
        sub.setText("بنزّل النسخة " + info.versionName);

        // ---- Layout proportions relative to the screen size ----
        final int W = getResources().getDisplayMetrics().widthPixels;
        final int H = getResources().getDisplayMetrics().heightPixels;
        final float den = getResources().getDisplayMetrics().density;

        FrameLayout.LayoutParams mp = (FrameLayout.LayoutParams) findViewById(R.id.updMid).getLayoutParams();
        mp.topMargin = (int)(H * 0.19f);
        findViewById(R.id.updMid).setLayoutParams(mp);

        View mark = findViewById(R.id.updMark);
        // Image height is 45% of screen height, clamped to 250–390 dp; with density 2 and H=1600,
        // 720 lies inside 500–780, so img=720 and ringW rounds 388.08 to 388.
        int img = Math.round(Math.max(250f * den, Math.min(390f * den, H * 0.45f)));
        int ringW = Math.round(img * 539f / 1000f);
        ViewGroup.LayoutParams rp = mark.getLayoutParams(); rp.width = ringW; rp.height = img;
        mark.setLayoutParams(rp);

        // Bar width is 44% of screen width clamped to 150–200 dp; with W=1080 and density 2.75,
        // 475.2 lies inside 412.5–550, so barW=475.
        int barW = (int) Math.max(150f * den, Math.min(200f * den, W * 0.44f));
        progress = new SplashProgress(this);
        int barH = (int)(40f * den);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(barW, barH);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; lp.topMargin = (int)(H * 0.74f);
        ((FrameLayout) findViewById(R.id.updRoot)).addView(progress, lp);
        progress.setProgress(0f);

        // percentage + MB line below the bar
        pctLine = new TextView(this);
        pctLine.setTextColor(0xFF93A0B8);
        pctLine.setTextSize(12.5f);
        pctLine.setGravity(Gravity.CENTER);
        pctLine.setSingleLine(true);
        // If the font cannot be loaded, the label keeps the default typeface.
        try { pctLine.setTypeface(ResourcesCompat.getFont(this, R.font.cairo_regular)); }
        catch (Throwable ignored) {}
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Places the label 12 dp below the bottom edge of the bar.
        pp.topMargin = lp.topMargin + barH + (int)(12f * den);
        ((FrameLayout) findViewById(R.id.updRoot)).addView(pctLine, pp);
        setPctLine(0);

        // Installing needs the install-from-this-source permission.
        if (!Updater.canInstall(this)) {
            // The download is skipped here; onResume starts it after the user grants permission in
            // settings.
            askPermission();
            return;
        }
        start();
    }

    private void askPermission() {
        // Keeps repeated calls from stacking more than one dialog.
        if (asking) return;
        asking = true;
        prompt = new AlertDialog.Builder(this)
                .setTitle("محتاجين إذن التثبيت")
                .setMessage("أندرويد مش بيسمح لأي تطبيق يثبت تحديث لنفسه من غير إذنك. "
                        + "هتدوس «افتح الإعدادات» وتفعّل «السماح من هذا المصدر»، "
                        + "وبعدها التحديث هيكمل لوحده.")
                .setPositiveButton("افتح الإعدادات", (d, w) -> Updater.openInstallPermission(this))
                .setNegativeButton("مش دلوقتي", (d, w) -> finish())
                .setCancelable(false).show();
    }

    @Override protected void onResume() {
        super.onResume();
        // Came back from the settings screen with permission granted.
        if (asking && Updater.canInstall(this)) {
            asking = false;
            start();
        } else if (asking && !prompt.isShowing()) {
            // Came back without it: the prompt went with its button, so it is shown again.
            asking = false;
            askPermission();
        }
    }

    private void start() {
        // Keeps onCreate and onResume from each launching a download thread.
        if (busy) return;
        busy = true;
        new Thread(() -> {
            File apk = Updater.download(this, info, p ->
                    runOnUiThread(() -> { if (progress != null) progress.setProgress(p / 100f); setPctLine(p); }));
            runOnUiThread(() -> {
                if (apk == null) {
                    Toast.makeText(this, "مش قادر أنزّل التحديث. التطبيق شغال عادي، جرّب تاني بعدين.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Good download: straight to the installer.
                    sub.setText("التحديث جاهز، بنفتح شاشة التثبيت…");
                    progress.setProgress(1f);
                    setPctLine(100);
                    // The 450 ms delay lets the full bar and 100% label render before the
                    // installer covers the screen.
                    progress.postDelayed(() -> openInstaller(apk), 450);
                }
            });
        }, "update-download").start();
    }

    private void openInstaller(File apk) {
        if (!Updater.install(this, apk, info != null ? info.apkUrl : "")) {
            Toast.makeText(this, "مقدرتش أفتح مثبّت النظام. نزّل النسخة من المتصفح.", Toast.LENGTH_LONG).show();
        }
        // The screen closes whether or not the installer opened.
        finish();
    }

    private void setPctLine(int p) {
        if (pctLine == null) return;
        // Clamps the value so the label never shows below 0% or above 100%.
        int v = Math.max(0, Math.min(100, p));
        StringBuilder sb = new StringBuilder().append(v).append('%');
        long size = info == null ? 0 : info.size;
        if (size > 0) {
            // Uses decimal megabytes; size 25,000,000 at v=40 gives "40% · 10.0 من 25.0 ميجا".
            double total = size / 1000000.0;
            sb.append(" · ").append(mb(total * v / 100.0)).append(" من ").append(mb(total)).append(" ميجا");
        }
        pctLine.setText(sb.toString());
    }

    private static String mb(double d) {
        // Locale.US keeps a dot decimal separator and Western digits whatever the device locale.
        return String.format(Locale.US, "%.1f", d);
    }

    @Override public void onBackPressed() {
        if (busy) return;           // can't cancel the download
        super.onBackPressed();
    }
}
