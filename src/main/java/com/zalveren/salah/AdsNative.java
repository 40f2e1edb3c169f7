/*
 * Loads one native ad and shows it as card views floating over the app's web view, one card per
 * slot the page reports, all bound to that same ad. The page calls place() with a slot id, top
 * offset and height; place() records the slot and, once the ad exists, builds a card that
 * position() adds to an overlay FrameLayout over the web view and moves with translationY. Between
 * page reports, onScroll() shifts each shown card by the scroll change since it was last placed,
 * and hides or shows it against the top bar and the overlay's bottom. onNavigate() marks the slot
 * table stale so the next place() starts it over, and reportHeight() tells the host the card
 * height so the page can reserve space. preload() must run first, because load() does nothing
 * until a placement is chosen.
 */
package com.zalveren.salah;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

final class AdsNative {

    private static final String TAG = "AdsNative";
    private static final int CARD_DP = 100; // الارتفاع الافتراضي لحد ما الكارت يتقاس
    private static final int BAR_DP = 56;   // ارتفاع البار العلوي
    private static final int GAP_DP = 8;    // سماحية الحدود للكارت الظاهر

    /**
     * Activity that supplies resources, the web view bridge, diagnostics and the height callback;
     * every view here is created with it as context.
     */
    private final MainActivity host;
    private final FrameLayout slot;
    /**
     * Chosen in preload(); while it is null, load() returns at once, so a maybeReload() from
     * place() cannot fetch anything before preload() has found a placement.
     */
    private AdsConfig.Placement placement;
    /**
     * The single loaded ad that every card binds to; while it is non-null, preload() and
     * maybeReload() do not request again.
     */
    private NativeAd ad;
    /**
     * loading stops overlapping requests; failed, together with requestAt, throttles retries in
     * maybeReload().
     */
    private boolean loading, failed;
    /**
     * Start time of the last request; the one-minute retry wait is counted from here, not from the
     * moment of failure.
     */
    private long requestAt;
    /**
     * Last height passed to host.onAdNativeHeight(); resetting it to 0 forces reportHeight() to
     * send again even when the value has not changed.
     */
    private int sentHeight;
    // الارتفاع الحقيقي للكارت بعد القياس
    private int cardHpx;
    // الحاوية اللي الكروت بتترسم فيها فوق الويب
    private FrameLayout overlayHost;
    /**
     * navCount and calls only feed diagnostic notes: navigations seen and place() calls made.
     */
    private int navCount;
    private int calls;
    // خانات الصفحة: الإعلان الحقيقي واحد بس، وبيتعرض في كل خانة بعد ما يتحمل.
    // الصفحة بحد أقصى 6 خانات.
    private static final int MAX_SLOTS = 6;
    /**
     * Slot ids in first-seen order; an id's index also selects its card and its entries in tops,
     * heights, baseTrans, baseScroll and shown.
     */
    private final String[] slotIds = new String[MAX_SLOTS];
    /**
     * Number of used entries; the first place() after a navigation resets it to 0 while cards stay
     * in the array, so a new id landing on index i reuses the card built there before.
     */
    private int slotCount;
    private final NativeAdView[] cards = new NativeAdView[MAX_SLOTS];
    private final int[] tops = new int[MAX_SLOTS]; // -1 = مش محطوطة
    /**
     * Height the page reported for each slot, clamped to 0; position() draws no slot whose height
     * is 0.
     */
    private final int[] heights = new int[MAX_SLOTS];
    // الـtop اللي اتحط بيه كل كارت آخر مرة + الـscroll وقتها:
    // السكرول بيحرّك الكارت بفرق الاتنين من غير انتظار الصفحة
    private final int[] baseTrans = new int[MAX_SLOTS];
    /**
     * Integer.MIN_VALUE in baseTrans means there is no base, and onScroll() skips that slot until
     * position() draws it again.
     */
    private final int[] baseScroll = new int[MAX_SLOTS];
    
