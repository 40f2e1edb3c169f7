/*
 * Fetches ad settings as JSON from a remote endpoint on a background thread, stores the last
 * response that parses in SharedPreferences, and answers every ad question from that stored copy,
 * so ads keep working offline. Each accessor calls cached(), which parses the stored JSON again
 * into a Config of units, placements, blocked screens and nav-overlay settings, so answers reflect
 * the latest successful sync. Callers resolve a placement, check blocked() and a cooldown, and
 * after showing call markShown or markInterstitialShown, which write the timestamps the cooldown
 * checks read. Sync throttling combines per-key timestamps, a process-wide in-flight flag and a
 * short hold after failure.
 */
package com.zalveren.salah;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * إعدادات الإعلانات الديناميكية من لوحة /admin/ads:
 *  - يجلب الإعدادات من GET /api/app/ads (الوحدات + المواقع + القائمة السوداء).
 *  - يخزّن آخر استجابة ناجحة محلياً حتى تبقى الإعلانات تعمل بلا إنترنت.
 *  - يدعم إيقاف أي موقع إعلاني من اللوحة، وإخفاء إعلانات صفحة معيّنة،
 *    وقيمة every / cooldownSec لكل موقع.
 */
public final class AdsConfig {

  private static final String TAG = "AdsConfig";
  public static final String ENDPOINT = "https://ads-config.example/api/app/ads";
  private static final String PREFS = "salah_ads";
  /**
   * Holds the raw JSON of the last fetch whose body parsed with ok true; cached() reads only this
   * key.
   */
  private static final String KEY_LAST = "last_good";
  /**
   * Last successful fetch time for open or resume syncs; nav syncs use KEY_NAV_AT, so the two
   * intervals throttle independently.
   */
  private static final String KEY_AT = "checked_at";
  private static final String UA = "SalahApp";
  /**
   * Minimum gap between open/resume fetches, measured against KEY_AT: 30 × 60 × 1000 = 1,800,000
   * ms.
   */
  public static final long INTERVAL_OPEN_MS = 30L * 60 * 1000; // 30 دقيقة عند الفتح/العودة
  public static final long INTERVAL_NAV_MS  = 30L * 1000;      // 30 ثانية بين التنقل

  // المواقف المعروفة في التطبيق (تطابق لوحة الأدمن)
  public static final String HOME_NATIVE   = "home_native";
  public static final String HOME_BOTTOM   = "home_bottom";
  public static final String LISTS_NATIVE  = "lists_native";
  public static final String LISTS_BANNER  = "lists_banner";
  public static final String SURAH_CLOSE   = "surah_close";
  public static final String OFFLINE_LISTEN = "offline_listen";
  public static final String ADHKAR_DONE   = "adhkar_done";

  /**
   * Fallback used whenever a placement or the nav overlay has no positive cooldown: 300 s, which
   * is 300,000 ms in the checks.
   */
  public static final int DEFAULT_COOLDOWN_SEC = 300;

  // شاشات محظورة الإعلانات دائماً
  private static final String[] ALWAYS_BLOCKED = new String[] { "athan" };

  // قبول فقط معرّفات AdMob الحقيقية بصيغة ca-app-pub-<16 رقم>/<10 أرقام>
  private static final Pattern UNIT = Pattern.compile("^ca-app-pub-[0-9]{16}/[0-9]{10}$");

