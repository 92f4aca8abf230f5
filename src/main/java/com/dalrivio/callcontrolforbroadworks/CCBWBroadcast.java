/*
 * Shared names and helpers for messaging inside the app. Senders and receivers agree on action
 * names, extra keys and event-type values defined here. sendBroadcast builds an intent from these
 * and sends it only to this app's package. setNotification posts or clears a persistent,
 * low-priority status notification.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class CCBWBroadcast {

    public static final String kSource = "kSource";
    /**
     * CCBWActivity registers for this action and acts only on kEventType_callUpdate events carried
     * on it.
     */
    public static final String kFromXSIEvents = "BroadcastFromXSIEvents";
    public static final String kFromBlueCloud = "BroadcastFromBlueCloud";
    public static final String kFromBroadWorks = "BroadcastFromBroadWorks";
    public static final String kFromXSIActions = "BroadcastFromXSIActions";
    public static final String kFromMain = "BroadcastFromMain";
    public static final String kFromCalls = "BroadcastFromCalls";
    public static final String kFromONEAppService = "FromONEAppService";
    public static final String kFromContactsUtil = "FromContactsUtil";

    /**
     * Extra keys: kUserId, kEventData and kEventType are read by receivers with getStringExtra,
     * and kError carries the status text when it is not OK.
     */
    public static final String kUserId = "userId";
    public static final String kEventData = "eventData";
    public static final String kEventType = "EventType";
    public static final String kError = "error";


    public static final String kEventType_get = "get";
    public static final String kEventType_putCompleted = "kEventType_putCompleted";
    public static final String kEventType_cc = "kEventType_cc";
    public static final String kEventType_callUpdate = "kEventType_callUpdate";
    public static final String kEventType_disconnected = "kEventType_disconnected";
    public static final String kEventType_presence = "kEventType_presence";
    public static final String kEventType_hookStatus = "kEventType_hookStatus";
    public static final String kEventType_registerForPush = "registerForPush";
    public static final String kEventType_unregisterForPush= "unregisterForPush";

    public static final String kEventType_MEXupdated = "MEXupdated";
    public static final String kEventType_CallLogUpdated = "CallLogUpdated";
    public static final String kEventType_PhoneContactsUpdated = "PhoneContactsUpdated";
    public static final String kEventType_ONEAppConfig_update = "ONEAppConfig_update";



    /**
     * Each null argument simply leaves its extra out, so receivers must allow for missing extras.
     */
    public static void sendBroadcast(Context context, String TAG, String broadcast, String kEventType, String userId, String eventData, String statusMessage) {
        Log.d(TAG, "sendBroadcast(), event: " + kEventType + ", userId: " + userId + ", data: " + eventData + ", error: " + statusMessage);
        Intent bIntent = new Intent();
        bIntent.setAction(broadcast );

        if (kEventType != null) {
            bIntent.putExtra(CCBWBroadcast.kEventType, kEventType);
        }
        if (eventData != null) {
            bIntent.putExtra(CCBWBroadcast.kEventData, eventData);
        }

        // let's set userId if we have it
        if (userId != null) {
            bIntent.putExtra(CCBWBroadcast.kUserId, userId);
        }

        // let's attach found error to broadcast if there is one
        if (statusMessage!=null && statusMessage.length() > 0 && statusMessage.equals("OK")== false) {
            bIntent.putExtra(CCBWBroadcast.kError, statusMessage);
        }

        // setPackage sends the intent only to this app, which is what lets receivers registered as
        // not exported get it. With no context given, the application context from MainActivity is
        // used.
        if (context != null) {
            bIntent.setPackage(context.getPackageName());
            context.sendBroadcast(bIntent);
        }
        else {
            Context appContext = MainActivity.getAppContext();
            bIntent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(bIntent);
        }
    }


    /**
     * A non-null message posts or replaces the notification under notificationID; a null message
     * cancels it.
     */
    public static void setNotification(String TAG, Context context, String title, String message, int notificationID ) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(ns);

        if (message != null) {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses the same
            // PendingIntent, which opens MainActivity on top of a cleared stack.
            PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d(TAG, "setNotification(), setting " + title + ", " + message);

            String NOTIFICATION_CHANNEL_ID = "no dots in this channel";

            Log.d(TAG, "setNotification() Build.VERSION.SDK ="+Build.VERSION.RELEASE + "("+Build.VERSION.SDK_INT + ")" );
            Log.d(TAG, "setNotification() android.os.Build.VERSION_CODES.O="+Build.VERSION_CODES.O ); //  21 is LOLIPOP   26 is OREO

            NotificationCompat.Builder builder;
            // From Android O a channel is required. The channel is created on every call with the
            // same id, and its importance is low and its sound removed, so the notification is
            // silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "setNotification() using a NotificationChannel" );

                String Description = title;
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, Description, importance);
                mChannel.setSound(null, null);
                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                mNotificationManager.createNotificationChannel(mChannel);
                builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            }
            else {
                builder = new NotificationCompat.Builder(context.getApplicationContext());
            }

            builder.setAutoCancel(false)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setContentTitle(title)
                    .setContentText(message);

            Log.d(TAG, "setNotification() SDK_INT " + Build.VERSION.SDK_INT + " is >= LOLLIPOP (" + Build.VERSION_CODES.LOLLIPOP + ")" );
            builder.setSmallIcon(R.drawable.ic_action_dnd);
            builder.setColor(context.getResources().getColor(R.color.colorPrimary));

            Notification note = builder.build();
            // Clearing defaults removes default sound, vibration and lights. FLAG_NO_CLEAR keeps
            // it through "clear all", and setAutoCancel(false) keeps it after a tap, so only the
            // null-message branch removes it.
            note.defaults = 0;
            note.flags |= Notification.FLAG_NO_CLEAR;
            mNotificationManager.notify( notificationID, note );
        } else {
            mNotificationManager.cancel( notificationID );
            Log.d(TAG, "setNotification(), clearing " + title + ", " + message);
        }
    }

}
