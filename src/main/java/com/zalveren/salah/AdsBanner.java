/*
 * Shows an AdMob anchored banner in a FrameLayout slot above the WebView page's bottom navigation
 * bar and drives a native ad card inside the page through AdsNative. Every entry point (start,
 * setPage, setAllowed, onResume, network callbacks, retries, onPageFinished) updates state flags
 * and then funnels into apply(). apply() shows the banner and native card only when all gates are
 * open, and hides everything otherwise. The banner's visible height is pushed into the page as the
 * CSS variable --ad-h so the last links stay above the ad. Failed loads retry with growing delays
 * until the RETRY_MS table runs out.
 */
package com.zalveren.salah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.net.URLDecoder;
import java.util.Locale;

/**
 * إعلان AdMob البنر تحت شريط التنقل، مع بطاقة الإعلان الأصلي داخل الصفحة.
 *
 * التحكم بالظهور:
 *  - allowed        : المستخدم مسموح له بالإعلانات.
 *  - started        : start() اتنادت.
 *  - foreground     : التطبيق في المقدمة.
 *  - online         : فيه إنترنت.
 *  - pageOk         : الصفحة الحالية تسمح بالإعلانات.
 */
public final class AdsBanner {
    private static final String TAG = "AdsBanner";
    // حدود ارتفاع شريط التنقل بالـ dp.
    private static final int MAX_BAR_DP = 200;

    /**
     * Used when the page's bar cannot be measured and as the lower clamp for the measured value,
     * so barDp stays within 72..200.
     */
    private static final int FALLBACK_BAR_DP = 72;
    // ارتفاع صندوق المعاينة والقيمة الأولية لارتفاع الإعلان.
    private static final int PREVIEW_DP = 50;

    // مهلات إعادة المحاولة عند فشل التحميل: 15ث ثم 30 ثم 60 ثم 120 ثم 5د.
    private static final long[] RETRY_MS = { 15_000L, 30_000L, 60_000L, 120_000L, 300_000L };

    /**
     * Set in load() from SystemClock.elapsedRealtime(); zero until the first request, which makes
     * since() report 0.
     */
    private long requestAt; // وقت آخر مرة ابتدينا نطلب فيها (لقياس المدة)

    private final MainActivity host;
    private final FrameLayout slot;

    // بطاقة الإعلان الأصلي داخل الصفحة
    private final AdsNative nativeCard;
    /**
     * Set at most once per page by onNativeNoFill and cleared when the screen or ad spot changes
     * in setPage.
     */
    private boolean nativeNoFill; // الصفحة الحالية ما فيهاش fill
    /**
     * Only one timeout is kept pending; startNativeTimer removes the previous runnable before
     * posting a new one.
     */
    private Runnable nativeTimer;

    /**
     * The live banner view; null after drop() or a failed create(). Its ad unit must match
     * placement.unit or applyBanner replaces it.
     */
    private AdView view;
    // صندوق معاينة مكان الإعلان لما مفيش placement حقيقي.
    private View previewView;
    /**
     * loaded and loading together decide in applyBanner whether to show the existing ad or start a
     * new request; both are cleared by drop().
     */
    private boolean loaded;
    private boolean loading;
    /**
     * Incremented per request in load() and reset to 0 only by onAdLoaded, so it selects the next
     * retry delay and caps retries.
     */
    private int attempt;          // عدد محاولات التحميل المتتالية
    private Runnable retryRunnable;

    private boolean allowed;
    private boolean started;
    /**
     * Gates foreground, online and pageOk start true so that only allowed and started hold ads
     * back until set.
     */
    private boolean foreground = true;
    private boolean online = true;
    private boolean pageOk = true;
    private boolean pageBlocked = false;
    private boolean pageLoading;

    /**
     * The real placement for the current spot, recomputed by refresh(); when null a preview
     * placement may stand in.
     */
    private AdsConfig.Placement placement;

    /**
     * Snapshot of placement taken in applyBanner right before create(), which reads the ad unit
     * from it.
     */
    private AdsConfig.Placement bannerPlacement;

    /**
     * Non-null only when no real placement exists for the spot; showPreview then renders a
     * labelled box instead of an AdView.
     */
    private AdsConfig.Placement previewPlacement;

