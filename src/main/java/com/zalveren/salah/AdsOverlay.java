/*
 * Loads one native ad for a chosen ad unit ahead of time, then shows it in a dialog. The dialog is
 * a transparent full-screen window whose padding leaves the host's header and bottom bar
 * uncovered, with a centred card holding an "ad" label, a skip button locked behind a five-second
 * countdown, and the ad laid out inside a NativeAdView. preload and build own the loading state
 * (unit, loading, ad, won, attempts, lastFailAt). show reads that state and, when nothing is
 * ready, calls preload for next time instead of waiting; an ad it shows is used up, so it lets go
 * of it and preloads the next. Closing through the skip button stamps
 * lastClosedAt, which blocks further shows for five minutes, and destroy releases the held ad.
 */
package com.zalveren.salah;

import android.util.TypedValue;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * طبقة الإعلان الكبير: شاشة كاملة شفافة + بطاقة وسطية فيها إعلان native،
 * شريط علوي "إعلان" + عدّاد/زر «تخطي خلال 5 → تخطي ✕».
 */
final class AdsOverlay {

    /**
     * The activity is used as the Context for the loader, dialog and views, as the source of
     * window insets and display metrics, and as the target of diag calls.
     */
    private final MainActivity host;

    static final String NATIVE_UNIT = "ca-app-pub-0000000000000000/0000000000";
    /**
     * HEADER_DP and NAV_DP are the heights in dp reserved at the top and bottom so the host's
     * header and bottom bar stay visible; MARGIN_DP is subtracted twice from the available height
     * when sizing the ad box.
     */
    private static final int HEADER_DP = 56; private static final int NAV_DP = 56; private static final int MARGIN_DP = 12;
    // Height of the card's top bar, which holds the "ad" label and the skip button.
    private static final int BAR_DP = 38;

    /**
     * The unit the current or pending load belongs to; while it is empty, build does nothing.
     */
    private String unit = "";
    /**
     * True from the start of build until the ad arrives or fails; it makes both preload and build
     * ignore further requests.
     */
    private boolean loading = false;
    /**
     * Set to "native" only when an ad arrives; isLoaded checks just that it is non-empty, and show
     * includes it in its note.
     */
    private String won = "";
    private NativeAd ad;
    /**
     * Time of the last load failure; zero means there is none to honour.
     */
    private long lastFailAt = 0;
    /**
     * Counts load failures and only appears in the diag message; it is reset when preload switches
     * away from a held ad.
     */
    private int attempts = 0;
    private android.app.Dialog dialog;
    /**
     * Seconds left on the skip countdown, reset to 5 on every show.
     */
    private int remaining = 5;
    /**
     * Handler that drives the countdown ticks; cancelCountdown clears its callbacks and nulls it.
     */
    private android.os.Handler countdown;

    AdsOverlay(MainActivity host) { this.host = host; }

    // تحميل مسبق لمعرّف وحدة محدد
    void preload(String adUnit) {
        // An empty unit only logs and returns, leaving any held ad and state as they are.
        if (adUnit == null || adUnit.isEmpty()) { host.diag("overlay", "notshown:nounit"); return; }
        // While a request is in flight, any call is dropped, even one naming another unit, so a
        // switch waits for a later call.
        if (loading) return;
        // إخفاق سابق قبل أقل من دقيقة؟ لا نُعيد الطلب.
        if (lastFailAt > 0 && System.currentTimeMillis() - lastFailAt < 60_000) return;
        // مُحمّل لنفس المعرّف جاهز أصلاً؟ لا نُعيد التحميل.
        if (ad != null && adUnit.equals(unit)) return;
        // The one-minute failure window is checked before units are compared, so it applies to
        // whatever unit is requested; this reset only runs when an ad is held for a different
        // unit.
        if (ad != null && !adUnit.equals(unit)) {
            try { ad.destroy(); } catch (Throwable ignored) {}
            ad = null; won = ""; lastFailAt = 0; attempts = 0;
        }
        // build reads the unit field rather than a parameter, so the field must be set first.
        unit = adUnit; build();
    }

