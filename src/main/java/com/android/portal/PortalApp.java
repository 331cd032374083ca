/*
 * Schedules a start of PortalService 200 ms after the application is created, posting it through a
 * Handler on the thread that runs onCreate.
 */
package com.android.portal;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class PortalApp extends Application {
    final String TAG = "PortalApp";

    private Handler mHandler = null;

    private Runnable mTriggerPortalService = null;

    public PortalApp() {
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        mTriggerPortalService = new Runnable() {
            public void run() {
                Intent intent = new Intent();
                intent.setClass(PortalApp.this, PortalService.class);
                startService(intent);
            }
        };

        mHandler = new Handler();
        // The 200 ms delay means the start runs after onCreate has returned.
        mHandler.postDelayed(mTriggerPortalService, 200);
    }
}
