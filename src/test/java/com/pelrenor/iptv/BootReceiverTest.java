/*
 * Checks that a boot-completed broadcast starts the splash activity as a new task only once the
 * auto-start preference is set. It sends the broadcast twice, first with the preference unset and
 * then with it true.
 */
package com.pelrenor.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The boot broadcast opens the launcher activity only with auto start on. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest extends AppTestBase {

    @Test
    public void bootOpensTheLauncherOnlyWithAutoStartOn() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast receivers run on the main looper, so the looper is idled before the started
        // activities are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs().edit().putBoolean(app.getString(R.string.key_auto_start), true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashTVActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from outside an activity needs the new-task flag; masking it out
        // keeps other flags from affecting the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
