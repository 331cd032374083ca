/*
 * Drives the app through a scripted run under Robolectric. main passes the command-line words to
 * the single JUnit test through a system property. start sets the leading NAME=VALUE words as
 * system properties, boots, then parses and dispatches each event and settles after it. boot, ucm
 * and settle are static and shared with the tests, which reach the created services through the
 * static fields portal and evbridge. PortalService is only created when settle delivers its first
 * queued start intent, so every step that starts it must be followed by settle.
 */
package com.android.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Robolectric creates PortalApp from the manifest; this does the rest of what the
 * phone's system does (boot broadcast, creating the started and bound services), then plays the
 * events it is given. Words: system properties NAME=VALUE first, then events
 *   broadcast ACTION [key=value ...]   a broadcast to the receivers the app registered
 *   service ACTION [key=value ...]     an intent to PortalService, as am startservice sends it
 *   ucm WHAT EXT1                      a UCM event of the display driver
 *   reg ID VALUE                       a register of portaljni (PortalServiceJni.PORTAL_PARAM_*)
 */
@RunWith(RobolectricTestRunner.class)
public class PortalStart {
    /**
     * Null until deliverStartedServices creates the service from its first start intent; boot
     * resets it to null, so each boot creates a new one.
     */
    static PortalService portal;
    /**
     * Created and bound anew by every boot.
     */
    static EvbridgeService evbridge;
    /** Service intents for other apps, such as the dock service. */
    static final List<Intent> otherServices = new ArrayList<Intent>();
    /**
     * Passed as onStartCommand's startId; boot resets it to 0, so the first delivered intent gets
     * 1.
     */
    private static int startId;

    public static void main(String[] args) {
        // JUnitCore runs the class by reflection and passes it no arguments, so the words travel
        // in a JVM property that start reads back.
        System.setProperty("portal.start", String.join(" ", args));
        Result result = new JUnitCore().run(PortalStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // run only collects failures, so their traces are printed here before the exit status
        // reports success as 0 and failure as 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // With no arguments the trimmed property splits into one empty word, which neither the
        // property loop nor the event loop accepts, so only the boot happens.
        List<String> words = Arrays.asList(System.getProperty("portal.start", "").trim().split("\\s+"));
        int i = 0;
        // Properties are recognised only at the front, and the first word without '=' ends them;
        // "a.b=1 ucm 1 4" sets a.b and then handles ucm.
        for (; i < words.size() && words.get(i).contains("="); i++) {
            // Limit 2 keeps later '=' signs in the value, so "a=b=c" sets a to "b=c".
            String[] property = words.get(i).split("=", 2);
            SystemProperties.set(property[0], property[1]);
        }
        // Booting after the properties lets PortalService's creation inside boot's settle see
        // them.
        boot();
        while (i < words.size() && !words.get(i).isEmpty()) {
            String event = words.get(i++);
            if (event.equals("ucm") || event.equals("reg")) {
                // Integer.decode accepts decimal, 0x hex and leading-zero octal, so "0x10" and
                // "16" give 16; a missing word throws IndexOutOfBoundsException and a malformed
                // one NumberFormatException, failing the test.
                int param = Integer.decode(words.get(i++));
                int value = Integer.decode(words.get(i++));
                System.out.println("---- " + event + " " + param + " " + value);
                if (event.equals("ucm")) {
                    ucm(param, value);
                } else {
                    new PortalServiceJni().setPortalParameter(param, value);
                }
            } else {
                // Every other event takes the next word as the action, and extras follow for as
                // long as words contain '='.
                Intent intent = new Intent(words.get(i++));
                for (; i < words.size() && words.get(i).contains("="); i++) {
                    putExtra(intent, words.get(i));
                }
                System.out.println("---- " + event + " " + intent.getAction() + " " + intent.getExtras());
                if (event.equals("broadcast")) {
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                } else if (event.equals("service")) {
                    // Setting the class gives the queued intent PortalService's component, which
                    // is what deliverStartedServices looks for.
                    intent.setClass(RuntimeEnvironment.getApplication(), PortalService.class);
                    RuntimeEnvironment.getApplication().startService(intent);
                } else {
                    // An unknown event fails only after its action and extras have been consumed.
                    throw new IllegalArgumentException("unknown event " + event);
                }
            }
            // Each event is settled completely before the next word is read, so events take effect
            // strictly in order.
            settle();
        }
    }

    /** key=value: a boolean, an int or a string by its form. */
    static void putExtra(Intent intent, String extra) {
        // Every caller passes a word containing '=', so kv[1] exists.
        String[] kv = extra.split("=", 2);
        if (kv[1].equals("true") || kv[1].equals("false")) {
            intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
        } else if (kv[1].matches("-?[0-9]+")) {
            intent.putExtra(kv[0], Integer.parseInt(kv[1]));
        } else {
            intent.putExtra(kv[0], kv[1]);
        }
    }

    /** The phone's boot: BOOT_COMPLETED to the receivers, PortalApp's delayed start, the services. */
    static void boot() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Resetting the static state makes each boot, in a test or in start, begin with no service
        // and no recorded intents.
        portal = null;
        startId = 0;
        otherServices.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 200 ms of main-looper time is enough to run PortalApp's delayed start, which BootTest
        // shows fires at 200 ms and not at 199.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Intent bind = new Intent(app, EvbridgeService.class);
        // Built here rather than through the start queue, which is why deliverStartedServices
        // skips its intents.
        evbridge = Robolectric.buildService(EvbridgeService.class, bind).create().get();
        // Registering this binder makes a bindService from PortalService connect to this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                                                              evbridge.onBind(bind));
        // Delivers the start intents queued by the boot broadcast and the delayed start; the first
        // of them creates PortalService.
        settle();
    }

