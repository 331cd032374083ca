/*
 * Controls docking and the external display: it tracks HDMI attach state, dock events and
 * framebuffer sleep, and switches between Android-only, HDMI mirror and webtop modes. Broadcasts,
 * settings changes, native UCM callbacks and start requests are wrapped in Intents and queued on
 * one HandlerThread, where onHandleIntent dispatches them by action. Each switch is recorded in
 * sys.* properties and in mirrored fields, and is pushed to the native layer through
 * PortalServiceJni. On attach, EDID ids choose the allowed resolution list and a per-monitor
 * resolution saved in shared preferences, while worker threads watch framebuffer sleep and
 * system-mode changes.
 */
package com.android.portal;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.IWindowManager;

import com.motorola.android.provider.MotorolaSettings;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * Fields here are touched from the main thread (onCreate, the broadcast receiver, the content
 * observer), the service handler thread, binder threads and two worker threads. Only the
 * SystemMode and mTransSystemMode updates and the display-thread start and stop take the instance
 * lock.
 */
public class PortalService extends Service {
    /**
     * Built in onCreate with no looper argument, so it is bound to the main thread's looper. The
     * settings ContentObserver delivers onChange through it, and onChange only re-posts work to
     * mServiceHandler.
     */
    static Handler mHandler = null;

    /**
     * Sent by onConfigurationChanged with an "orientation" extra, and only when the orientation
     * differs from the last one stored.
     */
    private static final String ACTION_CONFIGURATION_CHANGED = "android.intent.action.CONFIG_CHANGED";
    /**
     * Set from the resource configuration only when the service starts in non-stand-alone mode; in
     * stand-alone mode it keeps its default of 0 until the first configuration change.
     */
    private int mOrientation;


    /**
     * Broadcast by SetSystemMode with a boolean "states" extra, true when entering the docked mode
     * and false when leaving it.
     */
    private static String ACTION_MOT_WEBTOP_MODE_CHANGED = "android.mot.intent.action.WEBTOP_MODE_CHANGED";
    private static String ACTION_MOT_MIRROR_MODE_CHANGED = "android.mot.intent.action.MIRROR_MODE_CHANGED";
    /**
     * Never broadcast: startWT3 hands an Intent with this action straight to the evbridge service.
     */
    private static String ACTION_MOT_TRACKPAD_REDRAW     = "android.mot.webtop.intent.action.TRACKPAD_REDRAW";

    /**
     * Created in onCreate and handed only a WeakReference to this service, so the wrapper does not
     * keep the service reachable by itself.
     */
    private PortalServiceJni mPortalServiceJni = null;
    /**
     * Volatile because it is assigned on the main thread in onCreate but read from the receiver,
     * the docking thread and the display listener thread.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    /**
     * Stays null until onServiceConnected runs, and the bind is only requested outside stand-alone
     * mode, so every use first checks it for null.
     */
    private EvbridgeService evbridgeService = null;

    /**
     * Filled by queryNativeDisplayInfo and sent back in the SWITCH_MODE intent when leaving
     * webtop; they stay 0 in stand-alone mode because that query never runs.
     */
    private int mNativeDisplayDensity;
    private int mNativeDisplayLongDimen;
    private int mNativeDisplayShortDimen;

    /**
     * Number of Monitor<n>Id / Monitor<n>Res slot pairs kept in the PortalPref preferences,
     * numbered 1 through 5.
     */
    private final int MAX_SAVE_MONITORS = 5;
    /**
     * Default list used before any monitor list has been read; handleHdmiStatus restores it on
     * every attach or detach, and setResolution accepts only values found in mResolutionList.
     */
    private int[] ALL_RESOLUTIONS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Single-entry list used for a lapdock monitor whose EDID reports no VGA-capable modes.
     */
    private int[] LAPDOCK_RESOLUTIONS = {PortalServiceJni.PORTAL_HDMI_RES_PC_LD_60HZ};
    final String TAG = "PortalService";

    /**
     * SystemModeChange maps the sys.SystemMode string to 0 (TRANS_DOCKED), 1 (DOCKED) or 3 (any
     * other string); -1 means the property was never set.
     */
    private int SystemMode          = -1;
    /**
     * Holds 0 after SetSystemMode(1) and 2 after SetSystemMode(3), and goes back to -1 once
     * SystemModeChange sees the matching mode, so any other value marks a requested switch that
     * has not landed yet.
     */
    private int mTransSystemMode    = -1;
    /**
     * Cached copies of the sys.DispOwnerLcd and sys.DispOwnerHdmi properties; the change methods
     * compare against them to skip redundant property writes.
     */
    private int DispOwnerLcd        = -1;
    private int DispOwnerHdmi       = -1;
    /**
     * Last value written to sys.HdmiCable; setRmResolution stores the webtop resolution code here.
     */
    private int HdmiCable           = -1;

    /**
     * Besides receiving the registered broadcasts, it is also the final result receiver of the
     * ordered SWITCH_MODE broadcast sent by sendWebtopSwitchIntent.
     */
    private PortalBroadcastReceiver mReceiver = null;
    /**
     * Written on the handler thread from phone-state broadcasts and read by the docking thread,
     * which waits 2.5 s before undock handling while it equals EXTRA_STATE_RINGING.
     */
    private static String mPhoneState;

    /**
     * Seeded from PowerManager.isScreenOn in onCreate, then flipped by the screen on and off
     * broadcasts.
     */
    private boolean mAndroidDisplayOn = false;
    /**
     * Chosen in ucmEvent on a detach: 1 makes webtop the next UCM state, while 0 and 2 both make
     * mirror the next state. startWT3 and startAndroidOnlyModeRequest reset it to 0.
     */
    private int mReturnMode = 0;
    /**
     * Last known UCM state; starts as detach, and is updated by ucmEvent and by successful state
     * sets in startWT3 and startAndroidOnlyModeRequest. setRmResolution skips property writes
     * while it is detach.
     */
    private int mCurrUcmState = PortalServiceJni.PORTAL_STATE_DETACH;
    /**
     * Cleared only by InitializeInNonStandeAloneMode when sys.SystemMode was set at startup; while
     * true, webtop and Android-only switch requests only log.
     */
    private boolean mStandAlone = true;
    /**
     * Set by the display listener when the framebuffer sleeps in docked mode. While true,
     * handleHdmiStatus does not switch modes, and it is cleared on wake with HDMI present, on an
     * attach in docked mode, or by completeHdmiDetach.
     */
    private boolean mHdmiMonitorSleep = false;
    private boolean mMirrorMode = false;
    private boolean mMirrorModeAvailable = false;
    /**
     * Mirrors the hdmi_autodetection setting, where any value other than 1 reads as false; when
     * false, dock events broadcast a temporary auto-detect override.
     */
    private boolean mHdmiAutoDetectEnabled = true;
    private ContentObserver  mContentObserver = null;
    /**
     * From the hdmi_overscan setting, default 100; applied on each attach except for a lapdock
     * monitor without VGA modes, which always gets 100.
     */
    private int mOverscan = 100;
    private int mCurrentResolution    = -1;
    /**
     * Starts at -2 until FindWebtopResolution or setResolution assigns it; getResolutionMode
     * returns it as is.
     */
    private int mWebtopResolution     = -2;
    private int[] mResolutionList     = ALL_RESOLUTIONS;
    /**
     * Lowercase hex of the EDID manufacturer and product ids, without zero padding; an empty
     * string means no usable ids and selects the DefaultMonitorRes preference instead of a
     * per-monitor slot.
     */
    private String mMonitorID         = "";
    /**
     * These EDID-derived flags are reset together by parseEDID, by completeHdmiDetach and on a
     * non-debounced HDMI detach.
     */
    private boolean mLapdockDisplayAttached = false;
    private boolean mLapdockVgaDisplayAttached = false;
    private boolean mVgaAdaptorDisplayAttached = false;
    private boolean mNativeWebtopResolutionPresent = false;
    /**
     * Resolution forced by checkWebtopResolutionOverride on a lapdock VGA display;
     * getMonitorResolutions raises it from this SVGA default by priority.
     */
    private int mPreferredLapdockVgaResolution = PortalServiceJni.PORTAL_HDMI_RES_PC_SVGA_60HZ;
    /**
     * Last DOCK_STATE extra from a dock event; the code treats 5 as the lapdock dock and 0 as
     * undocked.
     */
    private int  mDockType = 0;
    private boolean mHdmiAttached = false;
    /**
     * Acts as the identity token of the display listener: the listener keeps running only while
     * this field still points at its own thread, so setting it to null stops it.
     */
    private volatile Thread mDisplayChangeThread = null;
    /**
     * Wall-clock time at which mirror mode was last started.
     */
    private long  timer = 0;
    /**
     * Set from the TRACKPAD intent; in docked mode it raises the LCD backlight from 15 to 50.
     */
    private boolean mTrackPad = false;
    /**
     * Keeps at most one system-mode polling thread alive; the thread clears it when it exits.
     */
    private boolean mSystemModeThreadRunning = false;

    public PortalService() {
    }

