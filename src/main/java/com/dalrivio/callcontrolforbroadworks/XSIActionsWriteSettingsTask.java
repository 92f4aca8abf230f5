/*
 * Writes settings for one service in the background. The service name comes from args[0] and is
 * passed to XSIActionRequest.writeSettingsFor. The returned string becomes the task result, which
 * onPostExecute logs with the service name.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsWriteSettingsTask extends AsyncTask<String, Void, String>           // Input/Progress/Output types
{
    String TAG              = "ccbw.XSIActionsWriteSettingsTask";
    /**
     * Set in doInBackground so onPostExecute can name the service in its log line.
     */
    String mService         = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(String[] args)
    {
        String result;

        // parse args, set mService
        mService = args[0];

        Log.d(TAG, "doInBackground(), calling writeSettingsFor(" + mService + ")");

        result = XSIActionRequest.getInstance().writeSettingsFor(mService);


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
