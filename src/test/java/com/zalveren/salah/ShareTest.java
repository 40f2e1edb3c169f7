/*
 * Checks the AndroidShare interface the page calls. A single argument is shared as plain text.
 * With subject, body and a third part, the subject goes to EXTRA_SUBJECT and the text parts are
 * joined by a newline. Blank text starts nothing.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's share bridge opens the system chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

  /**
   * Idles so the queued start runs, asserts it is a chooser, and returns the intent the chooser
   * wraps.
   */
  static Intent shared(MainActivity a) {
    Host.idle(0);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test public void eachFormSharesPlainTextAndBlankTextSharesNothing() {
    MainActivity a = Host.launch();
    // Launch-time starts are drained first, so getNextStartedActivity below sees only the shares.
    Host.idle(3_000);
    Host.started(a);
    AndroidShare share = (AndroidShare) Host.web(a).getJavascriptInterface("AndroidShare");

    share.share("سبحان الله");
    Intent send = shared(a);
    assertEquals("text/plain", send.getType());
    assertEquals("سبحان الله", send.getStringExtra(Intent.EXTRA_TEXT));
    assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));

    share.share("ذكر", "الحمد لله", "#أذكار");
    send = shared(a);
    assertEquals("ذكر", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // Body and tags are joined as "body\ntags", while the first argument becomes the subject.
    assertEquals("الحمد لله\n#أذكار", send.getStringExtra(Intent.EXTRA_TEXT));

    assertTrue(share.share("ذكر", "الله أكبر"));
    assertEquals("الله أكبر", shared(a).getStringExtra(Intent.EXTRA_TEXT));

    // A whitespace-only body returns false. The blank one-argument and all-blank three-argument
    // forms also start nothing.
    assertFalse(share.share("ذكر", "  "));
    share.share(" ");
    share.share("", "", " ");
    Host.idle(0);
    assertNull(shadowOf(a).getNextStartedActivity());
  }
}
