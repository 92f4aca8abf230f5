/*
 * Sends one personal assistant exclusion entry to XSIActionRequest.addPAExclusion off the main
 * thread and logs the returned string.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;

public class XSIActionsAddPAExclusionTask extends AsyncTask<BroadWorksPersonalAssistantExclusionNumberEntry, Void, String> {

    String TAG="ccbw.XSIActionsAddPAExclusionTask";
    /**
     * Set in doInBackground as number/description and read in onPostExecute for logging; stays
     * null when the entry is null.
     */
    String mExclusionName=null;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(BroadWorksPersonalAssistantExclusionNumberEntry[] entry) {
        String U=null;

            // Only the first argument is used; a null entry skips the request and gives a null
            // result.
            BroadWorksPersonalAssistantExclusionNumberEntry e = entry[0];
            if (e!=null) {
                mExclusionName = e.number+"/"+e.description;
                Log.d(TAG,"doInBackground(), calling addPAExclusion("+ mExclusionName +")");
                U = XSIActionRequest.getInstance().addPAExclusion(e);
                Log.d(TAG,"doInBackground(), addPAExclusion("+ mExclusionName +") returned: "+U);
            }
        return U;
    }
    @Override
    protected void onProgressUpdate(Void... values) {
    }
    @Override
    protected void onPostExecute(String obj) {
        Log.d(TAG,"onPostExecute(), result for writePAExclusion("+ mExclusionName +"): "+obj);
    }
}
