/*
 * Decides when full-screen ad moments may appear for MainActivity and shows them. warm() preloads
 * the overlay and a rewarded ad. The show methods then check AdsConfig screen and placement rules,
 * plus counters stored in the "salah_ads" preferences, before handing off to AdsOverlay or the
 * cached RewardedAd. The iLoading and rLoading flags block duplicate loads, and a cached ad is
 * dropped once it is dismissed or fails to show. A granted reward sets an expiry time in
 * preferences and is also pushed to the web page through jsToPage, where offlineUntil can later
 * read it.
 */
package com.zalveren.salah;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

final class AdsFull {
 // الإعلان البيني من AdMob مقفول بثابت؛ بنيته تبقى موجودة كما هي.
 private final MainActivity host;
 private static final String PREFS = "salah_ads";
 /**
  * Only warm() can start preloadInterstitial, and only when this constant is true, so the
  * interstitial and iUnit fields stay unset otherwise.
  */
 private static final boolean INTERSTITIAL_ON = false;

 private static final String TAG = "AdsFull";
 private AdsOverlay overlay;                 // النافذة التراكبية (الإعلان البيني الذي يعمل)
 private InterstitialAd interstitial;        // الإعلان البيني كاملاً
 private RewardedAd rewarded;                  // الإعلان المكافآت
 /**
  * These are true while a load request is in flight. They are cleared in both load callbacks and
  * in the synchronous catch, so a failed load never blocks later retries.
  */
 private boolean iLoading, rLoading;
 /**
  * This is the unit id of the last load request. The preload methods compare it so they reload
  * only when the placement's unit changes or the cached ad has been used up.
  */
 private String iUnit = "", rUnit = "";

 AdsFull(MainActivity host) { this.host = host; this.overlay = new AdsOverlay(host); }

 /** تسخين مبكر للنافذة التراكبية وإعلان المكافأة. */
 void warm() {
  // Any failure here is swallowed, so warming can never break startup; a missing ad just shows up
  // later as a false return from a show method.
  try {
   // نافذة الإعلان البيني: نُسخّن وحدتها بالأولوية — هوم ثم قوائم.
   overlay.preload(overlayUnit());
   // الإعلان البيني (مقفول بالثابت):
   AdsConfig.Placement p =
     AdsConfig.placement(host, "surah_close");
   if (p == null) p = AdsConfig.placement(host, "adhkar_done");
   if (INTERSTITIAL_ON) preloadInterstitial(p);
   AdsConfig.Placement ro = AdsConfig.placement(host, "offline_listen");
   if (ro != null) preloadRewarded(ro);
  } catch (Throwable ignored) {}
 }

 private void preloadInterstitial(AdsConfig.Placement pl) {
  if (pl == null || iLoading) return;
  // If an ad is already cached for the same unit, the request is skipped. A different unit
  // replaces the cached ad once its load finishes.
  if (interstitial != null && pl.unit.equals(iUnit)) return;
  iLoading = true; iUnit = pl.unit;
  try {
   InterstitialAd.load(host, pl.unit, new AdRequest.Builder().build(),
     new InterstitialAdLoadCallback() {
      @Override public void onAdLoaded(InterstitialAd ad) {
       iLoading = false; interstitial = ad;
       // Clearing the reference on dismiss or show failure means the next preload will fetch a
       // fresh ad, since a shown ad cannot be reused.
       ad.setFullScreenContentCallback(new FullScreenContentCallback() {
        @Override public void onAdDismissedFullScreenContent() { interstitial = null; }
        @Override public void onAdFailedToShowFullScreenContent(AdError e) { interstitial = null; }
       });
       OpenTiming.note(host, "إعلان بيني: اتحمّل (" + pl.id + ")");
      }
      @Override public void onAdFailedToLoad(LoadAdError e) { iLoading = false; interstitial = null;
       OpenTiming.note(host, "إعلان بيني: فشل التحميل (" + e.getCode() + ")"); }
     });
  } catch (Throwable t) { iLoading = false; Log.w(TAG, "interstitial load failed", t); }
 }

 /** يعرض إعلاناً بينياً عبر النافذة التراكبية لو مستحق. يُرجع true لو عُرض. */
 boolean showInterstitial(String surface) {
  try {
   // The checks run from cheapest to costliest, and any one of them returning false leaves the
   // cooldown stamps untouched.
   if (!host.adsAllowedNow()) return false;
   if (QuranMedia.playing()) return false;                     // تلاوة تعمل — لا نقاطع بإعلان بيني
   AdsConfig.Placement pl = AdsConfig.placement(host, surface);
   if (pl == null) return false;
   String screen = AdsConfig.screenFor(host.currentUrl());
   // الشاشة الحالية محجوبة أو «بانر فقط» → لا بيني.
   if (AdsConfig.blocked(host, screen)) return false;
   if (AdsConfig.bannerOnly(screen)) return false;
   if (!AdsConfig.cooldownOk(host, pl)) {
    OpenTiming.note(host, "إعلان بيني: لسه في وقت الانتظار (" + pl.id + ")");
    return false;
   }
   // The stamps are written only when the overlay reports that it actually showed, so a failed
   // show does not use up the cooldown.
   boolean ok = overlay.show(pl.unit);                        // نافذة الإعلان البيني (بديل كامل الشاشة)
   if (ok) {
    AdsConfig.markShown(host, pl);
    AdsConfig.markInterstitialShown(host);
    OpenTiming.note(host, "بانر كبير: عرض (" + pl.id + ")");
   }
   return ok;
  } catch (Throwable t) { Log.w(TAG, "showInterstitial failed", t); return false; }
 }

