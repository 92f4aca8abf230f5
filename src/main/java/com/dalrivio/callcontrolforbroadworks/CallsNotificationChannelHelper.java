package com.dalrivio.callcontrolforbroadworks;

import android.app.NotificationChannel;

/*
This implementation is for API level 26 and above
 */
public final class CallsNotificationChannelHelper {

    public static void init() {

    }

    /**
     * Requires API level 26 or above, where NotificationChannel exists.
     */
    public static NotificationChannel create(String idStr, CharSequence name, int important) {
        return new NotificationChannel(idStr, name, important);
    }
}
