/*
 * Checks PrayerTimes against fixed clock strings. Prefs come from the defaults, from the page's
 * setPrefs, or are built by hand. times returns epoch milliseconds keyed by prayer name in day
 * order, and it omits entries that cannot be computed. nextPrayer returns the key, the display
 * name and the time of the next prayer.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prayer times from the stored settings. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {

  /**
   * Formats each entry as name=HH:mm in the given zone, in map order, space-separated. A missing
   * entry simply does not appear, which the midnight-sun case relies on.
   */
  static String clock(Map<String, Long> times, String tz) {
    SimpleDateFormat f = new SimpleDateFormat("HH:mm");
    f.setTimeZone(TimeZone.getTimeZone(tz));
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Long> e : times.entrySet()) sb.append(e.getKey()).append('=').append(f.format(new Date(e.getValue()))).append(' ');
    return sb.toString().trim();
  }

  @Test public void firstRunComputesCairoWithTheEgyptianMethod() {
    SalahPrefs p = SalahPrefs.load(Host.app());
    assertEquals("fajr=05:21 sunrise=06:52 dhuhr=12:05 asr=14:57 maghrib=17:16 isha=18:38",
        clock(PrayerTimes.times(2024, 1, 15, p), p.tz));
  }

  @Test public void pageSettingsChangePlaceMethodMadhabAndAdjustments() {
    assertTrue(Host.bridge(Host.launch()).setPrefs("{\"place\":\"مكة\",\"tz\":\"Asia/Riyadh\",\"lat\":21.4225,"
        + "\"lon\":39.8262,\"method\":\"MAKKAH\",\"madhab\":\"hanafi\",\"adj\":{\"Fajr\":2}}"));
    SalahPrefs p = SalahPrefs.load(Host.app());
    LinkedHashMap<String, Long> t = PrayerTimes.times(2024, 3, 10, p);
    assertEquals("fajr=05:20 sunrise=06:34 dhuhr=12:32 asr=16:49 maghrib=18:28 isha=19:58", clock(t, "Asia/Riyadh"));
    // MAKKAH puts isha a fixed 90 minutes after maghrib: 18:28 + 90 min = 19:58.
    assertEquals(90 * 60_000L, t.get("isha") - t.get("maghrib"));
  }

  /**
   * With no rule at London midsummer, fajr and isha both fall on 01:02. Under "seventh", the night
   * from maghrib 21:22 to sunrise 04:43 is 441 min, and a seventh is 63 min. So isha is 21:22 + 63
   * = 22:25 and fajr is 04:43 − 63 = 03:40.
   */
  @Test public void highLatitudesFallBackToAPortionOfTheNight() {
    SalahPrefs p = new SalahPrefs();
    p.tz = "Europe/London"; p.lat = 51.5074; p.lon = -0.1278; p.method = "MWL";
    assertEquals("fajr=01:02 sunrise=04:43 dhuhr=13:03 asr=17:25 maghrib=21:22 isha=01:02",
        clock(PrayerTimes.times(2024, 6, 21, p), p.tz));
    p.highLat = "seventh";
    assertEquals("fajr=03:40 sunrise=04:43 dhuhr=13:03 asr=17:25 maghrib=21:22 isha=22:25",
        clock(PrayerTimes.times(2024, 6, 21, p), p.tz));
    // Under "angle", 18/60 of 441 min is about 132 min before sunrise, giving 02:31; 17/60 is
    // about 125 min after maghrib, giving 23:27.
    p.highLat = "angle"; // 18/60 and 17/60 of the night
    assertEquals("fajr=02:31 sunrise=04:43 dhuhr=13:03 asr=17:25 maghrib=21:22 isha=23:27",
        clock(PrayerTimes.times(2024, 6, 21, p), p.tz));
    // With no sunrise and no night, only dhuhr and asr are returned.
    p.lat = 69.65; p.lon = 18.96; p.tz = "Europe/Oslo"; // midnight sun: no sunrise, no night
    assertEquals("dhuhr=12:47 asr=17:58", clock(PrayerTimes.times(2024, 6, 21, p), p.tz));
  }

  /**
   * At 23:00 on 15 January the next prayer is fajr of the 16th, with its time taken from that
   * day's table. At 06:00 fajr (05:21) has passed and sunrise (06:52) is skipped, so dhuhr is
   * next.
   */
  @Test public void nextPrayerSkipsSunriseAndCrossesMidnight() {
    SalahPrefs p = new SalahPrefs();
    // Default SalahPrefs are used, so the calendar is built in their zone to match nextPrayer's
    // reading of the instant.
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone(p.tz));
    c.clear();
    c.set(2024, Calendar.JANUARY, 15, 23, 0);
    Object[] next = PrayerTimes.nextPrayer(p, c.getTimeInMillis());
    assertEquals("fajr", next[0]);
    assertEquals("الفجر", next[1]);
    assertEquals(PrayerTimes.times(2024, 1, 16, p).get("fajr"), next[2]);
    c.set(2024, Calendar.JANUARY, 15, 6, 0);
    assertEquals("dhuhr", PrayerTimes.nextPrayer(p, c.getTimeInMillis())[0]);
  }
}
