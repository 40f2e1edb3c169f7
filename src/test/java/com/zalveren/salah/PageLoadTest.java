/*
 * Checks how MainActivity recovers when its WebView fails to load. The WebViewClient callbacks are
 * called directly with built requests and errors, and the ShadowWebView's reload count and last
 * loaded URL show the response. Main-frame failures first retry the site and then load the app's
 * bundled snapshot, while the other error kinds leave the page alone. Renderer death recreates the
 * activity on the last visited URL, and resuming with a detached WebView reloads the last finished
 * page.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Recovery from page-load failures. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadTest {

  /**
   * Builds an error carrying the given code and a fixed disconnection description;
   * PageUtilitiesTest reuses it and expects both in the timing log.
   */
  static WebResourceError error(int code) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
    };
  }

  @Test public void mainFrameFailuresRetryThenOpenTheSnapshotUnderTheCover() throws IOException {
    MainActivity a = Host.launch();
    ShadowWebView web = Host.web(a);
    WebView view = a.getBridge().getWebView();
    WebViewClient client = web.getWebViewClient();
    // The reload count and URL are captured after this idle, so the later assertions count only
    // the reloads caused by the errors below.
    Host.idle(21_000); // revealed by the cap; the cap reloads once
    View cover = (View) a.findViewById(R.id.launchMark).getParent();
    int reloads = web.getReloadInvocations();
    String site = web.getLastLoadedUrl();

    // The first main-frame error puts the cover back up; 1 300 ms later there is exactly one more
    // reload, still of the same site URL.
    client.onReceivedError(view, Host.request("https://app.example/", true, false), error(-2));
    assertEquals(View.VISIBLE, cover.getVisibility());
    Host.idle(1_300);
    assertEquals(reloads + 1, web.getReloadInvocations());
    assertEquals("the first rung retries the site", site, web.getLastLoadedUrl());

    // The second error moves on: the URL now loaded is one the app's local server intercepts, and
    // its bytes match assets/public/index.html exactly.
    client.onReceivedError(view, Host.request("https://app.example/", true, false), error(-2));
    Host.idle(1_300);
    WebResourceResponse served = a.getBridge().getLocalServer()
        .shouldInterceptRequest(Host.request(web.getLastLoadedUrl(), true, false));
    assertNotNull("the snapshot must be served from the app, not the network", served);
    assertArrayEquals(bytes(a.getAssets().open("public/index.html")), bytes(served.getData()));
  }

  /**
   * The readiness poll is run by hand and its evaluated-script callback is answered with "\"1\"".
   * A non-empty answer that arrives while the error page is showing does not lift the cover. After
   * the retry's onPageFinished, the poll keeps evaluating an innerText script, and two more
   * answers plus 1 000 ms let the cover go.
   */
  @Test public void theApi22PollWaitsThroughTheErrorPageAndRevealsOnceTheRetryLoads() {
    MainActivity a = Host.launch();
    ShadowWebView web = Host.web(a);
    WebView view = a.getBridge().getWebView();
    View cover = (View) a.findViewById(R.id.launchMark).getParent();
    web.getWebViewClient().onReceivedError(view, Host.request("https://app.example/", true, false), error(-2));
    ((Runnable) ReflectionHelpers.getField(a, "readyPoll")).run(); // as onCreate posts it on API 22
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\""); // the error page has text
    web.getWebViewClient().onPageFinished(view, "https://app.example/"); // the network retry loads
    Host.idle(100);
    assertTrue("the poll goes on", web.getLastEvaluatedJavascript().contains("innerText"));
    assertEquals(View.VISIBLE, cover.getVisibility());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    Host.idle(0);
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\""); // the web splash has painted
    Host.idle(1_000);
    assertEquals(View.GONE, cover.getVisibility());
  }

  /**
   * Reads the whole stream; try-with-resources on the parameter closes it even when the read
   * throws.
   */
  static byte[] bytes(InputStream in) throws IOException {
    try (in) { return in.readAllBytes(); }
  }

  /**
   * Neither a non-main-frame script error nor the main-frame request built with its last flag set
   * causes a reload within 10 000 ms. The cover, already gone after the 21 000 ms start, stays
   * gone.
   */
  @Test public void subframeAndUserTriggeredErrorsLeaveThePage() {
    MainActivity a = Host.launch();
    ShadowWebView web = Host.web(a);
    WebView view = a.getBridge().getWebView();
    Host.idle(21_000);
    int reloads = web.getReloadInvocations();
    web.getWebViewClient().onReceivedError(view, Host.request("https://app.example/x.js", false, false), error(-2));
    web.getWebViewClient().onReceivedError(view, Host.request("https://app.example/p", true, true), error(-2));
    Host.idle(10_000);
    assertEquals(reloads, web.getReloadInvocations());
    assertEquals(View.GONE, ((View) a.findViewById(R.id.launchMark).getParent()).getVisibility());
  }

  /**
   * onPageFinished reports one URL and doUpdateVisitedHistory a deeper one. The recreated activity
   * loads the history URL, so in-page navigation after the last finished load is kept. Returning
   * true from onRenderProcessGone tells WebView the app handled the loss.
   */
  @Test public void rendererDeathRecreatesTheActivityOnTheLastUrl() {
    MainActivity a = Host.launch();
    WebView view = a.getBridge().getWebView();
    WebViewClient client = Host.web(a).getWebViewClient();
    client.onPageFinished(view, "https://app.example/duas");
    client.doUpdateVisitedHistory(view, "https://app.example/duas/12", false);

    assertTrue(client.onRenderProcessGone(view, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    Host.idle(100);
    // After 100 ms, MainActivity.current() yields the new instance, distinct from the crashed one.
    MainActivity again = MainActivity.current();
    assertNotSame(a, again);
    assertEquals("https://app.example/duas/12", Host.web(again).getLastLoadedUrl());
  }

  /**
   * The launcher intent is used so the ActivityController can drive pause and resume by hand.
   * Removing the WebView from its parent between pause and resume is the detached state that
   * resume checks for.
   */
  @Test public void resumeReloadsADetachedWebViewAndRepairClearsCaches() {
    ActivityController<MainActivity> c = Host.start(Host.app().getPackageManager()
        .getLaunchIntentForPackage(Host.app().getPackageName()));
    MainActivity a = c.get();
    Host.idle(3_000);
    WebView view = a.getBridge().getWebView();
    Host.web(a).getWebViewClient().onPageFinished(view, "https://app.example/hadiths");
    c.pause();
    ((ViewGroup) view.getParent()).removeView(view);
    c.resume();
    assertEquals("https://app.example/hadiths", Host.web(a).getLastLoadedUrl());

    // repairLoading returns true and, after an idle, evaluates a script that calls caches.delete
    // in the page.
    assertTrue(Host.bridge(a).repairLoading());
    Host.idle(0);
    assertTrue(Host.web(a).getLastEvaluatedJavascript().contains("caches.delete"));
  }
}
