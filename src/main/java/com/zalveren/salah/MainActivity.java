/*
 * Hosts the web app in a Capacitor bridge WebView and keeps a native launch cover over it until
 * the page has painted. On API 23 and up, visual-state callbacks detect the paint; on API 22, a
 * content poll does. Page signals from SplashWebViewClient drive several things: the reveal, a
 * failure ladder (network retry, then the bundled snapshot, then quiet retries every 8 s) and ad
 * placement through AdsBanner and AdsFull. Non-critical startup work runs once, after reveal or a
 * 2.5 s fallback, and later resumes repeat the scheduler refreshes. Geolocation prompts pass
 * through GeoFlow with a 20 s deadline. Package-private entry points post to the main-thread
 * handler before touching the WebView.
 */
package com.zalveren.salah;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The static fields are shared across activity instances. INSTANCE is weak, so current() can reach
 * the live activity without keeping a destroyed one alive. envJson and rendererDead are volatile,
 * so writes made on any thread are visible to the next reader.
 */
public class MainActivity extends BridgeActivity {
  /**
   * Any intent carrying this action makes handleIntent open SetupActivity, both on launch and in
   * onNewIntent.
   */
  public static final String ACTION_SETUP = "com.zalveren.salah.action.SETUP";
  /**
   * onGeoPrompt arms geoDeadline with this delay. If GeoFlow has not answered within 20 s, the
   * page's prompt is denied.
   */
  private static final long GEO_ANSWER_DEADLINE_MS = 20000L;
  private static final String JS_CLEAR_SW_CACHE = "(function(){try{function done(){try{location.reload();}catch(e){}}if(!navigator.serviceWorker||!window.caches){done();return;}navigator.serviceWorker.getRegistrations().then(function(rs){return Promise.all(rs.map(function(r){try{return r.unregister();}catch(e){return null;}}));}).then(function(){return caches.keys();}).then(function(ks){return Promise.all(ks.map(function(k){try{return caches.delete(k);}catch(e){return null;}}));}).then(function(){done();}).catch(function(){done();});}catch(e){try{location.reload();}catch(x){}}})()";
  /**
   * Builds a JSON object of feature checks: the media session API, MediaMetadata, the HisnNative
   * bridge and its mediaUpdate method, the HisnMedia command hook, and whether any audio element
   * exists. Any exception yields an error object instead of failing the call.
   */
  private static final String JS_ENV_PROBE = "(function(){try{var n=window.HisnNative;return JSON.stringify({ms:typeof navigator.mediaSession,mm:typeof window.MediaMetadata,hn:!!n,mu:!!(n&&typeof n.mediaUpdate==='function'),hm:!!(window.HisnMedia&&typeof window.HisnMedia.onCommand==='function'),au:!!document.querySelector('audio')});}catch(e){return '{\"err\":1}';}})()";
  /**
   * Installs a MediaMetadata constructor that copies its options onto the instance, and a
   * navigator.mediaSession object with no-op methods. Each is added only when the page lacks it,
   * so page code can call them without feature checks.
   */
  private static final String JS_MS_SHIM = "(function(){try{if(typeof window.MediaMetadata!=='function'){window.MediaMetadata=function(o){o=o||{};for(var k in o){try{this[k]=o[k];}catch(e){}}};}if(!navigator.mediaSession){try{navigator.mediaSession={metadata:null,playbackState:'none',setActionHandler:function(){},setPositionState:function(){},setCameraActive:function(){},setMicrophoneActive:function(){}};}catch(e){}}}catch(e){}})()";
  /**
   * Returns '1' when the body holds more than 20 non-whitespace characters, or when one of the app
   * root containers is taller than 40 px. Otherwise it returns '0', and an exception also counts
   * as not ready. readyPoll uses this script.
   */
  private static final String JS_READY = "(function(){try{var b=document.body;if(!b)return '0';var t=(b.innerText||'').replace(/\\s/g,'').length;if(t>20)return '1';var r=document.querySelector('#app,#root,main,.app,.shell');return (r&&r.getBoundingClientRect().height>40)?'1':'0'}catch(e){return '0'}})()";
  /**
   * Forwards the stored prefs JSON to the native setPrefs only when it differs from the value
   * remembered in window.__slSent. This stops the 20 s poll from resending unchanged prefs, and it
   * uses whichever of the two bridge names exists.
   */
  private static final String JS_READ_PREFS = "(function(){try{var p=localStorage.getItem('salah_prefs_v1');if(p&&p!==window.__slSent){window.__slSent=p;var n=window.SalahNative||window.SalahiNative;if(n&&n.setPrefs){n.setPrefs(p);}}}catch(e){}})()";
  /**
   * Unregisters every service worker, deletes every Cache Storage entry, then reloads. Each
   * failure is swallowed and every path ends in a reload, including pages where either API is
   * missing.
   */
  private static final String JS_REPAIR_LOADING = "(function(){try{function done(){try{location.reload();}catch(e){}}if(!navigator.serviceWorker||!window.caches){done();return;}navigator.serviceWorker.getRegistrations().then(function(rs){return Promise.all(rs.map(function(r){try{return r.unregister();}catch(e){return null;}}));}).then(function(){return caches.keys();}).then(function(ks){return Promise.all(ks.map(function(k){try{return caches.delete(k);}catch(e){return null;}}));}).then(function(){done();}).catch(function(){done();});}catch(e){try{location.reload();}catch(x){}}})()";
  /**
   * Returns '1' when there is no web splash, no lockup image inside it, or the image has loaded
   * with a non-zero natural width. Errors also return '1', so a script failure never holds the
   * native cover.
   */
  private static final String JS_SPLASH_PAINTED = "(function(){try{var s=document.getElementById('sl-splash');if(!s)return '1';var i=s.querySelector('.spl-lockup');if(!i)return '1';return (i.complete&&i.naturalWidth>0)?'1':'0'}catch(e){return '1'}})()";
  private static final String LOCAL_ORIGIN = "https://localhost";
  /**
   * Name of the SharedPreferences file holding the native flags read here, such as media_seen,
   * notif_asked, splash_tag, last_url, setup_seen and adhkar_preview_39.
   */
  static final String NATIVE_PREFS = "salah_native";
  private static final String SITE_ORIGIN = "https://app.example";
  /**
   * Holds the latest JS_ENV_PROBE result exactly as evaluateJavascript returned it, which is
   * JSON-encoded. It stays empty until the first probe after onPageFinished.
   */
  private static volatile String envJson = "";
  /**
   * Set by markRendererDead and consumed once by recoverAfterRendererDeath during the next
   * onCreate, which clears it before reloading.
   */
  private static volatile boolean rendererDead;
  private static WeakReference<MainActivity> INSTANCE = new WeakReference<>(null);
  /**
   * Both ad helpers stay null if their construction in onCreate throws, so every use below first
   * copies the field into a local and checks for null.
   */
  private AdsBanner adsBanner;
  private AdsFull adsFull;

  /**
   * Registered in onCreate. The Downloads.attach callback launches it with a create-document
   * intent, and the chosen Uri, or null on cancel, goes back to Downloads.onPickerResult.
   */
  private ActivityResultLauncher<Intent> savePickerLauncher;
  // === Geolocation prompts from the page ===
  private boolean geoAnswered = false;
  /**
   * A handler of its own for the geolocation deadline, so removeCallbacks(geoDeadline) can never
   * cancel the activity's other timers.
   */
  private final Handler geoHandler = new Handler(Looper.getMainLooper());
  private final Runnable geoDeadline = () -> { if (!geoAnswered) geoAnswer(false); };
  /**
   * Adapter through which GeoFlow reads permission and location state and asks for the next step.
   * Every branch is expected to end in answer, which funnels into geoAnswer and its once-only
   * guard.
   */
  private final GeoFlow.Host geoHost = new GeoFlow.Host() {
    @Override public boolean hasPermission() { return hasLocationPermission(); }
    @Override public boolean locationEnabled() { return isLocationEnabled(); }
    @Override public void askPermission() { askLocationPermission(); }
    @Override public void askLocationSettings() { promptLocationSettings(); }
    @Override public void answer(boolean ok) { geoAnswer(ok); }
  };
  // Result of the system location-settings dialog.
  private final ActivityResultLauncher<IntentSenderRequest> locationLauncher = registerForActivityResult(
    new ActivityResultContracts.StartIntentSenderForResult(),
    res -> GeoFlow.afterLocationSettings(geoHost)
  );
  /**
   * Describes the page prompt now pending. geoAnswer clears both fields before invoking the
   * callback, so each prompt is answered at most once.
   */
  private String geoOrigin;
  private GeolocationPermissions.Callback geoCallback;
  /**
   * Request codes that onRequestPermissionsResult uses to tell the location result from the
   * notification result.
   */
  private static final int REQ_LOC = 62;
  private static final int REQ_NOTIF = 61;

