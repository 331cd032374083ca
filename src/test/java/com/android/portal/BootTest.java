/*
 * Checks the boot path on its own, without PortalStart. The application built from the manifest is
 * PortalApp, BOOT_COMPLETED forwards a PortalService start at once, and PortalApp posts a second
 * start exactly 200 ms later, pinned by idling 199 ms and then 1 ms more. Creating the service
 * from that intent runs its onCreate, which logs the overscan setting.
 */
package com.android.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootCompletedAndTheAppsDelayedStartBothStartPortalService() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PortalApp);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle runs only tasks already due, so the delayed start stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, forwarded.getAction());
        assertEquals(PortalService.class.getName(), forwarded.getComponent().getClassName());

        // After 199 ms nothing new has been started; the next millisecond releases the delayed
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PortalService.class.getName(), started.getComponent().getClassName());

        // onCreate runs PortalServiceJni.initialize through the stand-in portaljni
        PortalService portal = Robolectric.buildService(PortalService.class, started).create().get();
        // 100 is the overscan logged when the test stores no hdmi_overscan value.
        assertTrue(ShadowLog.getLogsForTag("PortalService").stream()
                .anyMatch(log -> log.msg.equals("HDMI overscan setting: 100")));
        // Destroyed by hand because this class does not extend PortalBase, whose @After would do
        // it.
        portal.onDestroy();
    }
}
