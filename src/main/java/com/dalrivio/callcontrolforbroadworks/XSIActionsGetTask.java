/*
 * Reads settings for one service in the background and returns the string from XSIActionRequest.
 * doInBackground takes the service name from args[0]. "BroadWorksAnywhereLocation" is the special
 * case: it also needs a location URI in args[1] and calls getAnywhereLocation. Every other name
 * goes to getSettingsFor. onPostExecute repeats the same branch on mService, so both methods log
 * under the matching call.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsGetTask extends AsyncTask<String, Void, String>           // Input/Progress/Output types
{
    String TAG              = "ccbw.XSIActionsGetTask";
    String mService         = null;
    String mLocationUri     = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(String[] args)
    {
        String result;

        // parse args, set mService
        mService = args[0];

        Log.d(TAG, "doInBackground(), calling getSettingsFor(" + mService + ")");
        // Calling equals on mService means args[0] must not be null.
        if (mService.equals("BroadWorksAnywhereLocation"))
        {
            mLocationUri = args[1];
            result = XSIActionRequest.getInstance().getAnywhereLocation(mLocationUri);
            Log.d(TAG, "doInBackground(), getAnywhereLocation(" + mLocationUri + ") returned: " + result);
        }
        else
        {
            result = XSIActionRequest.getInstance().getSettingsFor(mService);
        }

        return result;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(String result)
    {
        if (mService.equals("BroadWorksAnywhereLocation"))
            Log.d(TAG, "onPostExecute(), getAnywhereLocation(" + mLocationUri + ") returned: " + result);
        else
            Log.d(TAG, "onPostExecute(), result for getSettingsFor(" + mService + "): " + result);
    }
}
