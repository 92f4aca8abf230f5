/*
 * Builds one call-control request under the user's ".../v2.0/user/<username>/calls/" resource and
 * sends it off the UI thread. args[0] picks the command and the rest of args supply call ids or
 * addresses. Each command block appends its own path and query to mUrl and may change the HTTP
 * method from the default PUT. A block that finds bad or missing input stores a message in result
 * and sets nogood, which skips the later blocks and the request itself. The string from
 * XSIActionRequest.handleCallsUrl, or the local message, becomes the task result.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;

import java.util.ArrayList;

public class XSIActionsCallsTask  extends AsyncTask<String, Void, String>           // Input/Progress/Output types
{
    /**
     * Log tag shared by doInBackground and onPostExecute.
     */
    private static final String TAG                      = "ccbw.XSIActionsCalls";

    public static final String kNew                      = "New";
    public static final String kRelease                  = "Release";
    public static final String kHold                     = "Hold";
    public static final String kTalk                     = "Talk";
    public static final String kConference               = "Conference";
    public static final String kIMRN                     = "imrn";

    public static final String kBlindTransfer            = "BlindTransfer";
    public static final String kConsultTransfer          = "ConsultTransfer";

    public static final String kStopRecording            = "StopRecording";
    public static final String kPauseRecording           = "PauseRecording";
    public static final String kResumeRecording          = "ResumeRecording";
    public static final String kRecord                   = "Record";

    /**
     * Set in doInBackground and read again by onPostExecute for logging, so one instance serves
     * one execution.
     */
    String                     mCommand                  = null;
    String                     mUrl                      = null;
    String                     mMethod                   = "POST";


    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(String... args)
    {
        String              result;
        boolean             nogood;
        String              method;

        result      = null;
        nogood      = false;
        // PUT is used by every command that does not override it: Hold, Talk and the four
        // recording commands. A command matching no block is also sent with PUT, to the bare
        // calls/ URL.
        method      = "PUT";


        for (int i = 0; i < args.length; i++)
            Log.d(TAG, (i + 1) + " => "+args[i]);

        mCommand   = args[0];
        if (mCommand != null)
        {
            // initialize mUrl
            String prefix = Preferences.getInstance().xsi_actions_prefix();
            // Example: a server prefix "/com.broadsoft.xsi-actions" gives host +
            // "/com.broadsoft.xsi-actions/v2.0/user/<username>/calls".
            mUrl = Preferences.getInstance().getRedirectedToXSIActionsHostname() + prefix + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/calls";
            // With the trailing slash in place, every block can append a call id or command name
            // directly.
            mUrl += "/";

            // add callId
            if ( mCommand.equals(kResumeRecording) || mCommand.equals(kPauseRecording) || mCommand.equals(kRecord) || mCommand.equals(kStopRecording) )
                mUrl += Uri.encode(args[1]) + "/" + mCommand;

            if (!nogood)
            {
                if (mCommand.equals(kIMRN))
                {
                    String callingPartyAddress = null;
                    // Separators are stripped before encoding, so "(555) 123-4567" is sent as
                    // 5551234567.
                    mUrl += mCommand + "?calledPartyAddress=" + Uri.encode(PhoneNumberUtils.stripSeparators(args[1]));

                    // The calling party is chosen in this order: an explicit args[2], then the
                    // first Anywhere location's number if that service is assigned and has
                    // locations, then the primary Mobility number if that service is assigned.
                    if (args.length > 2)
                        callingPartyAddress = args[2];
                    else if (BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere") && BroadworksSettings.mAnywhere != null && BroadworksSettings.mAnywhere.locations != null && BroadworksSettings.mAnywhere.locations.size() > 0)
                        callingPartyAddress = BroadworksSettings.mAnywhere.locations.get(0).phoneNumber;
                    else if (BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility") && BroadworksSettings.mMobility != null && BroadworksSettings.mMobility.primaryMobileIdentity != null && BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber != null)
                            callingPartyAddress = BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber;

                    // The chosen calling party is stripped of separators too, including one given
                    // in args[2].
                    if (callingPartyAddress != null)
                    {
                        mUrl += "&callingPartyAddress=" + Uri.encode(PhoneNumberUtils.stripSeparators(callingPartyAddress));
                    }
                    else
                    {
                        result = "no callingPartyAddress for IRMN request";
                        nogood = true;
                    }

                    method      = "POST";
                }
            }
            if (!nogood)
            {
                if (mCommand.equals(kNew))
                {
                    // Example: args {"New", "1000"} gives calls/New?calledPartyAddress=1000 sent
                    // with POST, and a third arg adds &clid=<arg>.
                    mUrl += mCommand + "?calledPartyAddress=" + Uri.encode(args[1]);

                    if (args.length > 2)
                        mUrl += "&clid=" + Uri.encode(args[2]);

                    method      = "POST";
                }
            }

            if (!nogood)
            {
                if (mCommand.equals(kRelease))
                {
                    // Release gives calls/<callId> and is sent with DELETE.
                    mUrl += Uri.encode(args[1]);

                    method      = "DELETE";
                }
            }

            if (!nogood)
            {
                if (mCommand.equals(kBlindTransfer))
                {
                    String callIdToTransfer = null;
                    String addressToXferTo = null;

                    // With one argument, the address has its separators stripped and the call id
                    // comes from the active call. With two arguments, both are taken exactly as
                    // given, without stripping.
                    if (args.length == 2)
                    {
                        addressToXferTo = PhoneNumberUtils.stripSeparators(args[1]);

                        Call call = Calls.getInstance().getActiveCall();
                        if (call != null)
                            callIdToTransfer = call.callId;
                        if (callIdToTransfer == null)
                        {
                            result  = "no active call for BlindTransfer";
                            nogood  = true;
                        }
                    }
                    else if (args.length == 3)
                    {
                        callIdToTransfer = args[1];
                        addressToXferTo = args[2];
                    }
                    else
                    {
                        result  = "BlindTransfer parameter error";
                        nogood  = true;
                    }

                    // The result is calls/<callId>/BlindTransfer?address=<address>, sent with PUT.
                    mUrl += Uri.encode(callIdToTransfer) + "/" + mCommand + "?address=" + Uri.encode(addressToXferTo);
                }
            }
            if (!nogood)
            {
                if (mCommand.equals(kConsultTransfer))
                {
                    // Two ids give calls/<id1>/ConsultTransfer/<id2>. With no ids and exactly two
                    // active calls, they are implied: the first two calls of the list, in the
                    // order the call screens send them.
                    if (args.length == 3)
                    {
                        String  callId1 = args[1];
                        String  callId2 = args[2];

                        mUrl += Uri.encode(callId1) + "/" + mCommand + "/" + Uri.encode(callId2);
                    }
                    else if (args.length == 1 && Calls.getInstance().getActiveCallCount() == 2)
                    {
                        // implied
                        ArrayList<Call> calls = Calls.getInstance().getCalls();
                        // Example: with calls A and B in the list, this gives
                        // calls/A/ConsultTransfer/B.
                        mUrl += Uri.encode(calls.get(0).callId) + "/" + mCommand + "/" + Uri.encode(calls.get(1).callId);
                    }
                    else
                    {
                        result  = "need two active callIds for ConsultTransfer";
                        nogood  = true;
                    }
                }
            }

            if (!nogood)
            {
                // Talk and Hold give calls/<callId>/Talk or calls/<callId>/Hold, with args[1] as
                // the call id.
                if (mCommand.equals(kTalk) || mCommand.equals(kHold))
                    mUrl += Uri.encode(args[1]) + "/" + mCommand;
            }

            // add method and parameters
            if (!nogood)
            {
                if (mCommand.equals(kConference))
                {
                    // Conference takes no ids here and gives calls/Conference, sent with POST.
                    mUrl += mCommand;
                    method = "POST";
                }
            }
        }



        // send request (return null on succes, error message on failure)
        if (result == null)
            result = XSIActionRequest.getInstance().handleCallsUrl(method, mUrl);

        // Logs the local method variable, which is the method actually used for the request.
        Log.d(TAG, "doInBackground(), handleCallsUrl(" + method + "," + mUrl + ") returned: " + result);

        return result;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(String result)
    {
        // Runs on the UI thread after doInBackground and only logs. The result is not acted on
        // here.
        Log.d(TAG, "onPostExecute(), handleCallsUrl(" + mMethod + "," + mUrl + "): " + result);
    }
}
