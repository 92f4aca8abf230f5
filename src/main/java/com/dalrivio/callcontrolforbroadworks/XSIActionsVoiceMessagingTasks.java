package com.dalrivio.callcontrolforbroadworks;

import android.net.Uri;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Runs one voice messaging command in the background. args[0] is the command. The per-message
 * commands take an encoded message path in args[1]. Returns null on success, else an error text.
 */
public class XSIActionsVoiceMessagingTasks extends AsyncTask<String, Void, String>           // Input/Progress/Output types
{
    String TAG                  = "ccbw.XSIActionsVoiceMessagingTasks";

    private static final String kRetrieve           = "voicemessagingmessages.Retrieve";
    private static final String kMarkAllAsRead      = "MarkAllAsRead";
    private static final String kMarkAllAsUnread    = "MarkAllAsUnread";
    public static final String kDeleteMessage       = "voicemessagingmessages.DeleteMessage";
    public static final String kGetMessage          = "voicemessagingmessages.GetMessage";
    private static final String kMarkAsRead         = "MarkAsRead";
    private static final String kMarkAsUnread       = "MarkAsUnread";
    public static final String kError               = "error";

    String                     mCommand             = null;
    String                     mUrl                 = null;
    String                     mMethod              = "POST";

    protected void onPreExecute()
    {
        // Called by system on the UI thread prior to doInBackground()
    }
    protected String doInBackground(String[] args)
    {
        String      retVal              = null;
        boolean     nogood              = false;


        // Without visual voicemail nothing is sent and null is returned, the same value a
        // successful request gives.
        if (!BroadworksSettings.getInstance().haveVisualVoicemail())
            return(retVal);


        for (int i = 0; i < args.length; i++)
            Log.d(TAG, (i + 1) + " => "+args[i]);

        mCommand   = args[0];
        if (mCommand != null)
        {
            // initialize mUrl
            String prefix = Preferences.getInstance().xsi_actions_prefix();
            // Base URL <host><prefix>/v2.0/user/<username>/voicemessagingmessages/. Retrieve uses
            // it unchanged, and the MarkAll commands append their name.
            mUrl    = Preferences.getInstance().getRedirectedToXSIActionsHostname() + prefix + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/voicemessagingmessages/";

            // Verbs: Retrieve and GetMessage use GET, MarkAll and MarkAs use PUT, DeleteMessage
            // uses DELETE. Any other command keeps POST.
            if (mCommand.equals(kRetrieve))
                mMethod     = "GET";

            if (!nogood)
            {
                if (mCommand.equals(kMarkAllAsRead) || mCommand.equals(kMarkAllAsUnread))
                {
                    mUrl       += mCommand;
                    mMethod     = "PUT";
                }

                if (mCommand.equals(kGetMessage))
                {
                    mMethod     = "GET";

                    // args[1] is decoded and joined to getHostname(), not to the redirected host
                    // the other commands use.
                    if (args.length == 2)
                        mUrl = Preferences.getInstance().getHostname() + Preferences.getInstance().xsi_actions_prefix() + Uri.decode(args[1]);
                    else
                    {
                        retVal = mCommand + " parameter error";
                        nogood = true;
                    }

                }
            }

            if (!nogood)
            {
                if (mCommand.equals(kDeleteMessage))
                {
                    mMethod     = "DELETE";

                    // Same path handling as GetMessage, but on the redirected XSI host.
                    if (args.length == 2)
                        mUrl    = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + Uri.decode(args[1]);
                    else
                    {
                        retVal = mCommand + " parameter error";
                        nogood = true;
                    }
                }
            }

            if (!nogood)
            {
                if (mCommand.equals(kMarkAsRead) || mCommand.equals(kMarkAsUnread))
                {
                    mMethod     = "PUT";

                    if (args.length == 2)
                    {
                        // The slash is added only when missing, so "m" and "m/" both end as
                        // "m/MarkAsRead".
                        String  url     = Uri.decode(args[1]);
                        if (!url.endsWith("/"))
                            url += "/";

                        url += mCommand;

                        mUrl    = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + url;
                    }
                    else
                    {
                        retVal = mCommand + " parameter error";
                        nogood = true;
                    }
                }
            }
        }


        if (retVal == null)
        {
            try
            {
                XSIActionRequest.Result result;

                if (mCommand.equals(kGetMessage))
                    result = XSIActionRequest.getInstance().request(mMethod, mUrl, true);
                else
                    result = XSIActionRequest.getInstance().request(mMethod, mUrl);

                // A transport error is returned as is. Otherwise an "error" key in the JSON answer
                // becomes the result.
                retVal = result.error;
                if (result.error == null)
                {
                    if (result.json != null && result.json.has(kError))
                    {
                        retVal = result.json.optString(kError);
                        Log.d(TAG, "request(" + mUrl + "), have " + kError + ":  " + retVal);

                        // On a failed Retrieve both cached lists are cleared, so they do not keep
                        // the earlier messages.
                        if (mCommand.equals(kRetrieve))
                        {
                            BroadworksSettings.getInstance().mVoiceMessages.clear();
                            BroadworksSettings.getInstance().mVoiceMessageInfos.clear();
                        }
                    }
                    else
                    {
                        // result.answer must be non-null when no error is reported.
                        Log.d(TAG, "request(" + mUrl + "), got  " + result.answer.length()+" bytes");

                        if (mCommand.equals(kRetrieve) && result.json != null)
                        {
                            JSONObject messagesJsonObject;

                            messagesJsonObject = result.json.optJSONObject("VoiceMessagingMessages");
                            if (messagesJsonObject != null)
                            {
                                BroadworksSettings.getInstance().setVoiceMessages(messagesJsonObject);
                            }
                            else
                            {
                                // Without VoiceMessagingMessages the caches are left as they were
                                // and an error text is returned.
                                retVal = "no VoiceMessagingMessages in " + mUrl + " answer";
                                Log.d(TAG, "request(" + mUrl + "), answer does not contain VoiceMessagingMessages");
                            }
                        }
                        else if (mCommand.equals(kGetMessage))
                        {
                            // XML is recognized only by a leading "<?xml" declaration and stored
                            // as raw text. Anything else is handed over as the parsed JSON.
                            if (result.answer.startsWith("<?xml"))
                                BroadworksSettings.getInstance().setVoiceMessage(result.answer);
                            else
                                BroadworksSettings.getInstance().setVoiceMessage(result.json);
                        }
                    }
                }
                else
                {
                    Log.d(TAG, "request(" + mUrl + "), iznogood - error: " + retVal + " from " + mUrl);
                }
            }
            catch (Exception e)
            {
                // The exception is logged and not rethrown, and retVal is returned as it stood.
                Log.d(TAG, "request(" + mUrl + ") caused exception: e.getLocalizedMessage():" + e.getLocalizedMessage());
            }
        }

        Log.d(TAG, "doInBackground(), request(" + mMethod + "," + mUrl + ") returned: " + retVal);

        return retVal;
    }

    protected void onProgressUpdate(Void... progress)
    {
    }

    protected void onPostExecute(String result)
    {
        Log.d(TAG, "onPostExecute(), request(" + mMethod + "," + mUrl + "): " + result);
    }
}