    @Override
    public void onCreate() {
        // Every later step depends on this order: the handler thread and mServiceHandler must
        // exist before the receiver is registered and before queryNativeDisplayInfo, because both
        // post messages to mServiceHandler.
        super.onCreate();
        Log.i("PortalService", "onCreate()");
        // One HandlerThread runs every queued Intent in order, so the state changes made in
        // onHandleIntent never overlap with each other.
        HandlerThread thread = new HandlerThread("PortalService");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mPortalServiceJni = new PortalServiceJni();
        mPortalServiceJni.initialize(new WeakReference<PortalService>(this));

        mHandler = new Handler();
        Context context = getApplicationContext();
        // Mirror mode is offered only when the mirror service package exists; startMirrorMode and
        // the Android action check this flag.
        mMirrorModeAvailable = isPackageSupported("com.motorola.android.mirrorservice",
                                                   PackageManager.GET_SERVICES);

        // Each matching broadcast goes through PortalBroadcastReceiver onto the handler queue,
        // except desk-mode entry, which the receiver cancels.
        mReceiver = new PortalBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("com.motorola.internal.intent.action.MOT_DOCK_EVENT");
        intentFilter.addAction(UiModeManager.ACTION_ENTER_DESK_MODE);
        intentFilter.addAction("android.mot.webtop.intent.action.TRACKPAD");
        intentFilter.addAction("android.mot.webtop.intent.action.LOCAL");
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Seeds the screen state so that later screen on and off broadcasts only have to flip it.
        mAndroidDisplayOn = pm.isScreenOn();
        // Recovers the state left in the system properties by an earlier run of this service.
        // These two properties must hold integers, since parseInt throws otherwise;
        // SystemModeChange returns early for "-1".
        DispOwnerHdmiChange(Integer.parseInt(SystemProperties.get("sys.DispOwnerHdmi", "-1")));
        DispOwnerLcdChange(Integer.parseInt(SystemProperties.get("sys.DispOwnerLcd", "-1")));
        SystemModeChange(SystemProperties.get("sys.SystemMode", "-1"));

        // A set sys.SystemMode is the only sign of non-stand-alone operation; without it
        // mStandAlone stays true, no evbridge bind happens and the native display info is never
        // read.
        if (SystemMode != -1) {
            this.InitializeInNonStandeAloneMode(context);
        }

        // The settings observer is installed in both modes, but the settingsCheck message it posts
        // is only handled when not stand-alone.
        this.InitializeSettingsObserver(context);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Start intents join the same queue as broadcasts. The startId stored in arg1 is never
        // read by the handler, and a null intent is just logged by onHandleIntent.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    /*
     * queryNativeDisplayInfo()
     *
     * Query the native resolution/density info from the wm service, then send a fake
     * HDMI plug message to ourself if HDMI is already plugged in when we boot.
     *
     */
    private void queryNativeDisplayInfo(Context context) {
        // Falls back to 160 when ro.sf.lcd_density is not set.
        mNativeDisplayDensity = SystemProperties.getInt("ro.sf.lcd_density", 160);
        Point size = new Point();

        // If the window manager is missing or the call throws, size stays at 0x0 and both stored
        // dimensions become 0.
        try {
            IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
            if (wm != null) {
                wm.getInitialDisplaySize(Display.DEFAULT_DISPLAY, size);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception while getting initial display size", ex);
        }

        // Stores the sizes by length rather than by axis; for example, a 540x960 report gives long
        // 960 and short 540, as does 960x540.
        if (size.x > size.y) {
            mNativeDisplayLongDimen = size.x;
            mNativeDisplayShortDimen = size.y;
        }
        else {
            mNativeDisplayLongDimen = size.y;
            mNativeDisplayShortDimen = size.x;
        }
        Log.i(TAG, "queryNativeDisplayInfo long: " + mNativeDisplayLongDimen +
            " short: " + mNativeDisplayShortDimen + " density: " + mNativeDisplayDensity);


        // See if HDMI is already plugged in...
        IntentFilter filter = new IntentFilter("android.intent.action.HDMI_PLUGGED");
        // Passing a null receiver only returns the last sticky HDMI_PLUGGED broadcast, if any,
        // without registering anything.
        Intent intent = registerReceiver(null, filter);
        if (intent != null) {
            boolean hdmiPlugged = intent.getBooleanExtra("state", false);
            if (true == hdmiPlugged) {
                Intent hdmiChangeIntent = new Intent("com.android.portal.hdmiStateChange");
                hdmiChangeIntent.putExtra("hdmi", true);

                // Posted instead of calling handleHdmiStatus directly, so the attach is handled on
                // the handler thread; it acts there because mHdmiAttached still starts false.
                sendPortalMessage(hdmiChangeIntent);

                Log.i(TAG, "initial hdmi state is plugged");
            }
        }
    }

    /**
     * Called only from onCreate when sys.SystemMode was set. The evbridge bind completes
     * asynchronously, so evbridgeService may still be null when the first messages are handled.
     */
    private void InitializeInNonStandeAloneMode(Context context) {
        Configuration config = getResources().getConfiguration();
        mOrientation = config.orientation;
        mStandAlone =  false;
        startEvbridgeService();
        this.queryNativeDisplayInfo(context);
    }

    private void InitializeSettingsObserver(Context context) {
        // Reads the settings once at startup; after that they are only re-read through the
        // debounced settingsCheck message.
        this.queryHdmiSettings();

        mContentObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                // Debounces bursts of setting changes: any pending what-4 message is dropped and a
                // new one is posted 250 ms later, so several quick changes cause a single re-read.
                mServiceHandler.removeMessages(4);
                Message msg = mServiceHandler.obtainMessage(4);
                Intent delayIntent = new Intent("com.android.portal.settingsCheck");
                msg.obj = delayIntent;
                mServiceHandler.sendMessageDelayed(msg, 250);

                Log.i(TAG, "ContentObservor notified with change..");
            }
        };

        context.getContentResolver().registerContentObserver(
                        MotorolaSettings.getUriFor("hdmi_autodetection"),
                        false, mContentObserver);

        // Registered with notifyForDescendants true, so changes under this Uri also reach the
        // shared observer.
        Uri overscanUri = Uri.parse("content://com.motorola.android.providers.settings/hdmi_overscan");

        context.getContentResolver().registerContentObserver(overscanUri,
                true, mContentObserver);
    }

    private void queryHdmiSettings() {
        int value;
        Context context = getApplicationContext();

        value = MotorolaSettings.getInt(context.getContentResolver(),
                        "hdmi_autodetection", 1);
        // Any stored value other than 1 disables auto-detect; the default is 1 when the setting is
        // absent.
        if (value == 1) {
            mHdmiAutoDetectEnabled = true;
        }
        else {
            mHdmiAutoDetectEnabled = false;
        }

        Log.i(TAG, "HDMI auto detect enabled setting: " + mHdmiAutoDetectEnabled);

        mOverscan = MotorolaSettings.getInt(context.getContentResolver(),
                        "hdmi_overscan", 100);

        Log.i(TAG, "HDMI overscan setting: " + mOverscan);
    }

    private void overrideHdmiAutoDetect(boolean enable) {
        Context context = getApplicationContext();
        // Only broadcasts the override; neither mHdmiAutoDetectEnabled nor the stored setting is
        // changed here.
        int value = (enable ? 1 : 0);
        Intent intent = new Intent("com.motorola.intent.action.EXTDISP_CONTROL_SETTING");
        intent.putExtra("setting", "autodetect");
        intent.putExtra("autodetect", value);
        context.sendBroadcast(intent);
        Log.i(TAG, "HDMI auto detect enabled override: " + value);
    }

    public boolean isPackageSupported(String pkgName, int flags) {
       try {
           // The package counts as supported when PackageManager resolves it with the given flags;
           // NameNotFoundException yields false.
           getPackageManager().getPackageInfo(pkgName, flags);
       } catch (PackageManager.NameNotFoundException e) {
           /* Package is not supported on this device */
           Log.i(TAG, pkgName + "i is not supported");
           return false;
       }
       Log.i(TAG, pkgName + " is supported");
       return true;
    }

    private void sendMirrorModeIntent(boolean state) {
		Log.i(TAG, "sending MIRROR_MODE_CHANGED state: " + state);
		Intent intent = new Intent(ACTION_MOT_MIRROR_MODE_CHANGED);
		intent.putExtra("states", state);
		sendBroadcast(intent);
    }

    private void startMirrorMode() {
        // Runs only once per mirror session: mMirrorMode blocks repeats, and it is set even when
        // the native next-state request fails.
        if (mMirrorModeAvailable && (!mMirrorMode)) {
            Log.i(TAG, "starting mirror mode");
            if (0 != mPortalServiceJni.setPortalParameter(PortalServiceJni.PORTAL_PARAM_NEXT_STATE,
                                                      PortalServiceJni.PORTAL_STATE_MIRROR)) {
                Log.e(TAG, "startMirrorMode: Failed to set next UCM state");
            }

            mMirrorMode = true;
            timer = System.currentTimeMillis();
        }
    }

    private void stopMirrorMode() {
        Log.i(TAG, "stopping mirror mode");
        /* If currently in docked state then it will go to android only mode and don't send intent*/
        if (SystemMode != 1) {
            sendMirrorModeIntent(false);
        }
        Log.i(TAG, "return from stopping mirror mode");
        mMirrorMode = false;
    }

    private void startWT3mode() {
       // Post Start Webtop mode if the major state of Portal
       // Service is anything but STAND-ALONE
       if (!mStandAlone && mHdmiAttached) {
           sendWebtopSwitchIntent(true);
           Log.i(TAG, "startWT3() Webtop Allowed");
       } else {
           Log.i(TAG, "startWT3() Not starting.  standAlone: " + mStandAlone + "  HDMI: " + mHdmiAttached);
       }
    }

