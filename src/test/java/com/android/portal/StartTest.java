/*
 * Runs PortalStart's main in a child JVM that gets this JVM's java home, library path and class
 * path, with the event script as its arguments. It reads the merged output and requires exit code
 * 0. It then checks for the expected log lines and their counts, and that docking and hiding the
 * trackpad screen are logged after the lapdock is detected.
 */
package com.android.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The README's start, in a process of its own: what the stand-ins were told. */
public class StartTest {
    /**
     * Split on single spaces into one argument per token, so no token may contain a space.
     */
    static final String EVENTS = "sys.SystemMode=RM_SM_MOBILE"
            + " reg 4 0x10AC reg 5 0x4014 reg 9 2 reg 9 4 ucm 1 4"
            + " service android.mot.PortalService.action.Webtop"
            + " service android.mot.PortalService.action.Webtop"
            + " broadcast android.intent.action.TIME_SET"
            + " broadcast android.intent.action.TIMEZONE_CHANGED"
            + " broadcast android.intent.action.DATE_CHANGED"
            + " broadcast android.intent.action.LOCALE_CHANGED"
            + " broadcast android.intent.action.PHONE_STATE state=OFFHOOK"
            + " broadcast com.motorola.internal.intent.action.MOTO_PASSWD_HIDE_CHAR"
            + " broadcast com.motorola.internal.intent.action.MOT_DOCK_EVENT"
            + " com.motorola.internal.intent.extra.DOCK_STATE=0"
            + " ucm 1 5 reg 4 0xF435 reg 5 0x3DC5 reg 7 0 reg 9 13 ucm 1 4";

    @Test
    public void theStartDrivesTheTrackpadScreenAndTheDriver() throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-cp", System.getProperty("java.class.path"),
                PortalStart.class.getName()));
        // Appended after the class name, so the tokens become main's arguments in order.
        command.addAll(Arrays.asList(EVENTS.split(" ")));
        // Merging stderr into stdout puts every log line in one stream, so the child cannot block
        // on a full stderr pipe that nobody reads.
        Process start = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads until the child closes its output, before waitFor.
        String out = new String(start.getInputStream().readAllBytes());
        // The message is the whole output, so a failure shows the log.
        assertEquals(out, 0, start.waitFor());

        for (String line : new String[] {
                "evbridge: init", "evbridge: orientation(1)", "evbridge: locale(en_US)",
                "evbridge: show trackpad screen", "evbridge: redraw", "evbridge: call state(OFFHOOK)",
                "evbridge: hide password char", "evbridge: hide trackpad screen",
                "portaljni: set portal parameter 0 = 4", "portaljni: set portal parameter 0 = 3",
                "D/PortalService: parseEDID Lapdock Monitor Detected"}) {
            // The trailing newline makes each expected text end a line.
            assertTrue(line, out.contains(line + "\n"));
        }
        // the first tick, then the time, zone and date changes
        assertEquals(out, 4, out.split("evbridge: clock change\n", -1).length - 1);
        // A limit of -1 keeps trailing empty pieces, so pieces minus one is the count: "aXbX"
        // gives "a", "b" and "", and 3 - 1 is 2. The parentheses are escaped because split takes a
        // regex.
        assertEquals(out, 2, out.split("evbridge: locale\\(en_US\\)\n", -1).length - 1);
        // the lapdock starts webtop and has its own screen: the phone's is hidden
        int lapdock = out.indexOf("parseEDID Lapdock Monitor Detected");
        // indexOf from lapdock gives -1 when nothing follows, so the check passes only if the text
        // comes after the detection.
        assertTrue(out, out.indexOf("Setting sys.SystemMode to RM_SM_DOCKED", lapdock) > lapdock);
        assertTrue(out, out.indexOf("evbridge: hide trackpad screen", lapdock) > lapdock);
    }
}