  /**
   * Main-thread handler for all page scripting, retries and launch timers. Anything posted here
   * runs in order on the UI thread, which the WebView requires.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Captured when the activity is constructed. postVisualState measures from it to decide whether
   * the no-onPageStarted grace period has run out.
   */
  private final long startedAt = OpenTiming.now();
  /**
   * Null when buildLaunchScreen fails, which turns every cover operation into a no-op.
   */
  private View launchOverlay;
  private SplashProgress launchProgress;
  /**
   * Becomes true once reveal or onStuckCap drops the cover. After that, any reappearance of the
   * cover (through showCover) is undone with hideCover rather than another reveal.
   */
  private boolean revealed = false;
  /**
   * Limits the enable-notifications toast in onMediaUpdateArrived to once per activity instance.
   */
  private boolean mediaToastShown = false;
  /**
   * Limits askNotificationPermission to one attempt per activity instance, however many callers
   * ask.
   */
  private boolean notifAskedThisRun = false;
  /**
   * Deep-link targets that arrived before the reveal. reveal loads each one 400 ms later and
   * clears it.
   */
  private String pendingPath; private String pendingUrl;
  /**
   * Sequence number tagging each onAdNativeHeight send, so the paired diagnostics can be matched.
   */
  private int hSent = 0;
  /**
   * Set when the launching intent carries the wird extra. The next page signal consumes it and
   * scrolls to the wird card.
   */
  private boolean pendingWird = false;
  /**
   * Makes runDeferredWork run once, whichever of reveal, the stuck cap, the fallback timer or the
   * first onResume fires first.
   */
  private boolean deferredRan = false;
  /**
   * The ad screen last seen by onRouteChanged. It starts empty, so the first route only records
   * its screen and shows no interstitial.
   */
  private String adScreen = "";
  /**
   * Written only on the main thread by setAdsAllowed. It is volatile so adsAllowedNow sees the
   * latest value from any thread.
   */
  private volatile boolean adsAllowed = false;