    /**
     * Whether each card counts as visible; this picks the wide or narrow bounds in position() and
     * onScroll().
     */
    private final boolean[] shown = new boolean[MAX_SLOTS];

    /**
     * Only stores references; nothing is loaded here, the request starts in preload().
     */
    AdsNative(MainActivity host, FrameLayout slot, Runnable ignore) {
        this.host = host;
        this.slot = slot; // مش هنستخدمه، الكارت بيطلع على الصفحة
        
    }

    // أول بلاغ بعد التنقل بيبدأ جدول الخانات من جديد
    private boolean awaitingFirstReport;

    // بيستقبل كل خانة في موضعها وارتفاعها
    void place(String id, int top, int height) {
        // أول إعلان بيتحط بعد التنقل = الصفحة الجديدة اتبنت: ابدأ الجدول من أول
        if (awaitingFirstReport) {
            awaitingFirstReport = false;
            slotCount = 0;
            host.diag("slots", "gen");
        }

        // indexOf() may append the id here, or return 0 once six ids are stored, so a seventh id
        // shares slot 0's entries and card.
        int i = indexOf(id);
        calls++;
        // The top is stored before the ad check, so a slot reported early is remembered and
        // replayed by the load callback, which calls place() again for every slot with a
        // non-negative top.
        tops[i] = top;
        host.diag("slots", diagSlots());
        host.diag("slot", id + " top=" + top + " h=" + height);
        // The height the page gave for the slot; the field cardHpx holds the measured card height.
        heights[i] = height <= 0 ? 0 : height;
        // No ad yet: ask for one, subject to the one-minute wait after a failure, and leave the
        // slot recorded for the replay.
        if (ad == null) {
            maybeReload();
            return; // هتفضل محفوظة وهتتحط أول ما يوصل
        }
        NativeAdView v = ensureCard(i);
        // Null when the ad has neither a headline nor an icon.
        if (v == null) return;
        // A negative top means the page has no position for this slot; the card is hidden and its
        // scroll base cleared so onScroll() leaves it alone.
        if (top < 0) {
            shown[i] = false; baseTrans[i] = Integer.MIN_VALUE;
            v.setVisibility(View.INVISIBLE);
            return;
        }
        position(i, v, top);
    }

    void hide(String id) {
        int i = indexOf(id);
        // A top of -1 also keeps the load callback from replaying this slot.
        tops[i] = -1;
        shown[i] = false; baseTrans[i] = Integer.MIN_VALUE;
        if (cards[i] != null) cards[i].setVisibility(View.INVISIBLE);
    }

    /**
     * Linear lookup over at most six ids; a miss appends the id with top -1, height 0 and no
     * scroll base, so the new slot stays hidden until a place() brings a real top and height.
     */
    private int indexOf(String id) {
        for (int i = 0; i < slotCount; i++) {
            if (slotIds[i] != null && slotIds[i].equals(id)) return i;
        }
        if (slotCount < MAX_SLOTS) {
            slotIds[slotCount] = id;
            tops[slotCount] = -1;
            heights[slotCount] = 0;
            baseTrans[slotCount] = Integer.MIN_VALUE;
            return slotCount++;
        }
        return 0; // أكتر من 6 خانات: نستخدم الأولى
    }

    // الجدول المخزن - بيترمي في الديبج عشان نعرف الصفحة محطوط فيها إيه
    String diagSlots() {
        // Output is the count followed by id=height pairs, for example "2 a=300 b=0" for two slots
        // where b has no height yet.
        StringBuilder sb = new StringBuilder();
        sb.append(slotCount);
        for (int k = 0; k < slotCount; k++) {
            sb.append(' ').append(slotIds[k]).append('=').append(heights[k]);
        }
        return sb.toString();
    }

