/*
 * Relays every broadcast it receives, including boot completed, to PortalService as a copy of the
 * original intent.
 */
package com.android.portal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PortalReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.i("PortalReceiver", "onReceive() action"+action); 

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i("PortalReceiver", "onReceive BOOT COMPLETED");
        }

        // The clone keeps the action, data and extras; setClass only turns the copy into an
        // explicit intent for PortalService.
        Intent serviceIntent = (Intent)intent.clone();
        serviceIntent.setClass(context, PortalService.class);
        context.startService(serviceIntent);
    }
}
