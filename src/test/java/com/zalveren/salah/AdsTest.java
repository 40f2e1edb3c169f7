package com.zalveren.salah;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: ads on the AdMob stand-in, from a stored ads config. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
  static final String UNIT = "ca-app-pub-1234567890123456/1234567890";

  /** An ads config as the ads server sends it. */
  static String config() {
    return "{\"ok\":true,\"enabled\":true,"
        + "\"units\":[{\"id\":\"u1\",\"kind\":\"rewarded\",\"code\":\"" + UNIT + "\",\"enabled\":true,"
        + "\"reward\":{\"name\":\"offline_24h\",\"amount\":1}}],"
        + "\"placements\":["
        + "{\"id\":\"home_bottom\",\"unit\":\"" + UNIT + "\",\"format\":\"banner\",\"enabled\":true,\"active\":true},"
        + "{\"id\":\"home_native\",\"unit\":\"" + UNIT + "\",\"format\":\"native\",\"enabled\":true,\"active\":true},"
        + "{\"id\":\"adhkar_done\",\"unit\":\"" + UNIT + "\",\"format\":\"interstitial\",\"enabled\":true,\"active\":true,\"cooldownSec\":60},"
        + "{\"id\":\"offline_listen\",\"unitId\":\"u1\",\"format\":\"rewarded\",\"enabled\":true,\"active\":true}],"
        + "\"blocked\":[\"duas\"],\"nav_overlay\":{\"enabled\":true,\"cooldownSec\":120,\"every\":1}}";
  }

  /** Stores the config as a successful sync leaves it. */
  static void storeConfig() {
    Host.app().getSharedPreferences("salah_ads", 0).edit()
        .putString("last_good", config()).putLong("checked_at", System.currentTimeMillis()).commit();
  }

  @Test public void placeholder() {}
}
