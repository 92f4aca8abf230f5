/*
 * Deletes one BroadWorks Anywhere location in the background. doInBackground takes the location
 * URI from args[0] and hands it to XSIActionRequest.deleteAnywhereLocation. The string that call
 * returns becomes the task result, and onPostExecute logs it on the UI thread.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsDeleteAnywhereLocationTasks extends AsyncTask<String, Void, String>           // Input/Progress/Output types
{
    String TAG              = "ccbw.XSIActionsDeleteAnywhereLocationTasks";

    /**
     * Kept in a field so onPostExecute can name the URI that the logged result belongs to.
     */
    String mLocationUri     = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(String[] args)
    {
        String result;

        // parse args, set mLocationUri
        mLocationUri = args[0];

        Log.d(TAG, "doInBackground(), calling deleteAnywhereLocation(" + mLocationUri + ")");
        result = XSIActionRequest.getInstance().deleteAnywhereLocation(mLocationUri);
        Log.d(TAG, "doInBackground(), deleteAnywhereLocation(" + mLocationUri + ") returned: " + result);

        return result;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(String result)
    {
        Log.d(TAG, "onPostExecute(), result for deleteAnywhereLocation(" + mLocationUri + "): " + result);
    }
}
