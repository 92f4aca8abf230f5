/*
 * Runs ContactUtil.remove_previously_copied_contacts with the given context on a background
 * thread; doInBackground always returns null and onPostExecute only logs that the call finished.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.os.AsyncTask;

public class ContactUtilRemoveContactsTask extends AsyncTask<String,Void,String> {

    String TAG = "ccbw.ContactUtilRemoveContactsTask";
    private final Context mContext;

    public ContactUtilRemoveContactsTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected String doInBackground(String[] params) {
        ContactUtil.remove_previously_copied_contacts(mContext);
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute(), result for remove_previously_copied_contacts()");
    }
}