    /**
     * Hides and detaches every card, marks the slot table stale, and sends the card height now and
     * again at 400, 1200 and 2500 ms, each time after clearing sentHeight so the new page gets the
     * value even if it has not changed.
     */
    void onNavigate() {
        navCount++;
        sentHeight = 0;
        // أول بلاغ من الصفحة الجديدة هيمسح جدول الخانات القديم
        awaitingFirstReport = true;
        host.diag("slots", "stale");
        android.os.Handler th = new android.os.Handler(android.os.Looper.getMainLooper());
        // نعيد بعت الارتفاع بعد مهلات، لحد ما الصفحة الجديدة تتبني
        for (long t : new long[] {400, 1200, 2500}) {
            th.postDelayed(() -> { sentHeight = 0; reportHeight(); }, t);
        }
        // كل الخانات مستنية أوامر الصفحة الجديدة
        for (int i = 0; i < slotCount; i++) {
            tops[i] = -1;
            shown[i] = false; baseTrans[i] = Integer.MIN_VALUE;
            if (cards[i] != null) {
                try {
                    cards[i].setVisibility(View.INVISIBLE);
                    // Detaching makes position() treat the card as a first appearance and add it
                    // back to the overlay with fresh layout params.
                    if (cards[i].getParent() != null) {
                        ((ViewGroup) cards[i].getParent()).removeView(cards[i]);
                    }
                } catch (Throwable ignore) {}
            }
        }
        reportHeight();
    }

    /**
     * Sends the measured card height, or CARD_DP in pixels before any card was measured (200 px at
     * density 2), and only when it differs from sentHeight; any exception from the host call is
     * swallowed.
     */
    private void reportHeight() {
        try {
            // الارتفاع الحقيقي لو الكارت اتقاس، وإلا الافتراضي؛ بيتبعت بس لو اتغير
            int h = cardHpx > 0 ? cardHpx : dp(CARD_DP);
            if (h > 0 && sentHeight != h) {
                sentHeight = h;
                Log.i(TAG, "height sent h=" + h);
                OpenTiming.note(host, "إعلان native: height sent h=" + h);
                host.onAdNativeHeight(h);
            }
        } catch (Throwable ignore) {}
    }

    // تحميل مسبق عشان الإعلان يبقى جاهز أول ما تطلبه الصفحة
    void preload() {
        // Does nothing while an ad is held or a request is running; home_native is preferred,
        // lists_native is the fallback, and with neither nothing is loaded.
        if (ad != null || loading) return;
        AdsConfig.Placement p = AdsConfig.placement(host, "home_native");
        if (p == null) p = AdsConfig.placement(host, "lists_native");
        if (p == null) return;
        placement = p;
        reportHeight(); // الصفحة تعرف الارتفاع قبل ما الإعلان يتحمل
        load();
    }

    // إعادة التحميل، مع مهلة دقيقة بعد الفشل
    private void maybeReload() {
        try {
            if (loading || ad != null) return;
            // Example: a request at 10000 ms that failed, checked at 50000 ms, is 40000 ms old, so
            // this returns; from 70000 ms on a new request goes out.
            if (failed && System.currentTimeMillis() - requestAt < 60_000) return;
            host.diag("card", "retry");
            load();
        } catch (Throwable ignore) {}
    }

