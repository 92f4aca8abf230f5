/*
 * Handles incoming push messages about voicemail. It reads a new-voicemail count from the data
 * payload, shows or replaces a notification with id 0 when the count is positive, cancels it
 * otherwise, and saves the count in Preferences. Because the class extends the token service, one
 * service receives both token refreshes and messages. The saved count feeds back into
 * sendNotification, which plays a sound only when the count has risen since the previous message.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class CCBWPushMessageReceiver extends CCBWFirebaseInstanceIdService {

  private static final String TAG = "ccbw.CCBWPushMessageReceiver";

  // voice messages waiting info
  public static final String A_NewVM = "newVM";

  /**
   * Returns 0 for an empty string, a missing or "0" newVM field, or any parse failure, and
   * otherwise the field's integer value.
   */
  int getNewVMFromMWI(String mwis) {
    int newVM = 0;

    try {
      // A null argument throws here and is caught by the generic handler, so the result is 0.
      mwis = mwis.trim();
      JSONObject mwi = null;
      if (mwis != null && mwis.length() > 0) {
        mwi = new JSONObject(mwis);
      }
      if (mwi != null) {
        String newVMStr = mwi.optString(A_NewVM, null);
        if (newVMStr != null && !newVMStr.equalsIgnoreCase("0")) {
          // The payload map's string form, such as {newVM=3}, parses because the org.json parser
          // on Android accepts = as a key separator. optString gives "3" and this yields 3. A
          // non-numeric value throws and leaves 0.
          newVM = Integer.parseInt(newVMStr);
        }
      }
    } catch (JSONException e) {
      Log.d(TAG, "convertMWIToText(), JSONException parsing:" + mwis + ", e.getMessage():" + e.getMessage());
    } catch (Exception e) {
      Log.d(TAG, "convertMWIToText(), Exception parsing:" + mwis + ", e.getMessage():" + e.getMessage());
    }

    return newVM;
  }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");

        Log.d(TAG, "From: " + remoteMessage.getFrom() + ", visibility: " + VisibilityManager.getIsVisible());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // {newVM=3}
            int newVM = getNewVMFromMWI(remoteMessage.getData().toString());
            // Zero or negative counts clear the notification.
            if (newVM > 0) {
              sendNotification(newVM);
            } else {
              clearNotification();
            }

            // Saved after sendNotification so that its sound check compares against the previous
            // message's count, not this one.
            Preferences.getInstance(this).setLastNewVM(newVM);
        } else {
            Log.d(TAG, "onMessageReceived(), convertMWIToText() returned nada");
            // An empty payload clears the notification but leaves the stored count unchanged.
            clearNotification();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void clearNotification() {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Log.d(TAG, "clearNotification()");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is the id sendNotification posts under, so this removes that notification.
        notificationManager.cancel(0);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param newVM newVM
     */
    private void sendNotification(int newVM) {
      // The app-name string serves as both the channel id and the channel name.
      String channelId = getString(R.string.app_name_in_footer);
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra(A_NewVM, newVM);

      // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code 0,
      // so a tap carries the latest count.
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      String message = String.format(getString(R.string.voicemail_notification_text), newVM);
      Log.d(TAG, "sendNotification(), message: " + message);

      NotificationManager notificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // Channels exist only from Android O onward. Creating a channel again with the same id does
      // not add a second one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel(channelId,
                getString(R.string.app_name_in_footer),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the notification channel.
        channel.setDescription("MWI");
        channel.setLightColor(R.color.colorAccent);
        channel.canShowBadge();
        channel.setShowBadge(true);
        notificationManager.createNotificationChannel(channel);
      }

      if (message != null) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel is off, so the notification stays after a tap until it is cancelled, for
        // example by a later zero count.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.app_icon_statusbar)
                        .setContentTitle(getString(R.string.voicemail_notification_title))
                        .setContentText(message)
                        .setAutoCancel(false)
                        .setContentIntent(pendingIntent);
        // play the sound only when the new voicemail count has grown
        if (newVM > Preferences.getInstance(this).getLastNewVM()) notificationBuilder.setSound(defaultSoundUri);

        // Reusing id 0 replaces any earlier voicemail notification instead of stacking a new one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
      } else {
        notificationManager.cancel(0 /* ID of notification */);
      }
    }
}