    private void startWT3() {

        Log.i(TAG, "startWT3() Start Webtop Mode");

        // The backlight goes to its webtop level first; if the UCM state change below fails,
        // updateLCDBacklight(3) puts it back before the Android-only request.
        updateLCDBacklight(1);

        mReturnMode = 0;
        if (mMirrorMode) {
            stopMirrorMode();
        }

        // make sure resolution will be set properly
        checkWebtopResolutionOverride();

        // The native current state is set only when it changes; on failure the method falls back
        // to Android-only mode and returns without touching the properties.
        if (PortalServiceJni.PORTAL_STATE_WEBTOP != mCurrUcmState) {
            if (0 != mPortalServiceJni.setPortalParameter(PortalServiceJni.PORTAL_PARAM_CURR_STATE,
                                                      PortalServiceJni.PORTAL_STATE_WEBTOP)) {
                Log.e(TAG, "startWT3mode() UCM State change failed startAndroidOnlyMode");
                updateLCDBacklight(3);
                startAndroidOnlyMode();
                return;
            }
            mCurrUcmState = PortalServiceJni.PORTAL_STATE_WEBTOP;
        }

        // Evaluated before the display-owner properties are updated below, so the trackpad redraw
        // is sent only when webtop was already active with these same owners and no lapdock
        // monitor is attached.
        if (!mLapdockDisplayAttached && evbridgeService != null &&
                1 == DispOwnerHdmi && 5 == DispOwnerLcd &&
                1 == SystemMode) {
            Intent redraw = new Intent(ACTION_MOT_TRACKPAD_REDRAW);
            evbridgeService.handleIntent(redraw);
        }

        // Property writes are skipped for unchanged values, and SetSystemMode(1) marks a pending
        // switch to docked before updating sys.SystemMode.
        DispOwnerHdmiChange(1);
        DispOwnerLcdChange(5);
        SetSystemMode(1);

        Intent intent = new Intent("android.mot.ORIENTATION_CHANGE");
        intent.putExtra("value", 0);
        sendBroadcast(intent);
    }

    /* Android only mode */
    private void startAndroidOnlyMode() {
        // Post command to return to Android Only Mode
        // if the major state of Portal Service is
        // anything but STAND-ALONE
        if (!mStandAlone) {
            // Like startWT3mode, this only requests the switch through the SWITCH_MODE broadcast,
            // which reaches startAndroidOnlyModeRequest through the handler; unlike it, no HDMI
            // attach is required.
            sendWebtopSwitchIntent(false);
        } else {
            Log.i(TAG, "startAndroidOnlyMode() ignored: standAlone");
        }
    }

    private void startAndroidOnlyModeRequest() {
        Log.i(TAG, "startAndroidOnlyMode() Start Android Only Mode");

        if (mMirrorMode) {
            stopMirrorMode();
        }

        // Clearing mReturnMode means a later UCM detach picks mirror as the next native state.
        mReturnMode = 0;

        /* if resolution was overridden previously, need to
         * set it back to the saved resolution
         */
        if (PortalServiceJni.PORTAL_HDMI_RES_4_60HZ == mWebtopResolution) {
            // Only the native override set by checkWebtopResolutionOverride is undone; the saved
            // per-monitor choice, or AUTO, is restored and applied without being saved again.
            mWebtopResolution = FindWebtopResolution();
            setResolution(mWebtopResolution, false);
        }

        // Moves the native UCM state from webtop to mirror; on failure mCurrUcmState keeps the
        // webtop value.
        if (PortalServiceJni.PORTAL_STATE_WEBTOP == mCurrUcmState) {
            if (0 != mPortalServiceJni.setPortalParameter(PortalServiceJni.PORTAL_PARAM_CURR_STATE,
                                                      PortalServiceJni.PORTAL_STATE_MIRROR)) {
                Log.e(TAG, "startAndroidOnlyMode() Failed to set SOL state");
            } else {
                mCurrUcmState = PortalServiceJni.PORTAL_STATE_MIRROR;
            }
        }

        // The writes are skipped only when LCD owner 3, HDMI owner 7 and SystemMode 3 are already
        // set and no switch to docked is pending.
        if ((3 != DispOwnerLcd) || (7 != DispOwnerHdmi) ||
                (3 != SystemMode) || (0 == mTransSystemMode)) {
            updateLCDBacklight(3);
            DispOwnerHdmiChange(7);
            DispOwnerLcdChange(3);
            SetSystemMode(3);
        }
    }

   /**
    * Unlike Android-only mode, this sets the HDMI owner to 3 instead of 7. With requestMirror the
    * mirror-on broadcast goes out before startMirrorMode sets the native next state.
    */
   private void startAndroidHdmiMode(boolean requestMirror) {
        Log.i(TAG, "startAndroidHdmiMode() Start Android HDMI Mode");
        /* If not in stand alone mode send intent to notify the android only mode */
        if (!mStandAlone) {
            DispOwnerHdmiChange(3);
            DispOwnerLcdChange(3);
            SetSystemMode(3);
            if (requestMirror) {
                sendMirrorModeIntent(true);
                startMirrorMode();
            } else {
                if (mMirrorMode) {
                    stopMirrorMode();
                }
            }
        } else {
           Log.i(TAG, "startAndroidHdmiMode() ignored: standAlone");
        }
    }

