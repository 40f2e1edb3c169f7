/*
 * Tests both save paths. A WebView download asks for a target through an ACTION_CREATE_DOCUMENT
 * picker, streams the StubServer body into it and posts a notification. The bridge's saveBegin,
 * saveChunk, saveEnd sequence writes base64 chunks from the page. answerPicker takes the
 * activity's pending for-result start and answers it with a file URI or a cancel. Downloads finish
 * on the app's own threads, so those tests poll with Host.await.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Saving files the page offers, through the system's Save As picker. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  /**
   * One server serves the whole class; each test registers the paths it needs.
   */
  @ClassRule public static final StubServer SERVER = new StubServer();
  /**
   * A fresh folder per test holds the files the picker "chooses".
   */
  @Rule public final TemporaryFolder picked = new TemporaryFolder();
  private MainActivity a;

  @Before public void launch() {
    // Notifications are granted so the download notification can be posted.
    Host.grantNotifications();
    a = Host.launch();
    Host.idle(3_000);
    // Drains the activities started during launch.
    Host.started(a);
  }

  /** The picker the app opened, answered with a file the user picked (null: cancelled). */
  private Intent answerPicker(File chosen) {
    Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(picker, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        chosen == null ? null : new Intent().setData(Uri.fromFile(chosen)));
    return picker;
  }

  static String b64(String s) {
    return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  @Test public void aWebViewDownloadIsStreamedToThePickedPlaceWithANotification() throws Exception {
    SERVER.put("/files/dua.pdf", "%PDF-1.4 dua");
    // The arguments are URL, user agent, content disposition, MIME type and length. "%PDF-1.4 dua"
    // is 12 bytes.
    Host.web(a).getDownloadListener().onDownloadStart("https://app.example/files/dua.pdf", "ua",
        "attachment; filename=\"dua.pdf\"", "application/pdf", 12);
    Host.idle(0);
    // The toast shows before the picker is answered.
    assertEquals("اختار مكان حفظ الملف", ShadowToast.getTextOfLatestToast());
    File target = picked.newFile("dua.pdf");
    Intent picker = answerPicker(target);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals("dua.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/pdf", picker.getType());

    NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
    // The file is read only after the notification appears.
    Host.await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
    assertEquals("%PDF-1.4 dua", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    Notification n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("dua.pdf", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Tapping the notification opens the saved file's URI.
    assertEquals(Uri.fromFile(target), Host.intent(n.contentIntent).getData());
  }

  @Test public void aSecondDownloadStartedWhileTheFirstStreamsStillSavesWhereItIsPicked() throws Exception {
    SERVER.put("/files/a.txt", "first");
    SERVER.put("/files/b.txt", "second");
    Host.web(a).getDownloadListener().onDownloadStart("https://app.example/files/a.txt", "ua", "", "text/plain", 5);
    Host.idle(0);
    File first = picked.newFile("a.txt");
    answerPicker(first);
    // The second download starts after the first picker is answered, while the first may still be
    // streaming.
    Host.web(a).getDownloadListener().onDownloadStart("https://app.example/files/b.txt", "ua", "", "text/plain", 6);
    Host.idle(0);
    NotificationManager nm = Host.app().getSystemService(NotificationManager.class);
    Host.await(() -> shadowOf(nm).getAllNotifications().size() == 1);
    File second = picked.newFile("b.txt");
    answerPicker(second);
    Host.await(() -> shadowOf(nm).getAllNotifications().size() == 2);
    // "second" in b.txt shows the second stream went to its own picked file.
    assertEquals("second", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
  }

  @Test public void anInPageSaveWritesItsChunksUnderItsOwnName() throws Exception {
    WebBridge bridge = Host.bridge(a);
    // An empty string means accepted, for saveBegin and saveChunk alike; anything else is an error
    // message.
    assertEquals("", bridge.saveBegin("text/csv", "مواقيت.csv"));
    Host.idle(0);
    File target = picked.newFile("out.csv");
    Intent picker = answerPicker(target);
    assertEquals("مواقيت.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("text/csv", picker.getType());
    assertEquals("", bridge.saveChunk(b64("fajr,04:08\n")));
    assertEquals("", bridge.saveChunk(b64("isha,21:33\n")));
    // The reported name is the one given to saveBegin, not the picked file's name "out.csv".
    JSONObject done = new JSONObject(bridge.saveEnd());
    assertTrue(done.getBoolean("ok"));
    assertEquals("مواقيت.csv", done.getString("name"));
    assertEquals("fajr,04:08\nisha,21:33\n", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
  }

  @Test public void aCancelledPickerEndsTheSave() throws Exception {
    WebBridge bridge = Host.bridge(a);
    bridge.saveBegin("text/plain", "a.txt");
    Host.idle(0);
    answerPicker(null);
    // After a cancel, no save is open: chunks are refused and saveEnd reports ok false.
    assertEquals("مفيش حفظ مفتوح", bridge.saveChunk(b64("x")));
    assertEquals("{\"ok\":false,\"error\":\"اتلغى الحفظ\"}", bridge.saveEnd());
  }

  @Test public void aSaveOverTwoHundredMegabytesIsDropped() throws Exception {
    WebBridge bridge = Host.bridge(a);
    // The picker is never answered here; chunks are accepted before it returns.
    bridge.saveBegin("application/zip", "big.zip");
    String chunk = Base64.encodeToString(new byte[16 << 20], Base64.NO_WRAP);
    // 12 chunks of 16 MiB make 192 MiB, and the 8 MiB chunk brings the total to exactly 200 MiB,
    // which is still accepted.
    for (int i = 0; i < 12; i++) assertEquals("", bridge.saveChunk(chunk));
    assertEquals("", bridge.saveChunk(Base64.encodeToString(new byte[8 << 20], Base64.NO_WRAP)));
    // One more byte goes over the limit. The save is then closed, so the next chunk finds none
    // open.
    assertEquals("الملف أكبر من الحد المسموح", bridge.saveChunk(b64("x")));
    assertEquals("مفيش حفظ مفتوح", bridge.saveChunk(b64("x")));
  }
}
