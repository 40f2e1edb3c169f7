/*
 * Drives WebChromeClient.onGeolocationPermissionsShowPrompt and records each answer as
 * origin=allow/retain. Each test varies the location permission and whether location is on. Only
 * the app's own origin, with permission granted and location on, is allowed; retain is false in
 * every answer. A missing permission starts a system request, and its result, or a 20 s timeout,
 * answers the prompt.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The page's geolocation prompt. */
@RunWith(RobolectricTestRunner.class)
public class GeoTest {
  private MainActivity a;
  private final List<String> answers = new ArrayList<>();
  /**
   * Each answer is kept as a string, so whole lists can be compared.
   */
  private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + "=" + allow + "/" + retain);

  @Before public void launch() {
    Host.grantNotifications(); // no notification prompt pending in front of the location one
    a = Host.launch();
    Host.idle(3_000);
    Host.started(a);
  }

  private void prompt(String origin) {
    WebChromeClient chrome = Host.web(a).getWebChromeClient();
    chrome.onGeolocationPermissionsShowPrompt(origin, callback);
  }

  private void location(boolean permitted, boolean on) {
    if (permitted) shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    else shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    shadowOf(a.getSystemService(LocationManager.class)).setLocationEnabled(on);
  }

  @Test public void ourOriginWithPermissionAndLocationOnIsAllowedOnce() {
    location(true, true);
    prompt("https://app.example/");
    // Idling past 20 s shows the allow is sent once, with no timeout denial after it.
    Host.idle(21_000);
    assertEquals(List.of("https://app.example/=true/false"), answers);
  }

  @Test public void missingPermissionIsAskedForAndADenialAnswersNo() {
    location(false, true);
    // The origin without a trailing slash still counts as the app's own.
    prompt("https://app.example");
    assertTrue(Host.started(a).contains(PackageManager.ACTION_REQUEST_PERMISSIONS));
    assertTrue(answers.isEmpty());
    // Answering the permission request with a denial turns the pending prompt into a refusal and a
    // toast.
    a.onRequestPermissionsResult(62, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(List.of("https://app.example=false/false"), answers);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("تسمح للتطبيق بالوصول للموقع"));
  }

  @Test public void locationOffOrAForeignOriginAnswersNoAtOnce() {
    location(true, false);
    // With location off, a refusal comes at once, without any request.
    prompt("https://localhost:8080/");
    assertEquals(List.of("https://localhost:8080/=false/false"), answers);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("الموقع"));
    location(true, true);
    // A host that only starts with app.example is foreign.
    prompt("https://app.example.evil.test/");
    assertEquals("https://app.example.evil.test/=false/false", answers.get(1));
  }

  @Test public void anUnansweredPromptIsDeniedAfterTwentySeconds() {
    location(false, true);
    prompt("https://app.example");
    // There is still no answer at 19 s; the denial has come by 20.5 s.
    Host.idle(19_000);
    assertTrue(answers.isEmpty());
    Host.idle(1_500);
    assertEquals(List.of("https://app.example=false/false"), answers);
  }
}
