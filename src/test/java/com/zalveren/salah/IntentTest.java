/*
 * Tests what MainActivity does with its starting intents, later intents and back presses. An
 * open_path on the first intent waits for the page to be revealed, either by a paint report or by
 * the 20 s cap. Intents arriving after that load at once, but only site paths and invite links are
 * followed.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** What the app does with the intents that open it, and back. */
@RunWith(RobolectricTestRunner.class)
public class IntentTest {

  static Intent main() {
    // An explicit ACTION_MAIN aimed at MainActivity, without the launcher category.
    return new Intent(Intent.ACTION_MAIN).setClassName(Host.app(), MainActivity.class.getName());
  }

  @Test public void openPathWaitsForTheRevealThenLoadsOnTheSite() {
    MainActivity a = Host.start(main().putExtra("open_path", "/times")).get();
    Host.idle(1_000);
    // Before the reveal, only the site root is loaded.
    assertEquals("https://app.example", Host.web(a).getLastLoadedUrl());
    Host.painted(a);
    Host.idle(500);
    // Once painted, the queued path loads within 500 ms.
    assertEquals("https://app.example/times", Host.web(a).getLastLoadedUrl());
  }

  @Test public void aPathQueuedBeforeTheTwentySecondCapLoadsWhenTheCapReveals() {
    MainActivity a = Host.start(main().putExtra("open_path", "/times")).get(); // nothing paints
    // 21 s passes the 20 s cap with no paint at all.
    Host.idle(21_000);
    assertEquals("https://app.example/times", Host.web(a).getLastLoadedUrl());
  }

  @Test public void laterIntentsLoadAtOnceAndOnlySitePathsAndOurInviteLinksCount() {
    ActivityController<MainActivity> c = Host.start(main());
    MainActivity a = c.get();
    ShadowWebView web = Host.web(a);
    // Past the cap, so the later intents below are not queued.
    Host.idle(21_000);

    // A /r/ link on the mirror host counts as an invite and loads as is.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mirror.example/r/ab12")));
    assertEquals("https://mirror.example/r/ab12", web.getLastLoadedUrl());
    c.newIntent(main().putExtra("open_path", "/adhkar"));
    assertEquals("https://app.example/adhkar", web.getLastLoadedUrl());

    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/r/ab12")));
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/p/ab12")));
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/r/ab12")));
    c.newIntent(main().putExtra("open_path", "https://other.example/"));
    // A foreign host, a /p/ path, an http link and an absolute open_path are all ignored, so the
    // last load stays /adhkar.
    assertEquals("https://app.example/adhkar", web.getLastLoadedUrl());
  }

  @Test public void wirdIntentScrollsToTheCardAfterTheNextPageSignal() {
    MainActivity a = Host.start(main().putExtra("wird", true)).get();
    WebView view = a.getBridge().getWebView();
    // onPageCommitVisible is the page signal; 700 ms later the scroll script has been evaluated.
    Host.web(a).getWebViewClient().onPageCommitVisible(view, "https://app.example/");
    Host.idle(700);
    assertTrue(Host.web(a).getLastEvaluatedJavascript().contains("[data-wird]"));
  }

  @Test public void setupActionOpensTheSetupScreenOnce() {
    MainActivity a = Host.start(new Intent(MainActivity.ACTION_SETUP)
        .setClassName(Host.app(), MainActivity.class.getName())).get();
    // Exactly one SetupActivity start, although setup runs create through resume.
    assertEquals(1, Collections.frequency(Host.started(a), SetupActivity.class.getName()));
  }

  @Test public void backGoesThroughWebHistoryThenCloses() {
    MainActivity a = Host.start(main()).get();
    ShadowWebView web = Host.web(a);
    web.setCanGoBack(true);
    a.getOnBackPressedDispatcher().onBackPressed();
    // With web history present, back calls goBack once instead of finishing.
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(a.isFinishing());
    web.setCanGoBack(false);
    a.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(a.isFinishing());
  }
}
