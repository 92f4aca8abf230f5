/*
 * Writes Mobility settings in two steps in the background. First it writes the "BroadWorks
 * Mobility" service. Only when that returns null does it write "BroadWorksMobilityMobileIdentity".
 * The last result is returned, and the arguments are ignored.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsWriteMobilityTask extends AsyncTask<String, Void, String>           // Input/Progress/Output types
{
    String TAG              = "ccbw.XSIActionsWriteMobilityTask";
    String mService         = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(String[] args)
    {
        String result;

        // set mService
        mService = "BroadWorks Mobility";

        Log.d(TAG, "doInBackground(), calling writeSettingsFor(" + mService + ")");

        result = XSIActionRequest.getInstance().writeSettingsFor(mService);

        if (result == null)
        {
            // mService is overwritten here, so the onPostExecute log names whichever write
            // produced the returned result.
            mService = "BroadWorksMobilityMobileIdentity";
            result = XSIActionRequest.getInstance().writeSettingsFor(mService);
        }

        return result;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(String result)
    {
        Log.d(TAG, "onPostExecute(), result for writeSettingsFor(" + mService + "): " + result);
    }
}