    /**
     * Main-thread handler for retries, native timeouts and delayed page measurements;
     * removeCallbacks on it is how pending work is cancelled.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback netCallback;
    private int barDp = FALLBACK_BAR_DP;
    private int adDp = PREVIEW_DP; // ارتفاع الإعلان بالـ dp
    private String spot = "home_bottom"; // المكان الحالي (home_bottom أو lists_banner)
    private String lastScreen = "";
    // مكان الإعلان الأصلي العلوي بإحداثيات CSS.
    private int slotTopCss = -1;
    private int slotHeightCss = 0;

    /** الصفحة الحالية من صفحات القوائم (أذكار/أدعية/أحاديث/مقالات). */
    private boolean isListRoute;

    /**
     * Order matters: slot must be found before AdsNative is built with it, and the initial online
     * state is read before the network callback starts updating it.
     */
    AdsBanner(MainActivity host) {
        this.host = host;
        this.slot = host.findViewById(R.id.adSlot);
        this.online = hasInternet(host);
        this.nativeCard = new AdsNative(host, slot, this::onNativeNoFill);
        watchNetwork();
    }

    /** ملاحظة: الإعلان الأصلي مفيش ليه fill في الصفحة دي - نخفي الكارت. */
    private void onNativeNoFill() {
        // Posted to the UI thread because AdsNative may report no-fill from another thread; the
        // flag check makes repeated reports on the same page a no-op.
        ui.post(() -> {
            if (nativeNoFill) return;
            nativeNoFill = true;
            OpenTiming.note(host, "إعلان native: مفيش fill - الكارت اختفى");
            if (nativeCard != null) nativeCard.hide();
        });
    }

    /** مهلة 6 ثواني للإعلان الأصلي. */
    private void startNativeTimer() {
        // After 6000 ms the runnable checks nativeCard and calls onNativeNoFill when it is absent;
        // any throwable is swallowed so the handler keeps running.
        if (nativeTimer != null) ui.removeCallbacks(nativeTimer);
        nativeTimer = () -> { try {
            if (nativeCard == null) onNativeNoFill();
        } catch (Throwable ignored) {} };
        ui.postDelayed(nativeTimer, 6000);
    }

    // تشغيل الإعلانات وتحميل الإعلان الأصلي مبكراً.
    void start() {
        // started must be set before refresh(), since apply() inside it checks started; the native
        // ad is preloaded right away to shorten its first display.
        started = true;
        refresh();
        readBarHeight();
        try { if (nativeCard != null) nativeCard.preload(); } catch (Throwable ignored) {}
    }

    // إعادة حساب الـ placement للمكان الحالي.
    void refresh() {
        // A preview placement is looked up only when no real one exists, so the two are never both
        // set.
        AdsConfig.Placement next = pick();
        AdsConfig.Placement nextPreview = (next == null) ? AdsConfig.preview(host, spot) : null;
        // Two placements count as the same only when both unit and format match; e.g. same unit
        // but format changed from banner to native still drops the current AdView.
        boolean same = next != null && placement != null
                && next.unit.equals(placement.unit) && next.format.equals(placement.format);
        boolean hadPlacement = placement != null;
        placement = next;
        previewPlacement = nextPreview;
        // Dropping only when a placement existed before avoids hiding the slot on the first
        // refresh.
        if (hadPlacement && (next == null || !same)) drop();
        // When there is no preview for the new spot, the old preview box is removed for good
        // rather than just hidden.
        if (nextPreview == null) dropPreview();
        apply();
    }

    /** تحديث الصفحة الحالية وتحديد مكان الإعلان المناسب لها. */
    void setPage(String url) {
        // prevOk lets the method hide the banner only on the transition from allowed to blocked,
        // not on every blocked page.
        boolean prevOk = pageOk;
        pageLoading = true;
        // A page must pass the path filter in allowsAds and not be blocked by AdsConfig for its
        // screen name.
        pageOk = allowsAds(url) && !AdsConfig.blocked(host, AdsConfig.screenFor(url));
        String screen = AdsConfig.screenFor(url);
        // Lists screens (adhkar, duas, hadiths, articles) use the lists_banner spot; every other
        // screen uses home_bottom.
        boolean listRoute = "adhkar".equals(screen)
                || "duas".equals(screen) || "hadiths".equals(screen)
                || "articles".equals(screen);
        String nextSpot = listRoute ? "lists_banner" : "home_bottom";
        // A new screen invalidates the stored top-slot position and tells the native card to reset
        // for the new page.
        if (!screen.equals(lastScreen)) {
            lastScreen = screen;
            slotTopCss = -1;
            if (nativeCard != null) nativeCard.onNavigate();
            nativeNoFill = false;
        }
        // refresh() runs only when the spot or list flag actually changes, so navigating between
        // two list screens keeps the current banner.
        if (!nextSpot.equals(spot) || listRoute != isListRoute) {
            spot = nextSpot;
            isListRoute = listRoute;
            nativeNoFill = false;
            refresh();
        }
        if (!pageOk && prevOk) hide(); // الصفحة بقت ممنوعة → اخفي
        apply();
    }

