/*
 * Holds one process-wide Java front end to the native "evbridge" library, which a static
 * initializer loads when the class is first used. init must run before anything else. It stores
 * the Context, copies the bundled "evbridge" asset tree into the app's private files directory on
 * first run, and then calls n_init. Most public instance methods pass their arguments straight to
 * a matching native method. The static methods vibrate, trackpadActive and gettext reach the
 * singleton and use the stored Context to vibrate, send a broadcast or look up string resources.
 */
package com.android.portal;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Evbridge
{
    private static String LOG_TAG = "Evbridge";

    /**
     * Set only by init; _vibrate, _trackpadActive and _gettext dereference it, so calling the
     * static entry points before init throws NullPointerException.
     */
    private Context context;

    /**
     * Action of the broadcast sent by _trackpadActive, which carries a boolean "enabled" extra.
     */
    private static final String ACTION_TRACKPAD_ACTIVE = "android.mot.webtop.intent.action.TRACKPAD";

    private Evbridge()
    {
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization guarantees a single instance even under concurrent first calls.
     */
    private static class EvbridgeSingleton
    {
        public static final Evbridge INSTANCE =
            new Evbridge();
    }

    public static Evbridge getInstance()
    {
        return EvbridgeSingleton.INSTANCE;
    }

    /**
     * The order is fixed: context is stored first, and the asset copy finishes before n_init is
     * called.
     */
    public void init(Context ctx)
    {
        context = ctx;
        checkForImageFiles(ctx);
        n_init();
    }

    public void setTimeFormat(String format)
    {
        n_setTimeFormat(format);
    }

    public void setCallState(String state)
    {
        n_setCallState(state);
    }

    public void setTouchpadParams(int xmin, int xmax, int ymin, int ymax)
    {
        n_setTouchpadParams(xmin, xmax, ymin, ymax);
    }

    public void setDeviceOrientation(int val)
    {
        n_setDeviceOrientation(val);
    }

    public void hidePasswordChar()
    {
        n_hidePasswordChar();
    }

    public void run()
    {
        n_run();
    }

    /**
     * show always calls run before n_show, so every show also triggers n_run.
     */
    public void show()
    {
        Log.d(LOG_TAG, "show");
        run();
        n_show();
    }

    public void hide()
    {
        Log.d(LOG_TAG, "hide");
        n_hide();
    }

    public void clockChange()
    {
        n_clockChange();
    }

    public void setLocale(String locale)
    {
        n_setLocale(locale);
    }

    public void redraw()
    {
        n_redraw();
    }

    public void term()
    {
        n_term();
    }

    /**
     * These static entry points take no Context and always go through getInstance, so they depend
     * on init having stored one.
     */
    public static void vibrate()
    {
        getInstance()._vibrate();
    }

    public static void trackpadActive(boolean active)
    {
        getInstance()._trackpadActive(active);
    }

    public static String gettext(String key)
    {
        return getInstance()._gettext(key);
    }

    private void _vibrate()
    {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator.vibrate(long) takes milliseconds, so this is a 20 ms pulse.
        vibrator.vibrate(20);
    }

    private void _trackpadActive(boolean active)
    {
        Intent intent = new Intent(ACTION_TRACKPAD_ACTIVE);
        intent.putExtra("enabled", active);
        context.sendBroadcast(intent);
    }

    /**
     * Looks up a string resource by name in the com.android.portal package, where id 0 means no
     * such resource and the key itself is returned. The key "fmt_date" is special: its resource
     * value is used as a SimpleDateFormat pattern and the current date is returned in that format.
     * For example, a pattern of "d/M" gives the day and month of today. If formatting throws, the
     * literal "fmt_date" comes back.
     */
    private String _gettext(String key)
    {
        Resources res = context.getResources();
        int id = res.getIdentifier(key, "string", "com.android.portal");
        if (id == 0) {
            Log.i(LOG_TAG, "Cannot retrieve text id");
        } else if (key.equals("fmt_date")) {
            String fmt = res.getString(id);
            SimpleDateFormat sdf = new SimpleDateFormat(fmt);
            try {
                key = sdf.format(new Date());
            } catch (Exception e) {
                Log.i(LOG_TAG, "Error in date format '" + fmt + "'");
            }
        } else {
            key = res.getString(id);
        }
        return key;
    }


    /**
     * Checks only whether files/evbridge exists, not its contents, so a directory left over from
     * an earlier run suppresses the copy. The returned path, which ends in "/", is ignored by
     * init.
     */
    private String checkForImageFiles(Context ctx)
    {
        String private_path = ctx.getFilesDir().getAbsolutePath()+"/";
        String path = private_path + "evbridge";
        File dir = new File(path);
        if (!dir.exists()) {
            Log.i(LOG_TAG, "Private files don't exist. Copying...");
            copyAssetsDir(ctx.getAssets(), "evbridge", private_path+"evbridge");
        }
        return private_path;
    }

    /**
     * Recurses through the asset tree. An entry whose name contains a dot is copied as a file, and
     * any other entry is treated as a subdirectory. For example, "evbridge/img/a.png" is copied as
     * a file, while "evbridge/img" is recursed into. mkdir returns false when the directory
     * already exists or its parent is missing, and then nothing below it is copied. The first
     * exception abandons the rest of that directory.
     */
    private void copyAssetsDir(AssetManager assetMgr, String assetPath, String privatePath)
    {
        Log.i(LOG_TAG, "Copying assets from '"+assetPath+"' to '"+privatePath+"'");
         try {
            if (new File(privatePath).mkdir()) {
                String files[] = assetMgr.list(assetPath);
                for (String fname : files) {
                    if (fname.indexOf(".") != -1) {
                        copyAssetsFile(assetMgr, assetPath+"/"+fname, privatePath+"/"+fname);
                    } else {
                        copyAssetsDir(assetMgr, assetPath+"/"+fname, privatePath+"/"+fname);
                    }
                }
            } else {
                Log.e(LOG_TAG, "Cannot create '" + privatePath + "'");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Streams the asset in 1024-byte chunks until read stops returning a positive count. The
     * nested finally blocks close the output even when closing the input throws.
     */
    private void copyAssetsFile(AssetManager assetMgr, String assetPath, String privatePath)
    {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetMgr.open(assetPath);
            out = new FileOutputStream(new File(privatePath));

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private native void n_init();
    private native void n_hide();
    private native void n_show();
    private native void n_run();
    private native void n_set_prop(String prop, String value);
    private native void n_setTimeFormat(String format);
    private native void n_setTouchpadParams(int xslope, int xoffset, int yslope, int yoffset);
    private native void n_setDeviceOrientation(int val);
    private native void n_hidePasswordChar();
    private native void n_clockChange();
    private native void n_setLocale(String locale);
    private native void n_redraw();
    private native void n_setCallState(String state);
    private native void n_term();

    static {
        // Runs once, when the class is first initialized. A load failure is only logged, and any
        // later call to an n_ method then throws UnsatisfiedLinkError.
        String libname = "evbridge";
        Log.d(LOG_TAG, "Trying to load " + libname);
        try {
            System.loadLibrary(libname);
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "Could not load " + libname);
        }
    }
}
