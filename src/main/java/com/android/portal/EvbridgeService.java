/*
 * Turns system broadcasts, a system-setting change and accelerometer readings into calls on the
 * Evbridge singleton. Each source wraps its event in an Intent and passes it to handleIntent.
 * handleIntent starts a thread that locks the service, initializes Evbridge on the first event,
 * and tries a chain of per-action handlers until one claims the action. The mode-switch action is
 * the one that shows or hides the native side, starting or stopping the minute tick and the
 * orientation listener with it. onDestroy sets destroyed and calls term under the same lock, so
 * threads that run afterwards do nothing.
 */
package com.android.portal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class EvbridgeService extends Service
{

    /**
     * Created in registerObservers on the thread running onCreate; content-observer callbacks are
     * delivered through it.
     */
    private Handler handler;

    private ContentObserver time_fmt_observer;

    private IntentReceiver intent_receiver;

    private IntentReceiver tick_intent_receiver;

    /**
     * Guarded by the service's monitor; checkInit sets it and onDestroy clears it after term.
     */
    private boolean initialized = false;

    /**
     * Once set, handler threads that have not yet taken the lock return without touching Evbridge.
     */
    private boolean destroyed = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerObservers();
    }

    /**
     * Each bind gets a new binder holding only a weak reference to this service.
     */
    public IBinder onBind(Intent intent)
    {
        return new EvbridgeServiceBinder(this);
    }

    @Override
    public void onDestroy()
    {
        // Takes the same lock as the handler threads, so term never runs in the middle of a
        // handler, and no handler runs after it.
        synchronized (this)
        {
            destroyed = true;
            if (initialized)
            {
                Evbridge.getInstance().term();
                initialized = false;
            }
        }
        unregisterObservers();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleIntent(intent);
        // START_STICKY makes the system restart a killed service and call this with a null intent,
        // which handleIntent drops.
        return START_STICKY;
    }

    /**
     * Runs only inside the lock taken in handleIntent. On the first event it initializes Evbridge
     * and pushes the current orientation and default locale. Until the accelerometer reports, that
     * orientation is ROTATION_90.
     */
    private void checkInit()
    {
        if (!initialized)
        {
            Log.i("EvbridgeService", "not initialized yet");

            Evbridge.getInstance().init(this);
            updateDeviceOrientation();
            updateInputConfiguration();
            String locale = Locale.getDefault().toString();
            Evbridge.getInstance().setLocale(locale);
            Log.i("EvbridgeService", "initialized");
            initialized = true;
        }
    }

    /**
     * Returns at once; the work runs on a new thread per intent. The threads are serialized by the
     * service lock, but the order in which they win the lock is not guaranteed to match the order
     * of calls.
     */
    public void handleIntent(final Intent intent)
    {
        if (intent == null || intent.getAction() == null)
        {
            return;
        }
        Log.d("EvbridgeService", "handleIntent() " + intent.getAction() + " handled by " + this);
        new Thread(new Runnable()
        {
            public void run()
            {
                synchronized (EvbridgeService.this)
                {
                    if (destroyed)
                    {
                        return;
                    }
                    checkInit();

                    // Each predicate checks for its own action and performs the update itself, so
                    // the branches are empty. The first match stops the chain, and since no two
                    // predicates share an action, their order only affects how many checks run.
                    if (webtopSwitch(intent))
                    {
                    }
                    else if (orientationEvent(intent))
                    {
                    }
                    else if (timeFormatEvent(intent))
                    {
                    }
                    else if (timeChangeEvent(intent))
                    {
                    }
                    else if (redrawEvent(intent))
                    {
                    }
                    else if (callStateEvent(intent))
                    {
                    }
                    else if (localeChangeEvent(intent))
                    {
                    }
                    else if (configurationChangeEvent(intent))
                    {
                    }
                    else if (passwordEvent(intent))
                    {
                    }
                    else
                    {
                        Log.i("EvbridgeService", "handleIntent(): no handler for " + intent.getAction());
                    }
                }
            }
        }).start();
    }

    /**
     * Shows only when the webtop extra is true and the lapdock extra is false. Any other
     * combination hides, including missing extras, which default to false. For example,
     * webtop=true with lapdock=true takes the hide path.
     */
    private boolean webtopSwitch(Intent intent)
    {
        if (intent.getAction().equals("com.motorola.webtop.SWITCH_MODE"))
        {
            boolean webtop = intent.getBooleanExtra("isWebtopMode", false);
            boolean lapdock = intent.getBooleanExtra("isLapdockAttached", false);
            if (webtop && !lapdock)
            {
                registerTickObserver();
                Evbridge.getInstance().show();
                OrientationListener.getInstance().start(this);
            }
            else
            {
                unregisterTickObserver();
                Evbridge.getInstance().hide();
                OrientationListener.getInstance().stop();
            }
            return true;
        }
        return false;
    }

    private boolean orientationEvent(Intent intent)
    {
        if (intent.getAction().equals("com.motorola.intent.action.ORIENTATION_CHANGED"))
        {
            // A missing "value" extra is forwarded as -1.
            int value = intent.getIntExtra("value", -1);
            Evbridge.getInstance().setDeviceOrientation(value);
            return true;
        }
        return false;
    }

    private boolean timeFormatEvent(Intent intent)
    {
        // The action here is the setting name itself, as produced by SystemSettingContentObserver.
        // A null value is still treated as handled, but nothing is forwarded.
        if (intent.getAction().equals(Settings.System.TIME_12_24))
        {
            String value = intent.getStringExtra("value");
            if (value != null)
            {
                Evbridge.getInstance().setTimeFormat(value);
            }
            return true;
        }
        return false;
    }

    private boolean timeChangeEvent(Intent intent)
    {
        // TIME_TICK arrives only while tick_intent_receiver is registered in webtop mode; the
        // other three actions come through intent_receiver.
        if (intent.getAction().equals(Intent.ACTION_TIME_TICK) ||
            intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
            intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) ||
            intent.getAction().equals(Intent.ACTION_DATE_CHANGED))
        {
            Evbridge.getInstance().clockChange();
            return true;
        }
        return false;
    }

    private boolean redrawEvent(Intent intent)
    {
        if (intent.getAction().equals("android.mot.webtop.intent.action.TRACKPAD_REDRAW"))
        {
            Evbridge.getInstance().redraw();
            return true;
        }
        return false;
    }

    private boolean callStateEvent(Intent intent)
    {
        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        {
            String value = intent.getStringExtra("state");
            // A missing state extra is consumed without calling Evbridge.
            if (value != null)
            {
                Evbridge.getInstance().setCallState(value);
            }
            return true;
        }
        return false;
    }

    private boolean localeChangeEvent(Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED))
        {
            // The locale is read from this process's default, not from the intent.
            String locale = Locale.getDefault().toString();
            Evbridge.getInstance().setLocale(locale);
            return true;
        }
        return false;
    }

    private boolean configurationChangeEvent(Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED))
        {
            updateInputConfiguration();
            return true;
        }
        return false;
    }

    private boolean passwordEvent(Intent intent)
    {
        if (intent.getAction().equals("com.motorola.internal.intent.action.MOTO_PASSWD_HIDE_CHAR"))
        {
            Evbridge.getInstance().hidePasswordChar();
            return true;
        }
        return false;
    }


    private void updateDeviceOrientation()
    {
        // Falls back to ROTATION_90 when no accelerometer reading has been seen.
        Evbridge.getInstance().setDeviceOrientation(OrientationListener.getInstance().getRotation());
    }

    private void updateInputConfiguration()
    {
        // FIXME
        // not used yet
    }

    /**
     * Called from onCreate, so the Handler binds to that thread's looper. The observer watches
     * only the TIME_12_24 URI, without descendants. The receiver filter leaves out TIME_TICK,
     * which registerTickObserver adds separately. Orientation intents come from
     * OrientationListener and not from any registered receiver.
     */
    private void registerObservers()
    {
        handler = new Handler();

        ContentResolver cr = getContentResolver();

        time_fmt_observer = new SystemSettingContentObserver(handler, this, Settings.System.TIME_12_24);
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24), false,
                                   time_fmt_observer);

        intent_receiver = new IntentReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction("com.motorola.internal.intent.action.MOTO_PASSWD_HIDE_CHAR");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(intent_receiver, filter);
    }

    private void unregisterObservers()
    {
        getContentResolver().unregisterContentObserver(time_fmt_observer);

        unregisterReceiver(intent_receiver);

        // The accelerometer and the minute tick are released even if webtop mode never switched
        // off.
        OrientationListener.getInstance().stop();
        unregisterTickObserver();

        // Clearing the references lets the observer, receiver and handler be collected after the
        // service is gone.
        time_fmt_observer = null;
        intent_receiver = null;
        handler = null;
    }

    /**
     * Holds the service weakly, so a client keeping the binder does not keep the service alive,
     * and getService can return null once the service is collected.
     */
    public static class EvbridgeServiceBinder extends Binder
    {
        private WeakReference<EvbridgeService> mService;

        public EvbridgeServiceBinder(EvbridgeService service) {
            mService = new WeakReference<EvbridgeService>(service);
        }
        
        EvbridgeService getService() {
            return mService.get();
        }
    }

    /**
     * The null check makes repeated calls harmless. The synthetic TICK refreshes the clock at once
     * instead of waiting for the next minute. When this is called from a handler thread that
     * already holds the service lock, the thread spawned by that TICK waits until the current
     * handler finishes.
     */
    private void registerTickObserver()
    {
        if (tick_intent_receiver == null)
        {
            tick_intent_receiver = new IntentReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            registerReceiver(tick_intent_receiver, filter);

            Intent intent = new Intent(Intent.ACTION_TIME_TICK);
            tick_intent_receiver.onReceive(this, intent);
        }
    }

    /**
     * Safe to call when not registered; unregisterObservers relies on this.
     */
    private void unregisterTickObserver()
    {
        if (tick_intent_receiver != null)
        {
            unregisterReceiver(tick_intent_receiver);
            tick_intent_receiver = null;
        }
    }

    /**
     * Runs on the main thread and only forwards to handleIntent, which starts a thread, so
     * onReceive returns quickly.
     */
    static class IntentReceiver extends BroadcastReceiver
    {
        private EvbridgeService service;

        public IntentReceiver(EvbridgeService srv)
        {
            service = srv;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (service != null)
            {
                service.handleIntent(intent);
            }
        }
    }

    /**
     * Converts a change of the watched setting into an Intent whose action is the setting name,
     * with the setting's current value in "value". The value is null when the setting is unset,
     * and timeFormatEvent then drops it.
     */
    class SystemSettingContentObserver extends ContentObserver
    {
        private EvbridgeService service;
        private String setting;

        public SystemSettingContentObserver(Handler hnd, EvbridgeService srv, String setting)
        {
            super(hnd);
            service = srv;
            this.setting = setting;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            String value = Settings.System.getString(service.getContentResolver(), setting);
            Intent intent = new Intent(setting);
            intent.putExtra("value", value);
            service.handleIntent(intent);
        }
    }

    /**
     * One listener per process. service is non-null exactly while it is registered with the
     * accelerometer. Every method that touches rotation or service is synchronized on the
     * listener.
     */
    static class OrientationListener implements SensorEventListener
    {
        private static String TAG = "OrientationListener";

        private static int DEFAULT_ROTATION = Surface.ROTATION_90;
        private static int UNKNOWN_ROTATION = -1;

        private int rotation = UNKNOWN_ROTATION;
        private EvbridgeService service;

        private OrientationListener()
        {
        }

        private static class OrientationListenerSingleton
        {
            public static final OrientationListener INSTANCE =
                new OrientationListener();
        }

        public static OrientationListener getInstance()
        {
            return OrientationListenerSingleton.INSTANCE;
        }

        /**
         * Does nothing if already started. On a failed registration it unregisters and clears
         * service so a later start can retry. rotation is reset so the first reading takes the
         * unconditional branch of computeRotation.
         */
        public synchronized void start(EvbridgeService srv)
        {
            if (service == null)
            {
                service = srv;
                SensorManager sm = (SensorManager) srv.getSystemService(Context.SENSOR_SERVICE);
                Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                boolean supported = sm.registerListener(this, accel,
                                                        SensorManager.SENSOR_DELAY_NORMAL);
                if (supported)
                {
                    rotation = UNKNOWN_ROTATION;
                    Log.i(TAG, "start(): Registered to accelerometer ");
                }
                else
                {
                    sm.unregisterListener(this);
                    service = null;
                }
            }
        }

        /**
         * Needs the stored service to reach SensorManager, so service is cleared only after
         * unregistering.
         */
        public synchronized void stop()
        {
            if (service != null)
            {
                SensorManager sm = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
                sm.unregisterListener(this);
                service = null;
                Log.i(TAG, "stop(): Accelerometer released ");
            }
        }


        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        /**
         * Forwards only readings that change the rotation, as an ORIENTATION_CHANGED intent
         * through the same handleIntent path as broadcasts.
         */
        public synchronized void onSensorChanged(SensorEvent event)
        {
            if (service != null && computeRotation(event.values[0], event.values[1]))
            {
                Intent intent = new Intent("com.motorola.intent.action.ORIENTATION_CHANGED");
                intent.putExtra("value", rotation);
                service.handleIntent(intent);
                Log.i(TAG, "onSensorChanged rotation = " + rotation);
            }
        }

        public synchronized int getRotation()
        {
            return rotation != UNKNOWN_ROTATION ? rotation : DEFAULT_ROTATION;
        }

        /**
         * The first reading after start always picks a rotation from the axis with the larger
         * magnitude. For example, x=3 and y=-5 gives |y| > |x| with y < 0, so ROTATION_180. Later
         * readings change the rotation only when y, then x, passes +8 or -8; otherwise the
         * previous value stays. So x=9, y=2 gives ROTATION_90 and returns true if that differs,
         * while x=6, y=6 keeps the old value and returns false.
         */
        private boolean computeRotation(float x, float y)
        {
            int prev_rotation = rotation;

            if (rotation != UNKNOWN_ROTATION)
            {
                if (y > 8)
                    rotation = Surface.ROTATION_0;
                else if (y < -8)
                    rotation = Surface.ROTATION_180;
                else if (x > 8)
                    rotation = Surface.ROTATION_90;
                else if (x < -8)
                    rotation = Surface.ROTATION_270;
            }
            else
            {
                if (Math.abs(x) > Math.abs(y))
                {
                    if (x > 0)
                        rotation = Surface.ROTATION_90;
                    else
                        rotation = Surface.ROTATION_270;
                }
                else
                {
                    if (y > 0)
                        rotation = Surface.ROTATION_0;
                    else
                        rotation = Surface.ROTATION_180;
                }
            }

            return rotation != prev_rotation;
        }
    }
}
