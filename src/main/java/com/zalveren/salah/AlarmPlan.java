/*
 * Keeps a prayer-alarm plan as a JSON string in a private SharedPreferences file and reads it back
 * as an object. save writes only text that parse accepts and stamps the save time. load parses the
 * stored text and attaches that stamp as storedAt. toPrefs copies the plan's non-empty values onto
 * a SalahPrefs. parse returns null for unreadable JSON and silently drops alarm entries it cannot
 * use, so callers get either a plan or nothing.
 */
package com.zalveren.salah;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * خطة التنبيهات — تُحفظ الحمولة (JSON) في SharedPreferences محلياً.
 *
 * JSON:
 * { place, tz, lat, lon, method, madhab, adj:{Fajr:1,...},
 *   alarms:[ {k:"Fajr", n:"...", at:ms}, ... ] }
 * مفاتيح الصلوات (k ومفاتيح adj) بتتقري بحروف صغيرة ("fajr") زي PrayerTimes.KEYS.
 */
public final class AlarmPlan {

    private static final String TAG = "AlarmPlan";
    private static final String FILE = "salah_native";
    /**
     * Holds the payload text exactly as given to save; KEY_AT holds the wall-clock milliseconds of
     * the last successful save.
     */
    private static final String KEY_JSON = "prayer_alarms_json";
    private static final String KEY_AT = "prayer_alarms_at";

    /** عنصر واحد: مفتاح صلاة + وقت مطلق (ms). */
    public static final class Alarm {
        public final String key;
        public final String name;   // تسمية جاهزة من الحمولة إن وُجدت
        /**
         * Absolute epoch milliseconds; parse keeps only entries where this is above zero.
         */
        public final long at;
        Alarm(String key, String name, long at) { this.key = key; this.name = name; this.at = at; }
    }

    public String place = "";
    public String tz = "";
    public String method = "";
    public String madhab = "";
    public double lat, lon;
    /**
     * True only when both lat and lon keys exist and are not both zero, so a 0,0 pair counts as no
     * location.
     */
    public boolean hasGeo = false;
    public final Map<String, Double> adj = new LinkedHashMap<>();
    public final List<Alarm> alarms = new ArrayList<>();
    public long storedAt = 0; // آخر تثبيت (من shared prefs)

    private AlarmPlan() {}

    private static SharedPreferences sp(Context ctx) {
        // Going through the application context gives the same prefs file whichever Context is
        // passed.
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** الحمولة الخام أو null. */
    public static String raw(Context ctx) {
        // A failure while reading is reported as null, the same as nothing stored.
        try { return sp(ctx).getString(KEY_JSON, null); } catch (Throwable t) { return null; }
    }

    public static boolean stored(Context ctx) { return raw(ctx) != null; }

    /** حفظ حمولة. يتحقق من JSON قبل الحفظ؛ يرجع true عند النجاح. */
    public static boolean save(Context ctx, String json) {
        if (json == null) return false;
        // The full parse only validates; what gets stored is the original string, not a
        // re-serialized form.
        AlarmPlan probe = parse(json);
        if (probe == null) return false;
        try {
            sp(ctx).edit()
                    .putString(KEY_JSON, json)
                    .putLong(KEY_AT, System.currentTimeMillis())
                    .apply();
            Log.i(TAG, "plan stored: " + probe.alarms.size() + " alarms, tz=" + probe.tz);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "save failed", t);
            return false;
        }
    }

    /** الخطة المثبّتة أو null. */
    public static AlarmPlan load(Context ctx) {
        String json = raw(ctx);
        if (json == null) return null;
        AlarmPlan plan = parse(json);
        if (plan == null) { Log.w(TAG, "stored plan is not readable; ignoring it"); return null; }
        // A plan saved without the time key gets storedAt 0.
        try { plan.storedAt = sp(ctx).getLong(KEY_AT, 0L); } catch (Throwable ignored) {}
        return plan;
    }

    /** تحليل JSON إلى خطة (null عند الفشل). */
    public static AlarmPlan parse(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            AlarmPlan p = new AlarmPlan();
            p.place = o.optString("place", "");
            p.tz = o.optString("tz", "");
            p.method = o.optString("method", "");
            p.madhab = o.optString("madhab", "");
            if (o.has("lat") && o.has("lon")) {
                // Non-numeric values fall back to 0, so a non-numeric lat with a lon of 0 also
                // leaves hasGeo false.
                p.lat = o.optDouble("lat", 0);
                p.lon = o.optDouble("lon", 0);
                p.hasGeo = !(p.lat == 0 && p.lon == 0);
            }
            JSONObject adj = o.optJSONObject("adj");
            if (adj != null) {
                Iterator<String> ks = adj.keys();
                // Entries are added in the order keys() returns them, and a non-numeric value
                // becomes 0.
                while (ks.hasNext()) { String k = ks.next(); p.adj.put(k.toLowerCase(Locale.US), adj.optDouble(k, 0)); }
            }
            JSONArray arr = o.optJSONArray("alarms");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.optJSONObject(i);
                    if (a == null) continue;
                    String k = a.optString("k", "").toLowerCase(Locale.US);
                    long at = a.optLong("at", 0);
                    // Entries with no key or a non-positive time are skipped while the rest are
                    // kept; for example, {k:"Fajr"} with no at is dropped.
                    if (k.isEmpty() || at <= 0) continue;
                    p.alarms.add(new Alarm(k, a.optString("n", ""), at));
                }
            }
            return p;
        } catch (Throwable t) {
            Log.w(TAG, "parse failed", t);
            return null;
        }
    }

    /** اسم المكان من الخطة المثبّتة ("" إن لم توجد). */
    public static String place(Context ctx) {
        // Loads and parses the whole stored plan just to read one field.
        AlarmPlan p = load(ctx);
        return p == null ? "" : p.place;
    }

    /**
     * إسقاط الخطة على SalahPrefs (أو جديدة إن كانت null): القيم غير الفارغة
     * في الخطة تكتب فوق المقابلة في prefs، والإحداثيات فقط إن وُجدت.
     */
    public SalahPrefs toPrefs(SalahPrefs base) {
        // A given base is modified in place and returned, not copied.
        SalahPrefs out = base != null ? base : new SalahPrefs();
        if (!tz.isEmpty()) out.tz = tz;
        if (!method.isEmpty()) out.method = method;
        if (!madhab.isEmpty()) out.madhab = madhab;
        if (!place.isEmpty()) out.place = place;
        if (hasGeo) { out.lat = lat; out.lon = lon; }
        // Any adjustments in the plan replace the target's whole map rather than merging; an empty
        // plan map leaves the target's adjustments untouched.
        if (!adj.isEmpty()) { out.adj.clear(); out.adj.putAll(adj); }
        return out;
    }
}
