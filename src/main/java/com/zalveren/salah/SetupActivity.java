/*
 * Builds a setup screen that reports whether notifications, exact alarms, battery-optimisation
 * exemption, the adhkar reminders and self-installed updates are in effect, each with a coloured
 * status line, a dot and a detail text. Views are bound once in build(), and refresh() recomputes
 * every status on each onResume and after a permission result, so changes made in system settings
 * show up on return. Buttons open the matching system screen or permission prompt. The Done button
 * saves a seen flag and reschedules alarms, and a hidden seven-tap gesture on the next-prayer line
 * opens a timing report dialog.
 */
package com.zalveren.salah;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Permission/setup hub. Shows the state of notifications, exact alarms, battery
 * exemption, the adhkar reminders and update installs, with buttons to fix each.
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * Request code passed with the notification permission request; onRequestPermissionsResult
     * refreshes without checking it.
     */
    private static final int REQ_NOTIF = 51;

    /**
     * View references filled in build(); refresh() and both state() overloads assume they are
     * non-null, so build() must run before any refresh.
     */
    private TextView tvNotif, tvNotifDetail, tvExact, tvExactDetail, tvBattery, tvBatteryDetail;
    private View dotInstall, dotNotif, dotExact, dotBattery;
    private TextView tvInstall, tvInstallDetail;
    private TextView tvDhikr, tvDhikrDetail, tvAmpm, tvAmpmDetail;
    private View dotDhikr, dotAmpm;
    private TextView tvNext;

    /**
     * Any failure while inflating or binding views is logged and the activity closes instead of
     * showing a half-built screen.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            setContentView(R.layout.activity_setup);
            build();
        } catch (Throwable t) {
            android.util.Log.e("SetupActivity", "setup screen failed", t);
            finish();
        }
    }

    private void build() {
        AdhanNotifications.createChannels(this); // make sure the channels exist

        tvNext = findViewById(R.id.tvNext);

        tvNotif = findViewById(R.id.tvNotifStatus);
        tvNotifDetail = findViewById(R.id.tvNotifDetail);
        dotNotif = findViewById(R.id.dotNotif);
        tvExact = findViewById(R.id.tvExactStatus);
        tvExactDetail = findViewById(R.id.tvExactDetail);
        dotExact = findViewById(R.id.dotExact);
        tvBattery = findViewById(R.id.tvBatteryStatus);
        tvBatteryDetail = findViewById(R.id.tvBatteryDetail);
        dotBattery = findViewById(R.id.dotBattery);

        tvDhikr = findViewById(R.id.tvDhikrStatus);
        tvDhikrDetail = findViewById(R.id.tvDhikrDetail);
        dotDhikr = findViewById(R.id.dotDhikr);
        tvAmpm = findViewById(R.id.tvAmpmStatus);
        tvAmpmDetail = findViewById(R.id.tvAmpmDetail);
        dotAmpm = findViewById(R.id.dotAmpm);

        tvInstall = findViewById(R.id.tvInstallStatus);
        tvInstallDetail = findViewById(R.id.tvInstallDetail);
        dotInstall = findViewById(R.id.dotInstall);
        // Tapping the install button opens the install-permission screen; the resulting status is
        // picked up by refresh() in onResume when the user comes back.
        findViewById(R.id.btnInstall).setOnClickListener(v -> Updater.openInstallPermission(this));
        findViewById(R.id.btnCheck).setOnClickListener(v -> checkUpdate());

        findViewById(R.id.btnNotif).setOnClickListener(v -> askNotifications());
        findViewById(R.id.btnExact).setOnClickListener(v -> askExact());
        findViewById(R.id.btnBattery).setOnClickListener(v -> askBattery());
        // 7 لمسات خلال ثانيتين على سطر الموعد التالي → لوحة توقيتات الفتح.
        tvNext.setOnClickListener(new View.OnClickListener() {
            // The tap counter and window start live in this one listener instance, so they persist
            // across taps but reset when the activity is recreated.
            private int taps = 0;
            private long firstAt = 0;

            @Override
            public void onClick(View v) {
                long now = android.os.SystemClock.elapsedRealtime();
                // A new window opens on the first tap or when more than 2000 ms have passed since
                // the window's first tap; for example, taps at 0, 300 and 2500 ms leave the count
                // at 1 after the third tap.
                if (taps == 0 || now - firstAt > 2000) {
                    taps = 0;
                    firstAt = now;
                }
                taps++;
                // The count is cleared before the dialog opens, so seven more taps are needed to
                // show it again.
                if (taps >= 7) {
                    taps = 0;
                    showTiming();
                }
            }
        });
        findViewById(R.id.btnDone).setOnClickListener(v -> {
            // The seen flag is written with apply() before alarms are rescheduled and the screen
            // closes.
            getSharedPreferences("salah_native", MODE_PRIVATE).edit().putBoolean("setup_seen", true).apply();
            AdhanScheduler.reschedule(this);
            finish();
        });
    }

    /**
     * Failures while building the dialog are only logged, so the hidden gesture can never crash
     * the screen.
     */
    private void showTiming() {
        try {
            String report = OpenTiming.report(this);
            if (report == null || report.isEmpty()) {
                report = "مفيش قياسات لسه. اقفل الإعدادات وافتح التطبيق تاني وارجع هنا.";
            }
            // The copy is needed because report may be reassigned above, so it is not effectively
            // final and the share lambda cannot capture it.
            final String reportCopy = report;
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("زمن فتح التطبيق")
                    .setMessage(reportCopy)
                    .setNeutralButton("مشاركة", (d, w) -> {
                        try {
                            Intent send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_SUBJECT, "Salahi timing");
                            send.putExtra(Intent.EXTRA_TEXT, reportCopy);
                            startActivity(Intent.createChooser(send, "ابعت اللوج"));
                        } catch (Throwable t) {
                            android.util.Log.w("SetupActivity", "share failed", t);
                        }
                    })
                    .setPositiveButton("تم", null)
                    .show();
        } catch (Throwable t) {
            android.util.Log.w("SetupActivity", "timing panel failed", t);
        }
    }

    /**
     * Refreshing here is what updates the statuses after the user returns from any of the settings
     * screens opened by the buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            refresh();
        } catch (Throwable t) {
            android.util.Log.w("SetupActivity", "refresh failed", t);
        }
    }

    /**
     * Only the notification, exact-alarm and battery status views are mapped to their detail
     * views; any other status view gets a null detail, and the 8-argument overload then leaves the
     * detail text unchanged.
     */
    private void state(TextView tv, View dot, boolean ok, String okText, String badText,
                        String okDetail, String badDetail) {
        // picks the detail view that belongs to the given status view
        TextView detail = null;
        if (tv == tvNotif) detail = tvNotifDetail;
        else if (tv == tvExact) detail = tvExactDetail;
        else if (tv == tvBattery) detail = tvBatteryDetail;
        state(tv, dot, detail, ok, okText, badText, okDetail, badDetail);
    }

    /**
     * Sets the status text, its accent or warning colour, the on or off dot and, when a detail
     * view is given, the matching detail text, all from the single ok flag.
     */
    private void state(TextView tv, View dot, TextView detailTv, boolean ok, String okText, String badText, String okDetail, String badDetail) {
        tv.setText(ok ? okText : badText);
        tv.setTextColor(ContextCompat.getColor(this,
                ok ? R.color.salahi_accent : R.color.salahi_warn));
        dot.setBackgroundResource(ok ? R.drawable.dot_on : R.drawable.dot_off);
        if (detailTv != null) detailTv.setText(ok ? okDetail : badDetail);
    }

    private void refresh() {
        boolean notif = notificationsGranted();
        state(tvNotif, dotNotif, notif,
                "مسموح",
                "مش مسموح",
                "هيوصلك إشعار بصوت تليفونك في وقت كل صلاة.",
                "لازم تسمح عشان الإشعار يوصلك في ميعاد الصلاة.");

        // Below API 31 there is no exact-alarm permission to query, so the status is reported as
        // enabled.
        boolean exact = true; // pre-12 is always allowed
        if (Build.VERSION.SDK_INT >= 31) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            exact = am != null && am.canScheduleExactAlarms();
        }
        state(tvExact, dotExact, exact,
                "مفعّل",
                "مش مفعّل",
                "الإشعار هيضرب في ميعاد الصلاة بالثانية.",
                "من غير كده وقت الإشعار ممكن يتأخر.");

        // Starts false, so a missing PowerManager shows the battery status as not exempt.
        boolean batteryOk = false;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            batteryOk = pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        state(tvBattery, dotBattery, batteryOk,
                "مستثنى",
                "مش مستثنى",
                "النظام مش هيوقف التطبيق عشان يوصل الإشعار.",
                "لازم تستثنيه عشان الإشعار يوصل والتطبيق مقفول.");

        // حالة الأذكار — متوقف من الإدارة، متوقف من الإعدادات، أو مفعّل.
        boolean admin = AdhkarConfig.globalOn(this);
        boolean user = AdhkarConfig.userOn(this);
        // Admin-off takes precedence over user-off; when both are on the reason is empty and the
        // generic stopped text is shown.
        String reason = !admin ? "متوقف من الإدارة." : (!user ? "متوقف من إعداداتك." : "");
        // Both reminder kinds need the admin switch and the user switch, plus their own flag; a
        // disabled own flag with both switches on yields the generic stopped text.
        boolean dhOn = admin && user && AdhkarConfig.adhkarGroupOn(this);
        state(tvDhikr, dotDhikr, tvDhikrDetail, dhOn, "مفعّل", "متوقف",
                dhikrDetail(), reason.isEmpty() ? "التذكيرات متوقفة." : reason);
        boolean amOn = admin && user && AdhkarConfig.ampmOn(this);
        state(tvAmpm, dotAmpm, tvAmpmDetail, amOn, "مفعّل", "متوقف",
                ampmDetail(), reason.isEmpty() ? "التذكيرات متوقفة." : reason);

        // the line that always answers "what's next?"
        tvNext.setText(nextPrayerLine());

        boolean install = Updater.canInstall(this);
        state(tvInstall, dotInstall, tvInstallDetail, install,
                "مسموح",
                "مش مسموح",
                "حصن الأذكار تقدر تثبت تحديثاتها بنفسها من غير ما تروح للمتجر.",
                "أندرويد لازم ياخد منك إذن قبل ما حصن الأذكار تثبت تحديث لنفسها.");
    }

    /**
     * Shows a toast at once, then waits for the callback: update info opens UpdateActivity with
     * its download details, an error message is toasted, and if both are null nothing happens.
     */
    private void checkUpdate() {
        android.widget.Toast.makeText(this, "بندوّر على تحديث…", android.widget.Toast.LENGTH_SHORT).show();
        Updater.check(this, true, (info, error) -> {
            // Skips the result when the activity is already finishing, so no activity start or
            // toast follows a closed screen.
            if (isFinishing()) return;
            if (info != null) {
                startActivity(new Intent(this, UpdateActivity.class)
                        .putExtra("apk", info.apkUrl)
                        .putExtra("sha256", info.sha256)
                        .putExtra("versionName", info.versionName)
                        .putExtra("versionCode", info.versionCode));
            } else if (error != null) {
                android.widget.Toast.makeText(this, error, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns a single label, clock and time-remaining line, or a fixed fallback text when no next
     * prayer is returned or any step throws.
     */
    private String nextPrayerLine() {
        try {
            SalahPrefs p = SalahPrefs.load(this);
            Object[] next = PrayerTimes.nextPrayer(p, System.currentTimeMillis());
            if (next == null) return "مش قادر أحسب المواقيت دلوقتي.";
            // Element 2 is cast to Long as the prayer's epoch millis and element 1 is printed
            // as-is; the difference is clamped at zero so a time just passed shows no negative
            // remainder.
            long at = (Long) next[2];
            long diff = Math.max(0L, at - System.currentTimeMillis());
            // Both divisions truncate; 5,430,000 ms gives 1 hour and 1,830,000 / 60,000 = 30
            // minutes, with the leftover 30 seconds dropped.
            long hours = diff / 3_600_000L;
            long mins = (diff % 3_600_000L) / 60_000L;
            // format the time of this prayer in the saved timezone (Cairo by default)
            java.util.Calendar cal = java.util.Calendar.getInstance(
                    java.util.TimeZone.getTimeZone(p.tz == null ? "Africa/Cairo" : p.tz));
            cal.setTimeInMillis(at);
            int h24 = cal.get(java.util.Calendar.HOUR_OF_DAY);
            // Converts to a 12-hour clock: hour 0 becomes 12 with the morning marker, 12 stays 12
            // with the evening marker, and 13 becomes 1.
            int h12 = h24 % 12 == 0 ? 12 : h24 % 12;
            String ap = h24 < 12 ? "ص" : "م";
            String clock = String.format("%d:%02d %s", h12, cal.get(java.util.Calendar.MINUTE), ap);
            String left = hours > 0 ? ("باقي " + hours + " ساعة و" + mins + " دقيقة")
                    : ("باقي " + mins + " دقيقة");
            return next[1] + " · " + clock + " · " + left;
        } catch (Throwable t) {
            return "مش قادر أحسب المواقيت دلوقتي.";
        }
    }

    /**
     * Below API 33 notifications need no runtime permission, so they count as granted.
     */
    private boolean notificationsGranted() {
        return Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the runtime permission only on API 33+ when it is missing; otherwise opens the
     * app's notification settings, and a failure to open them is ignored.
     */
    private void askNotifications() {
        if (Build.VERSION.SDK_INT >= 33 && !notificationsGranted()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            return;
        }
        // Already granted (or pre-13): open the app's notification settings.
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        try {
            startActivity(i);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Recomputes every status whatever the request code or result.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        refresh();
    }

    /**
     * On API 31+ opens the per-package exact-alarm screen; if that throws, or on older versions,
     * it falls back to the general settings screen.
     */
    private void askExact() {
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
                return;
            } catch (Throwable ignored) {
            }
        }
        try {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Asks directly for this package's exemption, falling back to the general optimisation list if
     * the direct request cannot be started; if both fail, nothing happens.
     */
    private void askBattery() {
        try {
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Throwable t) {
            // Fall back to the generic battery-optimisation list.
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Throwable ignored) {
            }
        }
    }

    // وصف الأذكار — ساعات التذكير بالأرقام الهندية.
    private String dhikrDetail() {
        int[] slots = AdhkarConfig.slots(this);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            // Items after the first are joined with a comma, and the last one with a conjunction;
            // slots [6, 12, 18] give 06:00, 12:00 and 18:00 in the chosen digits, a single slot
            // has no separator, and an empty array gives an empty list.
            if (i > 0) b.append(i == slots.length - 1 ? " و" : "، ");
            // Locale.US keeps the zero-padded hour in ASCII digits so arabic() can map them.
            b.append(arabic(String.format(java.util.Locale.US, "%02d:00", slots[i])));
        }
        return "ذكر الساعة " + b + "، حسب التوقيت اللي وصلك من الموقع.";
    }

    /**
     * The gap value from AdhkarConfig is shown as a number converted to Arabic-Indic digits.
     */
    private String ampmDetail() {
        return "أذكار الصباح والمساء بعد الفجر والعصر بـ"
                + arabic(String.valueOf(AdhkarConfig.ampmGap(this))) + " دقيقة.";
    }

    // أرقام هندي في مكانها — باقي الحروف ما تتلمسش.
    private static String arabic(String s) {
        StringBuilder o = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Each ASCII digit is shifted by its value from U+0660, so 0 becomes U+0660 and 9
            // becomes U+0669, while other characters such as the colon are copied unchanged.
            o.append(c >= '0' && c <= '9' ? (char) (0x0660 + (c - '0')) : c);
        }
        return o.toString();
    }
}
