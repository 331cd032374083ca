/*
 * Wraps the native "portaljni" library in Java methods, each forwarding its int arguments to a
 * native counterpart and returning the native result unchanged. The int constants are parameter
 * IDs, state values and resolution IDs that callers pass through these methods. The native side
 * reports status changes by calling the static onPortalStatusChanged, which looks up a
 * PortalService through a WeakReference and hands it the event.
 */
package com.android.portal;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * This class implements low level interface to Portal service.
 *
 * {@hide}
 */
public class PortalServiceJni {

    /**
     * Tag shared by every log call in this class, including the static loader and the callback.
     */
    private static String LOG_TAG = "PortalServiceJni";

    /** @hide important parameters for Portal service*/
    static final int PORTAL_PARAM_CURR_STATE                = 0;
    static final int PORTAL_PARAM_NEXT_STATE                = 1;
    static final int PORTAL_PARAM_WIDTH                     = 2;
    static final int PORTAL_PARAM_HEIGHT                    = 3;
    static final int PORTAL_PARAM_EDID_MANUFACTURER_ID      = 4;
    static final int PORTAL_PARAM_EDID_PRODUCT_CODE         = 5;
    static final int PORTAL_PARAM_EDID_SERIAL_NUMBER        = 6;
    static final int PORTAL_PARAM_HDMI_RES_LIST_CNT         = 7;
    static final int PORTAL_PARAM_HDMI_RES_LIST_RST         = 8;
    static final int PORTAL_PARAM_HDMI_RES_LIST_ENTRY       = 9;
    static final int PORTAL_PARAM_HDMI_RES_REQUEST          = 10;
    static final int PORTAL_PARAM_HDMI_RES_EVAL             = 11;
    static final int PORTAL_PARAM_HDMI_RES_EVAL_W           = 12;
    static final int PORTAL_PARAM_HDMI_RES_EVAL_H           = 13;
    static final int PORTAL_PARAM_HDMI_RES_EVAL_RATE        = 14;
    /**
     * Equals the number of parameter IDs above (0 to 14), so it is one past the last valid ID
     * rather than a parameter itself.
     */
    static final int PORTAL_PARAM_NUM_OF                    = 15;
    /** @hide Portal states*/
    static final int PORTAL_STATE_NONE      = 0;
    static final int PORTAL_STATE_LCD       = 1;
    static final int PORTAL_STATE_SOL       = 2;
    static final int PORTAL_STATE_MIRROR    = 3;
    static final int PORTAL_STATE_WEBTOP    = 4;
    static final int PORTAL_STATE_DETACH    = 5;
    /** @hide supported resolution ID*/
    static final int PORTAL_HDMI_RES_AUTO        = 0;
    static final int PORTAL_HDMI_RES_2_3_60HZ    = 1;
    static final int PORTAL_HDMI_RES_4_60HZ      = 2;
    static final int PORTAL_HDMI_RES_17_18_50HZ  = 3;
    static final int PORTAL_HDMI_RES_19_50HZ     = 4;
    static final int PORTAL_HDMI_RES_1_60HZ      = 5;
    static final int PORTAL_HDMI_RES_16_60HZ     = 6;
    static final int PORTAL_HDMI_RES_31_50HZ     = 7;
    static final int PORTAL_HDMI_RES_PC_SVGA_60HZ    = 8;
    static final int PORTAL_HDMI_RES_PC_XGA_60HZ     = 9;
    static final int PORTAL_HDMI_RES_PC_SXGA_60HZ    = 10;
    static final int PORTAL_HDMI_RES_PC_WXGA_60HZ    = 11;
    static final int PORTAL_HDMI_RES_PC_WSXGA_60HZ   = 12;
    static final int PORTAL_HDMI_RES_PC_LD_60HZ      = 13;
    static final int PORTAL_HDMI_RES_PC_VGA_60HZ     = 14;
    /**
     * Counts the resolution IDs 0 to 14; PORTAL_HDMI_RES_NATIVE below sits outside that range at
     * 255.
     */
    static final int PORTAL_HDMI_RES_NUM_OF          = 15;
    static final int PORTAL_HDMI_RES_NATIVE      = 0xFF;


    //============================================================================
    // Load shared JNI library
    //============================================================================
    static {
        // Runs once when the class is loaded. A load failure is only logged, so the class still
        // loads, but any later native call then throws UnsatisfiedLinkError.
        Log.d(LOG_TAG, "Try to load libportaljni.so");
        try {
            System.loadLibrary("portaljni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(LOG_TAG, "Could not load libportaljni.so");
        }
    }

    //============================================================================
    // Public API
    //============================================================================
    public int initialize(Object portalservice_this) {
        // The argument is passed straight to native code; the int result is returned without being
        // checked here.
        return nativeInit(portalservice_this);
    }
    public void terminate() {
        nativeTerm();
    }

    public int setParameter(int param, int value) {
        return nativeSetParameter(param, value);
    }

    public int getParameter(int param) {
        return nativeGetParameter(param);
    }

    /**
     * Uses a different native function from setParameter even though the signature is the same, so
     * the two are not interchangeable.
     */
    public int setPortalParameter(int param, int value) {
        return nativePortalSetParameter(param, value);
    }

    /**
     * Static, like blankDisplay, so it can be called without an instance, unlike the getter and
     * setters above.
     */
    public static int getPortalParameter(int param) {
        return nativePortalGetParameter(param);
    }

    public static int blankDisplay(int param) {
        return nativeBlankDisplay(param);
    }

    /**
     * Called from native code. portalservice_ref must be a WeakReference, or the cast throws
     * ClassCastException; if its referent is not a PortalService, the second cast throws the same
     * way. A null referent means the service is gone, and the event is dropped with an error log.
     */
    public static void onPortalStatusChanged(Object portalservice_ref, int what, int ext1, int ext2) {
        PortalService portal = (PortalService)((WeakReference)portalservice_ref).get();

        if (portal == null) {
            Log.e(LOG_TAG, "onPortalStatusChanged: invalid reference of PortalService");
        } else {
            Log.d(LOG_TAG, "SendMsg: UCM_STATUSCHANGED what/"+what+" ext1/"+ext1+" ext2/"+ext2);
            // Only what and ext1 reach the service; ext2 appears in the log but is not forwarded.
            portal.ucmEvent(what, ext1);
        }
    }

    //============================================================================
    // Internal JNI call
    //============================================================================
    private native int nativeInit(Object portalservice_this);
    /**
     * Every native method is private, so the public wrappers are the only way other Java code
     * reaches the library.
     */
    private native void nativeTerm();
    private native int nativeSetParameter(int param, int value);
    private native int nativeGetParameter(int param);
    private native int nativePortalSetParameter(int param, int value);
    private static native int nativePortalGetParameter(int param);
    private static native int nativeBlankDisplay(int param);
}