 /** إعلان تنقّل مجدول (بانر كبير) على الصفحة الحالية. */
 boolean showNavInterstitial() {
  try {
   if (!host.adsAllowedNow()) { host.diag("overlay", "notshown:adsOff"); return false; }
   if (QuranMedia.playing()) { host.diag("overlay", "notshown:quran"); return false; }
   String screen = AdsConfig.screenFor(host.currentUrl());
   // الشاشة محجوبة أو «بانر فقط»: لا بيني هنا.
   if (AdsConfig.blocked(host, screen) || AdsConfig.bannerOnly(screen)) { host.diag("overlay", "notshown:screen:" + screen); return false; }
   // Neither result is used; the gate here depends only on navAllowedNow and navCooldownOk.
   if (AdsConfig.placement(host, "surah_close") == null) AdsConfig.placement(host, "adhkar_done");
   // navAllowedNow runs before the cooldown check and updates nav_seen itself, so a navigation
   // that is later blocked by the cooldown still counts toward the navEvery threshold.
   if (!navAllowedNow()) { host.diag("overlay", "notshown:navRules"); return false; }
   if (!navCooldownOk()) { host.diag("overlay", "notshown:cooldown"); OpenTiming.note(host, "بانر كبير: تنقل - لسه في الفاصل"); return false; }
   boolean ok = overlay.show(overlayUnit());
   if (ok) { markNavShown(); markNavDay(); OpenTiming.note(host, "بانر كبير: عرض على التنقل"); }
   return ok;
  } catch (Throwable t) { Log.w(TAG, "showNavInterstitial failed", t); return false; }
 }
 /** وحدة إعلانية صالحة للنافذة التراكبية (هوم أولاً ثم قوائم) — تُسخّن ويُستخدم معرّفها. */
 String overlayUnit() {
  try {
   AdsConfig.Placement h = AdsConfig.placement(host, "home_native");
   if (h == null) h = AdsConfig.placement(host, "lists_native");
   if (h == null) h = AdsConfig.placement(host, "surah_close");
   if (h == null) h = AdsConfig.placement(host, "adhkar_done");
   return h == null ? "" : h.unit;
  } catch (Throwable t) { return ""; }
 }
 private boolean navAllowedNow() {
  try {
   if (!AdsConfig.navEnabled(host)) return false;
   SharedPreferences sp = host.getSharedPreferences(PREFS, MainActivity.MODE_PRIVATE);
   // Dividing epoch milliseconds by 86400000 gives a UTC day index, so the daily count resets at
   // UTC midnight, not at local midnight.
   long day = System.currentTimeMillis() / 86400000L;
   int count = sp.getLong("nav_day", -1) == day ? sp.getInt("nav_day_count", 0) : 0;
   int max = AdsConfig.navMaxPerDay(host);
   // A max of zero or below means no daily cap. For example, with max 5 and five shows already
   // stamped for today, this returns false.
   if (max > 0 && count >= max) return false;
   int every = AdsConfig.navEvery(host);
   int s = sp.getInt("nav_seen", 0) + 1;
   // This shows the overlay only on every Nth navigation. With every = 3, the first two calls
   // store 1 and then 2 and return false, and the third reaches 3, resets to 0, and allows the
   // show. An every of 1 or below allows every navigation.
   if (every > 1 && s < every) { sp.edit().putInt("nav_seen", s).apply(); return false; }
   sp.edit().putInt("nav_seen", 0).apply();
  } catch (Throwable ignored) {}
  // Any exception, including from the config getters, falls through to here and allows the show.
  return true;
 }
 private void markNavDay() {  // يُستدعى بعد عرض فاصل التنقل: يزيد عدد عروض اليوم
  try {
   SharedPreferences sp = host.getSharedPreferences(PREFS, MainActivity.MODE_PRIVATE);
   long day = System.currentTimeMillis() / 86400000L;
   // A stored day that differs from today restarts the count at zero, so the first show on a new
   // day writes a count of 1.
   int c = sp.getLong("nav_day", -1) == day ? sp.getInt("nav_day_count", 0) : 0;
   sp.edit().putLong("nav_day", day).putInt("nav_day_count", c + 1).apply();
  } catch (Throwable ignored) {}
 }
 private boolean navCooldownOk() {  // فاصل زمني بين عرضين على الأقل (يمنع تكدّس الإعلانات)
  try {
   int cd = AdsConfig.navCooldownSec(host);
   SharedPreferences sp = host.getSharedPreferences(PREFS, MainActivity.MODE_PRIVATE);
   // Because the timestamp defaults to 0, the very first show always passes. For example, with cd
   // = 30 the gap must be at least 30000 ms.
   return System.currentTimeMillis() - sp.getLong("nav_overlay_last", 0) >= cd * 1000L;
  } catch (Throwable t) { return true; }
 }
 private void markNavShown() {
  try { host.getSharedPreferences(PREFS, MainActivity.MODE_PRIVATE).edit()
     .putLong("nav_overlay_last", System.currentTimeMillis()).apply(); } catch (Throwable ignored) {}
 }