    private void build() {
        // Repeats preload's guards so build can never start a second request or replace a held ad.
        if (unit.isEmpty() || ad != null || loading) return;
        try {
            // loading is raised before the loader is built, so a throw anywhere in the setup
            // reaches the catch below, which clears it again.
            loading = true;
            NativeAdOptions opts = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build();
            // Both the success lambda and the failure listener clear loading; only success sets ad
            // and won, and show requires both.
            new AdLoader.Builder(host, unit)
                .forNativeAd(na -> { loading = false; ad = na; won = "native";
                    host.diag("overlay", "loaded");
                    OpenTiming.note(host,
                        "طبقة native: اتحمّل (" + unit + ")"); })
                .withNativeAdOptions(opts)
                .withAdListener(new AdListener() {
                    @Override public void onAdFailedToLoad(LoadAdError e) {
                        // Each failure bumps attempts and restarts the 60-second window that
                        // preload checks; for example, a failure at time T blocks preloads until T
                        // plus 60 s.
                        loading = false; ad = null;
                        attempts++; lastFailAt = System.currentTimeMillis();
                        // The message reads "failed:<code>", with " NO_FILL" appended when the
                        // code equals AdRequest.ERROR_CODE_NO_FILL, followed by " try=<attempts>".
                        host.diag("overlay", "failed:" + e.getCode()
                            + (e.getCode() == AdRequest.ERROR_CODE_NO_FILL ? " NO_FILL" : "")
                            + " try=" + attempts);
                        OpenTiming.note(host,
                            "طبقة native: فشل (" + e.getCode() + ")");
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
        } catch (Throwable e) { loading = false; }
    }

    // إظهار الطبقة. يرجع true لو ظهرت
    boolean show(String adUnit) {
      // The whole body is wrapped so that any exception while building or showing the dialog turns
      // into a false return.
      try {
        // تهدئة: 5 دقائق من آخر إغلاق
        long now = System.currentTimeMillis();
        // The cooldown counts only from a close through the skip button, and a lastClosedAt of 0
        // counts as never closed; for example, a close 90 s ago gives a gap of 90000 ms and logs
        // "notshown:cooldown 210s".
        long gap = now - lastClosedAt;
        if (lastClosedAt > 0 && gap < 5 * 60 * 1000L) {
            host.diag("overlay", "notshown:cooldown " + (5 * 60 * 1000L - gap) / 1000L + "s");
            return false;
        }
        // The held ad must belong to the requested unit and won must be set. Asking for another
        // unit goes through preload, which discards the held ad and starts loading the new one, so
        // this call returns false.
        if (ad == null || !adUnit.equals(unit) || !isLoaded()) {
            host.diag("overlay", loading ? "loading" : "notshown:notloaded");
            preload(adUnit);   // حمّل للمرة الجاية
            return false;
        }
        // Only one dialog exists at a time; a call while it is showing returns false without
        // logging.
        if (dialog != null && dialog.isShowing()) return false;
        android.app.Dialog d = new android.app.Dialog(host);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // خلفية شفافة + هوامش تترك الهيدر والبار التحتي مكشوفين
        android.widget.FrameLayout scrim = new android.widget.FrameLayout(host);
        scrim.setBackgroundColor(0x00000000);
        // Top padding is the header height plus the status-bar inset, and bottom padding is the
        // nav height plus the bottom inset, so the card is centred in the space between the host's
        // bars.
        scrim.setPadding(dp(12), dp(HEADER_DP) + topInset(), dp(12), dp(NAV_DP) + bottomInset());

        // البطاقة الوسطية
        android.widget.LinearLayout card = new android.widget.LinearLayout(host);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable cbg = new android.graphics.drawable.GradientDrawable();
        cbg.setColor(0xFF0E1628); cbg.setCornerRadius(dp(16)); cbg.setStroke(dp(1), 0x14FFFFFF);
        card.setBackground(cbg); card.setElevation(dp(12)); card.setPadding(0,0,0,0);
        android.widget.FrameLayout.LayoutParams clp = new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
        clp.gravity = android.view.Gravity.CENTER;
        scrim.addView(card, clp);

        // خانة الإعلان: عرض حتى 340dp وارتفاع حتى ضعف العرض ضمن المساحة المتاحة
        android.widget.FrameLayout adBox = new android.widget.FrameLayout(host);
        android.graphics.drawable.GradientDrawable adBoxBg = new android.graphics.drawable.GradientDrawable();
        adBoxBg.setColor(0xFF0B1220); adBoxBg.setCornerRadius(dp(12));
        adBox.setBackground(adBoxBg);
        // Clipping to an outline with the same 12dp radius as the background keeps ad media inside
        // the rounded corners.
        adBox.setClipToOutline(true);
        adBox.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(android.view.View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), dp(12));
            }
        });
        // Width is the screen width minus 24dp, capped at 340dp. Height is what remains after
        // header, nav, twice MARGIN_DP, the card's BAR_DP top bar and both insets, capped at twice
        // the width. At density 1 on a 360×800 screen with no insets, sw = min(336, 340) = 336 and
        // sh = min(626, 672) = 626.
        int sw = Math.min(host.getResources().getDisplayMetrics().widthPixels - dp(24), dp(340));
        int sh = Math.min(host.getResources().getDisplayMetrics().heightPixels - dp(HEADER_DP) - dp(NAV_DP)
            - dp(MARGIN_DP * 2) - dp(BAR_DP) - topInset() - bottomInset(), sw * 2);

        android.view.View content = nativeCard(sw, sh);
        // When nativeCard returns null, the box stays empty and the dialog is still shown.
        if (content != null) adBox.addView(content, new android.widget.FrameLayout.LayoutParams(sw, sh));

        // الشريط العلوي: إعلان + عدّاد/زر التخطي
        android.widget.LinearLayout bar = new android.widget.LinearLayout(host);
        bar.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // RTL direction places the label at the start (right) and the skip button at the end
        // (left).
        bar.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        bar.setPadding(dp(10), 0, dp(6), 0);
        android.widget.TextView lbl = new android.widget.TextView(host);
        lbl.setText("إعلان"); lbl.setTextColor(0xFF7D8BA1); lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        lbl.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the label take all the width the skip button leaves.
        bar.addView(lbl, new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        final android.widget.TextView skip = new android.widget.TextView(host);
        skip.setText("تخطي خلال ٥"); skip.setTextColor(0xFF7D8BA1); skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        skip.setTypeface(null, android.graphics.Typeface.BOLD);
        skip.setGravity(android.view.Gravity.CENTER);
        skip.setPadding(dp(10), dp(5), dp(10), dp(5));
        // يبدأ معطّلاً ويُفعَّل بعد انتهاء العدّ
        skip.setEnabled(false);
        android.graphics.drawable.GradientDrawable skb = new android.graphics.drawable.GradientDrawable();
        skb.setColor(0x0FFFFFFF); skb.setCornerRadius(dp(8));
        skip.setBackground(skb);
        bar.addView(skip, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        card.addView(bar, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(BAR_DP)));
        // The ad box is given the same fixed sw by sh size as the content inside it.
        card.addView(adBox, new android.widget.LinearLayout.LayoutParams(sw, sh));

        d.setContentView(scrim);
        android.view.Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x00000000));
            // A MATCH_PARENT window makes the scrim padding measure against the whole screen, not
            // a default dialog width.
            w.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            // تعتيم خفيف خلف الطبقة
            android.view.WindowManager.LayoutParams wlp = w.getAttributes();
            wlp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT; wlp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            wlp.dimAmount = 0.35f;
            w.setAttributes(wlp);
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // However the dialog goes away, the reference is cleared and the countdown stopped; only
        // closeNow also records lastClosedAt.
        // The shown ad is used up: it is destroyed with its dialog, and a fresh one is loaded for
        // the next show.
        final NativeAd shown = ad;
        d.setOnDismissListener(dd -> { dialog = null; cancelCountdown();
            try { shown.destroy(); } catch (Throwable ignored) {} });
        dialog = d;
        d.show();
        ad = null; won = ""; preload(adUnit);
        // عدّاد التخطي: 5..4..3..2..1 ثم «تخطي ✕»
        remaining = 5; cancelCountdown();
        countdown = new android.os.Handler(android.os.Looper.getMainLooper());
        // Each tick decrements remaining and reposts itself after a second while it is above zero.
        // Starting at 5, the text shows 4, 3, 2, 1, and on the fifth tick, about five seconds
        // after show, the button turns enabled with closeNow as its click action.
        countdown.postDelayed(new Runnable() { public void run() {
            try {
                remaining--;
                if (remaining > 0) { skip.setText("تخطي خلال " + arabicDigit(remaining));
                    countdown.postDelayed(this, 1000); }
                else {
                    skip.setText("تخطي ✕"); skip.setTextColor(0xFFDFE7F0);
                    android.graphics.drawable.GradientDrawable en = new android.graphics.drawable.GradientDrawable();
                    en.setColor(0xCC000000); en.setCornerRadius(dp(8)); en.setStroke(dp(1), 0x22FFFFFF);
                    skip.setBackground(en); skip.setEnabled(true);
                    skip.setOnClickListener(v -> closeNow());
                }
            } catch (Throwable ignored) {}
        } }, 1000);
        host.diag("overlay", "shown");
        OpenTiming.note(host, "بانر كبير: عرض " + won);
        return true;
      } catch (Throwable e) { return false; }
    }

    // أرقام عربية هندية (٠-٩)، وغير ذلك كما هو
    private static String arabicDigit(int n) {
        char[] d = {'٠','١','٢','٣','٤','٥','٦','٧','٨','٩'};
        return (n < 0 || n > 9) ? String.valueOf(n) : String.valueOf(d[n]);
    }
    /**
     * Removes every pending callback and then drops the Handler, so later calls do nothing until
     * show creates a new one.
     */
    private void cancelCountdown() { try { if (countdown != null) countdown.removeCallbacksAndMessages(null); } catch (Throwable ignored) {} countdown = null; }
    private long lastClosedAt = 0;  // لتهدئة الإظهار بعد الإغلاق
    /**
     * Only the enabled skip button calls this; stamping the time before dismissing is what starts
     * the five-minute cooldown checked in show.
     */
    private void closeNow() { lastClosedAt = System.currentTimeMillis(); cancelCountdown(); dismiss(); }

    // إعلان أصلي: صورة/فيديو غلاف + شعار + عنوان + وصف + زر،
    // داخل NativeAdView ليصله النقر والتتبّع.
    private android.view.View nativeCard(int sw, int sh) {
        // Builds an RTL column with the media view, an icon and text row, and a call-to-action.
        // Each view is registered with the NativeAdView and filled before setNativeAd. Returns
        // null when no ad is held or anything throws.
        try {
            // The field is read once into a local, so every later step uses the same ad.
            NativeAd nad = ad; if (nad == null) return null;
            com.google.android.gms.ads.nativead.NativeAdView nav = new com.google.android.gms.ads.nativead.NativeAdView(host);
            android.widget.LinearLayout col = new android.widget.LinearLayout(host);
            col.setOrientation(android.widget.LinearLayout.VERTICAL);
            col.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
            nav.addView(col, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

            // صورة/فيديو الغلاف عبر MediaView
            com.google.android.gms.ads.nativead.MediaView media = new com.google.android.gms.ads.nativead.MediaView(host);
            media.setImageScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            nav.setMediaView(media);
            // The cover leaves 150dp of the box height for the info row and button but never drops
            // below 120dp; at density 1, sh 664 gives 514 and sh 200 gives 120.
            int coverH = Math.max(dp(120), sh - dp(150));
            col.addView(media, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, coverH));

            // شريط: شعار + عنوان/وصف
            android.widget.LinearLayout info = new android.widget.LinearLayout(host);
            info.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            info.setGravity(android.view.Gravity.CENTER_VERTICAL);
            info.setPadding(dp(12), dp(10), dp(12), dp(10));
            android.widget.ImageView icon = new android.widget.ImageView(host);
            icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            nav.setIconView(icon);
            info.addView(icon, new android.widget.LinearLayout.LayoutParams(dp(40), dp(40)));
            android.widget.LinearLayout txt = new android.widget.LinearLayout(host);
            txt.setOrientation(android.widget.LinearLayout.VERTICAL);
            txt.setPadding(dp(10), 0, 0, 0);
            android.widget.TextView head = new android.widget.TextView(host);
            head.setTextColor(0xFFE7EDF6); head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            head.setTypeface(null, android.graphics.Typeface.BOLD); head.setMaxLines(2);
            nav.setHeadlineView(head); txt.addView(head);
            android.widget.TextView desc = new android.widget.TextView(host);
            desc.setTextColor(0xFF8A94A6); desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f); desc.setMaxLines(2);
            nav.setBodyView(desc); txt.addView(desc);
            info.addView(txt, new android.widget.LinearLayout.LayoutParams(0,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            col.addView(info, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

            // زر الدعوة لاتخاذ إجراء
            android.widget.TextView cta = new android.widget.TextView(host);
            cta.setTextColor(0xFFFFFFFF); cta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            cta.setTypeface(null, android.graphics.Typeface.BOLD); cta.setGravity(android.view.Gravity.CENTER);
            android.graphics.drawable.GradientDrawable cg = new android.graphics.drawable.GradientDrawable();
            cg.setColor(0xFF1F8A5B); cg.setCornerRadius(dp(10));
            cta.setBackground(cg);
            nav.setCallToActionView(cta);
            android.widget.LinearLayout.LayoutParams ctaLp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(40));
            ctaLp.leftMargin = dp(12); ctaLp.rightMargin = dp(12); ctaLp.bottomMargin = dp(12);
            col.addView(cta, ctaLp);

            // عبّي البيانات وسجّل الإعلان (هكذا يصل النقر والتتبّع)
            if (nad.getIcon() != null && nad.getIcon().getDrawable() != null) icon.setImageDrawable(nad.getIcon().getDrawable());
            head.setText(nad.getHeadline());
            desc.setText(nad.getBody());
            cta.setText(nad.getCallToAction());
            // Called last, after every asset view is registered and filled.
            nav.setNativeAd(nad);
            return nav;
        } catch (Throwable e) { return null; }
    }

    /**
     * Loaded means won is non-empty; won is set only by the success callback and cleared on a unit
     * switch in preload, once the ad is shown, and by destroy.
     */
    private boolean isLoaded() { try { return !won.isEmpty(); } catch (Throwable e) { return false; } }
    /**
     * Does nothing harmful when no dialog is open; it never sets lastClosedAt, so closing from
     * here starts no cooldown.
     */
    void dismiss() { cancelCountdown(); try { if (dialog != null) dialog.dismiss(); } catch (Throwable ignored) {} dialog = null; }
    /**
     * Dismisses first, then destroys and forgets the ad; unit, lastFailAt and attempts are kept,
     * so a later preload of the same unit loads again.
     */
    void destroy() {
        dismiss();
        try { if (ad != null) ad.destroy(); } catch (Throwable ignored) {}
        ad = null; won = "";
    }

    // ارتفاع أشرطة النظام (للهوامش)
    private int topInset() { try { android.view.WindowInsets w = host.getWindow().getDecorView().getRootWindowInsets();
        return w != null ? w.getSystemWindowInsetTop() : 0; } catch (Throwable e) { return 0; } }
    private int bottomInset() { try { android.view.WindowInsets w = host.getWindow().getDecorView().getRootWindowInsets();
        return w != null ? w.getSystemWindowInsetBottom() : 0; } catch (Throwable e) { return 0; } }

    /**
     * Converts dp to pixels with the host's display metrics and truncates toward zero; for
     * example, 12dp at density 2.75 gives 33 px.
     */
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, host.getResources().getDisplayMetrics()); }
}
