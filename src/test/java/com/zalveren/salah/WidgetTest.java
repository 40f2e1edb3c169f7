/*
 * Tests the next-prayer home-screen widget. The test creates a widget instance through the shadow
 * AppWidgetManager. It compares the widget's text with PrayerTimes.nextPrayer for the stored
 * prefs, and checks that exactly one 60-second repeating tick alarm exists. It then changes the
 * place through the web bridge and sends a tick broadcast, which must redraw the widget. A tap on
 * the widget's root must open MainActivity.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The next-prayer widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  @Test public void theWidgetShowsTheNextPrayerTicksAndOpensTheApp() {
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
    int id = widgets.createWidget(NextPrayerWidget.class, R.layout.widget_next_prayer);
    View root = widgets.getViewFor(id);

    // The returned array is read as index 1 for the prayer name and index 2 for its
    // epoch-millisecond time.
    Object[] next = PrayerTimes.nextPrayer(SalahPrefs.load(Host.app()), System.currentTimeMillis());
    assertEquals(next[1], text(root, R.id.wName));
    Calendar at = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
    at.setTimeInMillis((Long) next[2]);
    int h = at.get(Calendar.HOUR_OF_DAY);
    // Expects a 12-hour clock in the Cairo zone: an hour of 0 or 12 shows as 12. So 13:05 gives
    // "01:05" with the second marker, and 00:30 gives "12:30" with the first, which covers hours
    // below 12.
    assertEquals(String.format("%02d:%02d %s", h % 12 == 0 ? 12 : h % 12, at.get(Calendar.MINUTE), h < 12 ? "ص" : "م"),
        text(root, R.id.wTime));
    assertTrue(text(root, R.id.wLeft).startsWith("باقي "));
    assertEquals("القاهرة", text(root, R.id.wPlace));
    assertEquals(1, Host.alarms(NextPrayerWidget.ACTION_TICK).size());
    assertEquals(60_000L, Host.alarms(NextPrayerWidget.ACTION_TICK).get(0).interval);

    // Stores a new place with coordinates. The widget is only expected to show it after the tick
    // broadcast below.
    Host.bridge(Host.launch()).setPrefs("{\"place\":\"الإسكندرية\",\"lat\":31.2,\"lon\":29.92}");
    Host.app().sendBroadcast(new Intent(NextPrayerWidget.ACTION_TICK).setClass(Host.app(), NextPrayerWidget.class));
    Host.idle(0);
    root = widgets.getViewFor(id);
    assertEquals("الإسكندرية", text(root, R.id.wPlace));

    root.findViewById(R.id.wRoot).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
  }
}
