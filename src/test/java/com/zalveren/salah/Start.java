/*
 * Each of three branches yields the root view to capture. The widget branch sizes the widget view
 * by hand; the MainActivity and named-activity branches use the window's decor view and report
 * what was started. The shared tail prints the visible tree, draws it into a bitmap, overlays any
 * showing dialog centred, and writes the PNG.
 */
package com.zalveren.salah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README), not a test: starts one part of the app in Robolectric as a device
 * would, lets the main looper run through its timers, prints what the screen shows and saves it as
 * a PNG. -Dstart=MainActivity (the launcher intent, default), SetupActivity, UpdateActivity or
 * NextPrayerWidget; -Dextras=key=value,... for the activity's intent (digits: int, digits+L: long);
 * -Dpng=file (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {

  @Test public void start() throws Exception {
    String what = System.getProperty("start", "MainActivity");
    View screen;
    // The shadow AppWidgetManager inflates widget_next_prayer for a new widget id. With no window
    // to size it, the view is measured and laid out exactly at 720 by 220 px.
    if (what.equals("NextPrayerWidget")) {
      AppWidgetManager widgets = AppWidgetManager.getInstance(Host.app());
      int id = shadowOf(widgets).createWidget(NextPrayerWidget.class, R.layout.widget_next_prayer);
      screen = shadowOf(widgets).getViewFor(id);
      screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
      screen.layout(0, 0, 720, 220);
      System.out.println("widget " + what + " #" + id);
    } else {
      Activity a;
      if (what.equals("MainActivity")) {
        a = Host.start(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName())).get();
        // 25 000 ms lets launch-time timers such as the cover cap run before the screen is
        // captured.
        Host.idle(25_000);
      } else {
        // Any other value is taken as a class name in this test's package.
        Intent intent = new Intent().setClassName(Host.app(), getClass().getPackage().getName() + "." + what);
        // Only the first '=' splits, so a value may itself contain '='. Entries without '=',
        // including the single empty string from an unset property, are skipped. "5" becomes int
        // 5, "5L" becomes long 5, and anything else stays a String.
        for (String kv : System.getProperty("extras", "").split(",")) {
          if (!kv.contains("=")) continue;
          String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
          if (v.matches("\\d+")) intent.putExtra(k, Integer.parseInt(v));
          else if (v.matches("\\d+L")) intent.putExtra(k, Long.parseLong(v.substring(0, v.length() - 1)));
          else intent.putExtra(k, v);
        }
        // asSubclass throws ClassCastException when the named class is not an Activity.
        a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
            .setup().get();
        Host.idle(1_000);
      }
      screen = a.getWindow().getDecorView();
      System.out.println("activity " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
      if (a instanceof MainActivity) {
        View cover = (View) a.findViewById(R.id.launchMark).getParent();
        // "up" needs both visibility and a non-zero alpha, since a fade can leave the cover
        // visible but transparent.
        System.out.println("launch cover: " + (cover.getVisibility() == View.VISIBLE && cover.getAlpha() > 0 ? "up" : "down"));
        System.out.println("webview url: " + ((MainActivity) a).getBridge().getWebView().getUrl());
      }
      System.out.println("started: " + Host.started(a));
    }
    print(screen, "");
    // createBitmap throws on a zero width or height, so an unlaid-out view still yields a 1 by 1
    // bitmap.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    screen.draw(canvas);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View d = dialog.getWindow().getDecorView();
      System.out.println("dialog on top:");
      print(d, "  ");
      // A dialog has its own window outside the decor view, so it is drawn separately and centred
      // by half the size difference. For example, a 720 px bitmap and a 600 px dialog give a 60 px
      // shift.
      canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
      d.draw(canvas);
    }
    String png = System.getProperty("png", "target/screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved " + png + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
  }

  /** The visible views, one a line, with their ids and texts. */
  static void print(View v, String indent) {
    // A view that is invisible or gone is skipped along with its whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    String id = "";
    // getId() > 0 excludes NO_ID. Ids without a resource entry make getResourceEntryName throw,
    // and the line then prints without an id.
    try { if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception ignored) {}
    String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
    System.out.println(indent + v.getClass().getSimpleName() + id + text);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
  }
}