    private void load() {
        if (placement == null) return;
        // The flags are set before the loader is built, so a place() arriving during the request
        // does not start a second one.
        loading = true;
        failed = false;
        requestAt = System.currentTimeMillis();
        try {
            NativeAdOptions opts = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build();
            AdLoader loader = new AdLoader.Builder(host, placement.unit)
                    .forNativeAd(loadedAd -> {
                        loading = false;
                        ad = loadedAd;
                        host.diag("card", "ok hl=" + (loadedAd.getHeadline() == null ? 0 : loadedAd.getHeadline().length()));
                        Log.i(TAG, "card loaded h=" + dp(CARD_DP));
                        OpenTiming.note(host, "إعلان native: اتحمّل بعد "
                                + (System.currentTimeMillis() - requestAt) + " ms headline="
                                + (loadedAd.getHeadline() == null ? "null" : "ok"));
                        // أول إعلان وصل: كل الخانات اللي مستنية تطلع
                        for (int k = 0; k < slotCount; k++) {
                            // Each replay goes through place() with the stored top and height,
                            // which builds that slot's card and positions it.
                            if (tops[k] >= 0) place(slotIds[k], tops[k], heights[k]);
                        }
                    })
                    .withNativeAdOptions(opts)
                    .withAdListener(new AdListener() {
                        @Override public void onAdFailedToLoad(LoadAdError e) {
                            // Clearing loading and setting failed lets maybeReload() try again
                            // once a minute has passed since requestAt.
                            loading = false;
                            failed = true;
                            host.diag("card", "fail:" + e.getCode());
                            Log.i(TAG, "ad failed: " + e.getCode());
                            OpenTiming.note(host, "إعلان native: فشل ("
                                + e.getCode() + ") " + e.getMessage());
                        }
                    })
                    .build();
            host.diag("card", "req");
            loader.loadAd(new AdRequest.Builder().build());
        } catch (Throwable t) { loading = false; failed = true; }
    }

