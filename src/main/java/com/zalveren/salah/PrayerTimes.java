/*
 * Computes daily prayer times for a date and place from the sun's declination and equation of
 * time, then converts each time to a UTC instant. times() picks a method from METHODS by the
 * preference key and finds local noon in minutes after local midnight. It then turns each needed
 * sun angle into an hour angle around that noon. Events the sun never reaches at that latitude
 * fall back to a portion of the night. The results are clamped, shifted by user and method minute
 * adjustments, and rounded to whole minutes. nextPrayer() calls times() for today and tomorrow to
 * find the next prayer.
 */
package com.zalveren.salah;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * حاسبة مواقيت الصلاة فلكياً حسب طريقة الحساب والمذهب والموقع.
 */
public final class PrayerTimes {

    /**
     * Converts degrees to radians for the degree-based trigonometry helpers below.
     */
    private static final double D = Math.PI / 180.0;

    public static final String[] KEYS =
        { "fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha" };
    /**
     * Index-aligned with KEYS; nextPrayer relies on this to pair a key with its Arabic name.
     */
    public static final String[] NAMES =
        { "الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء" };
    /** المنبّهات لا تُضبَط عند الشروق. */
    public static final String[] ALARM_KEYS =
        { "fajr", "dhuhr", "asr", "maghrib", "isha" };

    /** زاوية الفجر (fajr) وزاوية العشاء (isha)، منها تُبنى طرق الحساب. */
    static final class Method {
        final double fajr, isha;
        /**
         * When set, isha falls this many minutes after sunset and the isha angle is not used.
         */
        final Integer ishaMin;     // لو حُدِّد العشاء بعدد دقائق بعد الغروب بدل زاوية
        /**
         * When null, times() uses the same 0.833-degree angle it uses for sunrise and sunset.
         */
        final Double  maghrib;     // المغرب بزاوية، وإلا زاوية الغروب
        final Integer maghribMin;  // دقائق المغرب بعد الغروب (غير مستعملة في الحساب)
        /**
         * Per-key minute offsets that times() adds on top of the user's own adjustments before
         * rounding; null for most methods.
         */
        final Map<String, Double> tune; // تعديلات دقائق خاصة بالطريقة
        Method(double f, double i, Integer im, Double m, Integer mm, Map<String, Double> t) {
            fajr = f; isha = i; ishaMin = im; maghrib = m; maghribMin = mm; tune = t;
        }
    }

    /**
     * Keyed by the preference's method string; times() falls back to EGYPT for an unknown key.
     */
    public static final Map<String, Method> METHODS = new HashMap<>();
    static {
        METHODS.put("EGYPT",    new Method(19.5, 17.5, null, null, null, null));
        METHODS.put("MWL",      new Method(18.0, 17.0, null, null, null, null));
        METHODS.put("ISNA",     new Method(15.0, 15.0, null, null, null, null));
        METHODS.put("MAKKAH",   new Method(18.5, 17.0, 90,   null, null, null));
        METHODS.put("KARACHI",  new Method(18.0, 18.0, null, null, null, null));
        METHODS.put("KUWAIT",   new Method(18.0, 17.5, null, null, null, null));
        METHODS.put("QATAR",    new Method(18.0, 17.0, 90,   null, null, null));
        METHODS.put("DUBAI",    new Method(18.2, 18.2, null, null, null, null));
        METHODS.put("TURKEY",   new Method(18.0, 17.0, null, null, null,
                tune("sunrise",-7, "dhuhr",5, "asr",4, "maghrib",7)));
        METHODS.put("SINGAPORE",new Method(20.0, 18.0, null, null, null, null));
        METHODS.put("FRANCE",   new Method(12.0, 12.0, null, null, null, null));
        METHODS.put("TEHRAN",   new Method(17.7, 14.0, null, 4.5,  null, null));
        METHODS.put("JAFARI",   new Method(16.0, 14.0, null, 4.0,  null, null));

        // طرق إقليمية
        METHODS.put("MOROCCO",  new Method(19.0, 17.0, null, null, null, null));
        METHODS.put("JORDAN",   new Method(18.0, 18.0, null, null, 5,    null));
        METHODS.put("ALGERIA",  new Method(18.0, 17.0, null, null, null, null));
        METHODS.put("TUNISIA",  new Method(18.0, 18.0, null, null, null, null));
        METHODS.put("RUSSIA",   new Method(16.0, 15.0, null, null, null, null));
        METHODS.put("KEMENAG",  new Method(20.0, 18.0, null, null, null, null)); // إندونيسيا
        METHODS.put("JAKIM",    new Method(20.0, 18.0, null, null, null, null)); // ماليزيا
        METHODS.put("GULF",     new Method(19.5, 17.0, 90,   null, null, null)); // الخليج

        // طريقة مخصّصة
        METHODS.put("CUSTOM",   new Method(18.0, 17.0, null, null, null, null));
    }

