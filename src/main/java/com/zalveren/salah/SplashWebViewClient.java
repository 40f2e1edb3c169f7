/*
 * Keeps the Capacitor bridge's WebViewClient behaviour and reports the page's progress to the
 * activity through Signals: the start of each page load, the page signals (content committed,
 * "onPageFinished"), route changes that happen without a load (history pushes of the web app),
 * and load errors, network and HTTP, with whether they hit the main frame. An error is "touched"
 * when the failed request came from the user's own gesture; such errors are left to the page. Each
 * finished page or route is stored as last_url, and when the renderer dies the activity is
 * recreated, which reloads last_url. Load errors skip BridgeWebViewClient's handling: with the
 * config's errorPath set it would open the error page on the first main-frame failure, before the
 * activity's ladder retries the network (this app registers no WebViewListener). The errorPath is
 * the bundled index.html, so the ladder's snapshot URL is served from the app's assets.
 */
package com.zalveren.salah;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class SplashWebViewClient extends BridgeWebViewClient {

    /** What the activity hears about the page. */
    public interface Signals {
        void onPageStarted(String url);
        void onPageSignal(String name);
        void onUrlChanged(String url);
        void onLoadError(String url, int code, String desc, boolean mainFrame, boolean touched);
    }

    private final Bridge bridge;
    private final Signals signals;
    /** URL of the page now loaded or loading; a history entry for another URL is a route change. */
    private String pageUrl;

    public SplashWebViewClient(Bridge bridge, Signals signals) {
        super(bridge);
        this.bridge = bridge;
        this.signals = signals;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageUrl = url;
        signals.onPageStarted(url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        signals.onPageSignal("onPageCommitVisible");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        remember(url);
        signals.onPageSignal("onPageFinished");
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (url == null || url.equals(pageUrl)) return;
        pageUrl = url;
        remember(url);
        signals.onUrlChanged(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        signals.onLoadError(String.valueOf(request.getUrl()), error.getErrorCode(),
                String.valueOf(error.getDescription()), request.isForMainFrame(), request.hasGesture());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        signals.onLoadError(String.valueOf(request.getUrl()), response.getStatusCode(),
                response.getReasonPhrase(), request.isForMainFrame(), request.hasGesture());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        super.onRenderProcessGone(view, detail);
        MainActivity.markRendererDead();
        try { bridge.getActivity().recreate(); } catch (Throwable ignored) {}
        return true;
    }

    private void remember(String url) {
        if (url == null || !url.startsWith("http")) return;
        try {
            bridge.getContext().getSharedPreferences(MainActivity.NATIVE_PREFS, 0).edit()
                    .putString("last_url", url).apply();
        } catch (Throwable ignored) {}
    }
}
