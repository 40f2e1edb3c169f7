/*
 * Keeps the adhkar reminder settings in shared preferences and refreshes them from a remote JSON
 * config. Each reader returns a default when its key is missing. enabled and allows combine the
 * global switch, the user switch, notification permission and the group switch into one yes or no.
 * syncAsync checks due, then on a background thread runs sync (HTTP GET, parse, apply),
 * AdhkarContent.refresh and AdhkarScheduler.reschedule in that order, so the scheduler reads the
 * values just applied.
 */
package com.zalveren.salah;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * إعدادات الأذكار والتنبيهات: قيم محفوظة في الـ prefs، بتتحدّث من config على السيرفر.
 */
public final class AdhkarConfig {

    private AdhkarConfig() {}

    private static final String PREFS = "salah_native";

    public static final String URL = "https://adhkar-config.example/api/adhkar/config";

    private static SharedPreferences sp(Context c) {
        // Using the application context means any Context reaches the same preferences file and no
        // activity is held.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── التشغيل العام وتفضيل المستخدم (الافتراض مفتوح). ──
    private static final String K_GLOBAL = "adhkar_global_on";
    private static final String K_USER = "adhkar_user_on";

    public static boolean globalOn(Context c) { return sp(c).getBoolean(K_GLOBAL, true); }

    public static boolean userOn(Context c) { return sp(c).getBoolean(K_USER, true); }

    public static void setUserOn(Context c, boolean on) { sp(c).edit().putBoolean(K_USER, on).apply(); }

    // ── الإعداد من السيرفر: مجموعة الأذكار + أذكار الصباح والمساء. ──
    private static final String K_ADH_ON = "adhkar_group_on";
    private static final String K_ADH_SLOTS = "adhkar_slots";
    private static final String K_AMPM_ON = "ampm_on";
    private static final String K_AMPM_GAP = "ampm_gap";
    private static final String K_CFG_V = "adhkar_cfg_v";
    private static final String K_SYNC = "adhkar_sync_at";
    private static final String K_PLAN = "adhkar_plan_sig";

    /**
     * Six hours in ms: 6 * 60 * 60 * 1000.
     */
    private static final long SIX_HOURS = 21_600_000L;

    /** الافتراضيات لو مفيش config لسه اتسحب. */
    public static final int[] DEFAULT_SLOTS = {9, 15, 21};
    public static final int DEFAULT_GAP = 45;

    public static boolean adhkarGroupOn(Context c) { return sp(c).getBoolean(K_ADH_ON, true); }

    public static boolean ampmOn(Context c) { return sp(c).getBoolean(K_AMPM_ON, true); }

    /** الفاصل بالدقايق، محصور بين 0 و180. */
    public static int ampmGap(Context c) {
        // The same clamp as apply, in case the stored value is out of range. Example: 300 reads as
        // 180 and -5 reads as 0.
        int g = sp(c).getInt(K_AMPM_GAP, DEFAULT_GAP);
        return g < 0 ? 0 : Math.min(g, 180);
    }

    /** ساعات الأذكار (0-23) — بحد أقصى AdhkarPlan.MAX_PERIODIC، وإلا الافتراضي. */
    public static int[] slots(Context c) {
        // Example: the stored text "9, 25,x,15" drops 25 because it is out of range and x because
        // it does not parse, giving {9,15}. A text with no valid hour returns the defaults.
        String s = sp(c).getString(K_ADH_SLOTS, "");
        if (s == null || s.isEmpty()) return DEFAULT_SLOTS.clone();
        String[] parts = s.split(",");
        int[] out = new int[Math.min(parts.length, AdhkarPlan.MAX_PERIODIC)];
        int n = 0;
        for (String p : parts) {
            try {
                int h = Integer.parseInt(p.trim());
                if (h >= 0 && h <= 23 && n < out.length) out[n++] = h;
            } catch (Throwable ignore) {}
        }
        if (n == 0) return DEFAULT_SLOTS.clone();
        int[] res = new int[n];
        System.arraycopy(out, 0, res, 0, n);
        return res;
    }

    /**
     * 0 means no config has been applied yet.
     */
    public static int configVersion(Context c) { return sp(c).getInt(K_CFG_V, 0); }

    /**
     * الأذكار متفعّلة؟ لازم global و user مفتوحين وإذن الإشعارات متاح
     * (لو فحص الإذن فشل نعتبره متاح).
     */
    public static boolean enabled(Context c) {
        if (!globalOn(c) || !userOn(c)) return false;
        try {
            // If the permission check throws, the answer is true, so the global and user switches
            // decide alone.
            return NotificationManagerCompat.from(c).areNotificationsEnabled();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * نوع بعينه مسموح يترسل؟ الشروط الأساسية ({@link #enabled}) + تفضيل المجموعة:
     * الصباح/المساء بيتبعوا ampm، والباقي بيتبع مجموعة الأذكار.
     */
    public static boolean allows(Context c, String kind) {
        if (!enabled(c)) return false;
        // Example: kind "morning" follows ampmOn, while any other kind follows adhkarGroupOn.
        if ("morning".equals(kind) || "evening".equals(kind))
            return ampmOn(c);
        return adhkarGroupOn(c);
    }

    /** لازم نسحب؟ لو عدّى أكتر من 6 ساعات على آخر محاولة. */
    public static boolean due(Context c) {
        // K_SYNC defaults to 0, so the first call ever is always due.
        return System.currentTimeMillis() - sp(c).getLong(K_SYNC, 0) > SIX_HOURS;
    }

    /**
     * يسحب الـ config من السيرفر ويطبّقه بـ {@link #apply}. شبكة: يتنادى من ثريد خلفي بس.
     */
    public static void sync(Context c) {
        // سجّل المحاولة قبل الشبكة — حتى لو فشلت ما بنرجعش نحاول على كل فتح.
        sp(c).edit().putLong(K_SYNC, System.currentTimeMillis()).apply();
        HttpURLConnection con = null;
        try {
            // The timestamp query makes each request URL unique, so a cache keyed on the URL
            // cannot return an older copy.
            con = (HttpURLConnection) new URL(URL + "?t=" + System.currentTimeMillis()).openConnection();
            con.setConnectTimeout(8000);
            con.setReadTimeout(12000);
            con.setRequestProperty("User-Agent", "SalahApp/1.5.11");
            // A non-200 status returns without applying anything. The attempt time is already
            // saved, so the next try waits six hours.
            if (con.getResponseCode() != 200) return;
            StringBuilder sb = new StringBuilder();
            try (InputStream in = con.getInputStream()) {
                byte[] buf = new byte[2048];
                int r;
                while ((r = in.read(buf)) > 0) sb.append(new String(buf, 0, r, "UTF-8"));
            }
            // A body that is not a valid JSON object throws here and is caught below, so the
            // stored values stay untouched.
            apply(c, new JSONObject(sb.toString()));
        } catch (Throwable t) {
            // أي خطأ بيسيب القيم المحفوظة زي ما هي.
            Log.w(TAG, "sync failed", t);
        } finally {
            // Runs on every path, including an early return or an exception.
            if (con != null) con.disconnect();
        }
    }

    /**
     * يكتب الـ config في الـ prefs. الحقول الناقصة أو القيم البرّا المدى بتسيب القيمة المحفوظة.
     */
    public static void apply(Context c, JSONObject j) {
        if (j == null) return;
        SharedPreferences.Editor e = sp(c).edit();
        // has() checks keep a field that is missing from the JSON from overwriting the saved value
        // with a default.
        if (j.has("enabled")) e.putBoolean(K_GLOBAL, j.optBoolean("enabled", true));
        if (j.has("v")) e.putInt(K_CFG_V, j.optInt("v", 0));
        JSONObject ad = j.optJSONObject("adhkar");
        if (ad != null) {
            if (ad.has("on")) e.putBoolean(K_ADH_ON, ad.optBoolean("on", true));
            JSONArray arr = ad.optJSONArray("slots");
            if (arr != null) {
                StringBuilder sb = new StringBuilder();
                int n = 0;
                // Example: [9, 30, "x", 15] stores "9,15". At most MAX_PERIODIC valid hours are
                // kept, and an array with no valid hour leaves the old slots in place.
                for (int i = 0; i < arr.length() && n < AdhkarPlan.MAX_PERIODIC; i++) {
                    int h = arr.optInt(i, -1);
                    if (h >= 0 && h <= 23) {
                        if (sb.length() > 0) sb.append(',');
                        sb.append(h);
                        n++;
                    }
                }
                if (n > 0) e.putString(K_ADH_SLOTS, sb.toString());
            }
        }
        JSONObject ap = j.optJSONObject("ampm");
        if (ap != null) {
            if (ap.has("on")) e.putBoolean(K_AMPM_ON, ap.optBoolean("on", true));
            if (ap.has("gap")) {
                int g = ap.optInt("gap", DEFAULT_GAP);
                e.putInt(K_AMPM_GAP, g < 0 ? 0 : Math.min(g, 180));
            }
        }
        // SharedPreferences.apply updates the in-memory values at once, so the log line below
        // already reads the new settings.
        e.apply();
        Log.i(TAG, "config applied: v" + configVersion(c) + " adhkar=" + adhkarGroupOn(c)
                + " slots=" + slotsText(c) + " ampm=" + ampmOn(c) + " gap=" + ampmGap(c));
    }

    /** المواعيد كنص مفصول بفاصلة. */
    public static String slotsText(Context c) {
        int[] s = slots(c);
        StringBuilder sb = new StringBuilder();
        for (int h : s) { if (sb.length() > 0) sb.append(','); sb.append(h); }
        return sb.toString();
    }

    /** توقيع آخر خطة أذكار اتجدولت. */
    public static String planSignature(Context c) { return sp(c).getString(K_PLAN, ""); }

    public static void setPlanSignature(Context c, String sig) {
        // null is stored as an empty string, which matches what planSignature returns when nothing
        // has been saved.
        sp(c).edit().putString(K_PLAN, sig == null ? "" : sig).apply();
    }

    /**
     * لو حان الدور: مزامنة الـ config وتحديث المحتوى وإعادة جدولة الأذكار على ثريد خلفي.
     */
    public static void syncAsync(Context c) {
        // The due check comes before creating the thread, so frequent calls cost only one
        // preferences read.
        if (!due(c)) return;
        // The thread keeps only the application context, so it never holds on to the caller's
        // activity.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            sync(app);
            AdhkarContent.refresh(app);
            AdhkarScheduler.reschedule(app);
        }, "adhkar-sync").start();
    }

    private static final String TAG = "AdhkarConfig";
}