 private void preloadRewarded(AdsConfig.Placement pl) {
  if (pl == null || rLoading) return;
  if (rewarded != null && pl.unit.equals(rUnit)) return;
  rLoading = true; rUnit = pl.unit;
  try {
   RewardedAd.load(host, pl.unit, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
    @Override public void onAdLoaded(RewardedAd ad) {
     rLoading = false; rewarded = ad;
     ad.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override public void onAdDismissedFullScreenContent() { rewarded = null; }
      @Override public void onAdFailedToShowFullScreenContent(AdError e) { rewarded = null; }
     });
     OpenTiming.note(host, "إعلان مكافأة: اتحمّل (" + pl.id + ")");
    }
    @Override public void onAdFailedToLoad(LoadAdError e) { rLoading = false; rewarded = null;
     OpenTiming.note(host, "إعلان مكافأة: فشل التحميل (" + e.getCode() + ")"); }
   });
  } catch (Throwable t) { rLoading = false; Log.w(TAG, "rewarded load failed", t); }
 }

 /** يعرض إعلان «استماع تلاوات بدون نت لمدة يوم». false لو مش جاهز. */
 boolean showRewarded() {
  try {
   AdsConfig.Placement pl = AdsConfig.placement(host, "offline_listen");
   if (pl == null) return false;
   String screen = AdsConfig.screenFor(host.currentUrl());
   if (AdsConfig.blocked(host, screen)) return false;
   if (AdsConfig.bannerOnly(screen)) return false;
   if (!AdsConfig.cooldownOk(host, pl)) return false;
   // If no ad is ready, a load is started but the user gets false for this attempt; a later call
   // can then succeed once the ad has loaded.
   if (rewarded == null) { preloadRewarded(pl); return false; }
   // The cooldown is stamped before showing, so it applies even if the user closes the ad without
   // earning the reward.
   AdsConfig.markShown(host, pl);
   AdsConfig.Unit unit = AdsConfig.unitOf(host, pl);
   String rewardName = (unit != null && !unit.rewardName.isEmpty()) ? unit.rewardName : "offline_24h";
   rewarded.show(host, rewardItem -> grantOffline(rewardName));
   // The reference is dropped right away because a rewarded ad shows only once. The dismiss
   // callback would clear it too, but only later.
   rewarded = null;
   return true;
  } catch (Throwable t) { Log.w(TAG, "showRewarded failed", t); return false; }
 }

 private void grantOffline(String rewardName) {
  try {
   // Each grant sets the expiry to exactly 86400000 ms from now. It replaces any earlier expiry
   // rather than adding to it.
   long until = System.currentTimeMillis() + 24L * 60 * 60 * 1000;  // يوم واحد
   host.getSharedPreferences(PREFS, MainActivity.MODE_PRIVATE).edit()
     .putLong(KEY_OFFLINE_UNTIL, until).apply();
   OpenTiming.note(host, "إعلان مكافأة: اتمنح " + rewardName + " لحد " + until);
   // تهريب الاسم قبل وضعه داخل نص JS بين علامتي '
   String jsName = rewardName.replace("\\", "\\\\").replace("'", "\\'");
   // The callback is wrapped in an existence check and a try/catch, so pages without
   // HisnAds.onReward ignore the call silently.
   host.jsToPage("(function(){try{if(window.HisnAds&&typeof window.HisnAds.onReward==='function')"
     + "window.HisnAds.onReward({name:'" + jsName + "',until:" + until + "});}catch(e){}})()");
  } catch (Throwable ignored) {}
 }

 private static final String KEY_OFFLINE_UNTIL = "offline_until";
 /** توقيت انتهاء مكافأة الاستماع بدون نت (0 لو لا شيء). */
 static long offlineUntil(Context c) {
  try { return c.getSharedPreferences(PREFS, MainActivity.MODE_PRIVATE).getLong(KEY_OFFLINE_UNTIL, 0L); }
  catch (Throwable t) { return 0L; }
 }

 /** يحرر الإعلانات المحمّلة والنافذة التراكبية. */
 void destroy() {
  // Only the references are cleared here; the overlay is the only part that gets its own destroy
  // call.
  interstitial = null; rewarded = null;
  if (overlay != null) overlay.destroy();
 }
}