    // ── مثلثات بالدرجات ────────────────────────────────────────
    private static double sin(double d) { return Math.sin(d * D); }
    private static double cos(double d) { return Math.cos(d * D); }
    private static double tan(double d) { return Math.tan(d * D); }
    private static double asin(double d) { return Math.asin(d) / D; }
    private static double acos(double d) { return Math.acos(d) / D; }
    private static double atan2(double y, double x) { return Math.atan2(y, x) / D; }

    /** يُطبّع إلى [0, mod) — يعمل مع السالب أيضاً. */
    private static double fix(double v, double mod) {
        // For example, fix(-30, 360): floor(-30/360) is -1, so v becomes 330.
        v -= Math.floor(v / mod) * mod;
        return v < 0 ? v + mod : v;
    }

    /**
     * Reads alternating key and number arguments into a map; an odd count throws an index error,
     * and a non-String key or non-Number value throws a cast error.
     */
    private static Map<String, Double> tune(Object... kv) {
        Map<String, Double> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        return m;
    }

    private PrayerTimes() {}

    // ── الفلك ────────────────────────────────

    private static double julian(int y, int m, int d) {
        // January and February count as months 13 and 14 of the previous year, so 2024-02-10
        // becomes y 2023, m 14.
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    /** موضع الشمس: { declination بالدرجات, equation-of-time بالدقائق } للّحظة jd. */
    private static double[] sun(double jd) {
        // T is Julian centuries from the J2000 epoch; the series below give the sun's apparent
        // longitude and the obliquity, from which declination follows, and E is turned from
        // radians into minutes by dividing by D and multiplying by 4.
        double T  = (jd - 2451545.0) / 36525.0;
        double L0 = fix(280.46646 + T * (36000.76983 + 0.0003032 * T), 360);
        double M  = 357.52911 + T * (35999.05029 - 0.0001537 * T);
        double e  = 0.016708634 - T * (0.000042037 + 0.0000001267 * T);
        double C  = sin(M) * (1.914602 - T * (0.004817 + 0.000014 * T))
                + sin(2 * M) * (0.019993 - 0.000101 * T)
                + sin(3 * M) * 0.000289;
        double th = L0 + C;
        double om = 125.04 - 1934.136 * T;
        double L  = th - 0.00569 - 0.00478 * sin(om);
        double eps0 = 23 + (26 + (21.448 - T * (46.815 + T * (0.00059 - 0.001813 * T))) / 60) / 60;
        double eps  = eps0 + 0.00256 * cos(om);
        double dec  = asin(sin(eps) * sin(L));
        double y = tan(eps / 2) * tan(eps / 2);
        double E = (4 * (y * sin(2 * L0) - 2 * e * sin(M)
                + 4 * e * y * sin(M) * cos(2 * L0)
                - 0.5 * y * y * sin(4 * L0)
                - 1.25 * e * e * sin(2 * M))) / D;
        return new double[] { dec, E };
    }

    /** لحظة UTC بالملّي ثانية لساعة معيّنة من يوم معيّن. */
    private static long utc(int y, int m, int d, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes milliseconds and the other fields first, and Calendar months are
        // zero-based, hence m - 1.
        c.clear(); c.set(y, m - 1, d, hour, 0, 0);
        return c.getTimeInMillis();
    }

    /** فرق المنطقة الزمنية بالدقائق عند لحظة معيّنة — يراعي التوقيت الصيفي. */
    public static int tzOffsetMinutes(long ms, String tzId) {
        // getOffset at the given instant includes daylight saving; dividing by 60000 gives
        // minutes, so 7200000 ms becomes 120.
        return TimeZone.getTimeZone(tzId).getOffset(ms) / 60000;
    }

    /** زاوية الساعة بالساعات من منتصف النهار إلى الحدث، أو null لو الشمس لا تبلغ الزاوية. */
    private static Double hourAngle(double angle, double lat, double dec) {
        // n is the cosine of the hour angle; outside [-1, 1] there is no such angle, so the sun
        // never reaches that altitude that day. acos gives degrees, and dividing by 15 degrees per
        // hour gives hours.
        double n = (sin(angle) - sin(lat) * sin(dec)) / (cos(lat) * cos(dec));
        if (n > 1 || n < -1) return null;
        return acos(n) / 15.0;
    }

    /** ظل العصر: الشافعي 1، الحنفي 2. */
    private static double asrAngle(double shadow, double lat, double dec) {
        // Returns the sun altitude in degrees at which the shadow ratio reaches shadow plus the
        // noon ratio tan(|lat - dec|); for example, shadow 1 with lat equal to dec gives atan(1),
        // which is 45 degrees.
        return Math.atan(1.0 / (shadow + Math.abs(tan(lat - dec)))) / D;
    }

    /** جزء الليل المستعمل بدل الزاوية في العروض العالية: سُبع، أو الزاوية/60، أو النصف. */
    private static double nightPortion(String rule, double night, double angle) {
        // Any rule other than seventh or angle, including the default middle, takes half the
        // night: a 600-minute night gives 300 minutes, about 85.7 with seventh, or 180 with angle
        // for an 18-degree angle.
        double frac = "seventh".equals(rule) ? 7 : "angle".equals(rule) ? 60 / angle : 2;
        return night / frac;
    }

    /**
     * مواقيت يوم كاملة بترتيب زمني، كل قيمة = لحظة UTC بالملّي ثانية
     * بعد التقريب إلى أقرب دقيقة.
     */
    public static LinkedHashMap<String, Long> times(int y, int mo, int d, SalahPrefs p) {
        // A null or empty time zone falls back to Africa/Cairo.
        String tzId = (p.tz == null || p.tz.isEmpty()) ? "Africa/Cairo" : p.tz;
        Method method = METHODS.containsKey(p.method) ? METHODS.get(p.method) : METHODS.get("EGYPT");
        double shadow = "hanafi".equals(p.madhab) ? 2.0 : 1.0;
        // The offset is read at 12:00 UTC of the date, so a single offset, including daylight
        // saving, serves the whole day.
        int tzMin = tzOffsetMinutes(utc(y, mo, d, 12), tzId);

        // Subtracting lon/360 shifts the Julian day by the longitude's share of a day before the
        // sun position is computed.
        double[] s = sun(julian(y, mo, d) - p.lon / 360.0);
        double dec = s[0], eqt = s[1];
        // All times below are minutes after local midnight: longitude moves noon by 4 minutes per
        // degree and eqt corrects solar time. For lon 31, eqt 3 and tzMin 120, noon is 720 - 124 -
        // 3 + 120 = 713, which is 11:53.
        double noon = 12 * 60 - 4 * p.lon - eqt + tzMin;   // منتصف النهار المحلي بالدقائق

        LinkedHashMap<String, Long> out = new LinkedHashMap<>();

        double fajrAng  = method.fajr;
        double ishaAng  = method.isha;
        Integer ishaMin  = method.ishaMin;
        double maghAng  = method.maghrib != null ? method.maghrib : 0.833;

        Double hRise = hourAngle(-0.833, p.lat, dec);              // الشروق/الغروب
        Double hFajr = hourAngle(-fajrAng, p.lat, dec);
        Double hIsha = (ishaMin != null) ? null : hourAngle(-ishaAng, p.lat, dec);
        Double hMagh = hourAngle(-maghAng, p.lat, dec);
        // Asr uses the positive altitude from asrAngle, while the other events use negative angles
        // below the horizon.
        Double hAsr  = hourAngle(asrAngle(shadow, p.lat, dec), p.lat, dec);

        Double dRise = (hRise == null) ? null : noon - hRise * 60;
        Double dSet  = (hRise == null) ? null : hRise * 60 + noon;

        // Night length in minutes from sunset to the next sunrise; with no sunrise, the full 1440
        // minutes is used.
        double night = (dRise != null && dSet != null)
                ? 24 * 60 - (dSet - dRise) : 24 * 60;
        String high = p.highLat != null ? p.highLat : "middle";

        Double dFajr;
        // When the sun never reaches the fajr angle, fajr is set a night portion before sunrise,
        // or left null if there is no sunrise.
        if (hFajr != null) dFajr = noon - hFajr * 60;
        else dFajr = (dRise != null) ? dRise - nightPortion(high, night, fajrAng) : null;

        Double dIsha;
        // Fixed-minute isha counts from sunset, or from noon + 360 when there is no sunset; sunset
        // at 1080 with 90 minutes gives 1170.
        if (ishaMin != null) dIsha = (dSet != null ? dSet : noon + 360) + ishaMin;
        else if (hIsha != null) dIsha = hIsha * 60 + noon;
        else dIsha = (dSet != null) ? dSet + nightPortion(high, night, ishaAng) : null;

        Double dMagh;
        if (hMagh != null) dMagh = hMagh * 60 + noon;
        else dMagh = dSet;

        Double dAsr = (hAsr == null) ? null : noon + hAsr * 60;
        // Dhuhr is placed one minute after computed noon.
        double dDhuhr = 1 + noon;

        LinkedHashMap<String, Double> raw = new LinkedHashMap<>();
        raw.put("fajr", dFajr);
        raw.put("sunrise", dRise);
        raw.put("dhuhr", dDhuhr);
        raw.put("asr", dAsr);
        raw.put("maghrib", dMagh);
        raw.put("isha", dIsha);
        // الغروب يُحفظ أيضاً، لكنه ليس ضمن KEYS فلا يُعاد.
        if (raw.get("sunset") == null && dSet != null) raw.put("sunset", dSet);

        // العشاء لا تتجاوز منتصف الليل، والفجر لا يسبق بداية اليوم.
        if (dSet != null && dRise != null) {
            // mid is halfway through the night: sunset 1080 and sunrise 360 give a 720-minute
            // night and mid 1440, so isha is capped at that point.
            double mid = dSet + (24 * 60 - (dSet - dRise)) / 2.0;
            if (raw.get("isha") != null && raw.get("isha") > mid) raw.put("isha", mid);
        }
        // A fajr earlier than the start of the local day is clamped to 0.
        if (raw.get("fajr") != null && raw.get("fajr") < 0.0) raw.put("fajr", 0.0);

        // base is UTC midnight of the date; subtracting tzMin turns local minutes into minutes
        // after it, so 713 with tzMin 120 becomes 593, which is 09:53 UTC.
        long base = utc(y, mo, d, 0);
        for (String k : KEYS) {
            Double v = raw.get(k);
            // Null events are left out of the result, so callers must allow for missing keys;
            // sunset is never copied because it is not in KEYS.
            if (v == null || Double.isNaN(v)) continue;
            double min = v + p.adjOf(k) + (method.tune != null && method.tune.containsKey(k) ? method.tune.get(k) : 0.0) - tzMin;
            // Math.round rounds to the nearest minute, with halves going up, before the value is
            // converted to milliseconds.
            out.put(k, base + Math.round(min) * 60000L);
        }
        return out;
    }

    /** أقرب صلاة قادمة بعد اللحظة. يعيد { key, nameAr, atUtcMs } أو null. */
    public static Object[] nextPrayer(SalahPrefs p, long nowMs) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(
                (p.tz == null) ? "Africa/Cairo" : p.tz));
        c.setTimeInMillis(nowMs);
        // Only today and tomorrow in the preference's zone are searched; if neither has a later
        // prayer, null is returned.
        for (int day = 0; day <= 1; day++) {
            Calendar dd = (Calendar) c.clone();
            dd.add(Calendar.DATE, day);
            LinkedHashMap<String, Long> m = times(dd.get(Calendar.YEAR),
                    dd.get(Calendar.MONTH) + 1, dd.get(Calendar.DATE), p);
            for (int i = 0; i < KEYS.length; i++) {
                Long t = m.get(KEYS[i]);
                // Sunrise is skipped, and the first time strictly after nowMs in KEYS order is
                // returned, which relies on KEYS being in chronological order.
                if (t == null || "sunrise".equals(KEYS[i])) continue;
                if (t > nowMs) return new Object[] { KEYS[i], NAMES[i], t };
            }
        }
        return null;
    }
}
