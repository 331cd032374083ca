/*
 * Tests EvbridgeService, the service that boot creates and binds. Entering webtop shows its
 * screen, registers the orientation listener and handles time ticks; leaving webtop undoes both.
 * Assertions count the log lines of handleIntent, built by handled with the service instance in
 * them, so only the current instance's lines match. Sensor events and settings changes are
 * injected through shadows and followed by settle so the service's handlers run them.
 */
package com.android.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EvbridgeTest extends PortalBase {
    static final String ORIENTATION = "com.motorola.intent.action.ORIENTATION_CHANGED";

    static String handled(String action) {
        // The instance's string is part of the expected line, so after evbridge is replaced the
        // old instance's lines no longer match.
        return "handleIntent() " + action + " handled by " + PortalStart.evbridge;
    }

    SensorManager sensors() {
        return (SensorManager) PortalStart.evbridge.getSystemService(Context.SENSOR_SERVICE);
    }

    @Test
    public void webtopShowsTheScreenWithClockAndAccelerometerUntilAndroidOnly() throws Exception {
        boot();
        webtop();
        assertTrue(logged("Evbridge", "show"));
        assertTrue(logged("EvbridgeService", handled(Intent.ACTION_TIME_TICK)));
        // The listener is a single shared instance, so getInstance names the one that was
        // registered.
        assertTrue(shadowOf(sensors()).hasListener(EvbridgeService.OrientationListener.getInstance()));

        service("android.mot.PortalService.action.Android");
        assertTrue(logged("Evbridge", "hide"));
        assertFalse(shadowOf(sensors()).hasListener(EvbridgeService.OrientationListener.getInstance()));
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Only the tick handled while in webtop is counted; the tick sent after leaving is not
        // handled.
        assertEquals(1, count("EvbridgeService", handled(Intent.ACTION_TIME_TICK)));
    }

    @Test
    public void accelerometerTurnsTheScreenWithHysteresis() throws Exception {
        boot();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        webtop();

        tilt(accelerometer, -3, 1); // from unknown the dominant axis decides
        // From unknown, |x| = 3 beats |y| = 1, giving rotation 3.
        assertEquals("onSensorChanged rotation = 3", last("OrientationListener", "onSensorChanged"));
        tilt(accelerometer, 6, 6); // under 8 on both axes: kept
        assertEquals("onSensorChanged rotation = 3", last("OrientationListener", "onSensorChanged"));
        tilt(accelerometer, 9, 9); // y before x
        assertEquals("onSensorChanged rotation = 0", last("OrientationListener", "onSensorChanged"));
        // Only the two changes of rotation, unknown to 3 and 3 to 0, send the orientation intent;
        // the kept sample sends none.
        assertEquals(2, count("EvbridgeService", handled(ORIENTATION)));
    }

    void tilt(Sensor accelerometer, float x, float y) throws InterruptedException {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, 0}).setTimestamp(1).build());
        PortalStart.settle();
    }

    @Test
    public void timeFormatSettingReachesTheScreen() throws Exception {
        boot();
        ContentResolver cr = app.getContentResolver();
        Settings.System.putString(cr, "time_12_24", "24");
        // Observers run only on notifyChange, called here after the write.
        cr.notifyChange(Settings.System.getUriFor("time_12_24"), null);
        // The main looper runs the observer callback first, then settle runs what it posted to the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        PortalStart.settle();
        assertTrue(logged("EvbridgeService", handled("time_12_24")));
    }

    @Test
    public void initCopiesTheAssetsOnceAndDestroyEndsIt() throws Exception {
        boot();
        // The locale broadcast makes the service copy its assets, compared byte for byte below.
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        byte[] asset = app.getAssets().open("evbridge/trackpad.png").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(new File(app.getFilesDir(), "evbridge/trackpad.png").toPath()));

        EvbridgeService destroyed = PortalStart.evbridge;
        // The reference is kept so the destroyed instance can be called below; after onDestroy the
        // next locale broadcast is not handled, leaving the count at 1.
        destroyed.onDestroy();
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(1, count("EvbridgeService", handled(Intent.ACTION_LOCALE_CHANGED)));

        // A call on the destroyed instance is logged as "not initialized yet" instead of handled.
        destroyed.handleIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)); // came just before destroy
        PortalStart.settle();
        assertEquals(1, count("EvbridgeService", "not initialized yet"));

        // A fresh, unbound instance also logs "not initialized yet" for its first locale
        // broadcast.
        PortalStart.evbridge = Robolectric.buildService(EvbridgeService.class).create().get();
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(2, count("EvbridgeService", "not initialized yet"));
        // The copy runs once across both instances, because the files from the first copy remain
        // in the files directory.
        assertEquals(1, count("Evbridge", "Private files don't exist. Copying..."));
    }

    @Test
    public void theScreenGetsTextsAndVibrates() throws Exception {
        boot();
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));

        // The expected text uses the same format resource and the current date.
        String date = new SimpleDateFormat(app.getString(R.string.fmt_date)).format(new Date());
        assertEquals(date, Evbridge.gettext("fmt_date"));
        assertEquals("Portal", Evbridge.gettext("app_name"));
        // An unknown name comes back as itself.
        assertEquals("no_such_text", Evbridge.gettext("no_such_text"));

        Evbridge.vibrate();
        Vibrator vibrator = (Vibrator) PortalStart.evbridge.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
    }
}