    /**
     * Builds at most one card per slot index, bound to the current ad, and returns it; returns
     * null when no ad is loaded or the ad has no headline and no icon.
     */
    private NativeAdView ensureCard(int i) {
        if (ad == null) return null; // بنعرض بس لما الإعلان يوصل فعلاً
        if (cards[i] == null) {
            cards[i] = buildClassicCard();
            bind(cards[i], ad);
            // الارتفاع الحقيقي بيختلف حسب المحتوى: نبلّغ الصفحة أول ما يتغير
            cards[i].addOnLayoutChangeListener((vv, l, t, r, b, ol, ot, or, ob) -> {
                // Runs on every layout of the card; the height goes into the one shared field
                // cardHpx, so all slots report the height of whichever card last changed size, and
                // each change is sent at once and again after 800 ms.
                int h = b - t;
                if (h > 0 && h != cardHpx) {
                    cardHpx = h;
                    sentHeight = 0; // نجبر إعادة البعت
                    host.diag("card", "h=" + h);
                    reportHeight();
                    // وإعادة بعت بعد مهلة
                    new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> { sentHeight = 0; reportHeight(); }, 800);
                }
            });
            // فاضي لو مفيهوش عنوان ولا أيقونة
            if (!hasContent(ad)) {
                host.diag("card", "empty");
                OpenTiming.note(host, "إعلان native: مفيش محتوى - الكارت اتشال");
                return null;
            }
            // Sends right after the card is built; before its first layout cardHpx may still be 0,
            // so the CARD_DP default goes out.
            reportHeight();
        }
        // A card kept from an earlier call is still empty when the ad has no headline or icon.
        return hasContent(ad) ? cards[i] : null;
    }

    // بيحط الكارت في الحاوية على y لو جوه الحدود، وإلا بيخفيه
    private void position(int i, NativeAdView card, int y) {
        // Needs the web view from the host bridge and the overlay; if either is missing the card
        // keeps whatever state it had.
        try {
            android.webkit.WebView wv = host.getBridge() != null ? host.getBridge().getWebView() : null;
            if (wv == null) return;
            FrameLayout overlay = overlayHostFor(wv);
            if (overlay == null) return;

            int h = heights[i];
            if (h <= 0) {
                // الخانة لسه من غير ارتفاع: نستنى بلاغ تاني بارتفاع
                host.diag("draw", "skip:" + slotIds[i] + " h=0");
                shown[i] = false; baseTrans[i] = Integer.MIN_VALUE;
                card.setVisibility(View.INVISIBLE);
                OpenTiming.note(host, "إعلان native: الخانة مش جاهزة (ارتفاع 0) slot=" + slotIds[i]);
                return;
            }

            // Bounds are in overlay pixels: the top must be at least one bar height down and at
            // most the overlay's height; only the card's top edge is tested, not its bottom.
            int maxY = overlay.getHeight();
            int hidePad = dp(BAR_DP);
            // سماحية للكارت الظاهر عشان ما يرمشش عند الحدود
            int hideGap = dp(GAP_DP);

            int scrollY = wv.getScrollY();
            // A card already shown keeps the wider range and a hidden one needs the narrower
            // range. At density 2, hidePad is 112 and hideGap 16, so a shown card stays until its
            // top goes under 96 or past maxY + 16, while a hidden one appears only between 112 and
            // maxY.
            boolean isShown = shown[i] ? (y >= hidePad - hideGap && y <= maxY + hideGap)
                                    : (y >= hidePad && y <= maxY);
            
            if (!isShown) {
                // برة الحدود: نخفيه
                shown[i] = false; baseTrans[i] = Integer.MIN_VALUE;
                card.setVisibility(View.INVISIBLE);
                OpenTiming.note(host, "إعلان native: بره الحدود slot=" + slotIds[i] + " y=" + y + " h=" + h + " minY=" + hidePad + " maxY=" + maxY);
                return;
            }

            // أول ظهور: نضيفه للحاوية
            if (card.getParent() == null) {
                // Side margins of 12 dp; the height wraps the content, so the card's own layout
                // sets it and the layout listener then reports it.
                int margin = Math.round(host.getResources().getDisplayMetrics().density * 12);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = margin; 
                lp.rightMargin = margin;
                overlay.addView(card, lp);
            }

            // الموضع بالـtranslationY
            baseTrans[i] = y; baseScroll[i] = scrollY;
            shown[i] = true;
            card.setTranslationY(y);
            card.setVisibility(View.VISIBLE);

            // hl = الإعلان فيه عنوان
            boolean hasAd = ad != null && ad.getHeadline() != null;
            host.diag("draw", slotIds[i] + " y=" + y + " h=" + h + " sc=" + scrollY + " hl=" + (hasAd ? 1 : 0));
            
            OpenTiming.note(host, "إعلان native: slot=" + slotIds[i] + " y=" + y + " h=" + h + " nav=" + navCount + " calls=" + calls + " limit=" + maxY);
        } catch (Throwable ignore) {}
    }

    // يتنادى مع سكرول الويب: بيحرّك الكروت بفرق السكرول من آخر موضع،
    // وبيخفيها أو يظهرها حسب الحدود
    void onScroll(int sy) {
        // Works only once the overlay exists and an ad is loaded; cards that are detached, have no
        // base or have no height are skipped.
        try {
            if (overlayHost == null || ad == null) return;
            int maxY = overlayHost.getHeight();
            int hidePad = dp(BAR_DP);
            int hideGap = dp(GAP_DP);
            for (int i = 0; i < slotCount; i++) {
                NativeAdView c = cards[i];
                if (c == null || c.getParent() == null) continue;
                if (baseTrans[i] == Integer.MIN_VALUE || heights[i] <= 0) continue;
                // Example: placed at y 500 while the scroll was 200; at sy 350 the card moves to
                // 500 - (350 - 200) = 350.
                int y = baseTrans[i] - (sy - baseScroll[i]);
                // نفس حدود position
                if (!shown[i]) {
                    // كان مخفي: يرجع بس لما يكون جوه الحدود تحت خط البار
                    if (y < hidePad || y > maxY) continue;
                    shown[i] = true;
                    c.setTranslationY(y);
                    c.setVisibility(View.VISIBLE);
                    continue;
                }
                // A shown card hides only after passing the wider bounds, the same rule position()
                // uses.
                if (y < hidePad - hideGap || y > maxY + hideGap) {
                    shown[i] = false;
                    c.setVisibility(View.INVISIBLE);
                    continue;
                }
                // Moves under one pixel are skipped to avoid needless translation updates.
                if (Math.abs(y - c.getTranslationY()) < 1) continue;
                c.setTranslationY(y);
            }
        } catch (Throwable ignore) {}
    }

    // حاوية جنب الويب للإعلانات، بتتعمل مرة واحدة
    private FrameLayout overlayHostFor(android.webkit.WebView wv) {
        // Reuses the overlay while it is still attached; otherwise builds a new clipping
        // FrameLayout, adds it to the web view's parent at the web view's left and top, and keeps
        // it in overlayHost.
        try {
            if (overlayHost != null && overlayHost.getParent() != null) return overlayHost;
            if (!(wv.getParent() instanceof ViewGroup)) return null;
            ViewGroup parent = (ViewGroup) wv.getParent();
            FrameLayout hc = new FrameLayout(host);
            hc.setClipChildren(true);
            hc.setClipToPadding(true);
            // الحاوية مقصوصة، وارتفاعها = ارتفاع الويب ناقص البار والـinset السفلي
            ViewGroup.LayoutParams wlp = wv.getLayoutParams();
            // Before layout the web view's size is 0, so the values from its layout params are
            // used instead.
            int w = wv.getWidth() > 0 ? wv.getWidth() : (wlp != null ? wlp.width : 0);
            int hp = wv.getHeight() > 0 ? wv.getHeight() : (wlp != null ? wlp.height : 0);
            int inset = 0;
            try {
                android.view.WindowInsets wi = host.getWindow().getDecorView().getRootWindowInsets();
                if (wi != null) inset = wi.getSystemWindowInsetBottom();
            } catch (Throwable ignore) {}
            // Example: a web view 2000 px high at density 2 (bar 112 px) with a 48 px bottom inset
            // gives an overlay 1840 px high; a negative result is clamped to 0.
            int h = Math.max(0, hp - dp(BAR_DP) - inset);
            ViewGroup.MarginLayoutParams lp;
            // The params class must suit the parent, so a CoordinatorLayout parent gets its own
            // params type and any other parent gets FrameLayout params.
            if (wlp instanceof androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) {
                androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams cp =
                    new androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams(w, h);
                cp.setMargins(wv.getLeft(), wv.getTop(), 0, 0);
                lp = cp;
            } else {
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(w, h);
                fp.setMargins(wv.getLeft(), wv.getTop(), 0, 0);
                lp = fp;
            }
            parent.addView(hc, lp);
            overlayHost = hc;
            OpenTiming.note(host, "إعلان native: حاوية " + w + "x" + h);
            return hc;
        } catch (Throwable ignore) { return null; }
    }

    // فيه محتوى لو فيه عنوان أو أيقونة
    private boolean hasContent(NativeAd n) {
        try {
            String h = n.getHeadline();
            // Content means a non-blank headline or any icon; a body alone does not count, and an
            // exception also counts as empty.
            if ((h == null || h.trim().isEmpty()) && n.getIcon() == null) return false;
            return true;
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * Converts dp to pixels with the display density and truncates: 56 dp at density 2.75 is 154
     * px, and 8 dp at 1.5 is 12 px.
     */
    private int dp(int d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, host.getResources().getDisplayMetrics());
    }

    // كارت كلاسيكي: صف أفقي - الأيقونة، والعمود اللي جنبها:
    // "إعلان" + عنوان + وصف، وزر تحتهم
    private NativeAdView buildClassicCard() {
        NativeAdView v = new NativeAdView(host);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(android.graphics.Color.parseColor("#0e1628"));
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), android.graphics.Color.parseColor("#1b2a44"));
        v.setBackground(bg);
        v.setClipChildren(true); v.setClipToPadding(true);

        android.widget.LinearLayout row = new android.widget.LinearLayout(host);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(8), dp(10), dp(8));

        // الأيقونة
        android.widget.ImageView icon = new android.widget.ImageView(host);
        android.widget.LinearLayout.LayoutParams ip =
            new android.widget.LinearLayout.LayoutParams(dp(40), dp(40));
        ip.setMarginEnd(dp(12));
        row.addView(icon, ip);

        android.widget.LinearLayout col = new android.widget.LinearLayout(host);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);

        TextView badge = new TextView(host);
        badge.setText("إعلان");
        badge.setTextColor(android.graphics.Color.parseColor("#8ea2c0"));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        col.addView(badge);

        TextView title = new TextView(host);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        col.addView(title);

        TextView body = new TextView(host);
        body.setTextColor(android.graphics.Color.parseColor("#c9d6ea"));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // سطرين بالكتير
        body.setMaxLines(2);
        body.setEllipsize(android.text.TextUtils.TruncateAt.END);
        col.addView(body);

        Button cta = new Button(host);
        cta.setAllCaps(false);
        cta.setTextColor(0xFFFFFFFF);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        android.graphics.drawable.GradientDrawable cbg =
            new android.graphics.drawable.GradientDrawable();
        cbg.setColor(android.graphics.Color.parseColor("#16304a"));
        cbg.setCornerRadius(dp(10));
        cbg.setStroke(dp(1), android.graphics.Color.parseColor("#2a4360"));
        cta.setBackground(cbg);
        cta.setPadding(dp(12), dp(2), dp(12), dp(2));
        // Zeroing the minimum sizes lets padding and text set the button's size instead of the
        // default button minimums.
        cta.setMinHeight(0); cta.setMinimumHeight(0);
        cta.setMinWidth(0); cta.setMinimumWidth(0);
        android.widget.LinearLayout.LayoutParams cp =
            new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.topMargin = dp(6);
        col.addView(cta, cp);

        android.widget.LinearLayout.LayoutParams colp =
            new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // Width 0 with weight 1 gives the text column all the width left after the icon.
        row.addView(col, colp);

        v.addView(row, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));

        // Registering the asset views lets bind() read them back by type: headline and body as
        // TextView, call to action as Button, icon as ImageView.
        v.setHeadlineView(title);
        v.setBodyView(body);
        v.setCallToActionView(cta);
        v.setIconView(icon);
        return v;
    }

    // شكل تاني للكارت: "إعلان" فوق، وتحته صف فيه الأيقونة والنص والزر.
    // مش بيستخدم دلوقتي (ensureCard بيبني الكلاسيكي اللي فوق)
    private NativeAdView buildLabelledRowCard() {
        // Builds the same four asset views as buildClassicCard(), laid out as a label line above a
        // row of icon, text and button, with right-to-left direction forced on both containers.
        NativeAdView v = new NativeAdView(host);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(android.graphics.Color.parseColor("#0e1628"));
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), android.graphics.Color.parseColor("#1b2a44"));
        v.setBackground(bg);
        v.setClipChildren(true); v.setClipToPadding(true);

        android.widget.LinearLayout col = new android.widget.LinearLayout(host);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setLayoutDirection(android.util.LayoutDirection.RTL);
        col.setPadding(dp(10), dp(6), dp(10), dp(8));

        TextView badge = new TextView(host);
        badge.setText("إعلان");
        badge.setTextColor(android.graphics.Color.parseColor("#8ea2c0"));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        badge.setGravity(android.view.Gravity.START);
        col.addView(badge, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // صف واحد: الأيقونة والنص والزر جنب بعض
        android.widget.LinearLayout row =
            new android.widget.LinearLayout(host);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setLayoutDirection(android.util.LayoutDirection.RTL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);

        android.widget.ImageView icon = new android.widget.ImageView(host);
        icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        android.graphics.drawable.GradientDrawable ibg =
            new android.graphics.drawable.GradientDrawable();
        ibg.setColor(android.graphics.Color.parseColor("#16304a"));
        ibg.setCornerRadius(dp(8));
        icon.setBackground(ibg);
        // Clipping to the outline trims the icon to its rounded background.
        icon.setClipToOutline(true);
        android.widget.LinearLayout.LayoutParams ip =
            new android.widget.LinearLayout.LayoutParams(dp(40), dp(40));
        ip.setMarginEnd(dp(10));
        row.addView(icon, ip);

        android.widget.LinearLayout txt =
            new android.widget.LinearLayout(host);
        txt.setOrientation(android.widget.LinearLayout.VERTICAL);
        txt.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView title = new TextView(host);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        txt.addView(title);

        TextView body = new TextView(host);
        body.setTextColor(android.graphics.Color.parseColor("#c9d6ea"));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // سطر واحد
        body.setMaxLines(1);
        body.setEllipsize(android.text.TextUtils.TruncateAt.END);
        android.widget.LinearLayout.LayoutParams bp =
            new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(2);
        txt.addView(body, bp);
        row.addView(txt, new android.widget.LinearLayout.LayoutParams(
            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // الزر جنب النص
        Button cta = new Button(host);
        cta.setAllCaps(false);
        cta.setTextColor(0xFFFFFFFF);
        cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        cta.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        android.graphics.drawable.GradientDrawable cbg =
            new android.graphics.drawable.GradientDrawable();
        cbg.setColor(android.graphics.Color.parseColor("#1f7a4d"));
        cbg.setCornerRadius(dp(10));
        cta.setBackground(cbg);
        cta.setPadding(dp(12), dp(6), dp(12), dp(6));
        cta.setMinHeight(0); cta.setMinimumHeight(0);
        cta.setMinWidth(0); cta.setMinimumWidth(0);
        android.widget.LinearLayout.LayoutParams cp =
            new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.setMarginStart(dp(10));
        row.addView(cta, cp);

        android.widget.LinearLayout.LayoutParams rp =
            new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(2);
        col.addView(row, rp);

        v.addView(col, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
        v.setHeadlineView(title);
        v.setBodyView(body);
        v.setCallToActionView(cta);
        v.setIconView(icon);
        return v;
    }

    private void bind(NativeAdView v, NativeAd ad) {
        // The casts rely on the card builder having registered exactly these view types.
        TextView title = (TextView) v.getHeadlineView();
        TextView body = (TextView) v.getBodyView();
        Button cta = (Button) v.getCallToActionView();
        android.widget.ImageView icon = (android.widget.ImageView) v.getIconView();

        title.setText(ad.getHeadline() == null ? "" : ad.getHeadline());
        String b = ad.getBody();
        body.setText(b == null ? "" : b);
        // A missing or empty body is removed from layout with GONE instead of leaving a blank
        // line.
        body.setVisibility(b == null || b.isEmpty() ? View.GONE : View.VISIBLE);
        String c = ad.getCallToAction();
        // A missing or empty call-to-action text falls back to a fixed label, so the button never
        // shows blank.
        cta.setText(c == null || c.isEmpty() ? "اعرف أكثر" : c);
        NativeAd.Image img = ad.getIcon();
        // Without an icon drawable the icon view is GONE, so the text column takes its space.
        if (img != null && img.getDrawable() != null) {
            icon.setImageDrawable(img.getDrawable());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        // The ad is handed to the view only after every asset view has been filled.
        v.setNativeAd(ad);
    }

    /**
     * Changes visibility only; tops, shown flags and scroll bases stay, and the next place() for a
     * slot draws its card again.
     */
    void hide() {
        for (int i = 0; i < slotCount; i++) if (cards[i] != null) cards[i].setVisibility(View.INVISIBLE);
    }

    /**
     * Detaches and destroys every card, marks every slot unplaced, then destroys the ad; slot ids
     * and the placement remain, so a later place() calls maybeReload() and cards are rebuilt once
     * a new ad arrives.
     */
    void drop() {
        try {
            // Every card index, not only the current page's count: a card built for an earlier,
            // larger page still holds the old ad.
            for (int i = 0; i < MAX_SLOTS; i++) {
                if (cards[i] != null) {
                    if (cards[i].getParent() != null) ((ViewGroup) cards[i].getParent()).removeView(cards[i]);
                    cards[i].destroy(); cards[i] = null;
                }
                tops[i] = -1;
            }
            if (ad != null) { ad.destroy(); ad = null; }
        } catch (Throwable ignore) {}
    }
}
