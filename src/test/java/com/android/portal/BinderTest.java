/*
 * Calls PortalService's binder the way another process would. call writes an interface token and
 * int arguments into a Parcel, transacts it on the binder from onBind, rewinds the reply and
 * rethrows any exception it carries, so tests read only return values. Tests boot first, attach
 * monitors through PortalBase, then check replies, driver registers and the saved shared
 * preferences.
 */
package com.android.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.SystemProperties;

import org.junit.Test;

/** IPortalService as other apps call it: transactions with Parcels. */
public class BinderTest extends PortalBase {
    static final String DESCRIPTOR = "com.android.portal.IPortalService";

    /**
     * readException rethrows an exception the service wrote into the reply, which is how the
     * wrong-descriptor test receives its SecurityException.
     */
    Parcel call(int code, String descriptor, int... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        for (int arg : args) {
            data.writeInt(arg);
        }
        PortalStart.portal.onBind(null).transact(code, data, reply, 0);
        // Rewinds the reply so that the exception header and then the result are read from its
        // start.
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    Parcel call(int code, int... args) throws Exception {
        return call(code, DESCRIPTOR, args);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("PortalPref", Context.MODE_PRIVATE);
    }

    @Test
    public void resolutionModeIsSavedPerMonitorAndTheSixthOverwritesTheFirst() throws Exception {
        boot();
        // Six monitors with products 0x4001 to 0x4006; only monitor 2 is set to mode 5, the others
        // to 4.
        for (int monitor = 1; monitor <= 6; monitor++) {
            attach(DELL, 0x4000 + monitor, 2, 4, 5);
            call(IPortalService.Stub.setResolutionMode, monitor == 2 ? 5 : 4);
            assertEquals(monitor == 2 ? 5 : 4, reg(10));
            detach();
        }
        // Slot 1 is expected to hold the sixth monitor: 0x10AC and 0x4006 written in hex give
        // "10ac4006", and LastID 1 shows the slot index wrapped.
        assertEquals("10ac4006", prefs().getString("Monitor1Id", null));
        assertEquals(1, prefs().getInt("LastID", 0));

        // Monitor 2 survives the wrap, so its mode 5 comes back from getResolutionMode and in
        // register 10.
        attach(DELL, 0x4002, 2, 4, 5);
        assertEquals(5, call(IPortalService.Stub.getResolutionMode).readInt());
        assertEquals(5, reg(10));
    }

    @Test
    public void onlyListedResolutionsOrAutoAreSaved() throws Exception {
        boot();
        attach(DELL, DELL_PRODUCT, 2, 4, 5);
        assertArrayEquals(new int[] {2, 4, 5},
                          call(IPortalService.Stub.getAvailableResolutions).createIntArray());

        // 9 is not among the attached monitor's resolutions 2, 4 and 5.
        call(IPortalService.Stub.setResolutionMode, 9);
        assertTrue(logged("PortalService", "User set invalid resolution, defaulting to auto"));
        // An invalid choice leaves the preferences untouched.
        assertFalse(prefs().contains("Monitor1Id"));

        // Mode 0 is accepted and saved for monitor 1.
        call(IPortalService.Stub.setResolutionMode, 0);
        assertEquals(0, prefs().getInt("Monitor1Res", -1));
    }

    @Test
    public void notifyShowsTheHdmiIconOnlyWhileAttachedWithoutWhisper() throws Exception {
        boot();
        notifyPortal(7);
        assertEquals(R.drawable.notification_icon, shadowOf(PortalStart.portal).getLastForegroundNotification().icon);

        attach(DELL, DELL_PRODUCT, 2, 4, 5);
        notifyPortal(7);
        assertEquals(R.drawable.stat_sys_hdmi, shadowOf(PortalStart.portal).getLastForegroundNotification().icon);
        assertEquals(7, shadowOf(PortalStart.portal).getLastForegroundNotificationId());

        // With hw.whisper set, the default icon is expected even while a monitor is attached.
        SystemProperties.set("hw.whisper", "1");
        notifyPortal(7);
        assertEquals(R.drawable.notification_icon, shadowOf(PortalStart.portal).getLastForegroundNotification().icon);

        call(IPortalService.Stub.cancel, 7);
        assertTrue(shadowOf(PortalStart.portal).isForegroundStopped());
    }

    void notifyPortal(int id) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(id);
        // The 1 marks the following Notification as present, as generated AIDL writes a nullable
        // Parcelable.
        data.writeInt(1);
        new Notification().writeToParcel(data, 0);
        // The reply is never read, so an exception returned by notify goes unchecked.
        PortalStart.portal.onBind(null).transact(IPortalService.Stub.notify, data, Parcel.obtain(), 0);
    }

    @Test
    public void aParcelForAnotherInterfaceIsRefused() throws Exception {
        boot();
        assertThrows(SecurityException.class,
                     () -> call(IPortalService.Stub.getResolutionMode, "com.example.IOther"));
    }
}
