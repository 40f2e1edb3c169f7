/*
 * Sends the boot broadcast and checks that adhan, adhkar, wird and refresh alarms are armed. Then
 * sends the refresh broadcast and checks the adhan count is unchanged and there is still one
 * refresh alarm, so rearming replaces alarms rather than adding to them.
 */
package com.zalveren.salah;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a boot, and at the midnight refresh, all three schedules are armed again. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

  @Test public void bootAndRefreshRearmAdhanAdhkarAndWird() {
    Host.grantNotifications();
    // wird_on is set beforehand so one wird alarm is expected.
    Host.app().getSharedPreferences("salah_native", 0).edit().putBoolean("wird_on", true).commit();
    // setPackage makes the broadcast explicit, addressed to this app.
    Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.app().getPackageName()));
    Host.idle(0);
    assertFalse(Host.alarms(AdhanScheduler.ACTION_ADHAN).isEmpty());
    assertFalse(Host.alarms(AdhkarScheduler.ACTION).isEmpty());
    assertEquals(1, Host.alarms(WirdReminder.ACTION).size());
    assertEquals(1, Host.alarms(AdhanScheduler.ACTION_REFRESH).size());

    int adhan = Host.alarms(AdhanScheduler.ACTION_ADHAN).size();
    Host.app().sendBroadcast(new Intent(AdhanScheduler.ACTION_REFRESH).setPackage(Host.app().getPackageName()));
    Host.idle(0);
    assertEquals(adhan, Host.alarms(AdhanScheduler.ACTION_ADHAN).size());
    assertEquals(1, Host.alarms(AdhanScheduler.ACTION_REFRESH).size());
  }
}