  /**
   * Handles the page's first media updates on the main thread. If notifications can already be
   * posted, it confirms only once per install. Otherwise it explains once per activity why
   * notifications are needed and asks for the permission.
   */
  void onMediaUpdateArrived() {
    handler.post(() -> {
      boolean firstEver = false;
      try {
        // The media_seen flag persists across launches, so the first-update note and confirmation
        // toast appear only once until app data is cleared.
        firstEver = !getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).getBoolean("media_seen", false);
        if (firstEver) getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).edit().putBoolean("media_seen", true).apply();
        if (firstEver) OpenTiming.note(this, "أول نداء mediaUpdate وصل من الصفحة");
      } catch (Throwable ignored) {}
      try {
        if (WirdReminder.canPost(this)) {
          if (firstEver) Toast.makeText(this, "التطبيق وصلته حالة التشغيل من الصفحة ✓", Toast.LENGTH_LONG).show();
          return;
        }
        if (!mediaToastShown) {
          mediaToastShown = true;
          Toast.makeText(this, "فعّل إشعارات التطبيق عشان تتحكم في القرآن من شريط الإشعارات", Toast.LENGTH_LONG).show();
        }
        // Repeated media updates do not re-prompt, because askNotificationPermission itself stops
        // after the first attempt in this run.
        askNotificationPermission();
      } catch (Throwable ignored) {}
    });
  }
  private TextView diagView;
  /**
   * Insertion-ordered map, so the first key returned by the iterator is always the oldest line.
   */
  private final java.util.LinkedHashMap<String,String> diagMap = new java.util.LinkedHashMap<>();
  // On-screen diagnostics overlay: keeps the last 6 keys.
  private void showDiag(String key, String line) {
    try {
      // Removing before putting moves an existing key to the end. A refreshed key therefore counts
      // as newest and is not the next one evicted.
      diagMap.remove(key); diagMap.put(key, line);
      // Evicts the oldest keys until six remain. A seventh distinct key pushes out the first one
      // added.
      while (diagMap.size() > 6) { java.util.Iterator<String> it = diagMap.keySet().iterator(); it.next(); it.remove(); }
      // The overlay view is created lazily and added to the decor view bottom-aligned, so it
      // floats above both the WebView and the launch cover.
      if (diagView == null) {
        diagView = new TextView(this);
        diagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        diagView.setTextColor(0xFFE7EDF6);
        diagView.setBackgroundColor(0xCC000000);
        diagView.setPadding(14, 6, 14, 8);
        diagView.setLayoutDirection(android.util.LayoutDirection.LTR);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.BOTTOM;
        ((ViewGroup) getWindow().getDecorView()).addView(diagView, lp);
      }
      StringBuilder sb = new StringBuilder();
      for (String k : diagMap.keySet()) { if (sb.length() > 0) sb.append('\n'); sb.append(k).append(": ").append(diagMap.get(k)); }
      diagView.setText(sb.toString());
      // bringToFront keeps the overlay above views added after it, such as the launch overlay.
      diagView.bringToFront();
    } catch (Throwable ignored) {}
  }
  /**
   * Fire-and-forget script call that can be used from any thread, because it posts to the main
   * handler. It silently does nothing when the bridge or WebView is not available.
   */
  void jsToPage(String js) {
    handler.post(() -> {
      try { WebView wv = getBridge() != null ? getBridge().getWebView() : null; if (wv != null) wv.evaluateJavascript(js, null); } catch (Throwable ignored) {}
    });
  }

  /**
   * Runs JS_ENV_PROBE and stores the raw callback result in the static envJson. A null result is
   * stored as an empty string.
   */
  void probeEnv() {
    handler.post(() -> {
      try {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        wv.evaluateJavascript(JS_ENV_PROBE, res -> {
          try { envJson = res == null ? "" : res; } catch (Throwable ignored) {}
        });
      } catch (Throwable ignored) {}
    });
  }

  // Unregisters service workers and clears the page caches, then reloads.
  void repairLoading() {
    handler.post(() -> {
      try {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        OpenTiming.note(this, "إصلاح التحميل: مسح الكاش يدويًا بطلب المستخدم");
        wv.evaluateJavascript(JS_REPAIR_LOADING, null);
      } catch (Throwable ignored) {}
    });
  }

  /**
   * Must run on the main thread, which onPageSignal ensures by posting it. The script tries four
   * selectors in order, falls back to the first link whose text contains the wird word, and
   * scrolls the match to the centre of the screen.
   */
  private void scrollToWird() {
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv == null) return;
      wv.evaluateJavascript("(function(){try{var el=null,sel=['[data-wird]','div.sl-tile.t-wird','#wird','.wird-card'];for(var i=0;i<sel.length&&!el;i++){el=document.querySelector(sel[i]);}if(!el){var a=[].slice.call(document.querySelectorAll('a[href]')).filter(function(x){return (x.textContent||'').indexOf('وردك')>=0;})[0];el=a;}if(el&&el.scrollIntoView){el.scrollIntoView({behavior:'smooth',block:'center'});}}catch(e){}})()", null);
    } catch (Throwable ignored) {}
  }

  /**
   * Returns the live activity, or null once it has been collected or before the first onCreate has
   * stored it.
   */
  static MainActivity current() {
    WeakReference<MainActivity> ref = INSTANCE;
    return ref == null ? null : ref.get();
  }

  /**
   * Pushes page prefs to native now and then every 20 s. onResume posts it and onPause removes it,
   * so it only runs while the activity is in the foreground.
   */
  private final Runnable poll = new Runnable() { @Override public void run() { injectPrefs(); handler.postDelayed(this, 20000); } };
  /**
   * onCreate schedules runDeferredWork after this delay, so startup work still happens when no
   * paint signal arrives.
   */
  private static final long DEFER_FALLBACK_MS = 2500L;
  // How long a paint signal before onPageStarted is distrusted.
  private static final long NO_START_GRACE_MS = 8_000L;
  /**
   * Set by onPageStarted. Visual-state callbacks posted before it are re-checked instead of
   * revealing at once.
   */
  private boolean pageStartedSeen = false;
  private int visualStateSeq = 0;

  /**
   * Set only by openLocalSnapshot and never cleared here. Once the bundled copy is shown,
   * silentRetry stops for the rest of this activity.
   */
  private boolean servingSnapshot = false;
  // Upper bound for keeping the launch cover when nothing paints.
  private static final long STUCK_CAP_MS = 20_000L;
  /**
   * Makes onStuckCap act at most once.
   */
  private boolean stuckCapUsed = false;
  private final Runnable stuckCap = this::onStuckCap;
  /**
   * Shared landing point for paint signals. The first one reveals; later ones only fade a cover
   * that showCover brought back.
   */
  private void onPainted(String reason) {
    OpenTiming.mark(this, "الصفحة اترسمت (" + reason + ")");
    if (revealed) { hideCover(); } else { reveal(reason); }
  }
  // Asks the WebView to report when the current content has been drawn (API 23+).
  private void postVisualState(String why) {
    // Before API 23 there is no postVisualStateCallback, so the readyPoll runnable handles the
    // reveal there instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) return;
    // trusted is captured when the request is posted, so a page start that happens between posting
    // and completion is detected separately through the live field.
    final boolean trusted = pageStartedSeen;
    // Each request gets a fresh sequence number. The number reported back in onComplete identifies
    // which request finished in the timing log.
    final long seq = ++visualStateSeq;
    OpenTiming.mark(this, "postVisualStateCallback #" + seq + " (" + why + ")"
        + (trusted ? "" : " - قبل onPageStarted"));
    try {
      wv.postVisualStateCallback(seq, new WebView.VisualStateCallback() {
        @Override public void onComplete(long done) {
          OpenTiming.mark(MainActivity.this, "postVisualStateCallback #" + done + " رجع");
          // Paint reports requested before onPageStarted are distrusted. For example, at 3000 ms
          // without a page start it re-posts in 250 ms; at 8100 ms it accepts the paint and
          // reveals anyway.
          if (!trusted && !pageStartedSeen) {
            long age = OpenTiming.now() - startedAt;
            if (age < NO_START_GRACE_MS) {
              OpenTiming.mark(MainActivity.this, "لسه مفيش onPageStarted: هستنى " + age + " ms");
              handler.postDelayed(() -> postVisualState("استنى تاني"), 250);
              return;
            }
            OpenTiming.note(MainActivity.this, "onPageStarted مجاش خلال 8 ثواني: هستخدم إشارة الرسم دي");
          }
          onPainted("visual-state #" + done);
        }
      });
    } catch (Throwable err) {
      OpenTiming.note(MainActivity.this, "postVisualStateCallback فشل: " + err);
    }
  }
  /**
   * Shows the new page to the banner, checks for an ad-screen change, then trusts later paint
   * reports and asks for one.
   */
  private void onPageStarted(String url) {
    OpenTiming.mark(this, "onPageStarted: " + url);
    if (adsBanner != null) adsBanner.setPage(url);
    onRouteChanged(url);
    pageStartedSeen = true;
    postVisualState("بعد onPageStarted");
  }
  /**
   * Any page signal proves a load worked. Resetting pageFailures lets reveal proceed, and
   * silentRetry stops at its next run because it returns once the count is not positive.
   */
  private void onPageSignal(String name) {
    OpenTiming.mark(this, name);
    pageFailures = 0;
    if ("onPageFinished".equals(name)) {
      if (adsBanner != null) adsBanner.onPageFinished();
    }
    if ("onPageFinished".equals(name)) {
      // The shim, the environment probe and the native ad-slot call are issued in that order on
      // the handler, so the probe sees the shimmed media session.
      jsToPage(JS_MS_SHIM); // navigator.mediaSession + MediaMetadata shim where missing
      probeEnv();
      jsToPage("(function(){try{if(window.adNativeSlots2)window.adNativeSlots2();else if(window.HisnNative&&HisnNative.adNativeSlots2)HisnNative.adNativeSlots2();}catch(e){}})()");
    }
    // The navigation ad config is synced only while ads are allowed, and refreshAds runs when the
    // sync completes.
    if ("onPageFinished".equals(name) && adsAllowed) AdsConfig.syncNavAsync(this, this::refreshAds);
    try { WebView wv = getBridge() != null ? getBridge().getWebView() : null;
          // Restores normal caching after loadCachedCopy may have switched the WebView to
          // cache-only.
          if (wv != null) wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); } catch (Throwable ignored) {}
    if (revealed) {
      hideCover();
    } else {
      postVisualState("بعد " + name);
    }
    // Scrolls to the wird card 600 ms after the first page signal following a wird intent. The
    // flag is cleared first, so it happens only once.
    if (pendingWird) {
      pendingWird = false;
      handler.postDelayed(this::scrollToWird, 600);
    }
  }
  /**
   * Counts consecutive main-frame load failures since the last page signal. It chooses the retry
   * step and blocks reveal while it is positive.
   */
  private int pageFailures = 0;
  private static final long SILENT_RETRY_MS = 8_000L;
  // Keeps retrying quietly, alternating network reload and cached copy.
  private final Runnable silentRetry = new Runnable() {
    // Alternates by the failure count: an even count loads the cached copy, an odd count reloads
    // from the network. Each failed attempt bumps the count in onLoadError, so the next run
    // switches mode.
    @Override public void run() {
      if (pageFailures <= 0) return;
      if (servingSnapshot) return;
      // For example, the count is 3 after the third failure, so this run reloads from the network.
      // If that fails the count becomes 4, and the next run tries the cache-only copy.
      if (pageFailures % 2 == 0) loadCachedCopy(); else retryNetwork();
      handler.postDelayed(this, SILENT_RETRY_MS);
    }
  };
  /**
   * Escalates on main-frame failures. The first failure retries the network after 1.2 s, the
   * second opens the bundled snapshot after 1.2 s, and any later one restarts the 8 s silent retry
   * loop.
   */
  private void onLoadError(String url, int code, String desc, boolean mainFrame, boolean touched) {
    OpenTiming.error(this, desc, code, url, mainFrame);
    // Subframe errors and errors flagged as touched are only logged, and the page stays as it is.
    if (!mainFrame || touched) return;
    pageFailures++;
    // The cover comes back over the error page while the retries run.
    showCover();
    if (pageFailures == 1) {
      OpenTiming.note(this, "الصفحة فشلت: إعادة محاولة على الشبكة");
      handler.postDelayed(this::retryNetwork, 1200);
    } else if (pageFailures == 2) {
      OpenTiming.note(this, "الصفحة فشلت تاني: النسخة المجمّدة جوه التطبيق");
      handler.postDelayed(this::openLocalSnapshot, 1200);
    } else {
      OpenTiming.note(this, "لسه فاشل: محاولة هادية كل 8 ثانية");
      // Removing before posting keeps a single pending silentRetry, since the runnable also
      // reschedules itself.
      handler.removeCallbacks(silentRetry);
      handler.postDelayed(silentRetry, SILENT_RETRY_MS);
    }
  }

  /**
   * Falls back to the site origin when the WebView has no URL or a non-http one, such as a blank
   * page after a failure.
   */
  private String lastUrl() {
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      String u = wv != null ? wv.getUrl() : null;
      if (u != null && u.startsWith("http")) return u;
    } catch (Throwable ignored) {}
    return SITE_ORIGIN;
  }

  /**
   * Builds the bundled index.html address from the bridge's local URL, adding exactly one slash. A
   * local URL without a trailing slash gets "/index.html" appended; one with a trailing slash gets
   * "index.html". Any missing or non-http value falls back to the localhost default.
   */
  private String localSnapshotUrl() {
    try {
      if (getBridge() == null) return "https://localhost/index.html";
      String w = getBridge().getLocalUrl();
      if (w == null || !w.startsWith("http")) return "https://localhost/index.html";
      return w.endsWith("/") ? w + "index.html" : w + "/index.html";
    } catch (Throwable e) { return "https://localhost/index.html"; }
  }

  private void openLocalSnapshot() {
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv == null) return;
      // Set before loading, so a silentRetry already queued returns instead of pulling the WebView
      // back to the network.
      servingSnapshot = true;
      handler.removeCallbacks(silentRetry);
      OpenTiming.note(this, "مفيش نت: بنفتح النسخة المجمّدة جوه التطبيق");
      wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      wv.loadUrl(localSnapshotUrl());
    } catch (Throwable ignored) {}
  }

  private void retryNetwork() {
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv == null) return;
      wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      wv.reload();
    } catch (Throwable ignored) {}
  }

  private void loadCachedCopy() {
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv == null) return;
      // Cache-only mode lets the last URL load from the HTTP cache without a network. onPageSignal
      // switches the mode back on the next signal.
      wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
      wv.loadUrl(lastUrl());
    } catch (Throwable ignored) {}
  }

  /**
   * Cancels any fade still running and shows the cover fully opaque again, so a half-finished fade
   * does not leave it translucent.
   */
  private void showCover() {
    try {
      View l = launchOverlay; if (l == null) return;
      l.animate().cancel(); l.setAlpha(1f); l.setVisibility(View.VISIBLE);
      if (launchProgress != null) launchProgress.restart();
    } catch (Throwable ignored) {}
  }

  // A fresh WebView process must restart its shell explicitly.
  private void recoverAfterRendererDeath() {
    // Clears the flag first, so a failure below cannot cause a second recovery in a later
    // onCreate.
    if (!rendererDead) return;
    rendererDead = false;
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      String u = getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).getString("last_url", "");
      // Recovers only when a stored last_url starting with http exists. Otherwise the bridge's own
      // initial load stands.
      if (wv == null || u == null || !u.startsWith("http")) return;
      showCover();
      wv.loadUrl(u);
    } catch (Throwable ignored) {}
  }

  // Foreground recovery restores a valid surface after surface loss.
  private void ensureSurfaceAlive() {
    // Called from onResume after startup. It reloads, preferring the stored last_url, when the
    // WebView is detached from its window or has no URL.
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv == null) return;
      if (wv.isAttachedToWindow() && wv.getUrl() != null) return;
      String u = getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).getString("last_url", "");
      showCover();
      wv.loadUrl(u != null && u.startsWith("http") ? u : lastUrl());
    } catch (Throwable ignored) {}
  }

  /**
   * Fades the cover in 200 ms, and only after reveal while the cover is still visible. Before
   * reveal the cover must stay, and a gone cover needs nothing.
   */
  private void hideCover() {
    try {
      final View l = launchOverlay;
      if (l == null || !revealed) return;
      if (l.getVisibility() != View.VISIBLE) return;
      l.animate().alpha(0f).setDuration(200).withEndAction(() -> {
        try { l.setVisibility(View.GONE); } catch (Throwable ignored) {}
      }).start();
    } catch (Throwable ignored) {}
  }

  /**
   * Routes SplashWebViewClient callbacks to this activity. It needs the bridge, so without one no
   * client is set and the bridge's default stays.
   */
  private void setUpSplashSignals(WebView webView) {
    try {
      if (getBridge() == null) return;
      webView.setWebViewClient(new SplashWebViewClient(getBridge(), new SplashWebViewClient.Signals() {
        @Override public void onPageStarted(String url) { MainActivity.this.onPageStarted(url); }
        @Override public void onPageSignal(String name) { MainActivity.this.onPageSignal(name); }
        @Override public void onUrlChanged(String url) { MainActivity.this.onRouteForAds(url); }
        @Override public void onLoadError(String url, int code, String desc, boolean mainFrame, boolean touched) {
          MainActivity.this.onLoadError(url, code, desc, mainFrame, touched);
        }
      }));
    } catch (Throwable ignored) {}
  }

  /**
   * Caps the re-tries of setUpGeolocation while the bridge is missing at 10 attempts, 300 ms
   * apart.
   */
  private int geoInstallTries = 0;
  /**
   * Enables geolocation, JavaScript and DOM storage, then installs GeoChromeClient so page prompts
   * reach onGeoPrompt. Without a bridge it retries later, up to the cap.
   */
  private void setUpGeolocation(WebView webView) {
    try {
      WebSettings ws = webView.getSettings();
      ws.setGeolocationEnabled(true);
      ws.setJavaScriptEnabled(true);
      ws.setDomStorageEnabled(true);
    } catch (Throwable ignored) {}
    try {
      if (getBridge() != null) {
        webView.setWebChromeClient(new GeoChromeClient(getBridge(), this::onGeoPrompt));
      } else if (geoInstallTries++ < 10) {
        // Bridge not ready yet: retry shortly.
        new Handler(Looper.getMainLooper()).postDelayed(() -> setUpGeolocation(webView), 300);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Lower-cases the origin and strips trailing slashes, then matches the site or local origin
   * exactly or with a port suffix. For example, the local origin followed by ":8080/" matches,
   * while a different host does not.
   */
  private static boolean isOurOrigin(String origin) {
    if (origin == null) return false;
    String o = origin.toLowerCase(Locale.US);
    while (o.endsWith("/")) o = o.substring(0, o.length() - 1);
    return o.equals(SITE_ORIGIN) || o.startsWith(SITE_ORIGIN + ":")
      || o.equals(LOCAL_ORIGIN) || o.startsWith(LOCAL_ORIGIN + ":");
  }

  /**
   * Either fine or coarse location counts as permission.
   */
  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private boolean isLocationEnabled() {
    try {
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      if (lm == null) return false;
      // API 28 added a single location switch. Older versions count location as on when the GPS or
      // the network provider is enabled.
      if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
      return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Throwable ignored) { return false; }
  }

  /**
   * A null callback cannot be answered, so such prompts are ignored.
   */
  private void onGeoPrompt(String origin, GeolocationPermissions.Callback callback) {
    if (callback == null) return;
    // A new prompt while the previous one is unanswered: deny the previous one.
    if (geoCallback != null && !geoAnswered) geoAnswer(false);
    geoCallback = callback; geoOrigin = origin; geoAnswered = false;
    // Restarts the deadline for this prompt, so the 20 s runs from the newest prompt.
    geoHandler.removeCallbacks(geoDeadline);
    geoHandler.postDelayed(geoDeadline, GEO_ANSWER_DEADLINE_MS);
    // Only our own origins are flagged to GeoFlow, which decides from that flag and the host's
    // state how to proceed.
    GeoFlow.start(isOurOrigin(origin), geoHost);
  }

  /**
   * Answers the pending prompt once. Cancelling the deadline first and testing geoAnswered stops a
   * late deadline or a duplicate GeoFlow answer from acting twice.
   */
  private void geoAnswer(boolean ok) {
    geoHandler.removeCallbacks(geoDeadline);
    if (geoAnswered) return; geoAnswered = true;
    GeolocationPermissions.Callback callback = geoCallback; String origin = geoOrigin;
    geoCallback = null; geoOrigin = null;
    // The final false argument asks the WebView not to remember the decision, so every page prompt
    // goes through this flow again.
    if (callback != null && origin != null) { try { callback.invoke(origin, ok, false); } catch (Throwable ignored) {} }
    if (ok) return;
    // When the request is denied, the toast tells the user which of the two blockers applies:
    // missing app permission, or location switched off.
    String msg;
    if (!hasLocationPermission()) msg = "لازم تسمح للتطبيق بالوصول للموقع عشان «استخدم موقعي» يشتغل";
    else msg = "شغّل الموقع من إعدادات التليفون وجرب تاني";
    try { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
  }

  private void askLocationPermission() {
    // Before API 23, permissions are granted at install, so the prompt is approved immediately.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { geoAnswer(true); return; }
    try { requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOC); }
    catch (Throwable err) { geoAnswer(false); }
  }

  /**
   * Denies the prompt at once and only shows a toast. locationLauncher's result path is not
   * involved on this route.
   */
  private void promptLocationSettings() {
    try { Toast.makeText(this, "الموقع مقفول من إعدادات التليفون — فعّله أو اختار مدينتك", Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
    geoAnswer(false);
  }

  private void openLocationSettings() {
    try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); } catch (Throwable ignored) {}
    geoAnswer(false);
  }

  /**
   * Notification results restart the media service when media updates already exist, or on denial
   * explain and offer settings. Location results are handed to GeoFlow.
   */
  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    super.onRequestPermissionsResult(code, perms, results);
    if (code == REQ_NOTIF) {
      // An empty results array, which can happen when the request is interrupted, is treated as a
      // denial.
      boolean ok = results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
      if (ok) {
        try { if (QuranMedia.updateCount() > 0) QuranMediaService.startOrUpdate(this); } catch (Throwable ignored) {}
      } else {
        try { Toast.makeText(this, "الإشعارات مقفولة للتطبيق — فعّلها من إعدادات التليفون", Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
        showNotifSettingsDialog();
      }
      return;
    }
    if (code != REQ_LOC) return;
    GeoFlow.afterPermission(geoHost);
  }

  /**
   * Inflates the launch cover over the content and shows any saved splash tag. The mark is sized
   * from density: at density 2.0 the width is 420 px and the height is round(420 × 565 / 528) =
   * 449 px.
   */
  private void buildLaunchScreen() {
    try {
      LayoutInflater inflater = getLayoutInflater();
      View overlay = inflater.inflate(R.layout.launch_overlay, null);
      try {
        // splash_tag is the value the page last stored through setSplashTag.
        String tag = getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).getString("splash_tag", "");
        if (tag != null && tag.length() > 0) {
          TextView tv = overlay.findViewById(R.id.launchTag);
          if (tv != null) tv.setText(tag);
        }
      } catch (Throwable ignored) {}
      addContentView(overlay, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      launchOverlay = overlay;
      launchProgress = null;
      float density = getResources().getDisplayMetrics().density;
      View mark = overlay.findViewById(R.id.launchMark);
      int markWidth = Math.round(210f * density);
      int markHeight = Math.round(markWidth * 565f / 528f); // mark aspect ratio 528:565
      ViewGroup.LayoutParams markParams = mark.getLayoutParams();
      markParams.width = markWidth;
      markParams.height = markHeight;
      mark.setLayoutParams(markParams);
    } catch (Throwable e) {
      // On any failure the cover reference is cleared, so later show and hide calls do nothing.
      launchOverlay = null;
    }
  }

  /**
   * Drops the cover once, unless a load failure is outstanding, because the dark cover must hide
   * error pages. It also stops the stuck cap and the API 22 poll, flushes pending deep links and
   * starts deferred work.
   */
  private void reveal(String trigger) {
    if (revealed) { hideCover(); return; }
    if (pageFailures > 0) {
      OpenTiming.note(this, "الصفحة مش جاهزة والشاشة الغامقة هتفضل لحد ما ترجع");
      return;
    }
    revealed = true;
    handler.removeCallbacks(stuckCap);
    OpenTiming.visible(this, trigger);
    handler.removeCallbacks(readyPoll);
    fadeOutLaunchWhenWebSplashPainted();
    loadPendingLinks();
    runDeferredWork("الستارة اتشالت");
  }

  /**
   * Loads the deep links queued before the cover dropped, 400 ms later. The pending path and URL
   * are cleared before being posted, so a later reveal cannot load them twice.
   */
  private void loadPendingLinks() {
    if (pendingPath != null) { String p = pendingPath; pendingPath = null; handler.postDelayed(() -> openPath(p), 400); }
    if (pendingUrl != null) { String u = pendingUrl; pendingUrl = null; handler.postDelayed(() -> openUrl(u), 400); }
  }

  // Last resort when nothing painted within STUCK_CAP_MS: drop the cover anyway.
  private void onStuckCap() {
    if (revealed) return;

    if (stuckCapUsed) return; stuckCapUsed = true;
    if (pageFailures > 0) {
      OpenTiming.note(this, "سقف ٢٠ ثانية: فيه فشل تحميل مسجّل، الـretry الصامت شغال");
      return;
    }
    if (!pageStartedSeen) {
      OpenTiming.note(this, "سقف ٢٠ ثانية من غير أول فريم: reload مرة واحدة وشيل الستارة");
      try {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) { pageStartedSeen = false; wv.reload(); }
      } catch (Throwable ignored) {}
    } else {
      OpenTiming.note(this, "سقف ٢٠ ثانية: التحميل بدأ وما رسمش، بنشيل الستارة من غير reload");
    }
    revealed = true;
    OpenTiming.visible(this, "سقف ٢٠ ثانية");
    handler.removeCallbacks(readyPoll);
    // Uses the plain fade without waiting for the web splash image, since nothing painted.
    fadeOutLaunch();
    // Queued deep links load now, as reveal loads them; a later paint finds revealed set.
    loadPendingLinks();
    runDeferredWork("سقف ٢٠ ثانية");
  }

  /**
   * Shows the adhkar notification preview once per install, 8 s after deferred work. The flag is
   * written only after a successful post, so a launch with notifications disabled tries again next
   * time.
   */
  private void maybeShowAdhkarPreview() {
    try {
      android.content.SharedPreferences prefs = getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE);
      if (prefs.getBoolean("adhkar_preview_39", false)) return;
      handler.postDelayed(() -> {
        try {
          if (!AdhkarConfig.enabled(this)) {
            OpenTiming.note(this, "معاينة إشعار الأذكار: الإشعارات مقفولة للتطبيق");
            return;
          }
          AdhanNotifications.postAdhkarPreview(this);
          getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).edit().putBoolean("adhkar_preview_39", true).apply();
          OpenTiming.note(this, "معاينة إشعار الأذكار: اتعرض");
        } catch (Throwable e) {
          OpenTiming.note(this, "معاينة إشعار الأذكار فشلت: " + e);
        }
      }, 8000L);
    } catch (Throwable ignored) {}
  }

  // Fades the launch cover once the web splash image has loaded (at most ~900 ms of polling).
  private void fadeOutLaunchWhenWebSplashPainted() {
    // The deadline bounds the polling to about 900 ms. After that the cover fades even if the
    // splash image never loaded.
    final long deadline = OpenTiming.now() + 900L;
    // A one-element array lets the lambda refer to itself when rescheduling.
    final Runnable[] check = new Runnable[1];
    check[0] = () -> {
      if (launchOverlay == null) return;
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv != null && OpenTiming.now() < deadline) {
        try {
          wv.evaluateJavascript(JS_SPLASH_PAINTED, res -> {
            // evaluateJavascript hands back a JSON-encoded value, so the string '1' arrives with
            // its quotes. Otherwise the check runs again in 40 ms.
            if ("\"1\"".equals(res)) fadeOutLaunch();
            else handler.postDelayed(check[0], 40);
          });
        } catch (Throwable e) {
          fadeOutLaunch();
        }
        return;
      }
      fadeOutLaunch();
    };
    handler.post(check[0]);
  }

  /**
   * Fades the cover in 280 ms and then removes it from layout. Unlike hideCover, it does not look
   * at revealed or the current visibility.
   */
  private void fadeOutLaunch() {
    final View l = launchOverlay;
    if (l == null) return;
    l.animate().alpha(0f).setDuration(280).withEndAction(() -> {
      try { l.setVisibility(View.GONE); } catch (Throwable ignored) {}
    }).start();
  }

  // Non-critical startup work, run once after the page is shown (or a fallback timer fires).
  private void runDeferredWork(String why) {
    // Each step runs through timed, which swallows exceptions, so one failing step does not stop
    // the ones after it.
    if (deferredRan) return;
    deferredRan = true;
    OpenTiming.mark(this, "شغل مؤجل بدأ (" + why + ")");
    timed("طلب إذن الإشعارات", this::askNotificationPermission);
    timed("WirdReminder.reschedule", () -> WirdReminder.reschedule(this));
    timed("AdhanScheduler.reschedule", () -> AdhanScheduler.reschedule(this));
    timed("AdhkarScheduler.reschedule", () -> AdhkarScheduler.reschedule(this));
    timed("AdhkarConfig.syncAsync", () -> AdhkarConfig.syncAsync(this));
    timed("NextPrayerWidget.refreshAll", () -> NextPrayerWidget.refreshAll(this));
    timed("معاينة إشعار الأذكار", this::maybeShowAdhkarPreview);
    // The setup screen opens on every launch until something sets setup_seen.
    if (!getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).getBoolean("setup_seen", false)) {
      timed("فتح شاشة الإعداد", () -> startActivity(new Intent(this, SetupActivity.class)));
    }
    timed("إعدادات الإعلان من السيرفر", () -> {
      if (adsAllowed) AdsConfig.syncOpenAsync(this, this::refreshAds);
    });
    timed("تحميل الإعلان", () -> {
      AdsBanner b = adsBanner;
      if (b != null) b.start();
    });
    OpenTiming.mark(this, "شغل مؤجل خلص");
  }

  /**
   * Runs on the main thread and ignores calls that do not change the value. Allowing ads syncs the
   * open config and then refreshes; disallowing refreshes at once so the helpers can react.
   */
  void setAdsAllowed(boolean allowed) {
    handler.post(() -> {
      if (adsAllowed == allowed) return;
      adsAllowed = allowed;
      AdsBanner b = adsBanner;
      if (b != null) b.setAllowed(allowed);
      if (allowed) AdsConfig.syncOpenAsync(this, this::refreshAds);
      else refreshAds();
    });
  }

  /**
   * Refreshes the banner and warms the full-screen ad. Both are skipped when their helper was
   * never created.
   */
  private void refreshAds() {
    try {
      AdsBanner b = adsBanner;
      if (b != null) b.refresh();
      AdsFull f = adsFull;
      if (f != null) f.warm();
    } catch (Throwable ignored) {}
  }

  /**
   * Called by the WebViewClient when the URL changes without a page load. It also calls the page's
   * native-slot hook at 350, 1000 and 2200 ms.
   */
  private void onRouteForAds(String url) {
    try {
      AdsBanner b = adsBanner;
      if (b != null) b.setPage(url);
      onRouteChanged(url);
      handler.postDelayed(this::callNativeSlots2, 350);
      handler.postDelayed(this::callNativeSlots2, 1000);
      handler.postDelayed(this::callNativeSlots2, 2200);
    } catch (Throwable ignored) {}
  }

  // Shows a navigation interstitial when the ad screen changes.
  private void onRouteChanged(String url) {
    try {
      String screen = AdsConfig.screenFor(url);
      String previous = adScreen;
      adScreen = screen;
      if (!previous.isEmpty() && !previous.equals(screen)) {
        AdsFull f = adsFull;
        if (f != null) f.showNavInterstitial();
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Tries the page's slot function, then the bridge's newer method, then its legacy method. The
   * path taken is returned for diagnostics.
   */
  private void callNativeSlots2() {
    try {
      jsToPageWithResult("(function(){try{if(window.adNativeSlots2){window.adNativeSlots2();return 'window.slots2';}if(window.HisnNative&&HisnNative.adNativeSlots2){HisnNative.adNativeSlots2();return 'bridge.slots2';}if(window.HisnNative&&HisnNative.adNativeSlots){HisnNative.adNativeSlots();return 'legacy';}return 'none';}catch(e){return 'err:'+e;}})()",
        res -> diag("slots2", res));
    } catch (Throwable ignored) {}
  }

  /**
   * Like jsToPage, but hands the JSON-encoded result to the callback, with null mapped to the
   * string "null". Exceptions thrown by the callback are swallowed.
   */
  void jsToPageWithResult(String js, Consumer<String> callback) {
    handler.post(() -> {
      try {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        wv.evaluateJavascript(js, res -> {
          if (callback != null) {
            try { callback.accept(res == null ? "null" : res); } catch (Throwable ignored) {}
          }
        });
      } catch (Throwable ignored) {}
    });
  }

  // Reads top,height of the index-th .sl-adslot element.
  void probeSlotRect(int index, BiConsumer<Integer, Integer> callback) {
    try {
      jsToPageWithResult("(function(){try{var a=document.querySelectorAll('.sl-adslot');var e=a[" + index
          + "];if(!e)return 'null';var r=e.getBoundingClientRect();return Math.round(r.top)+','+Math.round(r.height);}catch(e){return 'err';}})()",
        res -> {
          try {
            // Strips the JSON quotes and parses two integers. For example, "\"120,250\"" gives top
            // 120 and height 250. Results without a comma, such as null or err, are only recorded,
            // and the callback is not called.
            String v = res == null ? "null" : res.replace("\"", "");
            if (v.contains(",")) {
              String[] parts = v.split(",");
              int top = Integer.parseInt(parts[0].trim());
              int height = Integer.parseInt(parts[1].trim());
              diag("rect", "i=" + index + " top=" + top + " h=" + height);
              callback.accept(top, height);
            } else {
              diag("rect", "i=" + index + " " + v);
            }
          } catch (Throwable ignored) {}
        });
    } catch (Throwable ignored) {}
  }

  /**
   * Maps page ad events: adhkar_done shows an interstitial, offline_listen shows a rewarded ad,
   * surah_close is only logged. Events are trimmed and lower-cased first, and everything is
   * ignored without AdsFull.
   */
  void onAdEvent(String event) {
    handler.post(() -> {
      if (event == null) return;
      try {
        String e = event.trim().toLowerCase(Locale.US);
        if (adsFull == null) return;
        if ("surah_close".equals(e)) {
          OpenTiming.note(this, "إعلان بيني: surah_close - ممنوع في صفحة القرآن");
        } else if ("adhkar_done".equals(e)) {
          adsFull.showInterstitial("adhkar_done");
        } else if ("offline_listen".equals(e)) {
          adsFull.showRewarded();
        }
      } catch (Throwable ignored) {}
    });
  }

  /**
   * Slot-named variant, forwarded to the banner on the main thread.
   */
  void onAdNativeSlot(String slot, int top, int height) {
    handler.post(() -> {
      try {
        AdsBanner b = adsBanner;
        if (b != null) b.nativeSlot(slot, top, height);
      } catch (Throwable ignored) {}
    });
  }

  void onAdNativeHidden(String slot) {
    handler.post(() -> {
      try {
        AdsBanner b = adsBanner;
        if (b != null) b.nativeHidden(slot);
      } catch (Throwable ignored) {}
    });
  }

  /**
   * Variant without a slot name, forwarded the same way.
   */
  void onAdNativeSlot(int top, int height) {
    handler.post(() -> {
      try {
        AdsBanner b = adsBanner;
        if (b != null) b.nativeSlot(top, height);
      } catch (Throwable ignored) {}
    });
  }

  // Tells the page the native ad height, then reads back data-ad-h for diagnostics.
  void onAdNativeHeight(int height) {
    // Heights of zero or less are dropped before anything is posted.
    if (height <= 0) return;
    handler.post(() -> {
      try {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) return;
        String js = "(function(){try{if(typeof window.adNativeHeight==='function'){window.adNativeHeight(" + height
            + ");return 'ok';}return 'nofn';}catch(e){return 'err:'+e;}})()";
        // Taken on the main thread, so the sequence numbers increase in the order the sends are
        // made.
        int seq = ++hSent;
        wv.evaluateJavascript(js, res -> {
          Log.i("AdsNative", "height sent h=" + height + " -> " + res);
          diag("hsent", "#" + seq + " h=" + height + " " + res);
          try {
            // A second script reads the data-ad-h attribute of the first ad slot after the height
            // was sent, to check what the page recorded.
            wv.evaluateJavascript("(function(){try{var el=document.querySelector('.sl-adslot');return el?(el.getAttribute('data-ad-h')||'null'):'noel';}catch(e){return 'err';}})()",
              attr -> {
                Log.i("AdsNative", "data-ad-h=" + attr + " (sent " + height + ")");
                diag("hsent", "#" + seq + " adh=" + attr);
                OpenTiming.note(this, "إعلان native: height sent h=" + height + " data-ad-h=" + attr);
              });
          } catch (Throwable ignored) {}
        });
      } catch (Throwable ignored) {}
    });
  }

  void onAdNativeHidden() {
    handler.post(() -> {
      try {
        AdsBanner b = adsBanner;
        if (b != null) b.nativeHidden();
      } catch (Throwable ignored) {}
    });
  }

  /**
   * Returns an empty string rather than null when there is no WebView or no URL.
   */
  String currentUrl() {
    String u = "";
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv != null && wv.getUrl() != null) u = wv.getUrl();
    } catch (Throwable ignored) {}
    return u;
  }

  /**
   * Measures with elapsedRealtime and logs the duration even when the work throws.
   */
  private void timed(String label, Runnable work) {
    long start = SystemClock.elapsedRealtime();
    try { work.run(); } catch (Throwable ignored) {}
    OpenTiming.markSince(this, label, start);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // BridgeActivity.load() passes the launch intent through here from inside super.onCreate;
    // onCreate handles that one itself, so it is not handled twice.
    if (current() != this) return;
    // setIntent keeps getIntent in step with the newest intent before it is handled.
    setIntent(intent);
    handleIntent(intent);
  }

  /**
   * An intent can trigger several independent actions: setup, a wird scroll, a path and an invite
   * link. Path and link load at once after reveal, or are queued for reveal.
   */
  private void handleIntent(Intent intent) {
    if (intent == null) return;
    if (ACTION_SETUP.equals(intent.getAction())) startActivity(new Intent(this, SetupActivity.class));
    if (intent.getBooleanExtra("wird", false)) pendingWird = true;
    String path = intent.getStringExtra("open_path");
    if (path != null && !path.isEmpty()) {
      if (revealed) openPath(path); else pendingPath = path;
    }
    String link = inviteUrl(intent);
    if (link != null) {
      OpenTiming.note(this, "deep link: " + link);
      if (revealed) openUrl(link); else pendingUrl = link;
    }
  }

  // Accepts only https VIEW links to our hosts under /r/.
  private String inviteUrl(Intent intent) {
    try {
      if (!Intent.ACTION_VIEW.equals(intent.getAction())) return null;
      Uri data = intent.getData();
      if (data == null || !"https".equalsIgnoreCase(data.getScheme())) return null;
      String host = data.getHost();
      String path = data.getPath();
      if (host != null && path != null) {
        if (!"app.example".equalsIgnoreCase(host) && !"mirror.example".equalsIgnoreCase(host)) return null;
        if (!path.startsWith("/r/")) return null;
        return data.toString();
      }
    } catch (Throwable ignored) {}
    return null;
  }

  private void openUrl(String url) {
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv != null) wv.loadUrl(url);
    } catch (Throwable ignored) {}
  }

  /**
   * Builds the address from the site origin and the given path, so a path without a leading slash
   * is ignored.
   */
  private void openPath(String path) {
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      // Only site-relative paths, so the URL stays on our origin.
      if (wv != null && path.startsWith("/")) wv.loadUrl(SITE_ORIGIN + path);
    } catch (Throwable ignored) {}
  }

  /**
   * The first resume only schedules deferred work after 2.5 s. Later resumes check that the
   * WebView surface is still alive and re-run the schedulers, config sync and widget refresh
   * directly.
   */
  @Override public void onResume() {
    super.onResume();
    if (deferredRan) ensureSurfaceAlive();
    AdsBanner b = adsBanner;
    if (b != null) b.onResume();
    // poll runs at once and then every 20 s. onPause removes it, so resumes do not stack copies.
    handler.post(poll);
    handler.postDelayed(this::askNotificationPermission, 2500);
    if (!deferredRan) {
      handler.postDelayed(() -> runDeferredWork("أول onResume"), DEFER_FALLBACK_MS);
      return;
    }
    timed("AdhanScheduler.reschedule (resume)", () -> AdhanScheduler.reschedule(this));
    timed("AdhkarScheduler.reschedule (resume)", () -> AdhkarScheduler.reschedule(this));
    timed("AdhkarConfig.syncAsync (resume)", () -> AdhkarConfig.syncAsync(this));
    timed("إعدادات الإعلان (resume)", () -> {
      if (adsAllowed) AdsConfig.syncOpenAsync(this, this::refreshAds);
    });
    timed("NextPrayerWidget.refreshAll (resume)", () -> NextPrayerWidget.refreshAll(this));
  }

  /**
   * Pauses the banner, stops the prefs poll and flushes timing data before the activity leaves the
   * foreground.
   */
  @Override public void onPause() {
    AdsBanner b = adsBanner;
    if (b != null) b.onPause();
    handler.removeCallbacks(poll);
    OpenTiming.flush(this);
    super.onPause();
  }

  /**
   * The result is ignored if the activity is finishing. Otherwise an available update opens the
   * update screen and an error is shown as a toast.
   */
  private void checkForUpdateNow() {
    Updater.check(this, true, (info, error) -> {
      if (isFinishing()) return;
      if (info != null) openUpdateScreen(info);
      else if (error != null) Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    });
  }

  private void openUpdateScreen(Updater.Info info) {
    try {
      startActivity(new Intent(this, UpdateActivity.class)
        .putExtra("apk", info.apkUrl)
        .putExtra("sha256", info.sha256)
        .putExtra("versionName", info.versionName)
        .putExtra("versionCode", info.versionCode)
        .putExtra("size", info.size));
    } catch (Throwable ignored) {}
  }

  void startUpdate(String apkUrl) {
    startUpdate(apkUrl, "");
  }

  // Page-initiated update: only opens the update screen when the server's sha256 matches the requested one.
  void startUpdate(String apkUrl, String sha256) {
    handler.post(() -> {
      if (apkUrl != null && !apkUrl.isEmpty()) {
        new Thread(() -> {
          Updater.Info info = Updater.fetch();
          String wanted = sha256 == null ? "" : sha256.trim();
          // The comparison ignores case. For example, a requested value in upper case matches the
          // same value in lower case from the server; a different value is rejected and logged.
          boolean matches = wanted.isEmpty()
            || (info != null && info.sha256 != null && wanted.equalsIgnoreCase(info.sha256));
          boolean open = info != null && info.sha256 != null && !info.sha256.isEmpty() && matches;
          handler.post(() -> {
            if (open) {
              openUpdateScreen(info);
            } else if (!matches) {
              OpenTiming.note(this, "تحديث من الصفحة مرفوض: بصمة مختلفة عن اللي على السيرفر");
            } else {
              OpenTiming.note(this, "تحديث من الصفحة مرفوض: مفيش بصمة مطابقة لـ" + apkUrl);
            }
          });
        }, "update-from-web").start();
        return;
      }
      checkForUpdateNow();
    });
  }

  void openCredits() {
    handler.post(() -> openPath("/p/notices"));
  }

  /**
   * Stores the trimmed tag, or an empty string for null. buildLaunchScreen shows it on the next
   * launch.
   */
  @JavascriptInterface
  public void setSplashTag(String tag) {
    try {
      getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).edit().putString("splash_tag", tag == null ? "" : tag.trim()).apply();
    } catch (Throwable ignored) {}
  }

  // Result codes of AdhanScheduler.scheduleTest: scheduled, notifications off, inexact alarm, other failed.
  boolean postTestAdhan() {
    int code = AdhanScheduler.TEST_NO_ALARM;
    try { code = AdhanScheduler.scheduleTest(this, 10000L); } catch (Throwable ignored) {}
    final int result = code;
    handler.post(() -> {
      try {
        if (result == AdhanScheduler.TEST_OK) {
          OpenTiming.note(this, "منبه تجربة اتضبط: هيرن بعد ١٠ ثواني");
          return;
        }
        String msg;
        if (result == AdhanScheduler.TEST_NO_NOTIF) {
          msg = "الإشعارات مقفولة لحصن الأذكار من إعدادات التليفون، فالتنبيه مش هيوصل.";
        } else if (result == AdhanScheduler.TEST_NO_EXACT) {
          msg = "التليفون مش سامح بمنبه دقيق، فالتنبيه ممكن يتأخر شوية.";
        } else {
          msg = "مش قادر أضبط منبه على التليفون ده. جرّب من شاشة الإعدادات.";
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        OpenTiming.note(this, "منبه التجربة: " + msg);
      } catch (Throwable ignored) {}
    });
    return code == AdhanScheduler.TEST_OK || code == AdhanScheduler.TEST_NO_EXACT;
  }

  /**
   * Must run on the main thread; poll calls it from the handler.
   */
  private void injectPrefs() {
    try {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv != null) wv.evaluateJavascript(JS_READ_PREFS, null);
    } catch (Throwable ignored) {}
  }

  void requestNotifPermissionNow() {
    askNotificationPermission();
  }

  /**
   * Only meaningful from API 33, where POST_NOTIFICATIONS exists. Earlier versions always report
   * false.
   */
  boolean shouldShowRationale() {
    boolean show = false;
    try {
      if (Build.VERSION.SDK_INT >= 33
          && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
        show = true;
      }
    } catch (Throwable ignored) {}
    return show;
  }

  /**
   * Does nothing below API 33, when the permission is granted, or after one attempt this run.
   * Otherwise it either requests the permission or, if it looks permanently denied, offers
   * settings.
   */
  private void askNotificationPermission() {
    if (Build.VERSION.SDK_INT < 33) return;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
    if (notifAskedThisRun) return;
    notifAskedThisRun = true;
    // Asked before and no rationale: the system won't show the dialog again.
    if (notifAskedBefore() && !shouldShowRationale()) {
      OpenTiming.note(this, "إذن الإشعارات مرفوض نهائي — فتح إعدادات الإشعارات");
      showNotifSettingsDialog();
      return;
    }
    try {
      requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
      // Marked only after the request call succeeds, so a throwing request does not count as
      // asked.
      markNotifAsked();
    } catch (Throwable ignored) {}
  }

  private boolean notifAskedBefore() {
    boolean asked = false;
    try { asked = getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).getBoolean("notif_asked", false); } catch (Throwable ignored) {}
    return asked;
  }

  private void markNotifAsked() {
    try { getSharedPreferences(NATIVE_PREFS, MODE_PRIVATE).edit().putBoolean("notif_asked", true).apply(); } catch (Throwable ignored) {}
  }

  /**
   * The positive button opens notification settings. The negative button only closes the dialog.
   */
  private void showNotifSettingsDialog() {
    try {
      new AlertDialog.Builder(this)
        .setTitle("الإشعارات مقفولة")
        .setMessage("عشان يظهر شريط التحكم في القرآن على شاشة القفل، اسمح لحصن الأذكار بالإشعارات.")
        .setPositiveButton("افتح الإعدادات", (dialog, which) -> openNotifSettings())
        .setNegativeButton("بعدين", null)
        .show();
    } catch (Throwable ignored) {}
  }

  /**
   * Opens the app's notification settings. If that intent fails, it opens the app details screen
   * instead.
   */
  private void openNotifSettings() {
    try {
      startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    } catch (Throwable e) {
      try {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName())));
      } catch (Throwable ignored) {}
    }
  }

  /**
   * Ad helpers are destroyed before super.onDestroy, each in its own try, so one failure does not
   * skip the other.
   */
  @Override public void onDestroy() {
    try { AdsBanner b = adsBanner; if (b != null) b.destroy(); } catch (Throwable ignored) {}
    try { AdsFull f = adsFull; if (f != null) f.destroy(); } catch (Throwable ignored) {}
    super.onDestroy();
  }

  /**
   * Returns the raw JSON-encoded probe result, or an empty string before the first probe.
   */
  static String envJson() {
    return envJson;
  }

  /**
   * Can be called without an activity instance. The next onCreate reloads the stored URL.
   */
  static void markRendererDead() {
    rendererDead = true;
  }

  boolean adsAllowedNow() {
    return adsAllowed;
  }

  void diag(String key, String value) {}

  // API 22 fallback: poll the page until it has visible content. While a load failure is
  // outstanding that content is the error page, so the poll goes on until a retry has loaded.
  private final Runnable readyPoll = new Runnable() {
    @Override public void run() {
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      if (wv == null) { handler.postDelayed(this, 250); return; }
      wv.evaluateJavascript(JS_READY, res -> {
        if ("\"1\"".equals(res) && pageFailures == 0) {
          OpenTiming.mark(MainActivity.this, "API 22: الصفحة فيها محتوى");
          reveal("api22-poll");
        } else {
          handler.postDelayed(readyPoll, 100);
        }
      });
    }
  };

  /**
   * Substitutes the app's own bridge layout when the bridge asks for its default main layout. Any
   * other layout passes through unchanged.
   */
  @Override public void setContentView(int layoutResID) {
    try {
      if (layoutResID == com.getcapacitor.android.R.layout.bridge_layout_main) {
        super.setContentView(R.layout.bridge_layout_timed);
        return;
      }
    } catch (Throwable ignored) {}
    super.setContentView(layoutResID);
  }

  /**
   * Startup order matters: night mode and the splash screen before super.onCreate, which creates
   * the Bridge and starts the first load. Then the WebView is wired, the cover built, intents
   * handled and the launch timers armed.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    OpenTiming.start(this);
    OpenTiming.mark(this, "onCreate بدأ");
    long sectionStart = SystemClock.elapsedRealtime();
    // Dark mode is set before the Bridge is created.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    OpenTiming.markSince(this, "setDefaultNightMode", sectionStart);
    sectionStart = SystemClock.elapsedRealtime();
    // The androidx splash screen has to be installed before super.onCreate.
    SplashScreen.installSplashScreen(this);
    OpenTiming.markSince(this, "installSplashScreen", sectionStart);
    OpenTiming.mark(this, "super.onCreate بدأ - جواه بيتعمل الـBridge وبيصدر loadUrl");
    sectionStart = SystemClock.elapsedRealtime();
    super.onCreate(savedInstanceState);
    OpenTiming.markSince(this, "super.onCreate خلص - loadUrl صدر جوه اللي فات", sectionStart);

    // Save As picker for downloads.
    savePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
      // A cancelled picker, or one with no data, reports null to Downloads.
      Intent data = result.getData();
      Downloads.onPickerResult(result.getResultCode() == RESULT_OK && data != null ? data.getData() : null);
    });
    // Downloads.attach requests the picker from whatever thread it uses, and runOnUiThread moves
    // the launch onto the main thread.
    Downloads.remember(this);
    Downloads.attach((name, mime) -> {
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      // An empty or missing MIME type falls back to a generic binary type, so the picker still
      // opens.
      intent.setType(mime == null || mime.length() == 0 ? "application/octet-stream" : mime);
      intent.putExtra(Intent.EXTRA_TITLE, name);
      runOnUiThread(() -> savePickerLauncher.launch(intent));
    });

    sectionStart = SystemClock.elapsedRealtime();
    try {
      // The same dark colour is used for the window, decor, content and WebView, so nothing light
      // shows through before the page paints.
      int darkBg = 0xFF0B1220;
      getWindow().setBackgroundDrawable(new ColorDrawable(darkBg));
      getWindow().getDecorView().setBackgroundColor(darkBg);
      View c = findViewById(android.R.id.content);
      if (c != null) c.setBackgroundColor(darkBg);
    } catch (Throwable ignored) {}
    OpenTiming.markSince(this, "خلفيات غامقة (نافذة + محتوى)", sectionStart);

    // Create Android notification channels.
    sectionStart = SystemClock.elapsedRealtime();
    AdhanNotifications.createChannels(this);
    OpenTiming.markSince(this, "AdhanNotifications.createChannels", sectionStart);

    sectionStart = SystemClock.elapsedRealtime();
    final WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    if (webView != null) {
      // One WebBridge instance is exposed under three names, so page code can use any of them and
      // still share the same state.
      WebBridge bridge = new WebBridge(this);
      webView.addJavascriptInterface(bridge, "SalahNative");
      webView.addJavascriptInterface(bridge, "SalahiNative");
      webView.addJavascriptInterface(bridge, "HisnNative");
      webView.addJavascriptInterface(new AndroidShare(this), "AndroidShare");
      try {
        // Forwards the WebView's scroll position to the banner only when the WebView is the timing
        // subclass.
        if (webView instanceof TimingWebView) ((TimingWebView) webView).setOnScroll(scrollY -> {
          AdsBanner b = adsBanner;
          if (b != null) b.onWebViewScroll(scrollY);
        });
      } catch (Throwable ignored) {}
      QuranMedia.attach(this);
      webView.setBackgroundColor(0xFF0B1220);
      webView.setVerticalScrollBarEnabled(false);
      webView.setHorizontalScrollBarEnabled(false);
      // Geolocation also enables JavaScript and DOM storage. The splash client installed next is
      // what delivers the page signals to this activity.
      setUpGeolocation(webView);
      setUpSplashSignals(webView);
      // Downloads: visible feedback, then a Save As picker.
      webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
        // Only http and https downloads go to Downloads. Any other scheme just gets a toast.
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) {
          Toast.makeText(this, "التنزيل ده محتاج المتصفح", Toast.LENGTH_LONG).show();
          return;
        }
        // An empty error means the picker opened and the user still has to pick a location, so the
        // toast asks for one; otherwise it shows the error.
        String error = Downloads.startUrl(this, url, contentDisposition, mimetype);
        Toast.makeText(this,
          error.length() == 0 ? "اختار مكان حفظ الملف" : error,
          Toast.LENGTH_LONG).show();
      });
    }
    OpenTiming.markSince(this, "ظبط الـWebView (جسر + موقع + إشارات)", sectionStart);

    // Launch overlay shown until the page paints.
    sectionStart = SystemClock.elapsedRealtime();
    // Built after the WebView is wired, so the cover is added on top of the bridge content.
    buildLaunchScreen();
    OpenTiming.markSince(this, "بناء شاشة الإطلاق", sectionStart);

    // INSTANCE is set before the renderer recovery runs, so current() already returns this
    // activity during the recovery and ad setup.
    INSTANCE = new WeakReference<>(this);
    recoverAfterRendererDeath();
    sectionStart = SystemClock.elapsedRealtime();
    // Failures here only disable ads. Both fields stay null, and every ad path checks for that.
    try { adsBanner = new AdsBanner(this); adsFull = new AdsFull(this); }
    catch (Throwable t) { Log.w("MainActivity", "ad slot failed", t); }
    OpenTiming.markSince(this, "ظبط مكان الإعلان", sectionStart);

    // Keep back navigation inside the web SPA: pop history first.
    // Allow system close only when WebView has no back history.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      // Goes back in WebView history when possible. Otherwise the callback is disabled for one
      // dispatch, so the default back handling (closing the activity) runs, and is then
      // re-enabled.
      @Override public void handleOnBackPressed() {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null && wv.canGoBack()) wv.goBack();
        else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true); }
      }
    });

    sectionStart = SystemClock.elapsedRealtime();
    // Handled after the cover exists and before reveal, so deep links are queued into pendingPath
    // and pendingUrl.
    handleIntent(getIntent());
    OpenTiming.markSince(this, "handleIntent", sectionStart);

    // The first paint request is made before any page start, so it stays untrusted until
    // onPageStarted or the 8 s grace period.
    postVisualState("بعد onCreate");

    // API 22 keeps the poll-based reveal because it has no postVisualStateCallback.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      handler.postDelayed(readyPoll, 60);
    }
    // Both timers run whether or not the page paints. runDeferredWork and onStuckCap guard
    // themselves against running twice.
    handler.postDelayed(() -> runDeferredWork("مفيش رسم خلال 2 ثانية"), DEFER_FALLBACK_MS);
    handler.postDelayed(stuckCap, STUCK_CAP_MS);
    OpenTiming.mark(this, "onCreate خلص");
  }
}
