/*
 * Runs XSI Actions HTTP reads on a background service: the static helpers put a command and a
 * service name into an intent, and onHandleIntent rebuilds the Basic auth header from Preferences,
 * calls the matching fetch method and broadcasts the outcome. Each fetch builds its URL from the
 * redirected XSI Actions hostname plus the actions prefix, calls XSIActionRequest.get, and treats
 * a JSON object with an "error" key as failure. A successful service read is cached in
 * BroadworksSettings and can start follow-up work: call-center profile lookups and event
 * subscriptions, a mobile identity read, or a voicemail fetch. Call-center profiles can lead on to
 * DNIS list and DNIS detail reads that fill BroadworksSettings.cc_dnis.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CCName;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.XSIEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

// This service runs the XSI actions requests.
public class XSIActions extends IntentService {

    /**
     * Intent extra keys and command values; "get" is the only command onHandleIntent dispatches,
     * and every other command only produces the broadcast.
     */
    private static final String kCommand = "kCommand";
    private static final String kService = "kService";
    private static final String kCommand_login = "login";
    private static final String kCommand_get = "get";
    private static final String TAG = "ccbw.XSIActions";

    public static int kStatus_running=0;
    public static int kStatus_done=1;
    public static int kStatus_error=2;

    /**
     * Rebuilt from the stored username and password at the start of every handled intent, so
     * changed credentials apply from the next request on.
     */
    static String auth_header;
    static int timeout=10000; // 10 secs

    //
    // a field to keep around the server's redirect hostname.
    static String mRedirectedToHostname;

    public XSIActions() {
        super("XSIActions");
    }

    static public String redirectedToHostname() {
        return mRedirectedToHostname;
    }

    /**
     * Queues a read of one service's settings. The work runs later on the IntentService worker
     * thread, and its outcome arrives as a broadcast, not as a return value.
     */
    static public void getSettingsFor(Context context,String serviceName) {
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, XSIActions.class);
        intent.putExtra(kCommand, kCommand_get);
        intent.putExtra(kService, serviceName);
        context.startService(intent);
        Log.d(TAG, "getSettingsFor(context, serviceName), serviceName: " + serviceName);
    }
    /**
     * The command sent here is not dispatched by onHandleIntent, so handling it only sends the
     * broadcast with a null result.
     */
    static public void xxxregisterForPush(Context context) {
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, XSIActions.class);
        intent.putExtra(kCommand,"registerForPush");
        context.startService(intent);
        Log.d(TAG, "registerForPush(context)");
    }
    static public void xxxunregisterForPush(Context context) {
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, XSIActions.class);
        intent.putExtra(kCommand,"unregisterForPush");
        context.startService(intent);
        Log.d(TAG, "unregisterForPush(context)");
    }

    /**
     * Starts one XSIActionsGetTask for each non-null assigned service name without waiting on any
     * of them, then adds the extra reads below; nothing is started when the service list is null.
     */
    private static void getAllSettings(Context context) {
        List<String> mServices = BroadworksSettings.getInstance().assigned_supported_services();
        if (mServices!=null) {
            for (int i = 0; i < mServices.size(); i++) {
                final String serviceName = mServices.get(i);
                if (serviceName!=null) {
                    new XSIActionsGetTask(){}.execute(serviceName);
                    // Voice messaging also triggers reads of its mail server and greetings, which
                    // getSettingsFor later uses to decide on fetching voice messages.
                    if (mServices.get(i).equals("Voice Messaging User") ) {
                        new XSIActionsGetTask(){}.execute("VoiceMessagingMailServer");
                        new XSIActionsGetTask(){}.execute("VoiceMessagingGreetings");
                    }
                }
            }
            // Call Center is read when BroadworksSettings reports call centers, whether or not it
            // appears in the service list.
            if (BroadworksSettings.getInstance().have_callcenters())  {
                new XSIActionsGetTask(){}.execute("Call Center");
            }

            // The FIXED read runs whenever the ONE app config is present; the MOBILE read runs
            // only when that config reports a mobile device.
            if ( Preferences.getInstance().isVodafoneOne() ) {
                if (BroadworksSettings.getInstance().mONEAppConfig != null) {
                    new ONEAppServiceGetTask(){}.execute("FIXED");
                    if (BroadworksSettings.getInstance().mONEAppConfig.haveMobileDevice())
                        new ONEAppServiceGetTask(){}.execute("MOBILE");
                }
            }
        }
        else
            Log.d(TAG, "getSettingsAssignedServices(), but no services found");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String command = intent.getStringExtra(kCommand);
        String serviceName = intent.getStringExtra(kService);

        String userId = intent.getStringExtra("userId");
        // A missing or empty userId falls back to the stored username; it is used only in the
        // broadcast.
        if ( (userId==null) || userId.length()==0 )
            userId = Preferences.getInstance().getUsername();

        Log.d(TAG, "onHandleIntent(), command: " + command + ", service: " + serviceName);

        Bundle bundle = new Bundle();
        String result=null;
        auth_header = makeAuthHeader();


        if (command!=null) {
            bundle.putString(kCommand, command);

            if (command.equals(kCommand_get)) {
                try {
                    // A null service name throws at this call; the catch then puts the exception
                    // text into the broadcast result.
                    if (serviceName.equals("CallCenterDirectory")) {
                        Log.d(TAG, "onHandleIntent(), calling getCallCenterDirectory()");
                        result = getCallCenterDirectory();
                    } else {
                        Log.d(TAG, "onHandleIntent(), calling getSettingsFor(" + serviceName + ")");
                        result = getSettingsFor(serviceName);
                    }
                    bundle.putString(kService, serviceName);
                    // Null and "OK" both count as success. getSettingsFor also returns null when
                    // it skips a service, gets no JSON or catches an exception, so from that path
                    // only a server "error" value is treated as an error here.
                    if ( (result)!=null && !result.equals("OK") )
                        bundle.putString("error", result);
                } catch (Exception e) {
                    bundle.putString(Intent.EXTRA_TEXT, e.toString());
                    result = e.toString();
                }
            }

            // Sent for every non-null command, including after an exception; an intent without a
            // command produces no broadcast.
            CCBWBroadcast.sendBroadcast(this, TAG, "BroadcastFromXSIActions", command, serviceName, userId, result);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    /**
     * Builds an HTTP Basic header from the stored credentials: for example, username "alice" and
     * password "pw" give "alice:pw", which Base64 turns into "Basic YWxpY2U6cHc=".
     */
    public String makeAuthHeader() {
        String auth_type = "Basic ";
        String auth_unencoded = Preferences.getInstance().getUsername()+":"+Preferences.getInstance().getPassword();
        String auth_correct ;
        try {
            auth_correct = Base64.encodeToString(auth_unencoded.getBytes("US-ASCII"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG,Preferences.getInstance().getUsername() + ":<hidden> caused an exception: " + e.getLocalizedMessage());
            // On an encoding failure the encoded part is left empty, so the header holds only the
            // scheme prefix.
            auth_correct="";
        }

        String mResult;
        mResult = auth_type + auth_correct.replace("\n", "").trim();

        return mResult;
    }

    /**
     * Returns the server's error text, or null on success and on every path that gives up early.
     */
    public String getSettingsFor(String serviceName) {
        String result = null;

        // Call logs are skipped with no request, and the null return makes onHandleIntent report
        // success.
        if (serviceName.equals("Basic Call Logs")) {
            Log.d(TAG, "getSettingsFor(" + serviceName + "), aborted - use new BroadWorks module.");
            return null;
        }

        // The URI from the BroadWorks module only decides whether to go on; the path appended to
        // the URL comes from BroadworksSettings.getUriFor.
        String urlPath = BroadWorks.getInstance(this).getUriFor(serviceName);

        if (urlPath != null) {
            String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + BroadworksSettings.getInstance().getUriFor(serviceName);

            Log.d(TAG, "getSettingsFor(" + serviceName + "), calling get(" + url + ")");
            JSONObject json = XSIActionRequest.getInstance().get(url);
            try {
                if ((json) != null) {

                    // An error reply clears the service's assignment in BroadworksSettings and
                    // becomes the return value.
                    if (json.has("error")) {
                        result = json.optString("error");
                        Log.d(TAG, "getSettingsFor(" + serviceName + "), have error:  " + result);
                        // unassign the service as no longer valid
                        BroadworksSettings.getInstance().clearAssignedService(serviceName);
                    } else {
                        Log.d(TAG, "getSettingsFor(" + serviceName + "), got answer");
                        // The follow-up branches below read static BroadworksSettings fields after
                        // this caching call.
                        BroadworksSettings.getInstance().cacheSettingsFor(serviceName, json);
                        if (serviceName.equals("Call Center")) {
                            if (BroadworksSettings.callCenter != null) {
                                if (BroadworksSettings.callCenter.callCenterList != null) {
                                    Log.d(TAG, "getSettingsFor(" + serviceName + "), callCenter: " + BroadworksSettings.callCenter.toString());
                                    for (int i = 0; i < BroadworksSettings.callCenter.callCenterList.size(); i++) {
                                        final String serviceUserId = BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId;
                                        // Each call center gets its own thread, so this method
                                        // returns without waiting for the profile lookups or
                                        // subscriptions. serviceUserId is copied into a final
                                        // local so the Runnable can capture it.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                {
                                                    String knownName = CCBWDatabase.getInstance(MainActivity.getAppContext()).ccNamesDao().getNameFor(serviceUserId);
                                                    // The profile is fetched only when the stored name
                                                    // is null, empty or just the service user id itself,
                                                    // so ids that already have real names cost no
                                                    // request.
                                                    if ( (knownName==null) || knownName.isEmpty() || knownName.equals(serviceUserId)) {
                                                        Log.d(TAG, "getSettingsFor(Call Center), calling getCallCenterProfileFor(" + serviceUserId + ")");
                                                        getCallCenterProfileFor(serviceUserId);
                                                    }
                                                    // Subscribes only when the id is not yet in
                                                    // cc_status, where indexOf gives -1, so repeated
                                                    // settings reads do not add duplicate monitoring
                                                    // subscriptions.
                                                    if ( XSIEvents.getInstance(getApplicationContext()).cc_status.indexOf(serviceUserId) == -1 ) {
                                                        XSIEvents.getInstance(getApplicationContext()).subscribe("Call Center Monitoring", serviceUserId, null);
                                                    }
                                                }
                                            }
                                        }).start();

                                    }
                                }
                            }
                        } else if (serviceName.equals("BroadWorks Mobility")) {
                            if (BroadworksSettings.mMobility  != null) {
                                if (BroadworksSettings.mMobility.primaryMobileIdentity != null) {
                                    if (BroadworksSettings.mMobility.primaryMobileIdentity.identityUri != null) {
                                        // Reads the primary mobile identity only when every link
                                        // in the chain to its URI is present.
                                        XSIActionRequest.getInstance().getMobileIdentity(BroadworksSettings.mMobility.primaryMobileIdentity.identityUri);
                                    }
                                }
                            }
                        } else if (!serviceName.equals("Basic Call Logs")) {
                            // Voice messages are fetched only after a successful mail server read,
                            // when visual voicemail is available and Voice Messaging User is
                            // active.
                            if (serviceName.equalsIgnoreCase("VoiceMessagingMailServer") && BroadworksSettings.getInstance().haveVisualVoicemail() && BroadworksSettings.getInstance().isActive("Voice Messaging User") ) {
                                BroadWorks.getInstance(this).getVoiceMessages(null);
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "iznogood - json==null from " + url);
                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed; the result keeps whatever it held, usually
                // null, so the caller sees success.
                Log.e(TAG, "getSettingsFor(" + serviceName + "), Exception, e.getLocalizedMessage():" + e.getLocalizedMessage());
                e.printStackTrace();
            }

        } else
            Log.e(TAG, "getSettingsFor("+serviceName+") - no url found or not assigned - aborting");

        return result;
    }

    /**
     * Always returns null. Its only effect is adding dnisInfo to cc_dnis under its encoded name
     * when the server allows outgoing ACD calls, and any failure is logged and dropped.
     */
    public String getCallCenterDNISDetailsFor(BroadWorksDNISInfo dnisInfo) {
        String dnisName = null;

        try {
            // Changes the caller's object: the "(Primary)" marker is removed from dnisInfo.name
            // itself.
            dnisInfo.name = dnisInfo.name.replace("(Primary)","");
            dnisName = URLEncoder.encode(dnisInfo.name, "UTF-8");
            // URLEncoder uses form encoding, which turns spaces into "+", but a URL path needs
            // "%20". For example, "Sales (Primary)" becomes "Sales ", then "Sales+", then
            // "Sales%20", which is also the cc_dnis key.
            dnisName = dnisName.replace("+","%20");
            String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/callcenter/" + dnisInfo.serviceUserId + "/profile/dnis/" + dnisName;
            Log.d(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ", " + dnisName + "), calling get(" + url + ")");
            JSONObject json = XSIActionRequest.getInstance().get(url);
            BroadWorksACDDNISKey dnisKey = (json != null) ? new BroadWorksACDDNISKey(json) : null;

            if (dnisKey!=null) {
                // Only DNIS entries that allow outgoing ACD calls go into the cc_dnis map.
                if (dnisKey.allowOutgoingACDCall)
                    BroadworksSettings.getInstance().cc_dnis.put(dnisName, dnisInfo);
            }

            Log.d(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ", " + dnisName + "), got answer: " + json.toString());

        } catch (Exception e) {
            Log.d(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ", " + dnisName + "), gace exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns null on success, otherwise the server's error text or a message built for a missing
     * reply or an exception.
     */
    public String getCallCenterDNISFor(String serviceUserId) {
        String U=null;

        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/callcenter/" + serviceUserId + "/profile/dnis";
        Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), calling get(" + url + ")");
        JSONObject json = XSIActionRequest.getInstance().get(url);
        try {
            if ((json) != null) {
                if (json.has("error")) {
                    U = json.optString("error");
                    Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), have error:  " + U + ", json is: " + json.toString(1));
                } else {
                    Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), got answer: " + json.toString(1));
                    BroadWorksACDDNIS ACDDNIS = new BroadWorksACDDNIS(json);
                    if (ACDDNIS.dnisInfoList != null) {
                        Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), ACDDNIS.dnisInfoList.size() " + ACDDNIS.dnisInfoList.size());
                        for (BroadWorksDNISInfo dnisInfo : ACDDNIS.dnisInfoList) {
                            // Entries without a phone number are skipped. The owning id is set
                            // before each detail read because the detail URL is built from
                            // dnisInfo.serviceUserId, and the reads run one after another on the
                            // calling thread.
                            if (dnisInfo.phoneNumber!=null) {
                                dnisInfo.serviceUserId = serviceUserId;  // set the originating serviceUserId
                                getCallCenterDNISDetailsFor(dnisInfo);
                            }
                        }
                        Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), BroadworksSettings.callCenter.cc_dnis.size() " + BroadworksSettings.cc_dnis.size());
                    }
                    else
                        Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), no ACDDNIS or empty dnisInfoList in " + json.toString(1));
                }
            } else {
                U = "getCallCenterDNISFor(" + serviceUserId + "), iznogood - json==null from " + url;
            }
        } catch (Exception e) {
            U = "getCallCenterDNISFor(" + serviceUserId + "), gave exception - e.getLocalizedMessage():" + e.getLocalizedMessage();
        }
        if (U!=null)
            Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), will return error:  " + U);

        return U;
    }
    /**
     * Called from the per-call-center threads in getSettingsFor. It stores the center's display
     * name in the database and, for Premium centers, goes on to load DNIS entries. Returns null on
     * success, otherwise error text.
     */
    public String getCallCenterProfileFor(String serviceUserId) {
        String U=null;

        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/callcenter/" + serviceUserId + "/profile";
        Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + "), calling get(" + url + ")");
        JSONObject json = XSIActionRequest.getInstance().get(url);
        try {
            if ((json) != null) {
                if (json.has("error")) {
                    U = json.optString("error");
                    Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + "), have error:  " + U + ", json is: " + json.toString(1));
                } else {
                    JSONObject ACDProfile = json.optJSONObject("ACDProfile");
                    if (ACDProfile != null) {
                        JSONObject serviceInstanceProfile = ACDProfile.optJSONObject("serviceInstanceProfile");
                        if ( serviceInstanceProfile != null) {
                            String name = BroadworksSettings.getInstance().getBadgerFishValueIn(serviceInstanceProfile, "name");
                            String type = BroadworksSettings.getInstance().getBadgerFishValueIn(ACDProfile, "type");
                            if (name != null) {
                                CCName ccName = new CCName(serviceUserId, name);
                                CCBWDatabase.getInstance(this).ccNamesDao().insert(ccName);
                                Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + "), name is: " + name);
                            }
                            if (type != null) {
                                // DNIS data is loaded only for the Premium center type, and only
                                // while the shouldShowCCCLID preference is on.
                                if (type.equals("Premium") && Preferences.getInstance().shouldShowCCCLID() ) {
                                    Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + "), type is: " + type);
                                    getCallCenterDNISFor(serviceUserId);
                                }
                            }
                        }
                    }
                }
            } else {
                U = "getCallCenterProfileFor(" + serviceUserId + "), iznogood - json==null from " + url;
            }
        } catch (Exception e) {
            U = "getCallCenterProfileFor(" + serviceUserId + "), gave exception - e.getLocalizedMessage():" + e.getLocalizedMessage();
        }
        if (U!=null)
            Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + "), will return error:  " + U);

        return U;
    }

    /**
     * The directory reply is checked for an error and logged but not stored; null means success
     * for onHandleIntent.
     */
    public String getCallCenterDirectory() {
        String U=null;

        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/directories/CallCenters?user=Agent";
        Log.d(TAG, "getCallCenterDirectory(), calling get(" + url + ")");
        JSONObject json = XSIActionRequest.getInstance().get(url);
        try {
            if ((json) != null) {
                if (json.has("error")) {
                    U = json.optString("error");
                    Log.d(TAG, "getCallCenterDirectory(), have error:  " + U);
                } else {
                    Log.d(TAG, "getCallCenterDirectory(), got answer: " + json.toString(1));
                }
            } else {
                U = "getCallCenterDirectory(), iznogood - json==null from " + url;
            }
        } catch (Exception e) {
            U = "getCallCenterDirectory(), gave exception - e.getLocalizedMessage():" + e.getLocalizedMessage();
        }
        if (U!=null)
            Log.d(TAG, "getCallCenterDirectory(), will return error:  " + U);

        return U;
    }
}
