/*
 * Writes the Personal Assistant assigned call-to numbers in the background with
 * XSIActionRequest.writePAAssignedCallToNumbers. The arguments are ignored, and the returned
 * string is logged by onPostExecute.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsWritePAAssignedCallToNumbersTask extends AsyncTask<String, Void, String>           // Input/Progress/Output types
{
    String TAG                  = "ccbw.XSIActionsWritePAAssignedCallToNumbersTask";

    String mExclusionName       = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(String[] arg)
    {
        String  retVal              = null;

        Log.d(TAG, "doInBackground(), calling writePAAssignedCallToNumbers()");

        retVal = XSIActionRequest.getInstance().writePAAssignedCallToNumbers();

        Log.d(TAG, "doInBackground(), writePAExclusion() returned: " + retVal);

        return retVal;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(String result)
    {
        Log.d(TAG, "onPostExecute(), result for writePAExclusion(" + mExclusionName + "): " + result);
    }
}