    /** The display driver's event, as the native side calls it. */
    static void ucm(int what, int ext1) throws InterruptedException {
        // The weak reference holds null when no PortalService has been created yet; settle then
        // runs whatever the event posted.
        PortalServiceJni.onPortalStatusChanged(new WeakReference<PortalService>(portal), what, ext1, 0);
        settle();
    }

    /** Creates PortalService from the first intent that starts it and hands it each intent. */
    private static boolean deliverStartedServices() {
        boolean delivered = false;
        Intent intent;
        // Drains the shadow application's queue of startService intents in the order they were
        // sent.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getClassName().equals(EvbridgeService.class.getName())) {
                continue; // bound by PortalService, created by boot()
            }
            if (component == null || !component.getClassName().equals(PortalService.class.getName())) {
                System.out.println("---- service intent for another app: " + intent);
                otherServices.add(intent);
                continue;
            }
            if (portal == null) {
                // Only the first PortalService intent creates the service; every later one goes
                // straight to onStartCommand.
                portal = Robolectric.buildService(PortalService.class, intent).create().get();
                // the phone's IPowerManager is not android-all's: PortalService skips it without a binder
                ShadowServiceManager.setServiceAvailability(Context.POWER_SERVICE, false);
            }
            // Flags are always 0, and startId counts the intents delivered since boot.
            portal.onStartCommand(intent, 0, ++startId);
            delivered = true;
        }
        // True makes settle run another pass, since onStartCommand may have posted work or started
        // threads.
        return delivered;
    }

    /** Runs the loopers, the app's own threads and the started services until all is quiet. */
    static void settle() throws InterruptedException {
        // Repeats whole passes until one finds no looper with pending work, no live unnamed thread
        // and no newly started service.
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // one looper at a time, as receivers on the main looper and PortalService's
                // handler share PortalBroadcastReceiver
                if (!shadowOf(looper).isPaused()) {
                    // A paused looper stays paused, so from here on its tasks run only in the idle
                    // call below.
                    shadowOf(looper).pause();
                }
                // isIdle is read before idle so that a pass counts as busy only when work was
                // actually pending.
                busy |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only threads with the default "Thread-" names are joined; the current thread is
                // excluded so it never waits on itself.
                if (thread.getName().startsWith("Thread-") && thread != Thread.currentThread()
                        && thread.isAlive()) {
                    // Waits up to 10 s for each thread, then marks the pass busy, because a
                    // finished thread may have posted messages or started services.
                    thread.join(10000);
                    busy = true;
                }
            }
            busy |= deliverStartedServices();
        }
    }
}
