/*
 * Writes one Personal Assistant exclusion entry in the background through
 * XSIActionRequest.updatePAExclusion. It returns that call's string, and onPostExecute logs it. A
 * null entry skips the request and the task returns null.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsUpdatePAExclusionTask extends AsyncTask<BroadWorksPersonalAssistantExclusionNumberEntry, Void, String>           // Input/Progress/Output types
{
    String TAG                  = "ccbw.XSIActionsUpdatePAExclusionTask";

    String mExclusionName       = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(BroadWorksPersonalAssistantExclusionNumberEntry[] arg)
    {
        String  retVal              = null;

        // parse args, set mExclusionName
        BroadWorksPersonalAssistantExclusionNumberEntry    entry        = arg[0];

        if (entry != null)
        {
            // Example: number 5551234 with description "Home" gives the label 5551234/Home. The
            // label is only used in log lines.
            mExclusionName = entry.number + "/" + entry.description;

            Log.d(TAG, "doInBackground(), calling writePAExclusion(" + mExclusionName + ")");

            retVal = XSIActionRequest.getInstance().updatePAExclusion(entry);

            Log.d(TAG, "doInBackground(), writePAExclusion(" + mExclusionName + ") returned: " + retVal);
        }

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