    /** وضع الإعلان الأصلي في مكان معيّن بالصفحة. */
    void nativeSlot(String position, int top, int height) {
        // Forwards a named in-page slot position to the native card; errors from the card are
        // swallowed so page callbacks never fail.
        try { if (nativeCard != null) nativeCard.place(position, top, height); } catch (Throwable ignored) {}
    }

    /** إخفاء الإعلان الأصلي في مكان معيّن. */
    void nativeHidden(String position) {
        try { if (nativeCard != null) nativeCard.hide(position); } catch (Throwable ignored) {}
    }

    // مكان الإعلان الأصلي العلوي (CSS بيكسل + ارتفاعه).
    void nativeSlot(int top, int height) {
        // A non-positive height is stored as 110 CSS px, but the raw height is still passed to
        // place(); applyBanner then re-runs so the banner reflects the new layout.
        try {
            slotTopCss = top;
            slotHeightCss = height > 0 ? height : 110;
            if (nativeCard == null) return;
            nativeCard.place("top", top, height);
            applyBanner();
        } catch (Throwable ignored) {}
    }

    // إخفاء الإعلان الأصلي العلوي.
    void nativeHidden() {
        try { if (nativeCard != null) nativeCard.hide("top"); } catch (Throwable ignored) {}
    }

    private AdsConfig.Placement pick() {
        return AdsConfig.placement(host, spot);
    }

    /** All six gates: allowed, started, foreground, online, a page that allows ads, not blocked. */
    private boolean gatesOpen() {
        return allowed && started && foreground && online && pageOk && !pageBlocked;
    }

    private void apply() {
        // All six gates must hold; any single false gate hides the preview, the slot and the
        // native card together.
        if (gatesOpen()) {
            applyBanner();
            applyNative();
        } else {
            hidePreview();
            hide();
            if (nativeCard != null) nativeCard.hide();
        }
    }