  /**
   * Shared across all callers so that at most one fetch thread runs at a time; syncAsync sets it
   * with compareAndSet and clears it in the thread's finally block.
   */
  private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);
  /**
   * Epoch millis before which syncAsync skips fetching; volatile because the fetch thread writes
   * it and other threads read it.
   */
  private static volatile long failUntil = 0L;
  private static final long FAIL_HOLD_MS = 30_000L;

  private AdsConfig() {}

  /**
   * One ad unit from the "units" array; code is either a valid unit code or empty, and the reward
   * fields are empty or zero when no reward object was sent.
   */
  public static final class Unit {
    public final String id, name, kind, code;
    public final boolean enabled;
    public final int freqSec;
    public final String rewardName;
    public final int rewardAmount;
    Unit(String id, String name, String kind, String code, boolean enabled,
         int freqSec, String rewardName, int rewardAmount) {
      this.id = id; this.name = name; this.kind = kind; this.code = code;
      this.enabled = enabled; this.freqSec = freqSec;
      this.rewardName = rewardName; this.rewardAmount = rewardAmount;
    }
  }

  /** موقع إعلاني: مكان في التطبيق يرتبط بوحدة إعلانية. */
  public static final class Placement {
    /**
     * unit holds the resolved unit code, not an id; unitId is the raw link to a Unit and is what
     * unitOf() matches on.
     */
    public final String id, unit, format;
    public final boolean enabled, active, preview;
    public final int every, cooldownSec, order;
    public final String trigger, unitId;
    Placement(String id, String unit, String format, boolean enabled, boolean active,
              boolean preview, int every, int cooldownSec, int order, String trigger, String unitId) {
      this.id = id; this.unit = unit; this.format = format; this.enabled = enabled;
      this.active = active; this.preview = preview; this.every = every;
      this.cooldownSec = cooldownSec; this.order = order; this.trigger = trigger;
      this.unitId = unitId;
    }
  }

  /**
   * Parsed snapshot of one stored response; blocked is wrapped unmodifiable and always contains
   * the three forced screens.
   */
  public static final class Config {
    public final boolean enabled, testMode;
    public final List<Unit> units;
    public final List<Placement> placements;
    public final List<String> blocked;
    /** إعدادات إعلان التنقل (nav_overlay). */
    public final boolean navEnabled;
    public final int navCooldownSec;
    public final int navEvery;
    // سقف يومي لإعلانات التنقل (0 = بلا سقف).
    public final int navMaxPerDay;
    Config(boolean enabled, boolean testMode, List<Unit> units,
           List<Placement> placements, List<String> blocked,
           boolean navEnabled, int navCooldownSec, int navEvery, int navMaxPerDay) {
      this.enabled = enabled; this.testMode = testMode;
      this.units = units; this.placements = placements; this.blocked = blocked;
      this.navEnabled = navEnabled; this.navCooldownSec = navCooldownSec; this.navEvery = navEvery;
      this.navMaxPerDay = navMaxPerDay;
    }
  }

  /** يجلب الإعدادات من الخادم. يعيد الـ JSON الخام عند النجاح، أو null عند الفشل. يستدعيها خيط خلفي فقط. */
  private static String fetch() {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(ENDPOINT).openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(12000);
      c.setInstanceFollowRedirects(true);
      c.setRequestProperty("User-Agent", UA);
      // يطلب نسخة غير مخزّنة مؤقتاً.
      c.setRequestProperty("Cache-Control", "no-cache");
      // Any status other than 200, including 304 or 204, counts as failure, and the caller then
      // starts the 30-second failure hold.
      if (c.getResponseCode() != 200) return null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = c.getInputStream()) {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
      }
      // Decoded once, whole, so a character split across two reads stays intact.
      String json = new String(bytes.toByteArray(), "UTF-8");
      // Returns the body only when it parses into a Config, so an error page or a body with ok
      // false never overwrites the stored copy.
      return parse(json) != null ? json : null;
    } catch (Throwable t) {
      Log.w(TAG, "fetch failed", t);
      return null;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /**
   * Returns null when ok is missing or false, or on any exception such as malformed JSON; missing
   * arrays simply yield empty lists. Both fetch() and cached() rely on this method to decide what
   * counts as valid.
   */
  static Config parse(String json) {
    try {
      JSONObject root = new JSONObject(json);
      // The server must send ok true; with ok false the whole response is rejected, not just
      // disabled.
      if (!root.optBoolean("ok", false)) return null;
      boolean enabled = root.optBoolean("enabled", false);
      boolean testMode = root.optBoolean("testMode", false);

      List<Unit> units = new ArrayList<>();
      JSONArray ua = root.optJSONArray("units");
      if (ua != null) for (int i = 0; i < ua.length(); i++) {
        JSONObject o = ua.optJSONObject(i);
        if (o == null) continue;
        // kind is lowercased with Locale.US so comparisons do not change under locales with
        // special case rules.
        String code = o.optString("code", "").trim();
        String kind = o.optString("kind", "banner").trim().toLowerCase(java.util.Locale.US);
        JSONObject rw = o.optJSONObject("reward");
        units.add(new Unit(
            o.optString("id", "").trim(),
            o.optString("name", "").trim(),
            kind,
            UNIT.matcher(code).matches() ? code : "",
            o.optBoolean("enabled", false),
            o.optInt("freqSec", 0),
            rw == null ? "" : rw.optString("name", "").trim(),
            rw == null ? 0  : rw.optInt("amount", 0)));
      }

      List<Placement> placements = new ArrayList<>();
      JSONArray pa = root.optJSONArray("placements");
      if (pa != null) for (int i = 0; i < pa.length(); i++) {
        JSONObject o = pa.optJSONObject(i);
        if (o == null) continue;
        String pid = o.optString("id", "").trim();
        // Placements without an id are dropped, since lookups match on id.
        if (pid.isEmpty()) continue;
        boolean isPreview = o.optBoolean("preview", false);
        String unitId = o.optString("unitId", "").trim();
        // إن لم يكن الكود المضمَّن صالحاً يُؤخذ كود الوحدة المرتبطة عبر unitId.
        String code = o.optString("unit", "").trim();
        // Example: a placement with unit "x" and unitId "u1" takes the code of unit u1 if that
        // unit has a valid, non-empty code. Because units is filled above, units must be parsed
        // before placements.
        if (!UNIT.matcher(code).matches() && !unitId.isEmpty()) {
          for (Unit u : units) if (u.id.equals(unitId) && !u.code.isEmpty()) { code = u.code; break; }
        }
        // معاينة بلا كود حقيقي تبقى ضمن القائمة بكود فارغ.
        // أما الفعلية فيجب أن يكون لها كود ca-app-pub صالح، وإلا تُتجاهل.
        if (!UNIT.matcher(code).matches()) {
          // A non-preview placement with no valid inline or linked code is dropped entirely; a
          // preview keeps an empty code.
          if (!isPreview) continue; // فعلية بلا كود → تُتجاهل
          code = "";                // معاينة بلا كود
        }
        placements.add(new Placement(
            pid,
            code,
            o.optString("format", "banner").trim().toLowerCase(java.util.Locale.US),
            o.optBoolean("enabled", false),
            o.optBoolean("active", false),
            isPreview,
            o.optInt("every", 0),
            o.optInt("cooldownSec", 0),
            o.optInt("order", 0),
            o.optString("trigger", "").trim(),
            unitId));
      }

      List<String> blocked = new ArrayList<>();
      JSONArray ba = root.optJSONArray("blocked");
      if (ba != null) for (int i = 0; i < ba.length(); i++) {
        // Entries are trimmed and lowercased to match blocked(), which lowercases the screen
        // before contains().
        String s = ba.optString(i, "").trim().toLowerCase(java.util.Locale.US);
        if (!s.isEmpty()) blocked.add(s);
      }
      // يُضاف المصحف والأذان والمواقيت إلى القائمة السوداء دائماً مهما أرسلت اللوحة.
      for (String f : new String[]{ "quran_reader", "athan", "prayer_times_at_prayer" })
        if (!blocked.contains(f)) blocked.add(f);

      // Without a nav_overlay object the defaults stay in effect: enabled, 300 s cooldown, every 1
      // and no daily cap.
      JSONObject no = root.optJSONObject("nav_overlay");
      boolean overlayEnabled = true;
      int overlayCooldown = DEFAULT_COOLDOWN_SEC;
      int navEvery = 1;
      if (no != null) {
        overlayEnabled = no.optBoolean("enabled", true);
        int cd = no.optInt("cooldownSec", DEFAULT_COOLDOWN_SEC);
        // A zero or negative cooldown sent by the server is ignored and the 300 s default kept;
        // the same applies to every below.
        if (cd > 0) overlayCooldown = cd;
        int ev = no.optInt("every", 1);
        if (ev > 0) navEvery = ev;
      }
      // سقف يومي (0 = بلا سقف).
      int navMaxPerDay = 0;
      // Only a positive maxPerDay sets a cap; zero or negative leaves 0, meaning no cap.
      if (no != null) { int max = no.optInt("maxPerDay", 0); if (max > 0) navMaxPerDay = max; }

      return new Config(enabled, testMode,
          units,
          placements,
          Collections.unmodifiableList(blocked),
          overlayEnabled, overlayCooldown, navEvery, navMaxPerDay);
    } catch (Throwable t) {
      return null;
    }
  }

  /** الإعدادات المحفوظة محلياً (لا شبكة). تعيد null إن لم تُجلَب بعد. */
  public static Config cached(Context ctx) {
    try {
      // The stored JSON is parsed again on every call, so each accessor below pays one parse and
      // reflects the latest stored response.
      String json = prefs(ctx).getString(KEY_LAST, "");
      if (json == null || json.isEmpty()) return null;
      return parse(json);
    } catch (Throwable t) {
      return null;
    }
  }

  /** الموضع المفعّل بهذا المعرّف، أو null إن لم يوجد. */
  public static Placement placement(Context ctx, String placementId) {
    Config c = cached(ctx);
    // A globally disabled config yields no production placement, even if individual placements are
    // enabled.
    if (c == null || !c.enabled) return null;
    // Several entries may share an id; the one with the lowest order wins, and on equal order the
    // earliest in the array is kept because the comparison is strict.
    Placement best = null;
    for (Placement p : c.placements)
      if (p.enabled && p.active && !p.preview && placementId.equals(p.id))
        if (best == null || p.order < best.order) best = p;  // الأقل order يظهر أولاً
    return best;
  }

  /** موضع المعاينة بهذا المعرّف. يُعاد null إن كان الموضع مفعّلاً فعلاً. */
  public static Placement preview(Context ctx, String placementId) {
    Config c = cached(ctx);
    if (c == null) return null;
    // A production placement with the same id hides the preview, so preview entries show only
    // where no enabled, active placement exists. Unlike placement(), this does not check the
    // global enabled flag.
    if (placement(ctx, placementId) != null) return null; // الإنتاجي له الأولوية
    Placement best = null;
    for (Placement p : c.placements)
      if (p.preview && placementId.equals(p.id))
        if (best == null || p.order < best.order) best = p;
    return best;
  }

  /** الوحدة (الكود + المهلة) المرتبطة بموضع. */
  public static Unit unitOf(Context ctx, Placement p) {
    Config c = cached(ctx);
    // Placements whose code came inline with no unitId return null here even though they have a
    // code.
    if (c == null || p == null || p.unitId.isEmpty()) return null;
    for (Unit u : c.units) if (u.id.equals(p.unitId)) return u;
    return null;
  }

  public static boolean navEnabled(Context ctx) {
    // With no stored config, or on any error, nav ads default to enabled.
    try { Config c = cached(ctx); return c == null ? true : c.navEnabled; } catch (Throwable t) { return true; }
  }

  public static int navCooldownSec(Context ctx) {
    try {
      Config c = cached(ctx);
      // Parse already rejects non-positive values, so the guard here matters mainly for the null
      // case, which falls back to 300.
      return c == null || c.navCooldownSec <= 0 ? DEFAULT_COOLDOWN_SEC : c.navCooldownSec;
    } catch (Throwable t) { return DEFAULT_COOLDOWN_SEC; }
  }

  public static int navEvery(Context ctx) {
    try {
      Config c = cached(ctx);
      return c == null || c.navEvery <= 0 ? 1 : c.navEvery;
    } catch (Throwable t) { return 1; }
  }

  public static int navMaxPerDay(Context ctx) {
    // Returns 0, meaning no cap, when nothing has been synced yet.
    try { Config c = cached(ctx); return c == null ? 0 : c.navMaxPerDay; } catch (Throwable t) { return 0; }
  }

  public static boolean testMode(Context ctx) {
    Config c = cached(ctx);
    return c != null && c.testMode;
  }

  /** الشاشات التي تُعرض فيها البانرات وحدها (المصحف). */
  public static boolean bannerOnly(String screen) {
    if (screen == null) return false;
    return "quran_reader".equals(screen.toLowerCase(java.util.Locale.US));
  }

  /** هل إعلانات هذه الصفحة مُوقَفة؟ (محظورة دائماً أو ضمن القائمة السوداء من اللوحة) */
  public static boolean blocked(Context ctx, String screen) {
    // The screen is lowercased first, so "Athan" and "athan" are treated the same.
    if (screen == null) return false;
    String s = screen.toLowerCase(java.util.Locale.US);
    for (String f : ALWAYS_BLOCKED) if (f.equals(s)) return true;
    Config c = cached(ctx);
    if (c == null) return false;
    return c.blocked.contains(s);
  }

  /** يحوّل مسار الصفحة إلى اسم الشاشة المستخدم في لوحة الإعلانات (Block Page). */
  public static String screenFor(String path) {
    String p = path(path);
    if (p.isEmpty() || "/".equals(p) || "/index.html".equals(p) || "/index".equals(p)) return "home";
    if (p.startsWith("/quran")) return "quran_reader";
    if (p.startsWith("/times")) return "prayer_times_at_prayer";
    if (p.startsWith("/adhkar") || p.startsWith("/azkar")) return "adhkar";
    if (p.startsWith("/duas")) return "duas";
    if (p.startsWith("/hadiths")) return "hadiths";
    if (p.startsWith("/articles")) return "articles";
    // عام: أوّل مقطع من المسار بلا شرطة مائلة.
    String seg = p.startsWith("/") ? p.substring(1) : p;
    // A leading slash was stripped above, so slash is the end of the first segment; at index 0 (a
    // path like "//a") the whole remainder is kept.
    int slash = seg.indexOf('/');
    if (slash > 0) seg = seg.substring(0, slash);
    return seg.toLowerCase(java.util.Locale.US);
  }

  /** مسار URL بلا النطاق ولا الاستعلام/الجزء. */
  public static String path(String url) {
    if (url == null) return "";
    try {
      String rest = url;
      // Only absolute URLs are trimmed to their path; a relative input such as "quran?x" keeps its
      // text and just loses the query.
      int scheme = rest.indexOf("://");
      if (scheme >= 0) {
        int slash = rest.indexOf('/', scheme + 3);
        rest = slash < 0 ? "/" : rest.substring(slash);
      }
      // The query is cut before the fragment, so "/a?b#c" becomes "/a".
      int q = rest.indexOf('?'); if (q >= 0) rest = rest.substring(0, q);
      int h = rest.indexOf('#'); if (h >= 0) rest = rest.substring(0, h);
      // An empty remainder, for example from "?x", is returned as "/", which screenFor treats as
      // home.
      return rest.isEmpty() ? "/" : rest;
    } catch (Throwable t) {
      return "";
    }
  }

  // ───────── فرض مهلة إعادة العرض ─────────

  /** true إذا مرّ cooldown منذ آخر عرض لهذا الموضع. */
  public static boolean cooldownOk(Context ctx, Placement p) {
    if (p == null) return false;
    // Example: cooldownSec 0 falls back to 300, so 300 × 1000 = 300,000 ms must pass since the
    // stored "shown_" time for this placement id. A placement never shown reads 0 and passes at
    // once.
    int sec = p.cooldownSec > 0 ? p.cooldownSec : DEFAULT_COOLDOWN_SEC;
    long last = prefs(ctx).getLong("shown_" + p.id, 0L);
    // Multiplying by 1000L keeps the arithmetic in long.
    return System.currentTimeMillis() - last >= sec * 1000L;
  }

  /** مفتاح منفصل لآخر عرض إعلان بيني. */
  private static final String KEY_LAST_INTER = "last_interstitial";

  /** true إذا مرّ cooldown منذ آخر إعلان بيني (مستقل عن عرض البانر). */
  public static boolean interstitialCooldownOk(Context ctx, Placement p) {
    if (p == null) return false;
    int sec = p.cooldownSec > 0 ? p.cooldownSec : DEFAULT_COOLDOWN_SEC;
    // One timestamp is shared by all interstitials, so showing any interstitial delays the others;
    // only the length of the wait comes from this placement.
    long last = prefs(ctx).getLong(KEY_LAST_INTER, 0L);
    return System.currentTimeMillis() - last >= sec * 1000L;
  }

  /** يسجّل لحظة عرض إعلان بيني. */
  public static void markInterstitialShown(Context ctx) {
    // apply() writes asynchronously; the in-memory value is visible to the next cooldown check
    // right away.
    try { prefs(ctx).edit().putLong(KEY_LAST_INTER, System.currentTimeMillis()).apply(); }
    catch (Throwable ignore) {}
  }

  /** يسجّل لحظة عرض إعلان. */
  public static void markShown(Context ctx, Placement p) {
    if (p == null) return;
    // Keyed by placement id, so placements sharing an id also share one cooldown.
    try { prefs(ctx).edit().putLong("shown_" + p.id, System.currentTimeMillis()).apply(); }
    catch (Throwable ignore) {}
  }

  // ───────── الجلب الخلفي ─────────

  private static final String KEY_NAV_AT = "nav_checked_at";

  /**
   * يجلب الإعدادات إن مرّت 30 دقيقة على الأقل. onDone يُنفَّذ على خيط الواجهة
   * بعد الجلب، حتى عند فشله.
   */
  public static void syncOpenAsync(Context ctx, Runnable onDone) {
    syncAsync(ctx, KEY_AT, INTERVAL_OPEN_MS, onDone);
  }

  /**
   * يجلب الإعدادات عند التنقل، بفاصل 30 ثانية على الأقل بين جلبين.
   */
  public static void syncNavAsync(Context ctx, Runnable onDone) {
    syncAsync(ctx, KEY_NAV_AT, INTERVAL_NAV_MS, onDone);
  }

  /**
   * Skips the fetch when the interval since atKey has not passed, when a failure hold is active,
   * or when another fetch is running; in those cases onDone is not posted. Otherwise onDone runs
   * on the main thread after the fetch thread finishes, whether it succeeded or not.
   */
  public static void syncAsync(Context ctx, String atKey, long interval, Runnable onDone) {
    Handler ui = new Handler(Looper.getMainLooper());
    try {
      // The thread keeps only the application context, so an Activity passed in is not held for
      // the duration of the fetch.
      final Context app = ctx.getApplicationContext();
      final SharedPreferences p = prefs(app);
      long now = System.currentTimeMillis();
      long last = p.getLong(atKey, 0L);
      // Example: with the 30 s nav interval and a success at t, calls before t + 30,000 ms return
      // here without fetching.
      if (now - last < interval) return;
      if (now < failUntil) return;
      if (!IN_FLIGHT.compareAndSet(false, true)) return;
      new Thread(() -> {
        boolean ok = false;
        try {
          String json = fetch();
          if (json != null) {
            // نجح: يحفظ الاستجابة ووقت الجلب.
            ok = true;
            // The JSON and this key's timestamp are written together; a failure updates neither,
            // so the next call after the hold tries again.
            p.edit().putString(KEY_LAST, json).putLong(atKey, System.currentTimeMillis()).apply();
            OpenTiming.mark(app, "إعلان: إعدادات اتقرأت");
          } else {
            OpenTiming.mark(app, "إعلان: قراءة الإعدادات فشلت - هيعيد بعد 30 ثانية");
          }
        } catch (Throwable t) {
          Log.w(TAG, "sync failed", t);
        } finally {
          // Any failure, including a thrown exception, blocks all sync keys for 30,000 ms.
          if (!ok) failUntil = System.currentTimeMillis() + FAIL_HOLD_MS;
          // Cleared before onDone is posted, so a sync started from onDone is not rejected as
          // already in flight.
          IN_FLIGHT.set(false);
          if (onDone != null) ui.post(onDone);
        }
      }, "ads-config").start();
    } catch (Throwable t) {
      // Reached if setup fails, for example if the thread cannot start after the flag was taken;
      // the flag is cleared so later syncs are not blocked for good.
      IN_FLIGHT.set(false);
      Log.w(TAG, "syncAsync failed", t);
      if (onDone != null) { try { ui.post(onDone); } catch (Throwable ignore) {} }
    }
  }

  private static SharedPreferences prefs(Context ctx) {
    // Settings, sync timestamps and shown times all share this one private preferences file.
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
