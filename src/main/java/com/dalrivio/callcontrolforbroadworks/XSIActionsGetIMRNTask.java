/*
 * Requests an IMRN for a called and calling party pair in the background. doInBackground reads the
 * called party from args[1], removing phone-number separators. The calling party comes from
 * args[2] when given, or otherwise from the configured call-through identity. The
 * BroadWorksIMRNInfo from XSIActionRequest.getIMRN is both kept in a field and returned to
 * onPostExecute for logging.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

public class XSIActionsGetIMRNTask extends AsyncTask<String, Void, BroadWorksIMRNInfo>           // Input/Progress/Output types
{
    String                  TAG                 = "ccbw.XSIActionsGetIMRNTask";
    BroadWorksIMRNInfo      imrnInfo            = null;
    String                  mCallingPartyAddress= null;
    String                  mCalledPartyAddress = null;


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected BroadWorksIMRNInfo doInBackground(String[] args)
    {
        // parse args, set mCallingPartyAddress, mCalledPartyAddress
        mCalledPartyAddress = PhoneNumberUtils.stripSeparators(args[1]);

        if (args.length > 2)
            mCallingPartyAddress = args[2];
        else
            mCallingPartyAddress = BroadworksSettings.getInstance().getCallThroughIdentity();

        Log.d(TAG, "doInBackground(), calling getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress + ")");
        imrnInfo = XSIActionRequest.getInstance().getIMRN(mCalledPartyAddress, mCallingPartyAddress);

        return imrnInfo;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(BroadWorksIMRNInfo imrnInfo)
    {
        // A null result is logged separately, because imrn and error can only be read from a
        // non-null info object.
        if (imrnInfo != null)
            Log.d(TAG, "doInBackground(), getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress + ") returned: " + imrnInfo.imrn + "(" + imrnInfo.error + ")");
        else
            Log.d(TAG, "doInBackground(), getIMRN(" + mCalledPartyAddress + "," + mCallingPartyAddress + ") returned nada!");
    }
}