    // البنر تحت شريط التنقل.
    private void applyBanner() {
        // Diagnostic line logging the full gate state before deciding what to show.
        OpenTiming.note(host, "إعلان بانر: screen=" + lastScreen
                + " spot=" + spot + " placement=" + (placement == null ? "none" : (placement.id + "/" + placement.unit))
                + " allowed=" + allowed + " pageOk=" + pageOk + " online=" + online
                + " fg=" + foreground + " shown=" + shown + " view=" + (view != null));
        // A preview placement takes priority over a real banner and ends the method, so no AdView
        // is created while previewing.
        if (previewPlacement != null) {
            showPreview();
            return;
        }
        hidePreview();
        if (placement == null) {
            hide();
            return;
        }
        bannerPlacement = placement;
        // A view built for a different ad unit is destroyed first so create() below builds one for
        // the current unit.
        if (view != null && !placement.unit.equals(view.getAdUnitId())) drop();
        if (view == null) create();
        // create() can fail and leave view null; nothing more can be shown in that case.
        if (view == null) return;
        try {
            if (slot != null) {
                // bringToFront keeps the ad slot above sibling views in its parent.
                slot.bringToFront();
                // المسافة من تحت = ارتفاع الشريط + الـ inset السفلي للنظام.
                try {
                    ViewGroup.LayoutParams sl = slot.getLayoutParams();
                    if (sl instanceof FrameLayout.LayoutParams || sl instanceof CoordinatorLayout.LayoutParams) {
                        // Example: barDp 72 on a density-3 screen gives 216 px, plus a 48 px
                        // bottom inset, for a 264 px bottom margin.
                        int bot = dp(barDp) + bottomInset();
                        if (sl instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams) sl).bottomMargin = bot;
                        else ((CoordinatorLayout.LayoutParams) sl).bottomMargin = bot;
                        slot.setLayoutParams(sl);
                    }
                } catch (Throwable ignored) {}
                slot.setVisibility(View.VISIBLE);
                // The view is reattached only when it has no parent, clearing the slot so no
                // preview box or stale view remains beside it.
                if (view.getParent() == null) {
                    slot.removeAllViews();
                    slot.addView(view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (Throwable ignored) {}
        // An already loaded ad is just shown again; otherwise a request starts unless one is in
        // flight.
        if (loaded) show();
        else if (!loading) load();
    }

    // الإعلان الأصلي داخل الصفحة.
    private void applyNative() {
        if (nativeCard == null) return;
        // Some screens allow only the banner, so the native card is hidden there.
        if (AdsConfig.bannerOnly(lastScreen)) { nativeCard.hide(); return; }
        String loc = isListRoute ? "lists_native" : "home_native";
        AdsConfig.Placement np = AdsConfig.placement(host, loc);
        // The native card is used only when the spot's placement exists and has format native.
        if (np == null || !"native".equals(np.format)) {
            nativeCard.hide(); return;
        }
        nativeCard.preload();
        startNativeTimer();
    }

    // هل نسمح بالإعلانات في الصفحة دي؟
    static boolean allowsAds(String url) {
        // A null URL is treated as allowed; any exception during parsing also allows ads.
        if (url == null) return true;
        try {
            int scheme = url.indexOf("://");
            String path = url;
            if (scheme >= 0) {
                int slash = url.indexOf('/', scheme + 3);
                path = (slash < 0) ? "/" : url.substring(slash);
            }
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            int h = path.indexOf('#');
            if (h >= 0) path = path.substring(0, h);
            if (path.isEmpty()) path = "/";
            String lower = path.toLowerCase(Locale.US);
            if (lower.startsWith("/admin") || lower.startsWith("/p/admin")
                    || lower.startsWith("/dashboard") || lower.startsWith("/login")
                    || lower.startsWith("/signin") || lower.startsWith("/sign-in")
                    || lower.startsWith("/register") || lower.startsWith("/signup")
                    || lower.startsWith("/subscribe") || lower.startsWith("/my-articles")) return false;
            // صفحات البلاغات من غير إعلانات
            if (lower.startsWith("/report")) return false;
            // صفحة الإدارة ممنوعة حتى وهي بمسار عربي (/لوحة التحكم)
            if (path.contains("لوحة التحكم")) return false;
            // The percent-decoded path is also checked, so the Arabic dashboard path is caught
            // whether or not it arrives encoded.
            try { if (URLDecoder.decode(path, "UTF-8").contains("لوحة التحكم")) return false; } catch (Throwable ignored) {}
            return true;
        } catch (Throwable t) {
            return true;
        }
    }

    private void create() {
        // Requires bannerPlacement to be set, which applyBanner does right before calling here.
        if (slot == null || bannerPlacement == null) return;
        try {
            int width = host.getResources().getConfiguration().screenWidthDp;
            // Width is at least 280 dp so very narrow configurations still request a usable
            // adaptive size.
            width = Math.max(280, width);
            AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(host, width);
            if (size == null) size = AdSize.BANNER; // احتياطي
            // adDp starts from the requested size's height and is corrected in show() once the
            // real rendered height is measured.
            adDp = size.getHeight();
            AdView v = new AdView(host);
            v.setAdUnitId(bannerPlacement.unit);
            v.setAdSize(size);
            v.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // A successful load resets the attempt counter and any pending retry, so a
                    // later failure starts again from the 15 s delay.
                    loading = false;
                    loaded = true;
                    attempt = 0;
                    cancelRetry();
                    OpenTiming.note(host, "إعلان: اتحمّل بعد " + since() + " ms");
                    // Shown only while every gate is still open; otherwise apply() shows it later.
                    if (gatesOpen()) show();
                }
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    loading = false;
                    loaded = false;
                    // The slot is hidden on failure only when no preview box occupies it.
                    if (previewView == null) hide();
                    OpenTiming.note(host, "إعلان: فشل (" + error.getCode() + ") " + error.getMessage() + " بعد " + since() + " ms");
                    scheduleRetry();
                }
            });
            // The slot is cleared so the new AdView is its only child.
            slot.removeAllViews();
            slot.addView(v, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view = v;
        } catch (Throwable t) {
            Log.w(TAG, "create failed", t);
            view = null;
        }
    }

