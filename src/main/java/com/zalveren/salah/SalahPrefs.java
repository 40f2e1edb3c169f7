/*
 * The prayer settings every native part reads: place and coordinates, time zone, calculation
 * method, madhab, high-latitude rule, per-prayer minute adjustments and per-prayer alert switches.
 * They are kept as one JSON object in the "salah_native" preferences; load falls back to Cairo
 * with the EGYPT method and every alert on, so the times can be computed on the first run.
 * applyJson takes the page's prefs (same key names as the AlarmPlan payload) and applyAlerts the
 * alert switches; only the keys present change anything.
 */
package com.zalveren.salah;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** إعدادات المواقيت المحفوظة (المكان، المنطقة، الطريقة، المذهب، التعديلات، التنبيهات). */
public final class SalahPrefs {

    private static final String FILE = "salah_native";
    private static final String KEY = "salah_prefs";

    public String place = "القاهرة";
    public String tz = "Africa/Cairo";
    public double lat = 30.0444, lon = 31.2357;
    public String method = "EGYPT";
    public String madhab = "shafi";
    public String highLat = "middle";
    /** Minutes added to each prayer, by lower-case prayer key. */
    public final Map<String, Double> adj = new LinkedHashMap<>();
    private final Map<String, Boolean> alerts = new HashMap<>();

    public boolean alertOn(String key) {
        Boolean on = key == null ? null : alerts.get(key.toLowerCase(Locale.US));
        return on == null || on;
    }

    public double adjOf(String key) {
        Double d = adj.get(key);
        return d == null ? 0 : d;
    }

    public static SalahPrefs load(Context ctx) {
        SalahPrefs p = new SalahPrefs();
        try {
            String json = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)
                    .getString(KEY, null);
            if (json != null) {
                JSONObject o = new JSONObject(json);
                p.applyJson(o);
                p.applyAlerts(o.optJSONObject("alerts"));
            }
        } catch (Throwable ignored) {}
        return p;
    }

    public void save(Context ctx) {
        try {
            JSONObject o = new JSONObject()
                    .put("place", place).put("tz", tz).put("lat", lat).put("lon", lon)
                    .put("method", method).put("madhab", madhab).put("highLat", highLat)
                    .put("adj", new JSONObject(adj)).put("alerts", new JSONObject(alerts));
            ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                    .putString(KEY, o.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** The page's settings; a missing or empty value keeps the current one. */
    public void applyJson(JSONObject o) {
        if (o == null) return;
        place = text(o, "place", place);
        tz = text(o, "tz", tz);
        method = text(o, "method", method);
        madhab = text(o, "madhab", madhab);
        highLat = text(o, "highLat", highLat);
        if (o.has("lat") && o.has("lon")) {
            lat = o.optDouble("lat", lat);
            lon = o.optDouble("lon", lon);
        }
        JSONObject a = o.optJSONObject("adj");
        if (a != null) {
            adj.clear();
            for (Iterator<String> ks = a.keys(); ks.hasNext(); ) {
                String k = ks.next();
                adj.put(k.toLowerCase(Locale.US), a.optDouble(k, 0));
            }
        }
    }

    /** Alert switches by prayer key, e.g. {"fajr":true,"isha":false}. */
    public void applyAlerts(JSONObject o) {
        if (o == null) return;
        for (Iterator<String> ks = o.keys(); ks.hasNext(); ) {
            String k = ks.next();
            alerts.put(k.toLowerCase(Locale.US), o.optBoolean(k, true));
        }
    }

    private static String text(JSONObject o, String key, String fallback) {
        String v = o.optString(key, "").trim();
        return v.isEmpty() ? fallback : v;
    }
}
