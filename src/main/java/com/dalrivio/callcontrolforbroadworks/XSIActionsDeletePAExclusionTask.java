/*
 * Deletes one Personal Assistant exclusion number in the background. The number from args[0] is
 * passed unchanged to XSIActionRequest.deletePAExclusion. Its returned string is the task result,
 * which onPostExecute logs on the UI thread.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsDeletePAExclusionTask extends AsyncTask<String, Void, String>           // Input/Progress/Output types
{
    String TAG              = "ccbw.XSIActionsDeletePAExclusionTask";

    /**
     * Stored so the UI-thread log in onPostExecute can name the number deleted.
     */
    String mExclusionNumber = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(String[] args)
    {
        String result;

        // parse args, set mExclusionNumber
        mExclusionNumber = args[0];

        Log.d(TAG, "doInBackground(), calling deletePAExclusion(" + mExclusionNumber + ")");
        result = XSIActionRequest.getInstance().deletePAExclusion(mExclusionNumber);
        Log.d(TAG, "doInBackground(), deletePAExclusion(" + mExclusionNumber + ") returned: " + result);

        return result;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(String result)
    {
        Log.d(TAG, "onPostExecute(), result for deletePAExclusion(" + mExclusionNumber + "): " + result);
    }
}
