/*
 * Writes one BroadWorks Anywhere location in the background through
 * XSIActionRequest.writeAnywhereLocation. It returns that call's string for onPostExecute to log.
 * A null location skips the request and yields null.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsWriteAnywhereLocationTasks extends AsyncTask<BroadworksAnywhereLocation, Void, String>           // Input/Progress/Output types
{
    String TAG                  = "ccbw.XSIActionsWriteAnywhereLocationTasks";

    String mLocationName        = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(BroadworksAnywhereLocation[] arg)
    {
        String  retVal              = null;

        // parse args, set mLocationName
        BroadworksAnywhereLocation   location        = arg[0];

        if (location != null)
        {
            // The log label defaults to "<phoneNumber>/<description>". A location that already has
            // a locationUri is labelled by that URI instead, and only the label changes, not what
            // is written.
            mLocationName = location.phoneNumber + "/" + location.description;

            if (location.locationUri != null)
                mLocationName = location.locationUri;

            Log.d(TAG, "doInBackground(), calling writeAnywhereLocation(" + mLocationName + ")");

            retVal = XSIActionRequest.getInstance().writeAnywhereLocation(location);

            Log.d(TAG, "doInBackground(), writeAnywhereLocation(" + mLocationName + ") returned: " + retVal);
        }

        return retVal;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(String result)
    {
        Log.d(TAG, "onPostExecute(), result for writeAnywhereLocation(" + mLocationName + "): " + result);
    }
}
