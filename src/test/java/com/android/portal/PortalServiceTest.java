/*
 * Runs PortalService end to end with the registers, UCM events, service intents and broadcasts
 * that PortalBase sends. Tests check what the service leaves behind: system properties, registers,
 * sent broadcasts, intents for other apps and log lines. Settings, preferences, sticky broadcasts
 * or properties that onCreate must see are written before boot. Monitors use the DELL or LAPDOCK
 * constants, and the LAPDOCK product decides between lapdock and VGA handling.
 */
package com.android.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.motorola.android.provider.MotorolaSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class PortalServiceTest extends PortalBase {
    static final String EXTDISP = "com.motorola.intent.action.EXTDISP_CONTROL_SETTING";
    static final String MIRROR = "android.mot.intent.action.MIRROR_MODE_CHANGED";

    final ContentResolver cr = app.getContentResolver();

    @Test
    public void plainMonitorAttachRestoresItsResolutionAndTellsTheDockService() throws Exception {
        // Stored before boot, so onCreate reads 90 and the overscan broadcast on attach carries
        // it.
        Settings.System.putInt(cr, "hdmi_overscan", 90);
        // Slot 1 holds "10ac4014", which is DELL and DELL_PRODUCT in hex, so attaching that
        // monitor restores mode 4 into register 10.
        app.getSharedPreferences("PortalPref", Context.MODE_PRIVATE).edit()
                .putString("Monitor1Id", "10ac4014").putInt("Monitor1Res", 4).commit();
        boot();
        attach(DELL, DELL_PRODUCT, 2, 4, 5);

        assertArrayEquals(new int[] {2, 4, 5}, binder().getAvailableResolutions());
        assertEquals(4, reg(10));
        Intent overscan = lastBroadcast(EXTDISP);
        assertEquals("overscan", overscan.getStringExtra("setting"));
        assertEquals(90, overscan.getIntExtra("overscan", 0));
        // The dock intent targets another app, so deliverStartedServices parks it in
        // otherServices; index 0 is the first sent since boot cleared the list.
        Intent dock = PortalStart.otherServices.get(0);
        assertEquals("com.motorola.dock.webtopevent", dock.getAction());
        assertEquals("com.motorola.dock", dock.getPackage());
        assertTrue(dock.getBooleanExtra("IS_HDMI_LINKED", false));
        assertEquals("1", prop("sys.HdmiAttached"));
    }

    @Test
    public void lapdockAttachStartsWebtop() throws Exception {
        boot();
        // A LAPDOCK monitor with only resolution 13 starts webtop without any WEBTOP service
        // intent.
        attach(LAPDOCK, LAPDOCK_PRODUCT, 13);

        Intent webtop = lastBroadcast(SWITCH_MODE);
        assertTrue(webtop.getBooleanExtra("isWebtopMode", false));
        assertTrue(webtop.getBooleanExtra("isLapdockAttached", false));
        assertEquals(1366, webtop.getIntExtra("longDimen", 0));
        assertTrue(logged("Evbridge", "hide"));
        assertEquals(4, reg(0));
        assertEquals("RM_SM_DOCKED", prop("sys.SystemMode"));
        assertEquals("1", prop("sys.DispOwnerHdmi"));
        assertEquals("5", prop("sys.DispOwnerLcd"));
        assertTrue(lastBroadcast("android.mot.intent.action.WEBTOP_MODE_CHANGED").getBooleanExtra("states", false));
        // Backlight 0 after a lapdock attach, against 15 in webtop with a plain monitor.
        assertEquals("updateLCDBacklight to: 0", last("PortalService", "updateLCDBacklight"));
    }

    @Test
    public void lapdockPluggedAtStartStartsWebtop() throws Exception {
        // Registers and the sticky HDMI_PLUGGED broadcast exist before boot; a sticky broadcast
        // also reaches receivers registered later, so the service sees a plugged lapdock as it
        // starts.
        monitor(LAPDOCK, LAPDOCK_PRODUCT, 13);
        app.sendStickyBroadcast(new Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", true));
        boot();
        assertEquals("RM_SM_DOCKED", prop("sys.SystemMode"));
    }

    @Test
    public void restartAfterACrashInDockedModeGoesBackToDockedMode() throws Exception {
        // A docked mode found at boot counts as left over from a crash, and the service is
        // expected to raise sys.DirtyFbNotify from 0 to 1.
        SystemProperties.set("sys.SystemMode", "RM_SM_DOCKED");
        SystemProperties.set("sys.DirtyFbNotify", "0");
        boot();
        assertTrue(logged("PortalService", "Crashed in DOCKED mode, restart webtop"));
        assertEquals("1", prop("sys.DirtyFbNotify"));
    }

    @Test
    public void detachInWebtopReturnsToAndroidOnlyAndPutsTheResolutionBack() throws Exception {
        boot();
        webtop();
        // Webtop with the plain monitor uses mode 2; after detach the mode reads 0.
        assertEquals(2, binder().getResolutionMode());

        detach();
        assertFalse(lastBroadcast(SWITCH_MODE).getBooleanExtra("isWebtopMode", true));
        assertEquals(3, reg(0));
        assertEquals("RM_SM_MOBILE", prop("sys.SystemMode"));
        assertEquals("7", prop("sys.DispOwnerHdmi"));
        assertEquals(0, binder().getResolutionMode());
        assertEquals("0", prop("sys.HdmiCable"));
        assertEquals("0", prop("sys.HdmiAttached"));
    }

    @Test
    public void mirrorModeStartsAndExtDispServiceStopsIt() throws Exception {
        PackageInfo mirror = new PackageInfo();
        mirror.packageName = "com.motorola.android.mirrorservice";
        // Installed so the service finds the mirror package when mirrorMode is requested.
        shadowOf(app.getPackageManager()).installPackage(mirror);
        boot();
        attach(DELL, DELL_PRODUCT, 2, 4, 5);

        // "mirrorMode=true" becomes a boolean extra through putExtra.
        service("android.mot.PortalService.action.Android", "mirrorMode=true");
        assertTrue(lastBroadcast(MIRROR).getBooleanExtra("states", false));
        assertEquals(3, reg(1));
        assertEquals("3", prop("sys.DispOwnerHdmi"));

        service("android.mot.PortalService.action.ExtDispService");
        assertFalse(lastBroadcast(MIRROR).getBooleanExtra("states", true));
    }

    @Test
    public void dockEventsOverrideAutoDetectAndUndockLeavesWebtop() throws Exception {
        // Auto detection is off before boot; dock state 5 is expected to turn it on in the EXTDISP
        // broadcast, and state 0 to turn it off and return to mobile mode.
        Settings.System.putInt(cr, "hdmi_autodetection", 0);
        boot();
        attach(LAPDOCK, LAPDOCK_PRODUCT, 13);

        broadcast(intent(DOCK_EVENT, DOCK_STATE + "=5"));
        assertEquals(1, lastBroadcast(EXTDISP).getIntExtra("autodetect", -1));
        broadcast(intent(DOCK_EVENT, DOCK_STATE + "=0"));
        assertEquals(0, lastBroadcast(EXTDISP).getIntExtra("autodetect", -1));
        assertEquals("RM_SM_MOBILE", prop("sys.SystemMode"));
    }

    @Test
    public void trackpadFromTheScreenSetsTheBacklightInWebtop() throws Exception {
        boot();
        webtop();
        assertEquals("updateLCDBacklight to: 15", last("PortalService", "updateLCDBacklight"));

        // trackpadActive posts its work, so settle runs before the log is read.
        Evbridge.trackpadActive(true);
        PortalStart.settle();
        assertEquals("updateLCDBacklight to: 50", last("PortalService", "updateLCDBacklight"));
    }

    @Test
    public void deviceChangeSetsTheExternalKeyboard() throws Exception {
        boot();
        broadcast(new Intent("android.mot.action.DeviceChange").putExtra("device", "keyboard").putExtra("value", "1"));
        assertEquals("1", prop("hw.extKeyboard"));
    }

    @Test
    public void lapdockAndHdmiChecksInWebtopExitToAndroidOnly() throws Exception {
        boot();
        attach(LAPDOCK, LAPDOCK_PRODUCT, 13);
        // lapdockCheck leaves webtop right after attach; WEBTOP brings it back without any intent
        // for another app, and hdmiCheck then leaves again, sending one such intent and setting
        // register 1 to 3.
        service("com.android.portal.lapdockCheck");
        assertEquals("RM_SM_MOBILE", prop("sys.SystemMode"));

        service(WEBTOP);
        assertEquals("RM_SM_DOCKED", prop("sys.SystemMode"));
        assertTrue(PortalStart.otherServices.isEmpty());
        service("com.android.portal.hdmiCheck");
        assertEquals(3, reg(1));
        assertEquals(1, PortalStart.otherServices.size());
        assertEquals("RM_SM_MOBILE", prop("sys.SystemMode"));
    }

    @Test
    public void settingsChangeIsReadAgain() throws Exception {
        boot();
        Settings.System.putInt(cr, "hdmi_autodetection", 0);
        Settings.System.putInt(cr, "hdmi_overscan", 80);
        cr.notifyChange(MotorolaSettings.getUriFor("hdmi_autodetection"), null);
        // 250 ms lets the delayed re-read run; only the autodetection URI is notified, yet both
        // logged values are expected to change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        PortalStart.settle();

        assertEquals("HDMI auto detect enabled setting: false", last("PortalService", "HDMI auto"));
        assertEquals("HDMI overscan setting: 80", last("PortalService", "HDMI overscan"));
    }

    @Test
    public void ucmEventsQueueWebtopAndBecomeHdmiChanges() throws Exception {
        boot();
        attach(DELL, DELL_PRODUCT, 2, 4, 5);
        assertEquals("1", prop("sys.HdmiAttached"));

        // ucm(0, 4) is expected to dock and set register 1 to 3 while register 0 keeps the -1 from
        // PortalBase.
        PortalStart.ucm(0, 4);
        assertEquals(3, reg(1));
        assertEquals("RM_SM_DOCKED", prop("sys.SystemMode"));
        assertEquals(-1, reg(0));
    }

    @Test
    public void orientationChangeIsBroadcastAndDeskModeIsCancelled() throws Exception {
        boot();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Called directly, so only the service receives the changed configuration.
        PortalStart.portal.onConfigurationChanged(config);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                     lastBroadcast("android.intent.action.CONFIG_CHANGED").getIntExtra("orientation", 0));

        final int[] result = new int[1];
        // The result starts as OK; the final receiver reads CANCELED only if the app's receiver
        // changes it.
        app.sendOrderedBroadcast(new Intent(UiModeManager.ACTION_ENTER_DESK_MODE), null,
                new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultCode();
                    }
                }, null, Activity.RESULT_OK, null, null);
        PortalStart.settle();
        assertEquals(Activity.RESULT_CANCELED, result[0]);
    }

    @Test
    public void undockWhileACallRingsWaitsBeforeCompleting() throws Exception {
        boot();
        webtop();
        broadcast(intent("android.intent.action.PHONE_STATE", "state=RINGING"));
        try {
            long start = System.nanoTime();
            broadcast(intent(DOCK_EVENT, DOCK_STATE + "=0"));
            // 2.5 s is 2,500,000,000 ns; broadcast returns only after settle, so the elapsed time
            // covers the service's wait.
            assertTrue(System.nanoTime() - start >= 2500000000L);
            assertTrue(logged("PortalService", "undocking , after sleep"));
        } finally {
            // Sent in finally so that a failed assert still leaves the phone idle for down.
            broadcast(intent("android.intent.action.PHONE_STATE", "state=IDLE"));
        }
    }

    @Test
    public void edidProductRangesTellLapdockAndVgaAdaptor() throws Exception {
        boot();
        // Each pair is a product and its expected kind: 0 neither, 1 lapdock, 2 VGA adaptor; the
        // products sit on both sides of each boundary, e.g. 0x3DE4 is the last lapdock and 0x3DE5
        // the first VGA adaptor.
        int[][] cases = {{0x3DC3, 0}, {0x3DC4, 1}, {0x3DE4, 1}, {0x3DE5, 2}, {0x3DEA, 2}, {0x3DEB, 0}};
        for (int[] edid : cases) {
            // Logs are cleared per case so a message from the previous case is not counted.
            ShadowLog.clear();
            attach(LAPDOCK, edid[0], 4);
            assertEquals(edid[1] == 1, logged("PortalService", "parseEDID Lapdock Monitor Detected"));
            assertEquals(edid[1] == 2, logged("PortalService", "parseEDID: VGA adaptor default case"));
            detach();
        }
    }

    @Test
    public void lapdockVgaFiltersResolutionsAndPrefersTheBestOne() throws Exception {
        boot();
        // LAPDOCK_PRODUCT 0x3DC5 lies in the lapdock range above; from 0, 9, 4, 5 only 9 and 4 are
        // listed, and 4 is chosen.
        attach(LAPDOCK, LAPDOCK_PRODUCT, 0, 9, 4, 5);
        assertArrayEquals(new int[] {9, 4}, binder().getAvailableResolutions());
        assertEquals(4, reg(10));
        detach();

        // From 2, 9, 12 only 2 and 9 are listed, and 2 is chosen.
        attach(LAPDOCK, LAPDOCK_PRODUCT, 2, 9, 12);
        assertArrayEquals(new int[] {2, 9}, binder().getAvailableResolutions());
        assertEquals(2, reg(10));
        detach();

        attach(LAPDOCK, LAPDOCK_PRODUCT, 8, 9);
        // With 8 and 9, 9 is chosen.
        assertEquals(9, reg(10));
        detach();

        attach(LAPDOCK, LAPDOCK_PRODUCT, 4, 13);
        // With 4 and 13, only 13 is listed.
        assertArrayEquals(new int[] {13}, binder().getAvailableResolutions());
    }
}