    private void load() {
        try {
            // Returns early when no view exists or a request is already in flight, so overlapping
            // requests are not sent.
            if (view == null || loading) return;
            loading = true;
            // attempt counts requests; after the first failure it is 1, which picks RETRY_MS[0] in
            // scheduleRetry.
            attempt++;
            requestAt = SystemClock.elapsedRealtime();
            OpenTiming.note(host, "إعلان: طلب رقم " + attempt);
            view.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) {
            // A synchronous failure goes through the same retry path as an asynchronous
            // onAdFailedToLoad.
            loading = false;
            OpenTiming.note(host, "إعلان: loadAd فشل فورًا بعد " + since() + " ms");
            Log.w(TAG, "load failed", t);
            scheduleRetry();
        }
    }

    /** مرور الوقت منذ بداية محاولة الطلب الحالية (للتشخيص). */
    private long since() {
        return (requestAt > 0) ? (SystemClock.elapsedRealtime() - requestAt) : 0;
    }

    /** إعادة محاولة التحميل بعد تأخير متزايد، لحد RETRY_MS.length محاولة. */
    private void scheduleRetry() {
        cancelRetry();
        // Requests 1 to 5 get delays of 15 s, 30 s, 60 s, 120 s and 300 s; after the sixth request
        // attempt is 6, which exceeds 5 and stops retrying.
        if (attempt > RETRY_MS.length) {
            OpenTiming.note(host, "إعلان: وقفت المحاولات بعد " + attempt + " طلب");
            return;
        }
        // The index is clamped into the table, so any attempt of 0 or below still uses the first
        // delay.
        int idx = Math.max(0, Math.min(RETRY_MS.length - 1, attempt - 1));
        long delay = RETRY_MS[idx];
        retryRunnable = () -> {
            retryRunnable = null;
            OpenTiming.note(host, "إعلان: محاولة تانية بعد " + (delay / 1000) + " ث");
            // The retry goes through apply(), so it only loads again if all gates are still open
            // at that moment.
            apply();
        };
        ui.postDelayed(retryRunnable, delay);
    }

