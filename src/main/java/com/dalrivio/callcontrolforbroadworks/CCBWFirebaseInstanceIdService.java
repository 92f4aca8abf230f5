/*
 * Reacts to a new messaging token. If push is supported, enabled and a token is already stored, it
 * first unregisters with BroadWorks. It then stores the new token and registers again when push is
 * supported and enabled.
 */
package com.dalrivio.callcontrolforbroadworks;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;

public class CCBWFirebaseInstanceIdService extends FirebaseMessagingService {
  private static final String TAG = "ccbw.FirebaseInstanceIdService";

  @Override
  public void onNewToken(String token) {
    Log.d(TAG, "Refreshed token (for push)");

    if (Preferences.getInstance(this).havePushNotificationSupport() && Preferences.getInstance(this).getUsePushNotifications() && Preferences.getInstance(this).getDeviceTokenForPushNotifications() != null) {
      // TODO - is this unregister necessary?
      BroadWorks.getInstance(this).unregisterForPush(null);
    }

    // The new token is stored only after the unregister call has been made.
    Preferences.getInstance().setDeviceTokenForPushNotifications(token);

    if (Preferences.getInstance(this).havePushNotificationSupport() && Preferences.getInstance(this).getUsePushNotifications()) {
      BroadWorks.getInstance(this).registerForPush(null);
    }
  }
}
