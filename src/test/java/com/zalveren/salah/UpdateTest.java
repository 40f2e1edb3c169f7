/*
 * Tests the self-update flow against StubServer. Before each test, a fixed pseudo-random 300
 * 000-byte APK, its lowercase SHA-256 hex, and an update JSON at versionCode 2 are published. The
 * tests cover the setup screen's check button, the web bridge's update calls, and UpdateActivity.
 * For UpdateActivity they cover downloading, hash verification, handing off to the installer, and
 * asking for the install permission. The installed versionCode is 1, so release(2) is newer and
 * release(1) is not.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Random;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The self-update, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @ClassRule public static final StubServer SERVER = new StubServer();
  static final String APK_URL = "https://app.example/dl/salah-1.6.0.apk";
  /**
   * Shared by every test. It is refilled in publish() from Random(7), so each run gets the same
   * bytes and the same hash.
   */
  static byte[] apk = new byte[300_000];
  static String sha;

  @Before public void publish() throws Exception {
    // FileProvider keeps each authority's roots for the process; each Robolectric test has new app folders
    ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    new Random(7).nextBytes(apk);
    StringBuilder hex = new StringBuilder();
    // Each digest byte becomes two lowercase hex digits: 10 gives "0a" and -1 gives "ff". The
    // result is a 64-character string that the tests compare and alter.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format(Locale.US, "%02x", b));
    sha = hex.toString();
    SERVER.put("/dl/salah-1.6.0.apk", apk);
    release(2);
  }

  static void release(int versionCode) throws Exception {
    // Reads sha and apk.length as publish() set them, so calling it before publish() would serve a
    // null hash. Only versionCode varies between calls.
    SERVER.put("/api/app/update", "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.6.0\",\"apkUrl\":\"" + APK_URL
        + "\",\"sha256\":\"" + sha + "\",\"size\":" + apk.length + "}");
  }

  /** Waits for the activity to start the update screen, and returns its intent. */
  static Intent updateScreen(Activity a) throws Exception {
    // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
    // removes the intent from the shadow's queue, so each call sees a newer start.
    Intent[] got = new Intent[1];
    Host.await(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null);
    assertEquals(UpdateActivity.class.getName(), got[0].getComponent().getClassName());
    return got[0];
  }

  @Test public void theSetupCheckFindsTheNewerReleaseOrSaysThereIsNone() throws Exception {
    SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
    Host.started(s);
    s.findViewById(R.id.btnCheck).performClick();
    Intent screen = updateScreen(s);
    assertEquals(APK_URL, screen.getStringExtra("apk"));
    assertEquals(sha, screen.getStringExtra("sha256"));
    assertEquals("1.6.0", screen.getStringExtra("versionName"));
    assertEquals(2, screen.getIntExtra("versionCode", 0));

    // versionCode 1 equals the installed version, so the check must report that no update is
    // needed (the expected toast) instead of opening the update screen.
    release(1);
    s.findViewById(R.id.btnCheck).performClick();
    Host.await(() -> "عندك آخر نسخة ✓".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    // The update path now answers 404, and the toast must mention the update server.
    SERVER.put("/api/app/update", null);
    s.findViewById(R.id.btnCheck).performClick();
    Host.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("سيرفر التحديثات"));
  }

  @Test public void aPageUpdateOpensOnlyWithTheServersSha256() throws Exception {
    MainActivity a = Host.launch();
    Host.idle(3_000);
    Host.started(a);
    WebBridge bridge = Host.bridge(a);
    assertEquals(1, bridge.versionCode());
    // Changing the first two hex digits gives a hash that no longer matches the server's. After
    // 1.5 s of real time, no activity may have started.
    assertTrue(bridge.updateWithSha("v1.6.0", "00" + sha.substring(2)));
    Host.idle(0);
    Thread.sleep(1_500);
    Host.idle(0);
    assertTrue(Host.started(a).isEmpty());
    // The upper-case form of the server's hash is accepted, so the hash comparison ignores letter
    // case.
    assertTrue(bridge.updateWithSha("v1.6.0", sha.toUpperCase(Locale.US)));
    Host.idle(0);
    // The screen's size extra carries the server's size field, 300 000 bytes.
    assertEquals(apk.length, updateScreen(a).getLongExtra("size", 0));
    assertTrue(bridge.update(""));
    Host.idle(0);
    updateScreen(a);
  }

  /**
   * Builds the same extras that the setup check passes on (see the assertions after updateScreen).
   * Only the expected hash varies, so each test can hand UpdateActivity a matching or a
   * non-matching hash.
   */
  static Intent screenIntent(String sha256) {
    return new Intent(Host.app(), UpdateActivity.class).putExtra("apk", APK_URL).putExtra("sha256", sha256)
        .putExtra("versionName", "1.6.0").putExtra("versionCode", 2).putExtra("size", (long) apk.length);
  }

  @Test public void theUpdateScreenDownloadsVerifiesAndOpensTheInstaller() throws Exception {
    shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
    UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, screenIntent(sha)).setup().get();
    Intent[] installer = new Intent[1];
    // Each poll runs 500 ms of looper time first, letting the download's posted progress and
    // completion run before the test looks for the installer intent.
    Host.await(() -> { Host.idle(500); return (installer[0] = shadowOf(u).getNextStartedActivity()) != null; });
    assertEquals("application/vnd.android.package-archive", installer[0].getType());
    // The file is named after the versionCode extra, so versionCode 2 gives update-2.apk. It is
    // served through the fileprovider's "updates" root, with read permission granted to the
    // installer.
    assertEquals("content://com.zalveren.salah.fileprovider/updates/update-2.apk", installer[0].getData().toString());
    assertTrue((installer[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertArrayEquals(apk, Files.readAllBytes(new File(Host.app().getCacheDir(), "updates/update-2.apk").toPath()));
    assertTrue(u.isFinishing());
  }

  @Test public void aDownloadThatFailsItsSha256IsThrownAway() throws Exception {
    shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
    // A hash with a changed first byte must make the screen finish with the failure toast, start
    // no installer, and leave no file in the updates cache folder.
    UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, screenIntent("ab" + sha.substring(2))).setup().get();
    Host.await(u::isFinishing);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("مش قادر أنزّل التحديث"));
    assertNull(shadowOf(u).getNextStartedActivity());
    File dir = new File(Host.app().getCacheDir(), "updates");
    // The folder may never have been created; that counts as empty.
    assertEquals(0, dir.exists() ? dir.list().length : 0);
  }

  @Test public void withoutTheInstallPermissionTheScreenAsksForItFirst() throws Exception {
    shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(false);
    ActivityController<UpdateActivity> c = Robolectric.buildActivity(UpdateActivity.class, screenIntent(sha)).setup();
    // Without install permission the screen shows a dialog first. Its positive button opens the
    // system screen for allowing unknown app sources.
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Host.idle(0);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(c.get()).getNextStartedActivity().getAction());
    android.view.ViewGroup root = c.get().findViewById(R.id.updRoot);
    // The progress label, the root's third child, shows zero progress and a total of 0.3. The 300
    // 000-byte size rounds to 0.3 at one decimal whether divided by 1 000 000 or by 1 048 576.
    assertEquals("0% · 0.0 من 0.3 ميجا", ((TextView) root.getChildAt(2)).getText().toString());

    shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
    // Once permission is granted, a pause and resume is enough for the screen to go on and start
    // the installer.
    c.pause().resume();
    Host.await(() -> { Host.idle(500); return shadowOf(c.get()).getNextStartedActivity() != null; });
  }
}
