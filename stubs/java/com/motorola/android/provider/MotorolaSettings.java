/*
 * Stand-in for the phone's own settings provider (a host part): only the members PortalService
 * calls. Its values live in the device's settings store, Settings.System here.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

public final class MotorolaSettings {
    private static final String AUTHORITY = "com.motorola.android.providers.settings";

    public static Uri getUriFor(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /** The stored value, or def where it is unset or not a number. */
    public static int getInt(ContentResolver cr, String name, int def) {
        return Settings.System.getInt(cr, name, def);
    }
}