    /**
     * Runs on the service handler thread for every queued Intent. Message what values are used
     * only to cancel or detect pending checks: 2 and 3 for hdmiCheck and 4 for settingsCheck,
     * while 1 is only removed or tested. Actions up to the dock event are handled in every mode;
     * the rest are handled only when not stand-alone.
     */
    public void onHandleIntent(Intent intent) {

      Bundle extras;

      if (intent == null) {
          Log.i(TAG, "onHandleIntent(): intent is NULL");
          return;
      }

      String action = intent.getAction();
      Log.i(TAG, "onHandleIntent() action " + action);

      if (action != null && action.equals("com.android.portal.hdmiStateChange")) {

          extras = intent != null ? intent.getExtras() : null;
          if (extras != null) {

              boolean conn = extras.getBoolean("hdmi", false);

              Log.d(TAG, "  STATUS_CONNECTION = " + conn + "\n");
              // Repeated reports of the same attach state are dropped, so handleHdmiStatus runs
              // only on real transitions.
              if (conn != mHdmiAttached) {
                 handleHdmiStatus(conn);
              }
          }
      } else if (action != null && action.equals(Intent.ACTION_SCREEN_ON)) {
          Log.d(TAG, "Android Display On\n");
          if (!mAndroidDisplayOn) {
              mAndroidDisplayOn = true;
          }
      } else if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
          Log.d(TAG, "Android Display Off\n");
          if (mAndroidDisplayOn) {
              mAndroidDisplayOn = false;
          }
      } else if (action != null && action.compareTo("android.mot.PortalService.action.Webtop") == 0) {
          startWT3mode();
      } else if (action != null && action.compareTo("com.motorola.webtop.SWITCH_MODE") == 0) {
          boolean enablingWebtop = intent.getBooleanExtra("isWebtopMode", false);
          if (true == enablingWebtop) {
              startWT3();
          } else {
              startAndroidOnlyModeRequest();
          }
      } else if (action != null && action.compareTo("android.mot.PortalService.action.Android") == 0) {
         // With mirrorMode true, mirror is started only when the mirror package exists and mirror
         // is not already on; otherwise Android-only is requested. With false, the request is
         // ignored while a lapdock dock or lapdock monitor is present.
         boolean state = intent.getBooleanExtra("mirrorMode", false);
          if (state) {
              if (mMirrorModeAvailable && (!mMirrorMode)) {
                  startAndroidHdmiMode(true);
              } else {
                  startAndroidOnlyMode();
              }
          } else if (mDockType != 5 &&
                     !mLapdockDisplayAttached) {
              startAndroidOnlyMode();
          } else {
              Log.d(TAG, "Ignoring android.mot.PortalService.action.Android");
          }
      } else if (action != null && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
          mPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
      } else if (action != null && action.compareTo("android.mot.PortalService.action.ExtDispService") == 0) {
          startAndroidHdmiMode(false);
      } else if (action != null && action.equals("com.motorola.internal.intent.action.MOT_DOCK_EVENT")) {
          int type = intent.getIntExtra("com.motorola.internal.intent.extra.DOCK_STATE", 0);
          Log.d(TAG, "MOT DOCK ACTION Type:" + type);
          mDockType = type;
          /* to preserve behavior when HDMI auto-detect off, enable
           * HDMI auto-detection if in HE mode
           */
          if (!mHdmiAutoDetectEnabled) {
              // The override applies only when the user has turned auto-detect off: dock types 5,
              // 1 and 4 force it on, type 0 forces it off, and other types leave it alone.
              if ((5 == mDockType) ||
                   (1 == mDockType) ||
                   (4 == mDockType)) {
                  overrideHdmiAutoDetect(true);
              } else if (mDockType == 0) {
                  overrideHdmiAutoDetect(false);
              }
          }
          // An undock (type 0) while docked starts Android-only mode unless a what-1 message is
          // pending.
          if (SystemMode == 1 && type == 0 &&
            !mServiceHandler.hasMessages(1)) {
              startAndroidOnlyMode();
          }

          /* cancel the timer for waking up the webtop if it is running */
          if (mDockType == 5) {
              // On the lapdock dock, any pending what-1 message is dropped.
              if (mServiceHandler.hasMessages(1)) {
                  Log.d(TAG, "Webtop already started from lapdock monitor detect");
                  mServiceHandler.removeMessages(1);
              }
          } else {
              // NOT A LAPDOCK
              // don't wake up the android service if in stand alone mode
             if (!mStandAlone && mHdmiAttached) {
                 // Other dock types notify the dock service only when not stand-alone and HDMI is
                 // attached.
                 sendDockServiceIntent();
             }
          }
       } else if (!mStandAlone) {
          // Copies the device-change value into hw.extKeyboard unchanged.
          if (action != null && action.compareTo("android.mot.action.DeviceChange") == 0) {
              String value = intent.getStringExtra("value");
              SystemProperties.set("hw.extKeyboard", value);
          } else if (action == null || !action.equals("com.motorola.internal.intent.action.ACTIVITY_LOCK_DEVICE_MODE")) {
              // ACTIVITY_LOCK_DEVICE_MODE and a null action skip every branch below.
              if (action != null && action.equals("android.mot.webtop.intent.action.TRACKPAD")) {
                 extras = intent != null ? intent.getExtras() : null;
                 if (extras != null) {
                     mTrackPad = extras.getBoolean("enabled", false);
                     Log.d(TAG, "INTENT_ACTION_TRACKPAD enabled:" + mTrackPad);
                     // The backlight is refreshed for the new trackpad state only when not in
                     // SystemMode 3 and no switch to 3 is pending.
                     if (3 != SystemMode && 2 != mTransSystemMode) {
                         updateLCDBacklight(SystemMode);
                     }
                 }
             } else if (action != null && action.equals("com.android.portal.lapdockCheck")) {
                // The lapdock check leaves webtop only if the service is still docked when it is
                // handled.
                if (SystemMode == 1) {
                    Log.w(TAG, "Lapdock dock never detected, exit webtop");
                    startAndroidOnlyMode();
                }
             } else if (action != null && action.equals("com.android.portal.hdmiCheck")) {
                // Posted 5 s after a framebuffer wake without HDMI (what 2) or 2.5 s after a
                // lapdock detach debounce (what 3); when still docked, detach is completed before
                // Android-only is requested.
                if (SystemMode == 1) {
                    Log.w(TAG, "Hdmi cable not detected after wake-up, exit webtop");
                    completeHdmiDetach();
                    startAndroidOnlyMode();
                }
             } else if (action != null && action.equals("com.android.portal.settingsCheck")) {
                 // Only refreshes the cached flags; the new overscan value takes effect at the
                 // next HDMI attach.
                 this.queryHdmiSettings();
             }
          }
        }
    }

    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Every bind returns the same binder object.
        return mBinder;
    }

    public void onConfigurationChanged(Configuration configuration) {
        Log.i(TAG, "onConfigurationChanged");

        // Only an actual orientation change is broadcast; other configuration changes are just
        // logged.
        if (mOrientation != configuration.orientation) {
            mOrientation = configuration.orientation;

            Intent intent = new Intent(ACTION_CONFIGURATION_CHANGED);
            intent.putExtra("orientation", mOrientation);
            sendBroadcast(intent);
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory");
    }

    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
    }

    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return true;
    }

    public void onDestroy() {
        // The receiver and observer are removed first so that no new messages are queued; then the
        // display thread and evbridge bind are stopped, and quitting the looper drops any
        // still-queued Intents.
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        Context context = getApplicationContext();
        if (context != null && mContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
        stopDisplayChangeThread();
        stopEvbridgeService();
        mServiceLooper.quit();
    }

    private void updateLCDBacklight(int state) {
        IPowerManager powerManager = IPowerManager.Stub.asInterface
            (ServiceManager.getService(Context.POWER_SERVICE));
        int brightness;

        // Brightness is chosen in this order: -1 while a switch to mode 3 is pending; 0 in mode 1
        // with a lapdock dock or monitor; 50 or 15 in mode 1 depending on the trackpad; -1
        // otherwise. For example, mode 1 on a plain HDMI dock with the trackpad off gives 15.
        if (2 == mTransSystemMode) {
            brightness = -1;
            Log.i(TAG, "updateLCDBacklight: in Trans mobile, set brightness to ignore");
        } else if ((1 == state) && ((mDockType == 5)
                || mLapdockDisplayAttached)) {
            brightness = 0;
        } else if (1 == state) {
            if (mTrackPad) {
                brightness = 50;
            } else {
                brightness = 15;
            }
        } else {
            brightness = -1;
        }

        Log.i(TAG, "updateLCDBacklight to: " + brightness);
        if (powerManager != null) {
            // The first argument is false only for -1, so -1 is passed together with a false flag.
            boolean userid = (brightness != -1);
            try {
                powerManager.setHardBacklightBrightness(userid, brightness);
            } catch (Exception ex) {
                Log.i(TAG, "updateLCDBacklight Update Failed ..." + ex);
            }
        }

        // Zero brightness, which only the lapdock case produces, also blanks the display through
        // the native call; any other level unblanks it.
        if (0 == brightness)
        {
            setSecretOff(1);
        } else {
            setSecretOff(0);
        }
    }

    private void setSecretOff(int state) {
        PortalServiceJni.blankDisplay(state);
    }

    private int DockingThread(int systemMode) {

        Log.i(TAG, "mDockType " + mDockType + " mHdmiAttached " + mHdmiAttached
                + " SystemMode: Thread setting " + SystemMode);
        // Called repeatedly by the system-mode polling thread and returns its argument, so the
        // polling loop ends once SystemMode stops changing between calls.
        if (systemMode == 3) {
            // Wait 2.5 sec if there is an incoming call
            if (mPhoneState != null && mPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // Waits 2.5 s while the phone is ringing before undock handling continues.
                try {
                    Thread.sleep(2500);
                    Log.i(TAG, "undocking , after sleep");
                } catch (InterruptedException e) {
                }
            }
            // Completes the HDMI detach on entering mode 3 only if the framebuffer is marked
            // asleep or a debounce hdmiCheck (what 3) is still pending.
            if (mHdmiMonitorSleep || mServiceHandler.hasMessages(3)) {
                completeHdmiDetach();
            }
        } else if (systemMode == 1) {
             systemMode = 1;
        } else {
            Log.i(TAG, "SystemMode: in trans, exit thread loop");
        }
        return systemMode;
    }

    private void SetSystemMode(int systemMode) {

        boolean currentWebtopStates = false;
        String desiredMode;
        String dirtyValue = "1";
        Intent intent = new Intent(ACTION_MOT_WEBTOP_MODE_CHANGED);

        // Maps 0 to TRANS_DOCKED and 1 to DOCKED, marking a pending switch to docked; 3 marks a
        // pending switch to mode 3 and, like any other value, becomes MOBILE with an orientation
        // -1 broadcast. sys.DirtyFbNotify is "1" only for 0 and 1.
        switch (systemMode)
        {
            case 0:
                desiredMode = "RM_SM_TRANS_DOCKED";
                break;
            case 1:
                synchronized (this) {
                    mTransSystemMode = 0;
                }
                desiredMode = "RM_SM_DOCKED";
                currentWebtopStates = true;
                break;
            case 3:
                synchronized (this) {
                    mTransSystemMode = 2;
                }
                // fall through and set prop to mobile
            default:
                /* Broadcast with -1 intent to notification Phone */
                Intent orientationIntent = new Intent("android.mot.ORIENTATION_CHANGE");
                orientationIntent.putExtra("value", -1);
                sendBroadcast(orientationIntent);
                desiredMode = "RM_SM_MOBILE";
                dirtyValue = "0";
                break;
        }
        Log.i(TAG, "Setting sys.SystemMode to " + desiredMode);
        SystemProperties.set("sys.SystemMode", desiredMode);
        SystemProperties.set("sys.DirtyFbNotify", dirtyValue);

        // Compares against the old SystemMode, which is not yet updated here: the broadcast is
        // sent only when moving from mode 3 to docked or when leaving docked. For example,
        // SystemMode 3 with SetSystemMode(1) broadcasts true and starts the display listener;
        // starting from mode 0 broadcasts nothing.
        if (((SystemMode == 3) && currentWebtopStates) ||
             (SystemMode == 1) && !currentWebtopStates) {
            Log.i(TAG,"sending WEBTOP_MODE_CHANGED states: " + currentWebtopStates);
            intent.putExtra("states", currentWebtopStates);
            sendBroadcast(intent);

            if (currentWebtopStates) {
                startDisplayChangeThread();
            }
        }
        // Applies the new property value to SystemMode and the pending-switch flag, which may
        // start the polling thread.
        SystemModeChange(desiredMode);
    }

    public void SystemModeChange(String sysMode) {
        int newState;
        int oldSystemMode;

        // Any string other than the two docked values or "-1" counts as mode 3, so MOBILE and
        // unknown values behave the same.
        if (sysMode.equals("RM_SM_TRANS_DOCKED")) {
            newState = 0;
        } else if (sysMode.equals("RM_SM_DOCKED")) {
            newState = 1;
        } else if (sysMode.equals("-1")) {
            Log.i(TAG, "SystemMode not set");
            return;
        } else {
            newState = 3;
        }
        synchronized (this) {
            // Reaching the target of a pending switch clears it, so the backlight and property
            // logic stop treating the switch as pending.
            if (((1 == newState) && (mTransSystemMode == 0)) ||
                ((3 == newState) && (mTransSystemMode == 2))) {
                mTransSystemMode = -1;
            }
            // The compare and update happen under the lock, so two callers cannot both act on the
            // same change.
            if (SystemMode == newState) {
                Log.i(TAG, "Already in SystemMode:" + SystemMode);
                return;
            } else {
                oldSystemMode = SystemMode;
                SystemMode = newState;
            }
        }

        Log.i(TAG, " SystemMode:" + SystemMode);

        /* if going to TRANS_DOCKED set the SystemMode prop to RM_SM_DOCKED. */
        if (SystemMode == 0) {
            // Mode 0 is transient: SetSystemMode(1) writes DOCKED, which re-enters this method
            // with newState 1.
            SetSystemMode(1);
        }

        /* If it crashed in docked mode go back to that mode and restart webtop */
        if (oldSystemMode == -1 && (newState == 1)) {
            // Only a jump from the unset state -1 straight to docked takes this path, as after a
            // restart while sys.SystemMode still said DOCKED.
            Log.i(TAG, "Crashed in DOCKED mode, restart webtop");
            SetSystemMode(1);
            startWT3mode();
        }

        // The thread calls DockingThread until SystemMode holds still between two calls. For
        // example, if SystemMode is 3 the first call returns 3, the loop check sees 3 == 3 and the
        // thread exits; a change that lands during the call makes it loop once more.
        if (!mSystemModeThreadRunning) {
            mSystemModeThreadRunning = true;
            new Thread(new Runnable() {
                   public void run() {
                      int systemMode = -1;
                      Log.i(TAG, "SystemMode: Thread start");
                      while (SystemMode != systemMode) {
                         systemMode = PortalService.this.DockingThread(SystemMode);
                         Log.i(TAG, "SystemMode: Thread result " + systemMode +
                                 " systemMode " + SystemMode);
                      }
                      mSystemModeThreadRunning = false;
                      Log.i(TAG, "SystemMode: Thread stop");
                   }
            }).start();
        }
    }

    public void DispOwnerLcdChange(int RMDispOwnerLcd) {
        // Writes the property only when the owner value changes, so repeated mode requests do not
        // rewrite it.
        if (DispOwnerLcd == RMDispOwnerLcd)
        {
            Log.i(TAG, "Already in DispOwnerLcd:" + DispOwnerLcd);
            return;
        }

        DispOwnerLcd = RMDispOwnerLcd;
        Log.i(TAG, "DispOwnerLcd:" + DispOwnerLcd);
        SystemProperties.set("sys.DispOwnerLcd", Integer.toString(DispOwnerLcd));
    }

    public void DispOwnerHdmiChange(int RMDispOwnerHdmi) {
        if (DispOwnerHdmi == RMDispOwnerHdmi)
        {
            Log.i(TAG, "Already in DispOwnerHdmi:" + DispOwnerHdmi);
            return;
        }

        DispOwnerHdmi = RMDispOwnerHdmi;
        Log.i(TAG, "DispOwnerHdmi:" + DispOwnerHdmi);
        SystemProperties.set("sys.DispOwnerHdmi", Integer.toString(DispOwnerHdmi));
    }

    public void HdmiCableChange(int HdmiCable) {
        // Unlike the display-owner setters, this always writes the property, even when the value
        // is unchanged.
        this.HdmiCable = HdmiCable;
        Log.i(TAG, "HdmiCable:" + this.HdmiCable);
        SystemProperties.set("sys.HdmiCable", Integer.toString(this.HdmiCable));
    }

    // StartEvbridgeService
    private void startEvbridgeService() {

        // The bind is asynchronous; evbridgeService stays null until evbridgeConnection gets its
        // callback.
        Intent service = new Intent(this, EvbridgeService.class);
        bindService(service, evbridgeConnection, Context.BIND_AUTO_CREATE);
    }

    // StopService for evbridge
    private void stopEvbridgeService() {
        // Unbinds only after a connection has been recorded, then drops the reference so later
        // uses skip it.
        if (evbridgeService != null) {
            unbindService(evbridgeConnection);
            evbridgeService = null;
        }
    }

    // EvbridgeConnection is established
    private ServiceConnection evbridgeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast works only for the local binder that EvbridgeService returns in this
            // process.
            evbridgeService = ((EvbridgeService.EvbridgeServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    private void parseEDID() {
        /* Get the manufacturer and product ids */
        mLapdockDisplayAttached = false;
        mLapdockVgaDisplayAttached = false;
        mVgaAdaptorDisplayAttached = false;
        mNativeWebtopResolutionPresent = false;
        mPreferredLapdockVgaResolution = PortalServiceJni.PORTAL_HDMI_RES_PC_SVGA_60HZ;

        int mid = PortalServiceJni.getPortalParameter(PortalServiceJni.PORTAL_PARAM_EDID_MANUFACTURER_ID);
        int pid = PortalServiceJni.getPortalParameter(PortalServiceJni.PORTAL_PARAM_EDID_PRODUCT_CODE);

        Log.d(TAG, "parseEDID ID manufacturer:" + mid + " product:" + pid);

        /* Build the manufacturer/product concatenated string.
         * This value is used to save/load resolution overrides */
        if (-1 != mid && -1 != pid) {
            // A -1 id means the EDID value is not available, and then mMonitorID keeps the empty
            // value handleHdmiStatus set. Ids are not zero-padded, so 0x1234 and 0x0056 give
            // "123456".
            mMonitorID = Integer.toHexString(mid & 0xFFFF) + Integer.toHexString(pid & 0xFFFF);
            Log.d(TAG, "parseEDID mMonitorId:" + mMonitorID);
        }

        // Only this one manufacturer id is checked; its product codes select a lapdock monitor in
        // the first inclusive range or a VGA adaptor in the second, and any other code sets
        // neither flag.
        if (Integer.valueOf("F435", 16) == mid) {
            // productId range using hex values [3dc4 - 3de4]
            if (Integer.valueOf("3DC4", 16) <= pid && Integer.valueOf("3DE4", 16) >= pid) {
                Log.d(TAG, "parseEDID Lapdock Monitor Detected");
                mLapdockDisplayAttached = true;
            }
            else if (Integer.valueOf("3DE5", 16) <= pid && Integer.valueOf("3DEA", 16) >= pid) {
                Log.d(TAG, "parseEDID: VGA adaptor default case");
                mVgaAdaptorDisplayAttached = true;
            }
        }
    }

    private void getMonitorResolutions() {
        int verifyList[] = null;
        int verifyCount = 0;
        boolean lapdockOnly = false;

       // reset resolution count
       if (0 != mPortalServiceJni.setPortalParameter(PortalServiceJni.PORTAL_PARAM_HDMI_RES_LIST_RST, 0)) {
          // The reset must come first: the entry parameter is then read mapcount times and each
          // result is stored in order.
          Log.e(TAG, "getMonitorResolution: Failed to reset resolution count");
       }

        int mapcount = PortalServiceJni.getPortalParameter(PortalServiceJni.PORTAL_PARAM_HDMI_RES_LIST_CNT);
        Log.d(TAG, "getMonitorResolutions count:" + mapcount);
        if (mapcount > 0) {
            verifyList = new int[mapcount];
            mResolutionList = new int[mapcount];
            for (int ii = 0; ii < mapcount; ii++) {

               int index = PortalServiceJni.getPortalParameter(PortalServiceJni.PORTAL_PARAM_HDMI_RES_LIST_ENTRY);
               mResolutionList[ii] = index;

               // The PC_LD entry marks a lapdock without VGA modes, and the 4_60HZ entry marks the
               // native webtop resolution, which also becomes the preferred lapdock VGA mode.
               if (PortalServiceJni.PORTAL_HDMI_RES_PC_LD_60HZ == index) {
                  lapdockOnly = true;
               }
               else if (PortalServiceJni.PORTAL_HDMI_RES_4_60HZ == index) {
                  mNativeWebtopResolutionPresent = true;
                  mPreferredLapdockVgaResolution = PortalServiceJni.PORTAL_HDMI_RES_4_60HZ;
               }
               // Only lapdock monitors collect a filtered list, keeping entries that
               // lapdockResolutionAllowed accepts.
               if (mLapdockDisplayAttached &&
                  lapdockResolutionAllowed(index)) {
                  verifyList[verifyCount] = index;
                  verifyCount++;
               }
            }
        }

        if (mLapdockDisplayAttached) {
           // With no entries at all, the VGA flag stays false from parseEDID, so the lapdock falls
           // back to LAPDOCK_RESOLUTIONS.
           if (mapcount > 0) {
              mLapdockVgaDisplayAttached = !lapdockOnly;
              Log.d(TAG, "getMonitorResolutions lapdock VGA attached:" + mLapdockVgaDisplayAttached);
           }
            if (!mLapdockVgaDisplayAttached) {
                mResolutionList = LAPDOCK_RESOLUTIONS;
            }
            else if (null != verifyList && verifyCount != 0) {
                // The filtered list replaces the full monitor list only when it is non-empty;
                // otherwise the full list stays in place.
                int[] resList = new int[verifyCount];
                // Recollect the first set of resolutions
                for (int ii=0; ii < verifyCount; ii++)
                  {
                      resList[ii] = verifyList[ii];
                      // find the preferred resolution using order of priority
                      if (PortalServiceJni.PORTAL_HDMI_RES_19_50HZ == resList[ii] &&
                                !mNativeWebtopResolutionPresent) {
                          // The resulting priority is native 4_60HZ, then 19_50HZ, then XGA, then
                          // the SVGA default. For example, a list with XGA and 19_50HZ but no
                          // native mode ends with 19_50HZ, whichever of the two comes first.
                          mPreferredLapdockVgaResolution = PortalServiceJni.PORTAL_HDMI_RES_19_50HZ;
                      }
                      else if (PortalServiceJni.PORTAL_HDMI_RES_PC_XGA_60HZ == resList[ii] &&
                                PortalServiceJni.PORTAL_HDMI_RES_PC_SVGA_60HZ == mPreferredLapdockVgaResolution) {
                          mPreferredLapdockVgaResolution = PortalServiceJni.PORTAL_HDMI_RES_PC_XGA_60HZ;
                      }
                  }
                mResolutionList = resList;
            }
        }
        Log.d(TAG, "getMonitorResolutions list:" + Arrays.toString(mResolutionList));
        Log.d(TAG, "getMonitorResolutions active resolution:" + PortalServiceJni.getPortalParameter(
                PortalServiceJni.PORTAL_PARAM_HDMI_RES_REQUEST));
    }

    private boolean lapdockResolutionAllowed(int resolu) {
       boolean allowed = true;

       // Returns false for the listed modes and true for every other value.
       switch(resolu) {
       case PortalServiceJni.PORTAL_HDMI_RES_AUTO:
       case PortalServiceJni.PORTAL_HDMI_RES_1_60HZ:
       case PortalServiceJni.PORTAL_HDMI_RES_16_60HZ:
       case PortalServiceJni.PORTAL_HDMI_RES_31_50HZ:
       case PortalServiceJni.PORTAL_HDMI_RES_PC_SXGA_60HZ:
       case PortalServiceJni.PORTAL_HDMI_RES_PC_WXGA_60HZ:
       case PortalServiceJni.PORTAL_HDMI_RES_PC_WSXGA_60HZ:
       case PortalServiceJni.PORTAL_HDMI_RES_PC_VGA_60HZ:
          allowed = false;
          break;
       default:
          break;
      }

      return allowed;
    }

   private void checkWebtopResolutionOverride() {
      // on lapdock vga we always start out on this force resolution
      if (true == mLapdockVgaDisplayAttached) {
         // On a lapdock VGA display the preferred mode is forced on every webtop start; otherwise
         // native mode is forced only when the current choice is AUTO and the monitor lists native
         // mode. Neither override is saved.
         setResolution(mPreferredLapdockVgaResolution, false);
      } else if ((PortalServiceJni.PORTAL_HDMI_RES_AUTO == mWebtopResolution) &&
                 (true == mNativeWebtopResolutionPresent)) {
       // set display to native resolution
       setResolution(PortalServiceJni.PORTAL_HDMI_RES_4_60HZ, false);
      }
   }

   /**
    * Writes the resolution choice to PortalPref; nothing is saved on a lapdock dock or a VGA
    * adaptor.
    */
   private void saveResolution(int currentResolution) {
       // no need to save resolution when in lapdock mode or VGA adaptor mode
       if (mDockType == 5 || mVgaAdaptorDisplayAttached) {
           Log.d(TAG, "saveResolution Ignore save. isVGA:" + mVgaAdaptorDisplayAttached);
           return;
       }

       SharedPreferences settings = getSharedPreferences("PortalPref", Context.MODE_WORLD_READABLE);
       SharedPreferences.Editor prefEditor = settings.edit();

       // Without a monitor id, the choice goes to the single DefaultMonitorRes entry that every
       // unidentified monitor shares.
       if (0 == mMonitorID.length()) {
           /* We don't have a valid monitor ID, so we'll just save off the current resolution as the 'default'
            * resolution so we can restore it later */
           prefEditor.putInt("DefaultMonitorRes", currentResolution);
           prefEditor.commit();
           Log.d(TAG, "saveResolution Saving DefaultMonitor with " + currentResolution);
           return;
       }

       /* Loop through the monitor settings looking for a record with this MonitorID. */
       int monitorIndex = 1;
       // An existing slot for this monitor is updated in place; monitorIndex stays at or below the
       // maximum when a match is found.
       for (; monitorIndex <= MAX_SAVE_MONITORS; monitorIndex++) {
          String sysMonitorId = settings.getString("Monitor" + monitorIndex + "Id", "-1");
          if (sysMonitorId.equals(mMonitorID)) {
              prefEditor.putInt("Monitor" + monitorIndex + "Res", currentResolution);
              Log.d(TAG, "saveResolution Updating Monitor " + monitorIndex + " to " + currentResolution);
              break;
          }
       }

       /* If we didn't find this monitor, we'll need to add it in */
       if (monitorIndex > MAX_SAVE_MONITORS) {
          // New monitors go to slot LastID+1, wrapping to 1 after 5; for example, LastID 5 means
          // slot 1 is overwritten and LastID becomes 1.
          int lastId = settings.getInt("LastID", 0);
          if (lastId < MAX_SAVE_MONITORS) {
              lastId++;
          } else {
              // wrap around and overwrite the first record
              lastId = 1;
          }

          prefEditor.putInt("LastID", lastId);
          prefEditor.putString("Monitor" + lastId + "Id", mMonitorID);
          prefEditor.putInt("Monitor" + lastId + "Res", currentResolution);
          Log.d(TAG, "saveResolution Saving Monitor " + lastId + " with " + currentResolution);
       }

       prefEditor.commit();
    }

    private int getSavedResolution() {
       SharedPreferences settings = getSharedPreferences("PortalPref", Context.MODE_WORLD_READABLE);
       int overrideResolution = PortalServiceJni.PORTAL_HDMI_RES_AUTO;
       boolean foundId = false;

       // Scans slots 1 to 5 for this monitor id; an empty id skips the scan.
       if (0 != mMonitorID.length()) {
          /* Loop through the monitor settings looking for a record with this MonitorID. */
          for (int monitorIndex=1; monitorIndex <= MAX_SAVE_MONITORS; monitorIndex++) {
             String sysMonitorId = settings.getString("Monitor" + monitorIndex + "Id", "-1");
             if (sysMonitorId.equals(mMonitorID)) {
                overrideResolution = settings.getInt("Monitor" + monitorIndex + "Res",
                                                  PortalServiceJni.PORTAL_HDMI_RES_AUTO);
                foundId = true;
                break;
             }
          }
       }

       // Unknown or unidentified monitors fall back to DefaultMonitorRes, and when that is unset
       // too the result is AUTO.
       if (!foundId) {
          overrideResolution = settings.getInt("DefaultMonitorRes", PortalServiceJni.PORTAL_HDMI_RES_AUTO);
          Log.d(TAG, "getSavedResolution getting DefaultMonitor");
       }
       Log.d(TAG, "getSavedResolution returning " + overrideResolution);

       return overrideResolution;
    }

    public int FindWebtopResolution()
    {
        Log.d(TAG, "FindWebtopResolution");

        int savedRes = getSavedResolution();
        Log.d(TAG, "FindWebtopResolution selectedRes:" + savedRes);
        return savedRes;
    }

    public void setResolution(int webtopResolution, boolean saveResolution) {
       Log.d(TAG, "setResolution mode:" + webtopResolution + " Save " + saveResolution);

       boolean validResolution = false;
       // Validity means membership in the current list, which depends on the last attach.
       int[] resolutionList = mResolutionList;
       // check if resolution is acceptable
       for (int ii=0; ii < resolutionList.length; ii++) {
           if (webtopResolution == resolutionList[ii]) {
              validResolution = true;
              break;
           }
        }

        if (saveResolution) {
          // AUTO may be saved even when it is absent from the list; any other invalid request is
          // not saved and is replaced by AUTO, which still does not pass the validity check below.
          if (validResolution || PortalServiceJni.PORTAL_HDMI_RES_AUTO == webtopResolution) {
            saveResolution(webtopResolution);
          } else {
            Log.e(TAG, "User set invalid resolution, defaulting to auto");
            webtopResolution = PortalServiceJni.PORTAL_HDMI_RES_AUTO;
          }
        }

        // Only valid values change mWebtopResolution, and the native request goes out only while
        // HDMI is attached. For example, a value missing from the list leaves the old resolution
        // in place.
        if (validResolution) {
            Log.d(TAG, "setResolution overriding with " + webtopResolution);

            mWebtopResolution = webtopResolution;

            if (mHdmiAttached) {
                if (0 != mPortalServiceJni.setPortalParameter(
                        PortalServiceJni.PORTAL_PARAM_HDMI_RES_REQUEST, mWebtopResolution)) {
                    Log.e(TAG, "setResolution: Failed to set Resolution");
                }
            }
        }

        // Runs even after a rejected request, so the current webtop resolution is written again.
        setRmResolution(mWebtopResolution);
    }

    public void setOverscan(int overscan) {
        // Sent as a broadcast control setting; nothing here records the value.
        Intent intent = new Intent("com.motorola.intent.action.EXTDISP_CONTROL_SETTING");
        intent.putExtra("setting", "overscan");
        intent.putExtra("overscan", overscan);
        sendBroadcast(intent);
    }

    private void sendDockServiceIntent() {
        // Check if Dock Service is running and notify it about the changes
        // Set Intent
        Intent intent = new Intent("com.motorola.dock.webtopevent");
        // Limiting the intent to one package makes startService reach only the dock service.
        intent.setPackage("com.motorola.dock");

        // prevent any undesired popup for LD
        if (mLapdockDisplayAttached) {
            // Returns before anything is sent while a lapdock monitor is attached.
            Log.d(TAG,"sendDockServiceIntent -- Lapdock detected, suppress noti to Dock Service");
            return;
        }
        // Is Webtop Link Running
        intent.putExtra("IS_HDMI_LINKED", mHdmiAttached);
        Log.d(TAG,"sendDockServiceIntent -- IS_HDMI_LINKED : "
                          + (mHdmiAttached ? "true" : "false"));

        // System Time
        intent.putExtra("CURRENT_TIME", System.currentTimeMillis());
        Log.d(TAG,"sendDockServiceIntent -- CURRENT_TIME : ");

        // Allow Webtop
        boolean allowWebtop = !mStandAlone;
        // ALLOW_WEBTOP is simply the inverse of stand-alone mode.
        intent.putExtra("ALLOW_WEBTOP", allowWebtop);
        Log.d(TAG,"sendDockServiceIntent -- ALLOW_WEBTOP : "
                + (allowWebtop ? "true" : "false"));

        // Start Service
        startService(intent);
    }

    /**
     * Reads the kernel dock switch and returns its integer state, or -1 when the file is missing
     * or its content cannot be parsed.
     */
    private int readDockState() {
        FileReader fileReader = null;
        int state = -1;

        try {
            char[] fileContents = new char[1024];

            fileReader = new FileReader("/sys/class/switch/extdock/state");
            int length = fileReader.read(fileContents, 0, 1024);
            // The read is limited to 1024 chars and trimmed before parsing, so a trailing newline
            // is accepted.
            state = Integer.valueOf(new String(fileContents, 0, length).trim());
            Log.i(TAG, "Dock State:" + state);
        } catch (FileNotFoundException fileNotFoundException) {
            Log.w(TAG, "This kernel does not have dock station support");
        } catch (Exception exception) {
            Log.e(TAG, "", exception);
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception exception) {
            }
        }
        return state;
    }

    /**
     * Runs on the handler thread for each real change in attach state.
     */
    public void handleHdmiStatus(boolean status) {
       Log.d(TAG, "handleHdmiStatus: " + status);

       // The lapdock flag is captured before parseEDID or the reset below can clear it, so a
       // detach still knows whether a lapdock monitor was present.
       boolean lapdockDetach = mLapdockDisplayAttached;
       mHdmiAttached = status;
       SystemProperties.set("sys.HdmiAttached", status ? "1" : "0");
       // The id and list are reset on every event so that a detach never keeps the old monitor's
       // data.
       mMonitorID = "";
       mResolutionList = ALL_RESOLUTIONS;

       // Attach order matters: EDID sets the lapdock flags, which decide the list; the saved
       // choice is then checked against that list, and a saved AUTO is not applied.
       if (status) {
          parseEDID();
          getMonitorResolutions();
          mWebtopResolution = FindWebtopResolution();
          if (PortalServiceJni.PORTAL_HDMI_RES_AUTO != mWebtopResolution) {
             setResolution(mWebtopResolution, false);
          }
          if (true == mLapdockDisplayAttached && !mLapdockVgaDisplayAttached) {
             setOverscan(100);
          } else {
             setOverscan(mOverscan);
          }
       }

       // In sleep mode, ignore HDMI events and let wakeup figure it out
       // NOTE: Assume transition from Trans Mobile -> Trans Docked
       // is not possible during sleep, so don't reset state
       if (mHdmiMonitorSleep) {
          Log.d(TAG, "handleHdmiStatus: Surpress HDMI event (sleeping)");
          // While asleep only an attach in docked mode does anything: it ends the sleep block,
          // cancels the 5 s hdmiCheck (what 2) and re-applies the forced resolution without a mode
          // switch.
          if (status && (1 == SystemMode)) {
             Log.d(TAG, "handleHdmiStatus: enable Display after sleep wakeup");
             /* Ignore HDMI event but make sure android
              * has control of the display if the cable is connected
              */
              mHdmiMonitorSleep = false;
              mServiceHandler.removeMessages(2);
              checkWebtopResolutionOverride();
          }
        } else {
          if (!mStandAlone) {
              // A new event supersedes any pending what-1 message and any pending debounce
              // hdmiCheck (what 3).
              mServiceHandler.removeMessages(1);
              mServiceHandler.removeMessages(3);
              if (status) {
                  // A lapdock dock starts webtop directly; a lapdock monitor without that dock
                  // type posts the Webtop action, which reaches startWT3mode through the queue.
                  // Other monitors cause no mode change here.
                  if (mDockType == 5) {
                      Log.d(TAG, "Lapdock Dock Start Webtop");
                      startWT3mode();
                  } else if (mLapdockDisplayAttached) {
                      Log.d(TAG, "Lapdock monitor detected: Start Webtop");
                      Intent intent = new Intent("android.mot.PortalService.action.Webtop");
                      Message msg = mServiceHandler.obtainMessage();
                      msg.obj = intent;
                      mServiceHandler.sendMessage(msg);
                  }
              } else {
                  // it's possible to get the HDMI detach event before
                  // the dock state has updated.  let's check now
                  // allow for detection delay from the driver, we can
                  // check the dock state.  allowing for debounce time
                  if (lapdockDetach && (5 == readDockState())) {
                      // When the dock switch still reads 5 after a lapdock detach, the native next
                      // state is set to webtop and an hdmiCheck is posted in 2.5 s; the early
                      // return skips the dock-service notice.
                      Message msg;
                      Log.d(TAG, "handleHdmiStatus: Surpress HDMI event (debounce)");
                      if (0 != mPortalServiceJni.setPortalParameter(PortalServiceJni.PORTAL_PARAM_NEXT_STATE,
                                                            PortalServiceJni.PORTAL_STATE_WEBTOP)) {
                          Log.e(TAG, "completeHdmiDetach Failed to set next state");
                      }
                      msg = mServiceHandler.obtainMessage(3);
                      Intent delayIntent = new Intent("com.android.portal.hdmiCheck");
                      msg.obj = delayIntent;
                      mServiceHandler.sendMessageDelayed(msg, 2500);
                      return;
                  } else {
                      // A real detach clears the lapdock flags before requesting Android-only
                      // mode.
                      mLapdockDisplayAttached = false;
                      mLapdockVgaDisplayAttached = false;
                      mVgaAdaptorDisplayAttached = false;
                      mNativeWebtopResolutionPresent = false;
                      mPreferredLapdockVgaResolution = PortalServiceJni.PORTAL_HDMI_RES_PC_SVGA_60HZ;
                      startAndroidOnlyMode();
                  }
        }
           // Both branches notify the dock service, which in turn stays silent while a lapdock
           // monitor is attached.
           sendDockServiceIntent();
         } else {
             Log.d(TAG, "sendDockServiceIntent, mStandAlone == true");
             sendDockServiceIntent();
         }

          // In stand-alone mode an attach calls startAndroidOnlyMode, which only logs there; a
          // detach turns mirror mode off if it is on.
          if (status) {
             if (mStandAlone) {
                startAndroidOnlyMode();
             }
          } else {
             Log.d(TAG, "HDMI Detached DOCK MODE : " + mDockType);
             if (mStandAlone && mMirrorMode) {
                stopMirrorMode();
             }
          }
       }
    }

    public void completeHdmiDetach() {
       Log.i(TAG, "completeHdmiDetach");

       // Ends any sleep block and clears the lapdock flags, then cancels both kinds of pending
       // hdmiCheck so that neither fires after the detach.
       mHdmiMonitorSleep = false;
       mLapdockDisplayAttached = false;
       mLapdockVgaDisplayAttached = false;
       mVgaAdaptorDisplayAttached = false;
       mNativeWebtopResolutionPresent = false;
       mPreferredLapdockVgaResolution = PortalServiceJni.PORTAL_HDMI_RES_PC_SVGA_60HZ;

       mServiceHandler.removeMessages(2);
       mServiceHandler.removeMessages(3);

       // Mirror is made the next native state; a failure is only logged.
       if (0 != mPortalServiceJni.setPortalParameter(PortalServiceJni.PORTAL_PARAM_NEXT_STATE,
                                                     PortalServiceJni.PORTAL_STATE_MIRROR)) {
          Log.e(TAG, "completeHdmiDetach Failed to set next state");
       }
       sendDockServiceIntent();
    }

    private void setRmResolution(int resolution) {
        // While the UCM state is detach, the sys.HdmiCable property is left unchanged.
        if (PortalServiceJni.PORTAL_STATE_DETACH != mCurrUcmState) {
            Log.d(TAG, "setRmResolution setting " + resolution);
            HdmiCableChange(resolution);
        } else {
            Log.w(TAG, "setRmResolution ignore set while hdmi detached");
        }
    }

    public void ucmEvent(int type, int value) {
       Log.d(TAG, "ucmEvent Type:" + type + " Value:" + value + " Curr:" + mCurrUcmState);
       Intent intent = null;

       // Type 0 reports a UCM state change and is ignored when the value equals the current state;
       // type 1 reports attach or detach.
       if (0 == type && value != mCurrUcmState) {
          if (PortalServiceJni.PORTAL_STATE_WEBTOP == value) {
             Log.i(TAG, "ucmEvent: Queue message to start Webtop Mode");
             intent = new Intent("android.mot.PortalService.action.Webtop");
          } else if (PortalServiceJni.PORTAL_STATE_MIRROR == value) {
                if (mMirrorMode) {
                } else {
                }
               } else if (PortalServiceJni.PORTAL_STATE_DETACH == value) {
                   // A detach while asleep or during the debounce window sets mReturnMode to 1, so
                   // the next native state below becomes webtop.
                   if (mHdmiMonitorSleep || mServiceHandler.hasMessages(3)) {
                       Log.i(TAG, "ucmEvent: Wake up in Webtop Mode");
                       mReturnMode = 1;
                   } else {
                       mReturnMode = 0;
                   }
               }

          int nextState;
          // Mode 1 selects webtop, and 2, 0 and any other value select mirror.
          switch (mReturnMode) {
          case 1:
                nextState = PortalServiceJni.PORTAL_STATE_WEBTOP;
                break;
          case 2:
                nextState = PortalServiceJni.PORTAL_STATE_MIRROR;
                break;
          default:
                nextState = PortalServiceJni.PORTAL_STATE_MIRROR;
                break;
           }
          if (0 != mPortalServiceJni.setPortalParameter(PortalServiceJni.PORTAL_PARAM_NEXT_STATE, nextState)) {
             Log.e(TAG, "ucmevent handlerL Failed to set next state");

          }
          // The new state is recorded before the Webtop action is posted, so startWT3 sees webtop
          // already current and skips its own native state set.
          mCurrUcmState = value;

          if (intent != null) {
              Log.i(TAG, "ucmEvent: Posting start event");
              this.sendPortalMessage(intent);
          }
        }
        else if (1 == type) {

           // The width and height are only logged, and only when the current state is detach.
           if (mCurrUcmState == PortalServiceJni.PORTAL_STATE_DETACH) {
            Log.i(TAG, "ucmEvent: Resolution Check width:" +
               PortalServiceJni.getPortalParameter(PortalServiceJni.PORTAL_PARAM_WIDTH) +
               " height:" + PortalServiceJni.getPortalParameter(PortalServiceJni.PORTAL_PARAM_HEIGHT));
           }
           Intent hdmiChangeIntent = new Intent("com.android.portal.hdmiStateChange");
           // Any value other than detach counts as attached; the handler then drops the intent if
           // the state did not change.
           hdmiChangeIntent.putExtra("hdmi", PortalServiceJni.PORTAL_STATE_DETACH != value);

           this.sendPortalMessage(hdmiChangeIntent);
        }
    }

    /**
     * Safe to call from any thread because it only queues a what-0 message on the service handler;
     * the Intent rides in msg.obj.
     */
    public void sendPortalMessage(Intent intent) {
           Message msg = mServiceHandler.obtainMessage();
           msg.obj = intent;
           mServiceHandler.sendMessage(msg);
    }

    private void sendWebtopSwitchIntent(boolean enablingWT) {
        Log.d(TAG, "sendWebtopSwitchIntent: enablingWT: " +
            enablingWT + " LD: " + mLapdockDisplayAttached);
        Intent intent = new Intent("com.motorola.webtop.SWITCH_MODE");
        intent.putExtra("isWebtopMode", enablingWT);

        // Entering webtop uses fixed geometry at density 160: 1366x768 with a lapdock monitor,
        // otherwise 1280x720. Leaving webtop sends the native values read at startup.
        if (true == enablingWT) {
            intent.putExtra("densityDpi", 160);

            if (true == mLapdockDisplayAttached) {
                intent.putExtra("longDimen", 1366);
                intent.putExtra("shortDimen", 768);
            } else {
                intent.putExtra("longDimen", 1280);
                intent.putExtra("shortDimen", 720);
            }
            intent.putExtra("isLapdockAttached", mLapdockDisplayAttached);
        } else {
            intent.putExtra("densityDpi", mNativeDisplayDensity);
            intent.putExtra("longDimen", mNativeDisplayLongDimen);
            intent.putExtra("shortDimen", mNativeDisplayShortDimen);
        }

        // Anything received through evbridge will
        // be processed before anyone receives a broadcast.
        if (evbridgeService != null) {
            // The evbridge service gets the intent synchronously, before any broadcast receiver
            // sees it.
            evbridgeService.handleIntent(intent);
        }

        // Sent ordered with initial result RESULT_OK and mReceiver as final receiver; any receiver
        // can cancel it by changing the result code, and only an unchanged result reaches the
        // handler.
        sendOrderedBroadcast(intent, null, mReceiver, null,
            Activity.RESULT_OK, null, null);
    }

    /**************************************************************************
     * DisplayChangeListener
     * Separate thread to monitor FB events
     *************************************************************************/
    private class DisplayChangeListener implements Runnable {
        /**
         * Records the running thread so it can be compared with mDisplayChangeThread after each
         * blocking wait.
         */
        private Thread thisThread = null;

        public void run() {
            thisThread = Thread.currentThread();

            // Each cycle blocks on the sleep file and then on the wake file, checking after each
            // wait whether it has been replaced or stopped, so a stopped listener never acts.
            while (thisThread == mDisplayChangeThread) {
                awaitDisplayChange("/sys/power/wait_for_fb_sleep");
                if (thisThread != mDisplayChangeThread) break;

                // Only a sleep in docked mode blocks HDMI events.
                if (1 == SystemMode) {
                    mHdmiMonitorSleep = true; // block display events during sleep
                    Log.i(TAG, "DisplayChangeListener enable HDMI sleep mode");
                }

                awaitDisplayChange("/sys/power/wait_for_fb_wake");
                if (thisThread != mDisplayChangeThread) break;

                // A flag still set on wake means no HDMI attach cleared it during sleep: without
                // HDMI a 5 s hdmiCheck (what 2) is posted, and with HDMI the block is simply
                // lifted.
                if (mHdmiMonitorSleep) {
                    // if still pending, then display event will not come if in
                    // intermediate mode (Trans Mobile, Trans Docked) =>
                    // must force clear of block mode
                    if (!mHdmiAttached) {
                        /* Start hdmiCheck timer on fb_wake */
                        Message msg = mServiceHandler.obtainMessage(2);
                        Intent delayIntent = new Intent("com.android.portal.hdmiCheck");
                        msg.obj = delayIntent;
                        mServiceHandler.sendMessageDelayed(msg, 5000);
                        Log.i(TAG, "DisplayChangeListener start hdmiCheck");
                    } else {
                        mHdmiMonitorSleep = false;
                        Log.i(TAG, "DisplayChangeListener clear HDMI sleep mode");
                    }
                }
            }

            Log.i(TAG, "DisplayChangeListener exit thread");
        }

        /**
         * Blocks until one character can be read from the given sysfs file.
         */
        private void awaitDisplayChange(String dispPath) {
            int c = -1;
            char[] buffer = new char[1];
            FileReader file = null;

            try
            {
                // If the file cannot be opened, stopDisplayChangeThread nulls the thread field, so
                // the identity check in run ends the loop.
                file = new FileReader(dispPath);
            }
            catch (Exception e)
            {
                Log.e(TAG, "awaitDisplayChange file reader create exception", e);
                // Device does not support required capability. Exit thread
                stopDisplayChangeThread();
                return;
            }

            // Reads are retried while they return a negative count or throw, until a character
            // arrives or this thread is no longer current.
            do
            {
                try
                {
                    c = file.read(buffer, 0, 1);
                }
                catch(Exception eRead)
                {
                    Log.i(TAG, "awaitDisplayChange file reader read exception", eRead);
                }
            }
            while (c < 0 && thisThread == mDisplayChangeThread);

            // The reader is closed after every wait, so each wait opens the file afresh.
            try
            {
                if (file != null)
                {
                   file.close();
                }
            }
            catch (Exception e) { }
        }
    }

    /**
     * Synchronized with the stop method so at most one listener thread is started.
     */
    private synchronized void startDisplayChangeThread() {
        if (null == mDisplayChangeThread) {
            mDisplayChangeThread = new Thread(new DisplayChangeListener());
            mDisplayChangeThread.start();
        }
    }

    private synchronized void stopDisplayChangeThread() {
        if (null != mDisplayChangeThread) {
            Thread tmpThread = mDisplayChangeThread;
            // The field is cleared before the interrupt, so the listener's identity checks see the
            // change whenever its blocking read returns.
            mDisplayChangeThread = null;
            tmpThread.interrupt();
        }
    }
    /**************************************************************************
     * End DisplayChangeListener
     *************************************************************************/

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
               super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
             // Every queued message carries an Intent in obj, whatever its what value.
             onHandleIntent((Intent)msg.obj);
        }
    }

    /**
     * Runs on the main thread and only forwards work to the handler queue, apart from canceling
     * desk-mode entry and dropping SWITCH_MODE results that a receiver canceled.
     */
    class PortalBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Portal onReceive: ");
            String action = intent.getAction();
            if (action != null && action.equals(UiModeManager.ACTION_ENTER_DESK_MODE)) {
                Log.d(TAG, "Canceling ACTION_ENTER_DESK_MODE");
                // Setting the result code only has an effect when desk-mode entry arrives as an
                // ordered broadcast.
                setResultCode(Activity.RESULT_CANCELED);
            } else if (action != null && action.compareTo("com.motorola.webtop.SWITCH_MODE") == 0 &&
                       getResultCode() != Activity.RESULT_OK) {
                // Also reached as the final receiver of this service's own SWITCH_MODE broadcast;
                // a changed result code means some receiver vetoed the switch.
                Log.d(TAG, "Ignoring com.motorola.webtop.SWITCH_MODE since it was canceled");
            } else {
                sendPortalMessage(intent);
            }
        }
    }

    /**
     * Binder methods run on binder threads and reach the same fields and setResolution path as the
     * handler thread.
     */
    private final IPortalService.Stub mBinder = new IPortalService.Stub() {
        public int getResolutionMode() {
            Log.d(TAG, "getResolutionMode returning:" + mWebtopResolution);
            return mWebtopResolution;
        }

        public void setResolutionMode(int mode) {
            Log.d(TAG, "setResolutionMode:" + mode);
            // User requests are saved per monitor, unlike the internal resolution overrides.
            setResolution(mode, true);
        }

        public int[] getAvailableResolutions() {
            Log.d(TAG, "getAvailableResolutions returning:" + Arrays.toString(mResolutionList));
            // Returns the current list, which changes on each HDMI attach or detach.
            return mResolutionList;
        }

        public void notify(int id, Notification notification) {
            Log.d(TAG, "Starting Foreground Status and Intent");
            // The HDMI icon is used only while attached and hw.whisper is unset or "-1"; otherwise
            // the default icon is used, and the notification is posted as a foreground one.
            if (mHdmiAttached && "-1".equals(SystemProperties.get("hw.whisper", "-1"))) {
                notification.icon = R.drawable.stat_sys_hdmi;
            } else {
                notification.icon = R.drawable.notification_icon;
            }
            startForeground(id, notification);
        }

        public void cancel(int id) {
            Log.d(TAG, "Stopping Foreground Status and Intent");
            // The id is not used; stopForeground(true) also removes the notification.
            stopForeground(true);
        }
    };
}
