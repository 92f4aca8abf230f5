/*
 * Background task that stores a number for a number type at the middleware through the shared
 * service's putCLID().
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class ONEAppServicePutTask extends AsyncTask<String, Void, String> {

    String TAG = "ccbw.ONEAppServicePutTask";
    String mNumberType = null;
    String mNumber = null;

    @Override
    protected String doInBackground(String... params) {

        // Get the NumberType and the number that we need to store
        if (params.length == 2)
        {
            // Exactly two parameters are needed, type first and number second; any other count or
            // a null value skips the request.
            mNumberType = params[0];
            mNumber = params[1];

            if (mNumberType != null && mNumber != null) {
                Log.d(TAG, "doInBackground(), calling putCLID(" + mNumberType + "," + mNumber + ")");

                // Try to store at the service
                return ONEAppService.getInstance().putCLID(mNumberType, mNumber);
            }
        }
        return null;
    }

    protected void onProgressUpdate(Void... progress) {
    }

    protected void onPreExecute() {
    }

    /**
     * result is null both for a successful PUT and for a skipped one; otherwise it holds the error
     * text.
     */
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute(), putCLID(" + mNumberType + ") returned: " + result);
    }

}