    private void cancelRetry() {
        if (retryRunnable != null) {
            ui.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
    }

    private boolean shown;

    private void show() {
        // Needs the slot and either a preview box or a banner view; the preview wins when both
        // exist.
        if (slot == null || (view == null && previewView == null)) return;
        try {
            View content = previewView != null ? previewView : view;
            ViewGroup.LayoutParams sl = slot.getLayoutParams();
            if (sl instanceof ViewGroup.MarginLayoutParams) {
                // Bar height plus the system bottom inset, as applyBanner sets it.
                ((ViewGroup.MarginLayoutParams) sl).bottomMargin = dp(barDp) + bottomInset(); // فوق الشريط
                slot.setLayoutParams(sl);
            }
            slot.setVisibility(View.VISIBLE);
            if (previewView != null) previewView.setVisibility(View.VISIBLE);
            else if (view != null) view.setVisibility(View.VISIBLE);
            shown = true;
            pushAdHeight(); // دلوقتي ظاهر الإعلان → ادفع مساحته للصفحة
            // بعد الرسم نقيس الارتفاع الفعلي ونحدّث الصفحة لو اختلف.
            content.post(() -> { try {
                int h = content.getHeight();
                if (h <= 0) return;
                int dp = Math.round(h / host.getResources().getDisplayMetrics().density);
                if (dp != adDp) { adDp = dp; pushAdHeight(); }
            } catch (Throwable ignored) {} });
        } catch (Throwable t) {
            Log.w(TAG, "show failed", t);
        }
    }

    /** أبعاد صندوق المعاينة. */
    private FrameLayout.LayoutParams previewParams() {
        // Full width minus 12 dp on each side, and a fixed height of PREVIEW_DP.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(PREVIEW_DP));
        p.leftMargin = dp(12);
        p.rightMargin = dp(12);
        return p;
    }

    /**
     * Clears state before destroying so listener callbacks on the old view cannot leave loaded or
     * loading set.
     */
    private void drop() {
        cancelRetry();
        loaded = false;
        loading = false;
        AdView v = view;
        view = null;
        if (v != null) {
            try { v.destroy(); } catch (Throwable ignored) {}
        }
        if (v != null && slot != null) {
            try { slot.removeView(v); } catch (Throwable ignored) {}
        }
        if (previewView == null) hide();
    }

    /** صندوق معاينة مكان الإعلان مع اسم الـ placement وصيغته. */
    private void showPreview() {
        if (slot == null || previewPlacement == null) return;
        try {
            // A preview box detached by an earlier slot.removeAllViews() is reattached rather than
            // rebuilt.
            if (previewView != null && previewView.getParent() == null) {
                slot.addView(previewView, previewParams());
            }
            if (previewView == null) {
                TextView label = new TextView(host);
                label.setBackgroundResource(R.drawable.ad_preview_box);
                label.setGravity(Gravity.CENTER);
                label.setTextColor(0xFF93A0B8);
                label.setTextSize(11f);
                // Only banner-format previews get a size suffix in the label.
                String fmt = "banner".equalsIgnoreCase(previewPlacement.format)
                        ? " 320×50" : "";
                label.setText("معاينة إعلان · " + previewPlacement.id + " · " + previewPlacement.format + fmt);
                slot.removeAllViews();
                slot.addView(label, previewParams());
                previewView = label;
                // The preview's height is reported to the page as PREVIEW_DP until show() measures
                // it.
                adDp = PREVIEW_DP;
                OpenTiming.note(host, "معاينة إعلان: " + previewPlacement.id);
            }
            show();
        } catch (Throwable t) {
            Log.w(TAG, "preview failed", t);
            previewView = null;
        }
    }

    /** إخفاء مؤقت (بدون إلغاء) - عشان يرجع سريع. */
    private void hidePreview() {
        try { if (previewView != null) previewView.setVisibility(View.GONE); } catch (Throwable ignored) {}
    }

    /** إزالة صندوق المعاينة نهائياً. */
    private void dropPreview() {
        try { if (previewView != null && slot != null) slot.removeView(previewView); } catch (Throwable ignored) {}
        previewView = null;
    }

    /** يخفي البنر ويبلّغ الصفحة إن ارتفاعه صفر. */
    private void hideBanner() {
        try {
            if (view != null) view.setVisibility(View.GONE);
            shown = false;
            pushAdHeight();
        } catch (Throwable ignored) {}
    }

    /**
     * Hides the whole slot and reports zero height to the page; the AdView itself is kept for
     * quick reuse.
     */
    private void hide() {
        try {
            if (slot != null) slot.setVisibility(View.GONE);
            shown = false;
            pushAdHeight();
        } catch (Throwable ignored) {}
    }

    /**
     * Defaults to online when the service is missing or the check throws, so ads are not blocked
     * by an unreadable state.
     */
    private static boolean hasInternet(MainActivity host) {
        try {
            ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) {
            return true;
        }
    }

    private WebView webView() {
        try {
            return host.getBridge() != null ? host.getBridge().getWebView() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // قراءة ارتفاع شريط التنقل من الصفحة.
    private void readBarHeight() {
        // Without a WebView the previous barDp is kept.
        WebView web = webView();
        if (web == null) return;
        try {
            // النتيجة: ارتفاع الشريط + "|" + أعلام الصفحة.
            String js = "(function(){try{"
                    + "var h=0;var b=document.querySelector('.sl-fnav')||document.querySelector('.bnav');"
                    + "if(b){var r=b.getBoundingClientRect();var v=Math.round(window.innerHeight-r.top);if(v>0&&v<200)h=v;}"
                    + "var f='';try{var cl=document.body.classList;"
                    + "if(cl.contains('admin-page'))f+='a';"
                    + "if(cl.contains('q-read-on'))f+='q';"
                    + "}catch(e2){}"
                    + "return h+'|'+f;}catch(e){return '0|';}})()";
            web.evaluateJavascript(js, result -> {
                if (result == null) return;
                try {
                    // Example: the result "\"96|q\"" becomes "96|q", then "96", giving barDp 96; a
                    // result of "0|" gives 0, clamped up to 72.
                    String r = result.replace("\"", "");
                    int bar = r.indexOf('|');
                    if (bar >= 0) r = r.substring(0, bar);
                    int h = (int) Double.parseDouble(r);
                    barDp = Math.min(MAX_BAR_DP, Math.max(FALLBACK_BAR_DP, h));
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    private void watchNetwork() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // These callbacks may arrive off the main thread, so apply() is re-posted to the UI
            // thread after updating online.
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    online = true;
                    host.runOnUiThread(() -> apply());
                }
                @Override public void onLost(Network network) {
                    online = false;
                    host.runOnUiThread(() -> apply());
                }
            };
            // Registered once here and unregistered in destroy(); without that call the callback
            // outlives the activity.
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Throwable ignored) {}
    }

    /**
     * The root window insets' system bottom inset; 0 when insets are unavailable.
     */
    private int bottomInset() {
        try {
            WindowInsets ins = host.getWindow().getDecorView().getRootWindowInsets();
            if (ins != null) return ins.getSystemWindowInsetBottom();
        } catch (Throwable ignored) {}
        return 0;
    }

    private int dp(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, host.getResources().getDisplayMetrics());
    }

    // ادفع مساحة الإعلان (بالبكسل CSS) للصفحة عشان الروابط الأخيرة ما تختفّيش تحته.
    // بنحطها في متغير CSS ‎--ad-h ونعيد ضبطها مع load/resize/orientationchange.
    private void pushAdHeight() {
        WebView web = webView();
        if (web == null) return;
        try {
            int adHeight = shown ? adDp : 0;
            // The current height is stored in window.__slAdV, and the listeners read it when they
            // fire, so they always apply the latest value.
            String js = "(function(){try{window.__slAdV=" + adHeight + ";"
                    + "var ap=function(){try{document.documentElement.style.setProperty('--ad-h',(window.__slAdV||0)+'px');}catch(e){}};"
                    + "if(!window.__slAdHook){window.__slAdHook=1;"
                    + "addEventListener('load',function(){setTimeout(ap,150)});"
                    + "addEventListener('resize',function(){setTimeout(ap,200)});"
                    + "addEventListener('orientationchange',function(){setTimeout(ap,260)});"
                    + "}ap();}catch(e){}})()";
            web.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    // بعد انتهاء تحميل الصفحة: نعيد التحقق من السماح ونقيس الارتفاعات.
    void onPageFinished() {
        pageLoading = false;
        String url = null;
        try {
            WebView web = webView();
            // pageOk is re-derived from the URL the WebView actually finished on, which may differ
            // from the one passed to setPage after redirects.
            if (web != null) url = web.getUrl();
            if (url != null) {
                pageOk = allowsAds(url) && !AdsConfig.blocked(host, AdsConfig.screenFor(url));
            }
        } catch (Throwable ignored) {}
        readBarHeight();
        pushAdHeight();
        // A second measurement 700 ms and 750 ms later catches the bar and ad layout once the page
        // has settled.
        ui.postDelayed(this::readBarHeight, 700);
        ui.postDelayed(this::pushAdHeight, 750);
        apply();
    }

    /** السماح بالإعلانات للمستخدم أو قفلها. */
    void setAllowed(boolean v) {
        allowed = v;
        // Revoking permission cancels retries and destroys the banner immediately instead of
        // waiting for apply() to hide it.
        if (!v) {
            cancelRetry();
            OpenTiming.note(host, "إعلان: اتقفل (المستخدم مش مسموح له)");
            drop();
            if (nativeCard != null) nativeCard.hide(); // الإعلان الأصلي يختفّي في كل مكان.
        }
        apply();
    }

    void onResume() {
        foreground = true;
        // Resuming the AdView before apply() lets an already loaded ad continue without a new
        // request.
        try { if (view != null) view.resume(); } catch (Throwable ignored) {}
        apply();
    }

    void onPause() {
        foreground = false;
        // apply() is not called here, so the slot keeps its current visibility while in the
        // background.
        cancelRetry(); // ما نعملش طلبات إعلان وإحنا في الخلفية
        try { if (view != null) view.pause(); } catch (Throwable ignored) {}
    }

    void destroy() {
        // Tears down the banner, preview and native card, then stops network callbacks so none
        // reach apply() afterwards.
        cancelRetry();
        drop();
        dropPreview();
        if (nativeCard != null) nativeCard.drop();
        try {
            ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && netCallback != null) cm.unregisterNetworkCallback(netCallback);
        } catch (Throwable ignored) {}
        netCallback = null;
    }

    /** تمرير الصفحة - نبلّغ الإعلان الأصلي. */
    void onWebViewScroll(int scrollY) {
        if (nativeCard != null) nativeCard.onScroll(scrollY);
    }
}
