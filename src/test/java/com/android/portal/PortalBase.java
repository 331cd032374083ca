/*
 * Shared base for the service tests. Before each test it puts the phone in mobile mode and resets
 * the driver registers through PortalServiceJni; after each test it destroys the services boot
 * created. Helpers describe a monitor in the registers and send the attach or detach UCM event,
 * start the service or send a broadcast and then settle, and query registers, properties, sent
 * broadcasts and log lines. boot must come before attach, service or binder, since
 * PortalStart.portal is only set once settle delivers a start intent.
 */
package com.android.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The phone as the start brings it up, with the stand-in portaljni's registers cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalBase {
    static final int LAPDOCK = 0xF435;
    static final int LAPDOCK_PRODUCT = 0x3DC5;
    static final int DELL = 0x10AC;
    static final int DELL_PRODUCT = 0x4014;
    static final String WEBTOP = "android.mot.PortalService.action.Webtop";
    static final String SWITCH_MODE = "com.motorola.webtop.SWITCH_MODE";
    static final String DOCK_EVENT = "com.motorola.internal.intent.action.MOT_DOCK_EVENT";
    static final String DOCK_STATE = "com.motorola.internal.intent.extra.DOCK_STATE";

    final Application app = RuntimeEnvironment.getApplication();
    final PortalServiceJni jni = new PortalServiceJni();

    @Before
    public void phone() {
        SystemProperties.set("sys.SystemMode", "RM_SM_MOBILE");
        // Registers 0, 1, 4, 5 and 10 start at -1 and register 7 at 0, so every test begins from
        // the same values; one test relies on register 0 still being -1.
        for (int param : new int[] {0, 1, 4, 5, 10}) {
            jni.setPortalParameter(param, -1);
        }
        jni.setPortalParameter(7, 0);
    }

    @After
    public void down() {
        // portal is null when the service never started; evbridge has no null check, so it relies
        // on boot having run.
        if (PortalStart.portal != null) {
            PortalStart.portal.onDestroy();
        }
        PortalStart.evbridge.onDestroy();
    }

    void boot() throws InterruptedException {
        PortalStart.boot();
    }

    /** Describes the attached monitor in the driver's registers. */
    void monitor(int manufacturer, int product, int... resolutions) {
        // Register 4 takes the manufacturer and 5 the product; 9 is written once per resolution in
        // order, so 2, 4, 5 writes it three times.
        jni.setPortalParameter(4, manufacturer);
        jni.setPortalParameter(5, product);
        jni.setPortalParameter(7, 0);
        for (int resolution : resolutions) {
            jni.setPortalParameter(9, resolution);
        }
    }

    void attach(int manufacturer, int product, int... resolutions) throws InterruptedException {
        monitor(manufacturer, product, resolutions);
        // The attach event comes after the registers are written, so the service reads the new
        // monitor.
        PortalStart.ucm(1, 4);
    }

    void detach() throws InterruptedException {
        PortalStart.ucm(1, 5);
    }

    /** A plain monitor attached and webtop asked for. */
    void webtop() throws InterruptedException {
        attach(DELL, DELL_PRODUCT, 2, 4, 5);
        service(WEBTOP);
    }

    /**
     * Extras are typed as in the start's words: "state=RINGING" gives a string and DOCK_STATE "=5"
     * an int.
     */
    static Intent intent(String action, String... extras) {
        Intent intent = new Intent(action);
        for (String extra : extras) {
            PortalStart.putExtra(intent, extra);
        }
        return intent;
    }

    void service(String action, String... extras) throws InterruptedException {
        // The class makes settle recognise the intent and deliver it to PortalService.
        app.startService(intent(action, extras).setClass(app, PortalService.class));
        PortalStart.settle();
    }

    void broadcast(Intent intent) throws InterruptedException {
        app.sendBroadcast(intent);
        PortalStart.settle();
    }

    Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest, so the latest of repeated broadcasts is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // Failing here names the missing action instead of leaving a null for the caller.
        throw new AssertionError("no broadcast " + action);
    }

    IPortalService binder() {
        // The cast relies on onBind returning an object that implements IPortalService.
        return (IPortalService) PortalStart.portal.onBind(new Intent());
    }

    static int reg(int param) {
        return PortalServiceJni.getPortalParameter(param);
    }

    static String prop(String name) {
        return SystemProperties.get(name);
    }

    static long count(String tag, String msg) {
        // Messages must match whole; a prefix does not count.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(msg)).count();
    }

    static boolean logged(String tag, String msg) {
        return count(tag, msg) > 0;
    }

    /** The newest log line of the tag that starts with prefix. */
    static String last(String tag, String prefix) {
        String found = null;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(tag)) {
            if (log.msg.startsWith(prefix)) {
                found = log.msg;
            }
        }
        // Null when no line matches; otherwise the last match, because each match overwrites
        // found.
        return found;
    }
}
