/*
 * Background task that fetches the calling line ID of the type given as its first parameter
 * through the shared service, which caches the number and broadcasts an update.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class ONEAppServiceGetTask extends AsyncTask<String, Void, String> {

    String TAG = "ccbw.ONEAppServiceGetTask";
    String mNumberType = null;

    @Override
    protected String doInBackground(String... params) {

        // Get the NumberType that we need to fetch
        if (params.length > 0)
        {
            mNumberType = params[0];

            if (mNumberType != null) {
                Log.d(TAG, "doInBackground(), calling getCLID(" + mNumberType + ")");

                // Try to fetch from the service
                ONEAppService.getInstance().getCLID(mNumberType);
            }
        }
        // The fetched number is not passed on, so onPostExecute() always logs null.
        return null;
    }

    protected void onProgressUpdate(Void... progress) {
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute(), getCLID(" + mNumberType + ") returned: " + result);
    }

}
