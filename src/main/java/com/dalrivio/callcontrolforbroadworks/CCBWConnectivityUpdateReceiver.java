/*
 * Turns a connectivity broadcast into one of two app-level broadcasts, RECONNECT or NO_INTERNET,
 * depending on the active network. The system CONNECTIVITY_CHANGE action is dropped first, so only
 * the custom action leads to any work. RECONNECT goes out only when the network is connected, the
 * user is signed in and the XSIEvents instance reports it is not connected. With no active network
 * NO_INTERNET goes out, and a network that is present but not connected sends nothing.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

public class CCBWConnectivityUpdateReceiver extends BroadcastReceiver {
    public static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.dalrivio.callcontrolforbroadworks.CONNECTIVITY_CHANGE_LOLLIPOP";
    public static final String RECONNECT = "RECONNECT";
    public static final String NO_INTERNET = "NO_INTERNET";

    private static final String TAG = "ccbw.CCBWConnectivityUpdateReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // the platform CONNECTIVITY_CHANGE broadcast is ignored
        if (intent != null && intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
            Log.d(TAG, "onReceive() - ignoring - sdk is " + Build.VERSION.SDK_INT + " and intent is " + intent.toString());
            return;
        }

        ConnectivityManager connectivityManager = null;
        if (context != null) {
            connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo networkInfo = null;
        // The active network is queried twice. A null manager or a null result leaves networkInfo
        // null, which leads to the NO_INTERNET branch.
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (networkInfo != null) {
            Log.d(TAG, "onReceive() - getActiveNetworkInfo(): " + networkInfo.toString());
            Log.d(TAG, "onReceive() - networkInfo.isConnected(): " + networkInfo.isConnected() + ", XSIEvents.isConnected: " + XSIEvents.getInstance(context).isConnected() + ", isSignedIn(): " + Preferences.getInstance(context).isSignedIn());
            if (networkInfo.isConnected() && Preferences.getInstance(context).isSignedIn() && !XSIEvents.getInstance(context).isConnected()) {
                Log.d(TAG, "onReceive() - we have internet and should be signed in - doing a XSIEvents reconnect now...");

                // The broadcast carries only the action, with no extras and no explicit target, so
                // any receiver registered for RECONNECT handles it.
                Intent intent1 = new Intent();
                intent1.setAction(RECONNECT);
                context.sendBroadcast(intent1);
            }
        } else {
            Log.d(TAG, "onReceive() - no networkInfo - signing out");

            Intent intent1 = new Intent();
            intent1.setAction(NO_INTERNET);
            context.sendBroadcast(intent1);
        }
    }
}
