/*
 * Talks to the server's XSI Actions REST interface for the whole app. Each public method builds a
 * URL from the hostname and prefix in Preferences plus a path from getUriFor. It queues a Volley
 * request on CCBWRequestQueue, then on the response updates shared fields, BroadworksSettings or
 * the Room database before notifying an optional Callback or DoneCallback. getServices starts a
 * session: it resets redirect state, passes session cookies to XSIEvents and fills mServices,
 * which getUriFor and isAssigned read later. getAllSettings then fans out to profile, per-service,
 * call-center and voicemail fetches, and several of their handlers chain further requests.
 * Directory loads page through large results with extra tagged requests that can be cancelled
 * together, and createXMLFor with createAV builds the XML bodies for PUT and POST writes.
 */
package com.dalrivio.callcontrolforbroadworks.BroadWorks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.dalrivio.callcontrolforbroadworks.BroadWorksACDDNIS;
import com.dalrivio.callcontrolforbroadworks.BroadWorksACDDNISKey;
import com.dalrivio.callcontrolforbroadworks.BroadWorksCommPilotExpress;
import com.dalrivio.callcontrolforbroadworks.BroadWorksDNISInfo;
import com.dalrivio.callcontrolforbroadworks.BroadWorksMobility;
import com.dalrivio.callcontrolforbroadworks.BroadworksSettings;
import com.dalrivio.callcontrolforbroadworks.CCBWBroadcast;
import com.dalrivio.callcontrolforbroadworks.CCBWDatabase;
import com.dalrivio.callcontrolforbroadworks.CCBWRequestQueue;
import com.dalrivio.callcontrolforbroadworks.Calls;
import com.dalrivio.callcontrolforbroadworks.ContactUtil;
import com.dalrivio.callcontrolforbroadworks.Log;
import com.dalrivio.callcontrolforbroadworks.MainActivity;
import com.dalrivio.callcontrolforbroadworks.ONEAppServiceGetTask;
import com.dalrivio.callcontrolforbroadworks.Preferences;
import com.dalrivio.callcontrolforbroadworks.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One shared instance per process. Most methods only enqueue a request and return at once; results
 * arrive later through the handler passed in or through the shared fields below.
 */
public class BroadWorks
{
    public final static String TAG = MainActivity.TAG_PREFIX + "BroadWorks";

    /**
     * Created lazily by getInstance(Context); getInstance() with no argument returns null until
     * that has run once.
     */
    private static BroadWorks mInstance = null;

    public static final String kXSIActionsPrefix_default = "/com.broadsoft.xsi-actions";

    /**
     * Element names of the old and new password in the body that createXMLFor(kPassword) builds.
     */
    public final static String A_oldPassword = "oldPassword";
    public final static String A_newPassword = "newPassword";

    /**
     * Serves both as a getUriFor key, which maps to the portal password path, and as a
     * createXMLFor key, which selects the root element "Portal" and the two password elements.
     */
    public final static String kPassword = "Password";
    public final static String kName = "name";
    public final static String kUri = "uri";
    /**
     * Installed as the process-wide default cookie handler by getServices; its cookies are copied
     * into XSIEvents once the services list has parsed.
     */
    public CookieManager mCookieManager;

    /**
     * Set by getProfile on success and also stored in BroadworksSettings.profile.
     * getCallCenterProfileFor checks it before asking for unavailable codes, whose URL reads its
     * serviceProvider.
     */
    public static Profile mProfile = null;

    /**
     * Element names reused when createXMLFor writes request bodies.
     */
    public static final String A_active = "active";
    public static final String AV_false = "false";
    public static final String AV_true = "true";
    public static final String A_remoteOfficeNumber = "remoteOfficeNumber";

    public static final String A_forwardToPhoneNumber = "forwardToPhoneNumber";
    public static final String A_numberOfRings = "numberOfRings";

    /**
     * Keyed by the service name from the services response; getUriFor falls back to this map for
     * names it does not hard-code. Filled and cleared only by getServices, under a lock on the map
     * itself.
     */
    public HashMap<String, BroadWorksService> mServices = new HashMap<>();
    /**
     * Replaced by the parsed call log on each successful getCallLogs, sorted newest first.
     */
    public List<CallLog.Entry> mCalllogs = new ArrayList<>();
    /**
     * Holds an entry only for call centers whose code list came back non-empty; an empty answer
     * removes the entry.
     */
    public HashMap<String, ACDCallDispostionCodes> mACDCallDispostionCodes = new HashMap<>(); // <UserId, ACDCallDispostionCodes>
    /**
     * Replaced on each successful getCallCenterUnavailableCodesFor; one value for the whole class,
     * so the latest group's answer overwrites any earlier one.
     */
    public ACDAgentUnavailableCodes mACDAgentUnavailableCodes = null;

    /**
     * Cleared when getServices starts and set to the English error summary when it fails, so after
     * a failure it tells why the service list is empty.
     */
    public String mDisconnectReason;
    /**
     * Each value is either the last parsed hook status or, after a failed lookup, the error
     * summary text; both are plain strings, so readers cannot tell them apart by type.
     */
    private HashMap<String, String> mHookStatus = new HashMap<>();                   // <UserId, Info>
    /**
     * A single worker thread, so the database updates for hook status run one at a time in the
     * order they were submitted.
     */
    private final ExecutorService mHookStatusExecutor = Executors.newSingleThreadExecutor();

    /**
     * Counts follow-up page requests of getEnterpriseDirectory that are still outstanding;
     * reaching zero marks the last page and triggers the optional contact sync.
     */
    private int mEnterpriseDirectoryRequestsInQueue = 0;
    private Context mContext;

    private BroadWorks(Context ctx)
    {
        // Only the application context is kept, so the long-lived singleton does not hold a
        // reference to an Activity.
        mContext = ctx.getApplicationContext();
    }

    /**
     * Returns the existing instance or null; it never creates one.
     */
    public static synchronized BroadWorks getInstance()
    {
        return mInstance;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the first caller's
     * context is used and later contexts are ignored.
     */
    public static synchronized BroadWorks getInstance(Context ctx)
    {
        if( mInstance==null )
            mInstance = new BroadWorks(ctx);

        return mInstance;
    }

    /**
     * Looks up the display name of a call center as stored by getCallCenterProfileFor. When none
     * is stored, or it is empty, the id itself is returned.
     */
    public String getCCName(String serviceUserId)
    {
        String name = CCBWDatabase.getInstance(mContext).ccNamesDao().getNameFor(serviceUserId);
        if( name==null || name.isEmpty() )
            name = serviceUserId;

        return name;
    }

    /**
     * True only while getServices has stored a service under exactly this key. The lookup is case
     * sensitive, and despite the parameter name the keys are service names such as "Basic Call
     * Logs".
     */
    public boolean isAssigned(String uri)
    {
        BroadWorksService service = mServices.get(uri);
        return(service!=null);
    }

    /**
     * Resolves a path for the signed-in user, taking the user id from Preferences.
     */
    public String getUriFor(String name)
    {
        return getUriFor(Preferences.getInstance(mContext).getUsername(), name);
    }

    /**
     * Maps a logical name to a path relative to the actions prefix. Fixed names give /v2.0 paths,
     * e.g. ("alice", "Call Center") gives /v2.0/user/alice/services/CallCenter. CallCenterProfile
     * puts the id under /callcenter/ and UnavailableCodes under /group/, so callers pass a service
     * user id or a group id there. A null userId becomes empty, giving /v2.0/user//profile. Any
     * other name is looked up in mServices; if it is absent the result is null and an error is
     * logged.
     */
    public String getUriFor(String userId, String name)
    {
        String uri = null;

        if( name==null )
        {
            Log.e(TAG, "getUriFor(" + userId + "," + name + ") - returning null");
            return uri;
        }

        if( userId==null )
            userId = "";

        // Comparisons are exact and case sensitive. The two Personal Assistant sub-paths resolve
        // their parent through the one-argument overload, so they always use the signed-in user's
        // service entry whatever userId was passed, and then append a fixed suffix.
        if( name.equals("PersonalAssistantAvailableCallToNumbers") )
            uri = getUriFor("Personal Assistant") + "/AvailableCallToNumbers";
        else if( name.equals("PersonalAssistantExclusionNumberList") )
            uri = getUriFor("Personal Assistant") + "/exclusionnumberlist";
        else if( name.equals("HookStatus") )
            uri = "/v2.0/user/" + userId + "/calls/hookstatus";
        else if( name.equals(kPassword) )
            uri = "/v2.0/user/" + userId + "/profile/Password/Portal";
        else if( name.equals("Voice Messaging User") )
            uri = "/v2.0/user/" + userId + "/services/VoiceMessaging";
        else if( name.equals("VoiceMessagingGreetings") )
            uri = "/v2.0/user/" + userId + "/services/VoiceMessaging/Greetings";
        else if( name.equals("VoiceMessagingMailServer") )
            uri = "/v2.0/user/" + userId + "/services/VoiceMessaging/mailserver";
        else if( name.equals("Call Center") )
            uri = "/v2.0/user/" + userId + "/services/CallCenter";
        else if( name.equals("Enterprise") )
            uri = "/v2.0/user/" + userId + "/directories/enterprise";
        else if( name.equals("Personal") )
            uri = "/v2.0/user/" + userId + "/directories/Personal";
        else if( name.equals("GroupCommon") )
            uri = "/v2.0/user/" + userId + "/directories/GroupCommon";
        else if( name.equals("EnterpriseCommon") )
            uri = "/v2.0/user/" + userId + "/directories/enterprisecommon";
        else if( name.equals("Basic Call Logs") )
            uri = "/v2.0/user/" + userId + "/directories/CallLogs";
        else if( name.equals("Profile") )
            uri = "/v2.0/user/" + userId + "/profile";
        else if( name.equals("Device") )
            uri = "/v2.0/user/" + userId + "/profile/Device";
        else if( name.equals("PushNotificationRegistrations") )
            uri = "/v2.0/user/" + userId + "/profile/PushNotificationRegistrations";
        else if( name.equals("Versions") )
            uri = "/v2.0/versions";
        else if( name.equals("Services") )
            uri = "/v2.0/user/" + userId + "/services";
        else if( name.equals("BroadWorksMobilityMobileIdentity") )
            uri = "/v2.0/user/" + userId + "/services/BroadWorksMobility/MobileIdentity/";
        else if( name.equals("CallCenterProfile") )
            uri = "/v2.0/callcenter/" + userId + "/profile";
        else if( name.equals("UnavailableCodes") )
            uri = "/v2.0/group/" + userId + "/services/CallCenter/UnavailableCodes";
        else // It's not a standard user capability - check if it's in the services collection
        {
            // Services assigned to the user carry their own uri in the services response, so such
            // names resolve only after getServices has succeeded.
            BroadWorksService service = mServices.get(name);
            if( service != null )
                uri = service.uri;
        }

        if( uri==null )
            Log.e(TAG, "getUriFor(" + userId + "," + name + ") have nada");

        return(uri);
    }

    /**
     * Starts a session: resets redirect state and cookies, decides whether cached directory data
     * belongs to another user, then fetches the assigned services. Most other requests build their
     * URL from getRedirectedToHostname() and mServices, so this call has to complete first. The
     * callback's success method runs whenever a response arrives, even if parsing fails; its error
     * method gets the English summary.
     */
    public void getServices(final Callback callback)
    {
        // Uses the configured hostname; the redirected hostnames that later requests use are
        // cleared on the lines below.
        final String url = Preferences.getInstance(mContext).getHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getInstance(mContext).getUriFor("Services");

        // Default domain and all redirect targets are cleared so values from a previous login
        // cannot carry over; getProfile sets the default domain again from the profile's userId.
        Preferences.getInstance(mContext).setDefaultDomain(null);
        Preferences.getInstance(mContext).setRedirectedToHostname(null);
        Preferences.getInstance(mContext).setRedirectedToXSIActionsHostname(null);
        Preferences.getInstance(mContext).setRedirectedToXSIEventsHostname(null);
        // This is a static switch and affects every HttpURLConnection in the process, not only
        // this request.
        HttpURLConnection.setFollowRedirects(false);

        // set the default cookie manager
        CookieHandler.setDefault(mCookieManager = new java.net.CookieManager());

        // Reset so that a reason left by an earlier failed attempt is not reported after this
        // attempt succeeds.
        mDisconnectReason = null;

        // The directory owner is the user for whom getEnterpriseDirectory or getPhoneList last
        // stored a directory, via setDirectoryOwner.
        final String directory_owner = Preferences.getInstance(mContext).getDirectoryOwner();

        // When the signed-in user is missing or differs from that owner, the cached directory rows
        // (except the "phone" category), calendar appointments and contacts are wiped. For the
        // same user the rows are kept and only stale hook status and presence are cleared.
        if( Preferences.getInstance(mContext).getUsername()==null || ! Preferences.getInstance(mContext).getUsername().equals(directory_owner) )
        {
            Log.d(TAG, "getServices(), new user - clearAllExcept(phone)");
            CCBWDatabase.getInstance(mContext).detailsDao().clearAllExcept("phone");
            CCBWDatabase.getInstance(mContext).blueCloudCalendarAppointmentDao().clear();
            CCBWDatabase.getInstance(mContext).blueCloudContactDao().clear();
        }
        else
            CCBWDatabase.getInstance(mContext).detailsDao().clearAllHookStatusAndPresence();


        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if( xml!=null )
                {
                    try
                    {
                        synchronized (mServices)
                        {
                            // Cleared before parsing, so if the parser throws, the map stays empty
                            // and isAssigned returns false for every name.
                            mServices.clear();
                            // A null parse result leaves the map empty without an exception and
                            // skips the cookie hand-off below.
                            List<BroadWorksService> services = new BroadWorksService().new XmlParser().parse(xml);

                            if( services != null )
                            {
                                Log.d(TAG, "getServices.onSuccessResponse, got " + services.size() + " mServices");

                                for (BroadWorksService service : services)
                                {
                                    // Keyed by name, so if two entries share a name the later one
                                    // replaces the earlier.
                                    mServices.put(service.name,service);
                                    Log.d(TAG, "getServices.onSuccessResponse, service:  " + service.toString());
                                }

                                // Hands the freshly filled map to BroadworksSettings, which
                                // getAllSettings later asks for the assigned supported services.
                                BroadworksSettings.getInstance().setAssignedServices(mServices);

                                // for events
                                String mCookies = "";
                                // Builds a Cookie header value from every cookie collected so far,
                                // each written as "name=value; ". Cookies JSESSIONID=a and X=b
                                // give "JSESSIONID=a; X=b; ", trailing separator included; with no
                                // cookies the value stays empty.
                                for (HttpCookie cookie : BroadWorks.getInstance().mCookieManager.getCookieStore().getCookies())
                                {
                                    String name_value = String.format("%s=%s; ", cookie.getName(), cookie.getValue());
                                    mCookies = mCookies + name_value;
                                }

                                XSIEvents.getInstance(mContext).mCookies = mCookies;
                                // Once the cookies are copied, the process-wide handler is removed
                                // so later requests do not use it. This happens only when the
                                // services list parsed; after a parse failure or an error response
                                // the handler stays installed.
                                CookieHandler.setDefault(null); // stop using the default cookie manager

                            } else
                            {
                                Log.d(TAG, "getServices.onSuccessResponse, but no mServices (xml: " + xml + ")");
                            }
                        }
                    } catch ( XmlPullParserException e )
                    {
                        Log.d(TAG, "getServices.XmlPullParserException: " + e.getMessage() );
                        Log.d(TAG, "getServices.XmlPullParserException, xml: " + xml);
                    } catch( IOException e)
                    {
                        Log.d(TAG, "getServices.IOException: " + e.getMessage() );
                    }
                }

                // The caller's success method runs even when xml was null or could not be parsed,
                // so callers should check mServices rather than assume the list is there.
                if( callback!=null )
                {
                    callback.onSuccessResponse(xml);
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                // A failed fetch leaves no assigned services, so isAssigned and the mServices
                // fallback in getUriFor find nothing until the next successful call.
                synchronized (mServices)
                {
                    mServices.clear();
                }

                mDisconnectReason = ei.summaryEnglish;

                if( callback!=null )
                    callback.onErrorResponse(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Splits content into chunks of at most 4000 characters, logs the first and recurses on the
     * rest. For 9000 characters it logs 4000, 4000 and then 1000. Every chunk goes out under this
     * class's TAG, with the tag argument only prefixed to the text, and the recursion is one level
     * deeper per chunk.
     */
    public void largeLog(String tag, String content)
    {
        if (content.length() > 4000)
        {
            Log.d(TAG, tag + content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        }
        else
            Log.d(TAG, tag + content);
    }

    /**
     * Fetches the basic call log and replaces mCalllogs with the parsed entries, sorted newest
     * first, then calls done(null). done(null) also follows a parse failure; only an HTTP error
     * passes a non-null message.
     */
    public void getCallLogs(final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getInstance(mContext).getUriFor("Basic Call Logs");

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if( xml!=null )
                {
                    try
                    {
                        synchronized (mCalllogs)
                        {
                            // The old list is emptied before the new one is assigned, so anyone
                            // still holding a reference to it sees an empty list rather than stale
                            // entries.
                            mCalllogs.clear();
                            mCalllogs = new CallLog().new XmlParser().parse(xml);

                            if( mCalllogs != null )
                            {
                                // sort results newest first
                                Collections.sort(mCalllogs, new Comparator<CallLog.Entry>()
                                {
                                    @Override
                                    public int compare(CallLog.Entry o1, CallLog.Entry o2)
                                    {
                                        // Comparing o2 to o1 reverses the natural order of time,
                                        // so entries at 10:05 and 09:00 sort as 10:05 then 09:00.
                                        return o2.time.compareTo(o1.time);
                                    }
                                });
                            } else
                            {
                                Log.d(TAG, "getCallLogs.onSuccessResponse, but no mCalllogs (xml: " + xml + ")");
                            }
                        }
                    } catch (ParserConfigurationException e)
                    {
                        Log.d(TAG, "getCallLogs.ParserConfigurationException: " + e.getMessage());
                        Log.d(TAG, "getCallLogs.ParserConfigurationException, xml: " + xml);
                    } catch (IOException e)
                    {
                        Log.d(TAG, "getCallLogs.IOException: " + e.getMessage());
                    } catch (SAXException e)
                    {
                        Log.d(TAG, "getCallLogs.SAXException: " + e.getMessage());
                    }
                }

                if (callback != null)
                    callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                if( callback!=null )
                    callback.done(ei.summaryEnglish);

            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Looks up one user in the enterprise directory through the userId query and adds the match to
     * the stored Enterprise rows. The request shares the "Enterprise" tag with the full directory
     * load, so an error here cancels that load's pending pages, and an error there cancels this
     * lookup.
     */
    public void getEnterpriseDirectoryEntryFor(String userId, final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getInstance(mContext).getUriFor("Enterprise");

        String encoded = null;
        try
        {
            // URLEncoder form-encodes the id, so "@" becomes "%40" in the query. UTF-8 is always
            // available in Java, so the catch branch only logs.
            encoded = "?userId=" + URLEncoder.encode(userId, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            Log.d(TAG, "getEnterpriseDirectoryEntryFor(" + userId + ") - UnsupportedEncodingException "+ e.getMessage());
        }

        Log.d(TAG, "getEnterpriseDirectoryEntryFor() - calling " + url + encoded);

        StringRequest request = XSIRequest.getInstance(mContext).get(url + encoded, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if( xml!=null )
                {
                    try
                    {
                        Log.d(TAG, "getEnterpriseDirectoryEntryFor.onSuccessResponse, xml: " + xml );

                        EnterpriseDirectory users = new EnterpriseDirectory().new XmlParser().parse(xml);

                        if( users!=null && users.enterpriseDirectory !=null && users.enterpriseDirectory.size()>0 )
                        {
                            // clearFirst is false: the single entry is added to the existing rows
                            // instead of replacing the category.
                            persistPhoneList("Enterprise", users.enterpriseDirectory, false);
                        }
                    } catch ( XmlPullParserException e)
                    {
                        Log.d(TAG, "getEnterpriseDirectoryEntryFor.XmlPullParserException: " + e.getMessage() );
                        Log.d(TAG, "getEnterpriseDirectoryEntryFor.XmlPullParserException, xml: " + xml );
                    } catch (IOException e)
                    {
                        Log.d(TAG, "getEnterpriseDirectoryEntryFor.IOException: " + e.getMessage() );
                    }
                }

                if( callback!=null )
                    callback.done(null);

            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                // stop the waiting slave threads
                CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll("Enterprise");

                if( callback!=null )
                    callback.done(ei.summaryEnglish);
                Log.d(TAG, "getEnterpriseDirectoryEntryFor(" + url + ").onErrorResponse: " + ei.toString());

            }
        });

        request.setTag("Enterprise");
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Loads the whole enterprise directory. The first response is stored, clearing old rows when
     * it starts at index 1, then every remaining page is requested at once and each page is stored
     * as it arrives. The callback's success method runs after the first page only, and a later
     * page failure can still call its error method. Once all pages are in, a contact sync is
     * requested if enabled.
     */
    public void getEnterpriseDirectory(final Callback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getInstance(mContext).getUriFor("Enterprise");

        String safe_domain = null;
        try
        {
            // getDefaultDomain() can be null here, since getServices clears it until getProfile
            // sets it again. URLEncoder then throws NullPointerException, which is caught below,
            // and the encoded domain stays null.
            safe_domain = URLEncoder.encode(Preferences.getInstance(mContext).getDefaultDomain(), "utf-8");
        }
        catch (NullPointerException  e)
        {
            Log.d(TAG, "getEnterpriseDirectory() - NullPointerException "+ e.getMessage());
        }
        catch( UnsupportedEncodingException e)
        {
            Log.d(TAG, "getEnterpriseDirectory() - UnsupportedEncodingException "+ e.getMessage());
        }

        // A bare "?" asks for the unfiltered directory; later pages append to it, giving
        // "...?&start=51".
        String xml_dist_filter = "?";
        // Two provider modes and the username suffixes checked here switch to a userId wildcard
        // filter, either a fixed pattern or one built around the encoded default domain.
        if( Preferences.getInstance(mContext).isTDCA() || Preferences.getInstance().getUsername().endsWith("hvoip.dk") )
        {
            if( Preferences.getInstance().getUsername().contains("vk141864") )
                xml_dist_filter = "?userId=m*/i";
            else
                xml_dist_filter = "?userId=*" + safe_domain + "*/i";
        }
        else if( Preferences.getInstance(mContext).isTele2HostedVoice() || Preferences.getInstance().getUsername().endsWith("tele2.nl"))
        {
            xml_dist_filter = "?userId=*hv.tele2.nl*/i";
        }

        Log.d(TAG, "getEnterpriseDirectory() - calling " + url + xml_dist_filter);

        // Copied to a final local so the nested page callbacks can build their URLs from it.
        final String filter = xml_dist_filter;
        StringRequest request = XSIRequest.getInstance(mContext).get(url + xml_dist_filter, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if( xml!=null )
                {
                    try
                    {
                        EnterpriseDirectory users = new EnterpriseDirectory().new XmlParser().parse(xml);

                        if( users!=null && users.enterpriseDirectory !=null && users.enterpriseDirectory.size()>0 )
                        {
                            // Only a page starting at index 1 first clears the stored Enterprise
                            // rows (keeping the signed-in user's own), so a reload replaces the
                            // directory instead of adding to it.
                            persistPhoneList("Enterprise", users.enterpriseDirectory, users.startIndex==1);
                        }

                        // Paging example: startIndex 1, numberOfRecords 50 and
                        // totalAvailableRecords 120 queue follow-ups at start 51 and 101; the next
                        // value, 151, exceeds 120 and ends the loop. All follow-ups are queued
                        // here at once and may complete in any order.
                        int nextPage = users.startIndex + users.numberOfRecords;
                        // Reset before counting the pages queued below.
                        mEnterpriseDirectoryRequestsInQueue = 0;

                        // check if there is more than one result page
                        while( nextPage <= users.totalAvailableRecords )
                        {
                            Log.d(TAG, "getEnterpriseDirectory with start: " + nextPage + "(" + url + filter + "&start=" + nextPage + ")");

                            StringRequest request = XSIRequest.getInstance(mContext).get(url + filter + "&start=" + nextPage, new XSIRequest.Callback()
                            {
                                @Override
                                public void onSuccessResponse(final String xml)
                                {
                                    try
                                    {
                                        Log.d(TAG, "getEnterpriseDirectory.onSuccessResponse, xml: " + xml.length());

                                        // Each page answer decrements the counter, and an error
                                        // does too, so whichever page finishes last sees zero.
                                        mEnterpriseDirectoryRequestsInQueue --;
                                        EnterpriseDirectory users = new EnterpriseDirectory().new XmlParser().parse(xml);

                                        Log.d(TAG, "getEnterpriseDirectory().onSuccessResponse, startIndex: " + users.startIndex + ", numberOfRecords: " + users.numberOfRecords + ", parsed contacts:" + users.enterpriseDirectory.size());

                                        if (users != null && users.enterpriseDirectory != null && users.enterpriseDirectory.size() > 0)
                                        {
                                            // Follow-up pages never start at index 1, so they only
                                            // add rows.
                                            persistPhoneList("Enterprise", users.enterpriseDirectory, users.startIndex==1);
                                        }

                                        // When the final outstanding page is stored, a contact
                                        // sync is requested if enterprise contact sync is enabled
                                        // and no sync is already running.
                                        if( mEnterpriseDirectoryRequestsInQueue==0 )      // last one
                                        {
                                            Log.d(TAG, "getEnterpriseDirectory().onSuccessResponse, last one - db  now have  " + CCBWDatabase.getInstance(mContext).detailsDao().countUsers("Enterprise") + " Enterprise users.");
                                            if( Preferences.getInstance().synchronizeEnterpriseContacts() && !ContactUtil.isSyncActive(mContext) )
                                                ContactUtil.requestSync( mContext);
                                        }
                                    }
                                    catch ( XmlPullParserException e  )
                                    {
                                        Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException: " + e.getMessage() );
                                        Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException, xml: " + xml );
                                    }
                                    catch (IOException e)
                                    {
                                        Log.d(TAG, "getEnterpriseDirectory.IOException: " + e.getMessage() );
                                    }
                                }

                                @Override
                                public void onErrorResponse(ErrorInfo ei)
                                {
                                    // A page failure cancels every request tagged "Enterprise",
                                    // including the remaining pages and any single-user lookup.
                                    // Cancelled Volley requests deliver no response, so the
                                    // counter stays above zero and the sync at zero is not
                                    // requested.
                                    mEnterpriseDirectoryRequestsInQueue --;
                                    // stop the waiting slave threads
                                    CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll("Enterprise");

                                    if (callback != null)
                                        callback.onErrorResponse(ei.summaryEnglish);
                                    else
                                        Log.d(TAG, "getEnterpriseDirectory(" + url + ").onErrorResponse: " + ei.toString());


                                }
                            });

                            request.setTag("Enterprise");
                            CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
                            // Counts each page queued in this loop; every answer, success or
                            // error, takes one off again.
                            mEnterpriseDirectoryRequestsInQueue ++;

                            // Advances by the page size reported in the first response, so every
                            // page is expected to hold that many records.
                            nextPage += users.numberOfRecords;
                        }

                        // Records the signed-in user as the owner of the cached directory, which
                        // getServices checks at the next login to decide whether to wipe it. This
                        // is set once the first page is processed, before later pages arrive.
                        Preferences.getInstance(mContext).setDirectoryOwner(Preferences.getInstance(mContext).getUsername() );

                        // No follow-up page was queued, so the whole directory fit in one response
                        // and the sync step runs here.
                        if( mEnterpriseDirectoryRequestsInQueue==0 )        // no need for  loops
                        {
                            Log.d(TAG, "getEnterpriseDirectory().onSuccessResponse, last one - db  now have  " + CCBWDatabase.getInstance(mContext).detailsDao().countUsers("Enterprise") + " Enterprise users.");
                            if( Preferences.getInstance().synchronizeEnterpriseContacts() && !ContactUtil.isSyncActive(mContext) )
                                ContactUtil.requestSync( mContext );
                        }
                    } catch ( XmlPullParserException e)
                    {
                        Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException: " + e.getMessage() );
                        Log.d(TAG, "getEnterpriseDirectory.XmlPullParserException, xml: " + xml);
                    } catch (IOException e)
                    {
                        Log.d(TAG, "getEnterpriseDirectory.IOException: " + e.getMessage() );
                    }
                }

                // Runs after the first page only, while any follow-up pages are still pending, and
                // also when xml was null or failed to parse.
                if( callback!=null )
                    callback.onSuccessResponse(xml);

            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                // stop the waiting slave threads
                CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll("Enterprise");
                // The counter is zeroed together with the cancellation of all Enterprise-tagged
                // requests.
                mEnterpriseDirectoryRequestsInQueue = 0;

                if (callback != null)
                    callback.onErrorResponse(ei.summaryEnglish);
                else
                    Log.d(TAG, "getEnterpriseDirectory(" + url + ").onErrorResponse: " + ei.toString());


            }
        });

        request.setTag("Enterprise");
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Loads one directory category, such as "Personal", "GroupCommon" or "EnterpriseCommon", with
     * getUriFor(category) as the path. Paging works as in getEnterpriseDirectory, but follow-up
     * pages share mCallback, which stores each page and neither pages further nor calls the
     * caller's success method.
     */
    public void getPhoneList(final String category, final Callback callback)
    {
        final String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getInstance(mContext).getUriFor(category);

        // Handler shared by all follow-up pages: success persists the page, and an error cancels
        // requests tagged with the category and reports to the caller.
        final XSIRequest.Callback mCallback = new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                try
                {
                    Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, xml: " + xml.length());


                    Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, xml: " + xml);
                    EnterpriseDirectory users = new EnterpriseDirectory().new XmlParser().parse(category, xml);
                    Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, totalAvailableRecords: " + users.totalAvailableRecords);
                    Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, startIndex: " + users.startIndex );
                    Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, numberOfRecords: " + users.numberOfRecords );

                    // clearFirst holds only for a page starting at index 1, which follow-up pages
                    // never do.
                    persistPhoneList(category, users.enterpriseDirectory, users.startIndex==1);
                }
                catch ( XmlPullParserException e  )
                {
                    Log.e(TAG, "getPhoneList(" + category + ").XmlPullParserException: " + e.getMessage() );
                    Log.e(TAG, "getPhoneList(" + category + ").XmlPullParserException, xml: " + xml);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "getPhoneList(" + category + ").IOException: " + e.getMessage() );
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                // stop the waiting slave threads
                CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(category);

                if (callback != null)
                    callback.onErrorResponse(ei.summaryEnglish);
                else
                    Log.d(TAG, "getPhoneList(" + category + ").onErrorResponse: " + ei.toString());


            }

        };

        try
        {
            URLEncoder.encode(Preferences.getInstance(mContext).getDefaultDomain(), "utf-8");
        }
        catch (NullPointerException  e)
        {
            Log.d(TAG, "getPhoneList(" + category + ") - NullPointerException "+ e.getMessage());
        }
        catch( UnsupportedEncodingException e)
        {
            Log.d(TAG, "getPhoneList(" + category + ") - UnsupportedEncodingException "+ e.getMessage());
        }

        Log.d(TAG, "getPhoneList(" + category + ") - calling " + url);

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if( xml!=null )
                {
                    try
                    {
                        Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, xml: " + xml);

                        EnterpriseDirectory users = new EnterpriseDirectory().new XmlParser().parse(category, xml);

                        Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, totalAvailableRecords: " + users.totalAvailableRecords);
                        Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, startIndex: " + users.startIndex);
                        Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, numberOfRecords: " + users.numberOfRecords);

                        persistPhoneList(category, users.enterpriseDirectory, users.startIndex==1);

                        int nextPage = users.startIndex + users.numberOfRecords;

                        while (nextPage <= users.totalAvailableRecords)
                        {
                            // The base URL has no query, so the page offset is the first query
                            // parameter, e.g. ".../directories/Personal?start=51".
                            Log.d(TAG, "getPhoneList(" + category + ").onSuccessResponse, calling getPhoneList() with " + nextPage + " (" + url + "?start=" + nextPage + ")");

                            StringRequest request = XSIRequest.getInstance(mContext).get(url + "?start=" + nextPage, mCallback);
                            // Follow-up pages are tagged "Enterprise" while the first request
                            // carries the category tag. cancelAll(category) in the error handlers
                            // therefore reaches only requests with the category tag, and
                            // cancelAll("Enterprise") in the enterprise methods reaches these
                            // pages.
                            request.setTag("Enterprise");
                            CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);

                            nextPage += users.numberOfRecords;
                        }

                        // Marks the signed-in user as owner of the cached directory, as
                        // getEnterpriseDirectory does.
                        Preferences.getInstance(mContext).setDirectoryOwner(Preferences.getInstance(mContext).getUsername() );
                    }
                    catch ( XmlPullParserException e  )
                    {
                        Log.d(TAG, "getPhoneList(" + category + ").XmlPullParserException: " + e.getMessage() );
                        Log.d(TAG, "getPhoneList(" + category + ").XmlPullParserException, xml: " + xml);
                    }
                    catch (IOException e)
                    {
                        Log.d(TAG, "getPhoneList(" + category + ").IOException: " + e.getMessage() );
                    }
                }

                // The success method runs after the first page, even when parsing failed or xml
                // was null.
                if( callback!=null )
                    callback.onSuccessResponse(xml);

            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {

                // stop the waiting slave threads
                CCBWRequestQueue.getInstance(mContext).getRequestQueue().cancelAll(category);

                if (callback != null)
                    callback.onErrorResponse(ei.summaryEnglish);
                else
                    Log.d(TAG, "getPhoneList(" + category + ").onErrorResponse: " + ei.toString());

            }
        });

        // Tagged with the category so that requests carrying that tag can be cancelled together
        // with cancelAll(category).
        request.setTag(category);             // interruptable
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Writes a batch of directory rows. With clearFirst, the category's rows are removed first
     * except the signed-in user's own entry, then all users are inserted; without it rows are only
     * added. The database work runs on the calling thread, and the final log reports the row count
     * for the category and in total.
     */
    public void persistPhoneList(final String category, final List<DirectoryDetails> users, final boolean clearFirst)
    {
        if( clearFirst )
        {
            CCBWDatabase.getInstance(mContext).detailsDao().clearAllExceptSelf(category, Preferences.getInstance(mContext).getUsername());
        }

        CCBWDatabase.getInstance(mContext).detailsDao().insertAll(users);
        Log.d(TAG, "persistPhoneList(" + category + ") after insertAll() we have " + CCBWDatabase.getInstance(mContext).detailsDao().countUsers(category) + " contacts (total: " + CCBWDatabase.getInstance(mContext).detailsDao().countUsers() + ")");
    }

    /**
     * Fetches the on/off-hook state of one user. The parsed state goes into mHookStatus at once
     * and into that user's database row on the hook-status executor; the raw xml is then passed to
     * the caller's success method.
     */
    public void getHookStatusFor(final String userId, final Callback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(userId, "HookStatus");

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if( xml!=null )
                {
                    synchronized (mHookStatus)
                    {
                        // Parsing and the map update run under the mHookStatus lock, so concurrent
                        // responses for different users do not write the HashMap at the same time.
                        final HookStatus hookStatus = new HookStatus(xml);
                        mHookStatus.put(userId, hookStatus.hookStatus);

                        Log.d(TAG, "getHookStatusFor(" + userId + ").onSuccessResponse(), hookStatus: " + hookStatus.hookStatus);

                        // The database write runs on a separate single-thread executor, off the
                        // thread that delivers the response. The same executor is used for every
                        // response.
                        mHookStatusExecutor.execute(new Runnable()
                        {
                            public void run()
                            {
                                // write to database
                                CCBWDatabase.getInstance(mContext).detailsDao().updateHookStatus(userId, hookStatus.hookStatus);
                            }
                        });
                    }
                }

                if( callback!=null )
                    callback.onSuccessResponse(xml);

            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                synchronized (mHookStatus)
                {
                    // On failure the error summary is stored in place of a status.
                    mHookStatus.put(userId, ei.summaryEnglish);
                }

                if( callback!=null )
                    callback.onErrorResponse(ei.summaryEnglish);

            }
        });

        // The shared "HookStatus" tag lets one cancelAll call drop all pending hook-status
        // lookups.
        request.setTag("HookStatus");             // interruptable
        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fans out to every settings request the signed-in user needs. Each call only enqueues a
     * request, so answers return in no fixed order. isAssigned reads mServices and the loop reads
     * the assigned services from BroadworksSettings, so getServices must have succeeded first.
     */
    public void getAllSettings()
    {

        Log.d(TAG, "getAllSettings()");

        getProfile(null);

        // Device settings are fetched only in the two provider modes checked here.
        if( Preferences.getInstance().isVodafoneOne() || Preferences.getInstance().isTele2HostedVoice() )
            getSettingsFor("Device", null);

        // Each assigned service the app supports is fetched through getSettingsFor, which caches
        // its JSON answer in BroadworksSettings under the same name.
        for (String setting : BroadworksSettings.getInstance().assigned_supported_services())
        {
            getSettingsFor(setting, null);

            // Voice messaging brings two extra fetches, the mail server and the greetings.
            if ("Voice Messaging User".equals(setting))
            {
                getSettingsFor("VoiceMessagingMailServer", null);
                getSettingsFor("VoiceMessagingGreetings", null);
            }
        }

        // Call-log settings go through getSettingsFor, not getCallLogs, so only their JSON
        // settings are cached here.
        if( isAssigned("Basic Call Logs") )
            getSettingsFor("Basic Call Logs", null);

        // The Call Center answer starts a chain: a profile per call center, then disposition
        // codes, unavailable codes and DNIS for Premium ones.
        if( BroadworksSettings.getInstance().have_callcenters() )
            getSettingsFor("Call Center", null);

        // Messages are fetched here when visual voicemail is available and voice messaging is
        // active; the VoiceMessagingMailServer answer in getSettingsFor checks the same conditions
        // and can fetch them again.
        if( BroadworksSettings.getInstance().haveVisualVoicemail() && BroadworksSettings.getInstance().isActive("Voice Messaging User") )
        {
            getInstance(mContext).getVoiceMessages(null);
        }

        // Needs both the provider mode and a loaded config; the fixed task then runs, and the
        // mobile task only when the config reports a mobile device.
        if( Preferences.getInstance().isVodafoneOne() && BroadworksSettings.getInstance().mONEAppConfig != null )
        {
            ONEAppServiceGetTask fixedtask = new ONEAppServiceGetTask()
            {

            };
            fixedtask.execute("FIXED");

            if( BroadworksSettings.getInstance().mONEAppConfig.haveMobileDevice() )
            {
                ONEAppServiceGetTask mobiletask = new ONEAppServiceGetTask()
                {

                };
                mobiletask.execute("MOBILE");

            }
        }
    }

    /**
     * Fetches the user profile, keeps it in mProfile and BroadworksSettings.profile, derives the
     * default domain from its userId and broadcasts a "Profile" update. done(null) is called for
     * any non-error response, also when xml was null.
     */
    public void getProfile(final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor("Profile");

        Log.d(TAG, "getProfile() - calling " + url);

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if (xml != null)
                {
                    // The profile update runs under the mHookStatus lock, the same lock the
                    // hook-status handlers take.
                    synchronized (mHookStatus)
                    {
                        Profile profile = new Profile(xml);
                        mProfile = profile;
                        BroadworksSettings.profile = profile;

                        Log.d(TAG, "getProfile().onSuccessResponse(), answer: " + xml);
                        Log.d(TAG, "getProfile().onSuccessResponse(), mProfile: " + mProfile.toString());

                        // Only a non-empty userId replaces the default domain that getServices
                        // cleared; directory filters later encode that domain.
                        if( profile.userId != null && profile.userId.length() > 0 )
                            Preferences.getInstance().setDefaultDomainFromUsername(profile.userId);

                        if( Preferences.getInstance(mContext).isVodafoneOne() && profile.additionalDetails_mobile != null)
                        {
                            profile.additionalDetails_mobile.startsWith("06");
                        }

                        // Notifies listeners that the profile changed so they can reload it.
                        CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromXSIActions", "get", null, "Profile", null);
                    }
                }

                if (callback != null)
                    callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches one setting as JSON, caches it in BroadworksSettings under what, and calls
     * done(null) before starting any follow-up fetch the setting needs. what serves as both the
     * getUriFor key and the cache key, so it must match the names getUriFor and the services list
     * use.
     */
    public void getSettingsFor(final String what, final DoneCallback callback)
    {
        final String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(what);

        Log.d(TAG, "getSettingsFor("+what+") - calling " + url);

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback()
        {
            @Override
            public void onSuccessResponse(final JSONObject json)
            {
                Log.d(TAG, "getSettingsFor("+what+").onSuccessResponse(" + url + ") - storing in repository.");
                // The Call Center and Mobility branches below read BroadworksSettings.callCenter
                // and mMobility only after this call.
                BroadworksSettings.getInstance().cacheSettingsFor(what,json);

                if (callback != null)
                    callback.done(null);

                // For each listed call center this fetches its profile, which stores its name, and
                // subscribes to its monitoring events unless XSIEvents already lists it in
                // cc_status.
                if( "Call Center".equals(what) )
                {
                    if( BroadworksSettings.callCenter!=null && BroadworksSettings.callCenter.callCenterList != null )
                    {
                        Log.d(TAG, "getSettingsFor("+what+").onSuccessResponse(" + url + ") callCenter: " + BroadworksSettings.callCenter.toString() );

                        for( int i=0; i<BroadworksSettings.callCenter.callCenterList.size(); i++)
                        {
                            String serviceUserId = BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId;
                            String name = CCBWDatabase.getInstance(mContext).ccNamesDao().getNameFor(serviceUserId);

                            // Tele2 Hosted Voice only fetches the profile when the name is not known yet
                            if( Preferences.getInstance().isTele2HostedVoice() )
                            {
                                if (name == null || name.isEmpty())
                                    getCallCenterProfileFor(serviceUserId, null);
                            }
                            else
                            {
                                getCallCenterProfileFor(serviceUserId, null);
                            }

                            synchronized (XSIEvents.getInstance(mContext).cc_status)
                            {
                                if (!XSIEvents.getInstance(mContext).cc_status.contains(serviceUserId))
                                    XSIEvents.getInstance(mContext).subscribe("Call Center Monitoring", serviceUserId, null);
                            }
                        }

                    }

                }

                // Only a primary mobile identity that carries a uri leads to getMobileIdentity.
                if( "BroadWorks Mobility".equals(what) )
                {
                    if( BroadworksSettings.mMobility != null && BroadworksSettings.mMobility.primaryMobileIdentity != null && BroadworksSettings.mMobility.primaryMobileIdentity.identityUri != null)
                    {
                        Log.d(TAG, "getSettingsFor(" + what + ").onSuccessResponse(" + url + "), calling getMobileIdentity(" + BroadworksSettings.mMobility.primaryMobileIdentity.identityUri + ")");
                        BroadWorks.this.getMobileIdentity(BroadworksSettings.mMobility.primaryMobileIdentity.identityUri);
                    }
                }
                else if( "VoiceMessagingMailServer".equalsIgnoreCase(what) && BroadworksSettings.getInstance().haveVisualVoicemail() && BroadworksSettings.getInstance().isActive("Voice Messaging User") )
                {
                    getVoiceMessages(null);
                }


            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "getSettingsFor(" + what + ").onErrorResponse(" + url + "), error: " + ei.toString());

                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches the mailbox listing of the signed-in user. The path is built from the username with
     * a trailing slash, not through getUriFor. A JSON answer without VoiceMessagingMessages gives
     * the callback an error text; an HTTP error empties the cached messages and infos.
     */
    public void getVoiceMessages(final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/voicemessagingmessages/";

        Log.d(TAG, "getVoiceMessages() - calling " + XSIRequest.getInstance(mContext).method_name(Request.Method.GET) + " " + url);


        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback()
        {
            @Override
            public void onSuccessResponse(final JSONObject json)
            {
                String error = null;

                Log.d(TAG, "getVoiceMessages() - onSuccessResponse(" + url + ")");

                // optJSONObject returns null when the key is missing or is not an object, which
                // leads to the error branch.
                JSONObject voiceMessages = json.optJSONObject("VoiceMessagingMessages");

                if( voiceMessages != null )
                {
                    BroadworksSettings.getInstance().setVoiceMessages(voiceMessages );
                }
                else
                    error = "no VoiceMessagingMessages in " + url + " answer";

                if( error!=null )
                    Log.d(TAG, "getVoiceMessages() - onSuccessResponse(" + url + ") " + error);
                else
                    Log.d(TAG, "getVoiceMessages() - onSuccessResponse(" + url + ")");

                if (callback != null)
                    callback.done(error);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.d(TAG, "getVoiceMessages() - onErrorResponse(" + url + "), error: " + ei.toString());

                // Cached messages are emptied so the app does not keep showing a mailbox it failed
                // to refresh.
                BroadworksSettings.getInstance().mVoiceMessages.clear();
                BroadworksSettings.getInstance().mVoiceMessageInfos.clear();

                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Command names for voicemail(). The first four end up in the URL; the last two only choose
     * the HTTP method.
     */
    public static final String kMarkAllAsRead = "MarkAllAsRead";
    public static final String kMarkAllAsUnread = "MarkAllAsUnread";
    public static final String kMarkAsRead = "MarkAsRead";
    public static final String kMarkAsUnread = "MarkAsUnread";
    public static final String kGetMessage = "voicemessagingmessages.GetMessage";
    public static final String kDeleteMessage = "voicemessagingmessages.DeleteMessage";

    /**
     * Runs one voicemail command. uri is the percent-encoded message path as the server gave it
     * and is ignored by the mark-all commands. done(null) reports success and a non-null message
     * an error; for GetMessage the answer is first stored with setVoiceMessage.
     */
    public void voicemail(final String command, String uri, final DoneCallback callback)
    {
        int method = -1;                                        // unknown commands leave the url null and abort below
        String url = null;

        if( kMarkAllAsRead.equals(command) || kMarkAllAsUnread.equals(command) )
        {
            // Mailbox-wide commands go to the mailbox URL plus the command name, e.g.
            // ".../voicemessagingmessages/MarkAllAsRead", sent as PUT.
            String mailboxUrl = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + Preferences.getInstance().getUsername() + "/voicemessagingmessages/";
            url = mailboxUrl + command;
            method = Request.Method.PUT;
        }
        else if( kMarkAsRead.equals(command) || kMarkAsUnread.equals(command) )
        {
            // The message path is decoded before it is appended, and a slash is added if missing
            // so the command becomes its own path segment: ".../m1" gives ".../m1/MarkAsRead".
            String baseMessageURI = Preferences.getInstance().getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + Uri.decode(uri);
            if( ! baseMessageURI.endsWith("/") )
                baseMessageURI = baseMessageURI + "/";

            url = baseMessageURI + command;
            method = Request.Method.PUT;
        }
        else if( kGetMessage.equals(command) )
        {
            // GET and DELETE act on the message path itself, with no command appended.
            url = Preferences.getInstance().getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + Uri.decode(uri);
            method = Request.Method.GET;
        }
        else if( kDeleteMessage.equals(command) )
        {
            url = Preferences.getInstance().getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + Uri.decode(uri);
            method = Request.Method.DELETE;
        }

        String log_prefix = "voicemail(" + command + "," + uri + ") - ";

        if( url != null )
        {
            Log.d(TAG, log_prefix + "calling " + XSIRequest.getInstance(mContext).method_name(method) + " " + url);
            final String final_url = url;

            StringRequest request = XSIRequest.getInstance(mContext).request(method, null, url, null, new XSIRequest.Callback()
            {
                @Override
                public void onSuccessResponse(final String answer)
                {
                    if( kGetMessage.equals(command) )
                    {
                        BroadworksSettings.getInstance().setVoiceMessage(answer);
                    }

                    Log.d(TAG, log_prefix + "onSuccessResponse(" + final_url + ")");

                    if( callback!=null)
                        callback.done(null);
                }

                @Override
                public void onErrorResponse(ErrorInfo ei)
                {
                    Log.d(TAG, log_prefix + "onErrorResponse(" + final_url + "), error: " + ei.toString());
                    if( callback!=null)
                        callback.done(ei.summaryEnglish);
                }
            });
            CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
        }
        else
            Log.d(TAG, log_prefix + "no url - aborted!");
    }

    /**
     * Fetches the profile of one call center and stores its name in the ccNames table, which
     * getCCName and the Call Center branch of getSettingsFor read. A Premium type, outside one
     * provider mode, leads to disposition codes, group unavailable codes and, if enabled, DNIS
     * lookups. The callback is called only from onErrorResponse.
     */
    public void getCallCenterProfileFor(final String serviceUserId, final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(serviceUserId, "CallCenterProfile");

        Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + ") - calling " + url);

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback()
        {
            @Override
            public void onSuccessResponse(final JSONObject json)
            {
                Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + ").onSuccessResponse(" + url + "), json: " + json.toString());

                JSONObject acdProfile = json.optJSONObject("ACDProfile");

                if( acdProfile != null )
                {
                    JSONObject serviceInstanceProfile = acdProfile.optJSONObject("serviceInstanceProfile");

                    if (serviceInstanceProfile != null)
                    {
                        // Values are read in BadgerFish form through BroadworksSettings: the name
                        // from serviceInstanceProfile, the type from the ACD profile itself.
                        String name = BroadworksSettings.getInstance().getBadgerFishValueIn(serviceInstanceProfile, BroadWorks.kName);
                        String type = BroadworksSettings.getInstance().getBadgerFishValueIn(acdProfile, "type");

                        if (name != null)
                        {
                            CCName call_center = new CCName(serviceUserId, name);
                            CCBWDatabase.getInstance(mContext).ccNamesDao().insert(call_center);

                            Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + ").onSuccessResponse(" + url + "), name is: " + name);
                        }
                        else
                            Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + ").onSuccessResponse(" + url + "), answer does not contain name: " + json.toString());


                        if( type!=null && type.equals("Premium") && !Preferences.getInstance().isTele2HostedVoice())
                        {
                            Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + ").onSuccessResponse.(" + url + "), type is: " + type);
                            getCallCenterDispositionCodesFor(serviceUserId, null);

                            // getProfile and the Call Center fetch are queued separately, so the
                            // profile may not have arrived yet; in that case unavailable codes are
                            // skipped for this answer.
                            if (mProfile != null && mProfile.groupId != null)
                                getCallCenterUnavailableCodesFor(mProfile.groupId, null);
                            else
                                Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + ").onSuccessResponse.() - not doing getCallCenterUnavailableCodesFor because mProfile is null");

                            if( Preferences.getInstance().shouldShowCCCLID() )
                                getCallCenterDNISFor(serviceUserId, null);
                        }

                    } else
                    {
                        Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + ")..onSuccessResponse(" + url + "), answer does not contain serviceInstanceProfile: " + json.toString());
                    }
                } else
                {
                    Log.d(TAG, "getCallCenterProfileFor(" + serviceUserId + ").onSuccessResponse(" + url + "), answer does not contain ACDProfile: " + json.toString());
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "getCallCenterProfileFor(" + serviceUserId + ").onErrorResponse(" + url + ")");

                Log.e(TAG, "getCallCenterProfileFor(" + serviceUserId + ").onErrorResponse(" + url + "), error: " + ei.toString());

                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches the disposition codes of one call center as XML and keeps them in
     * mACDCallDispostionCodes under serviceUserId.
     */
    public void getCallCenterDispositionCodesFor(final String serviceUserId, final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(serviceUserId, "CallCenterProfile") + "/DispositionCodes";

        Log.d(TAG, "getCallCenterDispositionCodesFor(" + serviceUserId + ") - calling " + url);

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                // <ACDCallDispostionCodes xmlns="http://schema.broadsoft.com/xsi">
                // <dispositionCodes>
                // <description>Positive</description>
                // <code>1</code>
                // </dispositionCodes>
                //</ACDCallDispostionCodes>

                if (xml != null)
                {
                    ACDCallDispostionCodes codes = new ACDCallDispostionCodes(xml);

                    Log.d(TAG, "getCallCenterDispositionCodesFor(" + serviceUserId + ") - got  " + xml);
                    Log.d(TAG, "getCallCenterDispositionCodesFor(" + serviceUserId + ") - ACDCallDispostionCodes:  " + codes.toString());

                    // Only a non-empty list is kept; an empty one removes any earlier entry, so
                    // callers can test for presence.
                    if( codes.dispositionCodes.size()>0 )
                        mACDCallDispostionCodes.put(serviceUserId, codes);
                    else
                    {
                        mACDCallDispostionCodes.remove(serviceUserId);
                    }
                }


                if (callback != null)
                     callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches agent unavailable codes for a group and adds mProfile.serviceProvider as the
     * enterpriseId query. mProfile must be non-null before this is called.
     */
    public void getCallCenterUnavailableCodesFor(final String groupId, final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(groupId, "UnavailableCodes") + "?enterpriseId=" + mProfile.serviceProvider;

        Log.d(TAG, "getCallCenterUnavailableCodesFor(" + groupId + ") - calling " + url);

        StringRequest request = XSIRequest.getInstance(mContext).get(url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if (xml != null)
                {
                    // Replaced as a whole on every answer, whichever group it came from.
                    mACDAgentUnavailableCodes = new ACDAgentUnavailableCodes(xml);

                    Log.d(TAG, "getCallCenterUnavailableCodesFor(" + groupId + ") - got  " + xml);
                    Log.d(TAG, "getCallCenterUnavailableCodesFor(" + groupId + ") - ACDAgentUnavailableCodes:  " + mACDAgentUnavailableCodes.toString());

                }


                if (callback != null)
                    callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Lists the DNIS entries of a call center and starts a detail fetch for each entry that has a
     * phone number or an extension; entries with neither are skipped.
     */
    public void getCallCenterDNISFor(final String serviceUserId, final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(serviceUserId, "CallCenterProfile") + "/dnis";

        Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + ") - calling " + url);

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback()
        {
            @Override
            public void onSuccessResponse(final JSONObject json)
            {
                Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), got " + json.toString());

                BroadWorksACDDNIS ACDDNIS = new BroadWorksACDDNIS(json);

                if (ACDDNIS.dnisInfoList != null)
                {
                    Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), ACDDNIS.dnisInfoList.size() " + ACDDNIS.dnisInfoList.size());

                    for (BroadWorksDNISInfo info : ACDDNIS.dnisInfoList)
                    {
                        if( info.phoneNumber!=null || info.extension!=null )
                        {
                            // The owning call center is written onto the entry so the detail fetch
                            // can build its URL.
                            info.serviceUserId = serviceUserId;
                            getCallCenterDNISDetailsFor(info, null);
                        }
                    }

                    BroadworksSettings.getInstance();
                    // The logged size counts only details already stored; the fetches started
                    // above are still in flight.
                    Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), BroadworksSettings.callCenter.cc_dnis.size() " + BroadworksSettings.cc_dnis.size());
                }
                else
                {
                    Log.d(TAG, "getCallCenterDNISFor(" + serviceUserId + "), no ACDDNIS or empty dnisInfoList in " + json.toString());
                }

            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "getCallCenterDNISFor(" + serviceUserId + ").onErrorResponse(" + url + "), error: " + ei.toString());

                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Fetches one DNIS entry and stores it in BroadworksSettings.cc_dnis under its encoded name,
     * but only if it allows outgoing ACD calls.
     */
    public void getCallCenterDNISDetailsFor(final BroadWorksDNISInfo dnisInfo, final DoneCallback callback)
    {
        String encoded = null;

        try
        {
            // The trimmed name without "(Primary)" is written back onto the shared dnisInfo. A
            // null name throws here, the exception is caught below, and encoded stays null.
            dnisInfo.name = dnisInfo.name.replace("(Primary)", "").trim();
            encoded = URLEncoder.encode(dnisInfo.name, "UTF-8");
            // URLEncoder does form encoding and turns spaces into "+", while a path segment needs
            // "%20". A literal "+" is already "%2B" at this point and is not touched. Example:
            // "Sales Line (Primary)" becomes "Sales Line", then "Sales+Line", then "Sales%20Line".
            encoded = encoded.replace("+", "%20");
        }
        catch (Exception e)
        {
            Log.d(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ", " + encoded + "), gave exception: " + e.getMessage());
        }

        final String encoded_name = encoded;
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(dnisInfo.serviceUserId, "CallCenterProfile") + "/dnis/" + encoded_name;

        Log.d(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ") - calling " + url);

        JsonObjectRequest request = XSIRequest.getInstance(mContext).request(Request.Method.GET, null, url, new XSIRequest.JsonCallback()
        {
            @Override
            public void onSuccessResponse(final JSONObject json)
            {
                BroadWorksACDDNISKey ACDDNISKey = new BroadWorksACDDNISKey(json);

                if( ACDDNISKey.allowOutgoingACDCall )
                {
                    BroadworksSettings.getInstance();
                    // Keyed by the encoded name, e.g. "Sales%20Line", so lookups must use the same
                    // encoding.
                    BroadworksSettings.cc_dnis.put(encoded_name, dnisInfo );
                }
                else
                {
                    Log.d(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ") " + url + "returned  no ACDDNIS or empty dnisInfoList in " + json.toString());
                }
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "getCallCenterDNISDetailsFor(" + dnisInfo.serviceUserId + ").onErrorResponse(" + url + "), error: " + ei.toString());

                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    void getMobileIdentity(String uri)
    {
        // Uses the redirected XSI-actions hostname, while the other methods here use
        // getRedirectedToHostname().
        String url = Preferences.getInstance().getRedirectedToXSIActionsHostname() + Preferences.getInstance().xsi_actions_prefix() + uri;

        Log.d(TAG, "getMobileIdentity(" + uri + "), calling get(" + url + ")" );


    }


    /**
     * Removes this device's push registration. The registrationId is the ANDROID_ID, the same
     * value that registerForPush sends in its body.
     */
    public void unregisterForPush(final DoneCallback callback)
    {
        String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor("PushNotificationRegistrations") + "?registrationId=" + android_id;

        Log.d(TAG, "unregisterForPush() - calling " + url);

        StringRequest request = XSIRequest.getInstance(mContext).delete(url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if (callback != null)
                    callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "unregisterForPush().onErrorResponse(" + url + "), error: " + ei.toString());

                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Registers this device for push with a POST to the registrations path plus "/New". The body
     * from createXMLFor carries the package name, app version, ANDROID_ID, OS data and the stored
     * device token.
     */
    public void registerForPush(final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor("PushNotificationRegistrations") + "/New";

        Log.d(TAG, "registerForPush() - calling " + url);

        String xml = createXMLFor("PushNotificationRegistrations");

        StringRequest request = XSIRequest.getInstance(mContext).post(xml, url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if (callback != null)
                    callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "registerForPush().onErrorResponse(" + url + "), error: " + ei.toString());

                if (callback != null)
                    callback.done(ei.summaryEnglish);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Changes the portal password with a PUT whose body sends Preferences' current password as
     * oldPassword and getNewPassword() as newPassword, so the new password must be stored in
     * Preferences before this call.
     */
    public void changePortalPassword(final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor(kPassword);

        Log.d(TAG, "changePortalPassword() - calling " + url);

        String xml = createXMLFor(kPassword);

        StringRequest request = XSIRequest.getInstance(mContext).put(xml, url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if (callback != null)
                    callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "changePortalPassword().onErrorResponse(" + url + "), error: " + ei.toString());

                // For this error code the message becomes the localized invalid-password text plus
                // the password policy. The callback gets summary rather than summaryEnglish,
                // unlike most methods here.
                if( ei.code == 4813 )    // invalid password
                {
                    ei.summary = mContext.getString(R.string.error_invalid_password) + " - " + mContext.getString(R.string.password_policy);
                }

                if (callback != null)
                    callback.done(ei.summary);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    public void call(String task, final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor("calls");

        Log.d(TAG, "call() - calling " + url);

        String xml = createXMLFor(kPassword);

        StringRequest request = XSIRequest.getInstance(mContext).put(xml, url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if (callback != null)
                    callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "changePortalPassword().onErrorResponse(" + url + "), error: " + ei.toString());

                if( ei.code == 4813 )    // invalid password
                {
                    ei.summary = mContext.getString(R.string.error_invalid_password) + " - " + mContext.getString(R.string.password_policy);
                }

                if (callback != null)
                    callback.done(ei.summary);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }


    /**
     * Sends one call-control command for userId under .../calls/. Each if below matches one method
     * name and shapes the URL; the default is a PUT with no body, and an unknown name gives a PUT
     * on the bare calls URL. done receives the response body on success and the English error
     * summary on failure, so a non-null argument alone does not mean an error here.
     */
    public void CallCommand(String method, String userId, String url_callId, String parameter1, final DoneCallback callback)
    {
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance().xsi_actions_prefix() + "/v2.0/user/" + userId + "/calls/";

        // Per-call commands become ".../calls/{callId}/{method}", e.g. ".../calls/c1/Hold", with
        // the call id encoded.
        if( "Hold".equals(method) || "Talk".equals(method) || "ResumeRecording".equals(method) || "PauseRecording".equals(method) || "Record".equals(method) || "StopRecording".equals(method) )
            url = url + Uri.encode(url_callId) + "/" + method;

        // With a call id the digits go into a playdtmf query,
        // ".../calls/c1/TransmitDTMF?playdtmf=12"; without one they become a path segment,
        // ".../calls/TransmitDTMF/12".
        if( "TransmitDTMF".equals(method) )
        {
            if (url_callId != null)
                url = url + Uri.encode(url_callId) + "/" + method + "?playdtmf=" + Uri.encode(parameter1);
            else
                url = url + method + "/" + Uri.encode(parameter1);
        }

        if( "DispositionCode".equals(method) )
        {
            if (url_callId != null)
                url = url + Uri.encode(url_callId) + "/" + method + "/" + parameter1;
            else
                url = url + method + "/" + parameter1;
        }

        int requestMethod = Request.Method.PUT;
        String xml = null;

        // Release deletes the call itself: DELETE .../calls/c1.
        if( "Release".equals(method) )
        {
            url = url + Uri.encode(url_callId);
            requestMethod = Request.Method.DELETE;
        }

        // New places a call, and url_callId holds the address to dial here: POST
        // .../calls/New?address=5551234, with an optional clid parameter.
        if( "New".equals(method) )
        {
            url = url + method + "?address=" + Uri.encode(url_callId);
            if( parameter1!=null )
                url = url+ "&clid=" + Uri.encode(parameter1);

            requestMethod = Request.Method.POST;
        }

        // EndConference deletes the conference resource: DELETE .../calls/Conference.
        if( "EndConference".equals(method) )
        {
            url = url + "Conference";
            requestMethod = Request.Method.DELETE;
        }

        // Conference joins the two calls named by url_callId and parameter1, with a POST body that
        // lists both as participants.
        if( "Conference".equals(method) )
        {
            url = url + method;
            requestMethod = Request.Method.POST;
            String conference = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            conference = conference + "<Conference xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
            conference = conference + "<conferenceParticipantList>";
            conference = conference + "<conferenceParticipant><callId>" + url_callId + "</callId></conferenceParticipant>";
            conference = conference + "<conferenceParticipant><callId>" + parameter1 + "</callId></conferenceParticipant>";
            conference = conference + "</conferenceParticipantList>";
            conference = conference + "</Conference>";

            xml = conference;
        }

        // Transfers call url_callId to the call in parameter1: .../calls/c1/ConsultTransfer/c2.
        if( "ConsultTransfer".equals(method) )
        {
            url = url + Uri.encode(url_callId) + "/" + method + "/" + Uri.encode(parameter1);
        }

        if( "BlindTransfer".equals(method) )
        {
            // Separators are stripped before encoding, so "+45 12-34" becomes "+451234" and then
            // "%2B451234".
            String blind = Uri.encode(PhoneNumberUtils.stripSeparators(parameter1));
            url = url + Uri.encode(url_callId) + "/" + method + "?address=" + blind;
        }

        // imrn takes the called number from url_callId and the calling number from parameter1, or
        // from the call-through identity when parameter1 is null. The query starts empty, giving
        // ".../calls/imrn?&callingPartyAddress=...&calledPartyAddress=...", sent as POST.
        if( "imrn".equals(method) )
        {
            String cliCallId = "";

            String calledPartyNumber = PhoneNumberUtils.stripSeparators(url_callId);
            url = url + "imrn?";

            if( parameter1!=null )
                cliCallId = parameter1;
            else
                cliCallId = BroadworksSettings.getInstance().getCallThroughIdentity();

            if( cliCallId!=null )
            {
                String callingPartyNumber = PhoneNumberUtils.stripSeparators(cliCallId);
                url = url + "&callingPartyAddress=" + Uri.encode(callingPartyNumber);
            }

            if( calledPartyNumber!=null )
                url = url + "&calledPartyAddress=" + Uri.encode(calledPartyNumber);

            requestMethod = Request.Method.POST;
        }


        String log_prefix = method + "(" + userId + "," + url_callId + ") - ";

        if( url != null )
        {
            Log.d(TAG, log_prefix + "calling " + XSIRequest.getInstance(mContext).method_name(requestMethod) + " " + url);
            final String final_url = url;

            // userId and the stored password are passed to the request along with a fixed cookie
            // string.
            StringRequest request = XSIRequest.getInstance(mContext).request(requestMethod, xml, url, "JSESSIONID=0; ACDID=x; path=/", new XSIRequest.Callback()
            {
                @Override
                public void onSuccessResponse(final String answer)
                {
                    if (answer != null)
                        Log.d(TAG, log_prefix + "onSuccessResponse(" + final_url + ") " + answer);
                    else
                        Log.d(TAG, log_prefix + "onSuccessResponse(" + final_url + ")");

                    if( callback!=null)
                        callback.done(answer);
                }

                @Override
                public void onErrorResponse(ErrorInfo ei)
                {
                    Log.d(TAG, log_prefix + "onErrorResponse(" + final_url + "), error: " + ei.toString());
                    if( callback!=null)
                        callback.done(ei.summaryEnglish);
                }
            }, userId, Preferences.getInstance().getPassword());
            CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
        }
        else
            Log.d(TAG, log_prefix + "no url - aborted!");

    }

    //<?xml version="1.0" encoding="UTF-8"?><VoiceMessaging xmlns="http://schema.broadsoft.com/xsi" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><active>true</active></VoiceMessaging>
    // create the xml body for writing a service's settings
    String createXMLFor(String what)
    {
        // Builds the XML body used to write a setting. The root element is what without spaces
        // unless overridden below, and each block whose name matches appends its elements; a name
        // with no block yields an empty root element, and a null what returns an empty string.
        String xml = "";

        if( what!=null )
        {
            // E.g. "Call Forwarding Always" gives the root <CallForwardingAlways>.
            String uri = what.replace(" ", "");

            // Removing spaces does not give the right root for these names, so the root is set
            // explicitly.
            if( what.equals("Third-Party Voice Mail Support") )
                uri = "ThirdPartyVoiceMailSupport";

            if( what.equals("Voice Messaging User") )
                uri = "VoiceMessaging";

            if( what.equals(kPassword) )
                uri = "Portal";

            if( what.equalsIgnoreCase("MWI Delivery to Mobile Endpoint") )
                uri = "MWIDeliveryToMobileEndpoint";

            if( what.equalsIgnoreCase("PushNotificationRegistrations") )
                uri = "PushNotificationRegistration";

            // Cached JSON from getSettingsFor, read by the Remote Office, call forwarding and call
            // recording blocks through getBadgerFishValueIn.
            JSONObject setting = BroadworksSettings.getInstance().getSettingsFromCacheFor(what);

            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            xml = xml + "<" + uri + " xmlns=\"http://schema.broadsoft.com/xsi\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";

            // The expiration time and attendant number are written only when their enable flags
            // are true.
            if( what.equals("Personal Assistant") )
            {
                xml += createAV("presence", BroadworksSettings.mPersonalAssistant.presence);
                xml += createAV("enableExpirationTime", BroadworksSettings.mPersonalAssistant.enableExpirationTime);

                if( BroadworksSettings.mPersonalAssistant.enableExpirationTime)
                    xml += createAV("expirationTime", BroadworksSettings.mPersonalAssistant.expirationTime);

                xml += createAV("enableTransferToAttendant", BroadworksSettings.mPersonalAssistant.enableTransferToAttendant);

                if( BroadworksSettings.mPersonalAssistant.enableTransferToAttendant)
                    xml += createAV("attendantNumber", BroadworksSettings.mPersonalAssistant.attendantNumber);

                xml += createAV("ringSplash", BroadworksSettings.mPersonalAssistant.ringSplash);
            }

            if( what.equals("PushNotificationRegistrations") )
            {
                // appVersion is versionName and versionCode joined by a dot, e.g. "2.3" and 45
                // give "2.3.45"; if the lookup fails it stays null and createAV writes a nil
                // element.
                String appVersion = null;

                try
                {
                    PackageInfo pInfo = MainActivity.getAppContext().getPackageManager().getPackageInfo(MainActivity.getAppContext().getPackageName(), 0);
                    appVersion = pInfo.versionName;
                    appVersion = appVersion + "." + pInfo.versionCode;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
                }
                catch( NullPointerException e)
                {
                    Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
                }

                xml += createAV("applicationId", MainActivity.getAppContext().getPackageName());
                xml += createAV("applicationVersion", appVersion);
                xml += createAV("registrationId", Settings.Secure.getString(MainActivity.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                xml += createAV("deviceOSType", "Android");
                xml += createAV("deviceOSVersion", Build.VERSION.RELEASE);

                // The device token list has one entry, subscribed only to MWI events.
                xml = xml + "<deviceTokenList><deviceToken>";
                xml = xml + "\n<token>" + Preferences.getInstance().getDeviceTokenForPushNotifications() + "</token>";
                xml = xml + "\n<pushNotificationEvents><event>MWI</event></pushNotificationEvents>";
                xml = xml + "\n</deviceToken></deviceTokenList>";
            }

            if( what.equals("MWI Delivery to Mobile Endpoint") )
            {
                xml += createAV("active", BroadworksSettings.mMWIDeliveryToMobileEndpoint.active);
                xml += createAV("mobilePhoneNumber", BroadworksSettings.mMWIDeliveryToMobileEndpoint.mobilePhoneNumber);
            }

            if( what.equals("BroadWorks Anywhere") )
            {
                xml += createAV("alertAllLocationsForClickToDialCalls", BroadworksSettings.mAnywhere.alertAllLocationsForClickToDialCalls);
                xml += createAV("alertAllLocationsForGroupPagingCalls", BroadworksSettings.mAnywhere.alertAllLocationsForGroupPagingCalls);
            }

            if( what.equals(kPassword) )
            {
                xml += createAV(A_oldPassword, Preferences.getInstance().getPassword());
                xml += createAV(A_newPassword, Preferences.getInstance().getNewPassword());
            }

            if( what.equals("Call Center") )
            {
                // agentACDState is sent only when it is set.
                if( BroadworksSettings.callCenter.agentACDState!=null )
                    xml += createAV("agentACDState", BroadworksSettings.callCenter.agentACDState);

                // The outgoing-as-call-center flag, and the DNIS to use when it is on, are sent
                // only if the agent may make such calls.
                if( BroadworksSettings.callCenter.canMakeOutgoingCallsAsCallCenter )
                {
                    xml += createAV("makeOutgoingCallsAsCallCenter", BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter);

                    if (BroadworksSettings.callCenter.makeOutgoingCallsAsCallCenter)
                    {
                        xml += "<outgoingCallDNIS>";
                        xml += createAV("serviceUserId", BroadworksSettings.callCenter.outgoingCallDNIS_serviceUserId);
                        xml += createAV("name", BroadworksSettings.callCenter.outgoingCallDNIS_name);
                        xml += "</outgoingCallDNIS>";
                    }
                }

                // Only call centers the agent may log off are listed. If every entry is skipped,
                // e.g. 3 of 3, the list element is left out.
                if( BroadworksSettings.callCenter != null && BroadworksSettings.callCenter.callCenterList != null )
                {
                    String cc_xml = "<callCenterList>";
                    int skipped = 0;
                    for (int i = 0; i < BroadworksSettings.callCenter.callCenterList.size(); i++)
                    {
                        if( BroadworksSettings.callCenter.callCenterList.get(i).isLogOffAllowed )  // only call centers the agent may log on/off
                        {
                            cc_xml += "<callCenterDetails>";
                            cc_xml += createAV("serviceUserId", BroadworksSettings.callCenter.callCenterList.get(i).serviceUserId);
                            cc_xml += createAV("available", BroadworksSettings.callCenter.callCenterList.get(i).available);
                            cc_xml += "</callCenterDetails>";
                        }
                        else
                            skipped ++;
                    }

                    cc_xml +=  "</callCenterList>";

                    if( skipped < BroadworksSettings.callCenter.callCenterList.size() )
                        xml += cc_xml;

                }
            }

            if( what.equals("Remote Office") )
            {
                // The active flag comes from BroadworksSettings.isActive and the number from the
                // cached JSON.
                xml += createAV("active", BroadworksSettings.getInstance().isActive(what));
                xml += createAV(A_remoteOfficeNumber, BroadworksSettings.getInstance().getBadgerFishValueIn(setting, A_remoteOfficeNumber));
            }

            // These services all carry an active flag; the forwarding ones add a target number,
            // and No Answer also adds a ring count.
            if( what.equals("Do Not Disturb") || what.equals("Calling Line ID Delivery Blocking") || what.equals("Call Forwarding Always") || what.equals("Call Forwarding Busy") || what.equals("Call Forwarding No Answer") || what.equals("Call Forwarding Not Reachable") || what.equals("Call Waiting") )
                xml += createAV("active", BroadworksSettings.getInstance().isActive(what));

            if( what.equals("Call Forwarding Always") || what.equals("Call Forwarding Busy") || what.equals("Call Forwarding No Answer") || what.equals("Call Forwarding Not Reachable") )
                xml += createAV(A_forwardToPhoneNumber, BroadworksSettings.getInstance().getBadgerFishValueIn(setting, A_forwardToPhoneNumber));

            if( what.equals("Call Forwarding No Answer") )
                xml += createAV(A_numberOfRings, BroadworksSettings.getInstance().getBadgerFishValueIn(setting, A_numberOfRings));

            //<recordingMode>Always With Pause/Resume and User Start/Stop Control</recordingMode>
            //<playCallRecordingStartStopAnnouncement>true</playCallRecordingStartStopAnnouncement>
            if( what.equals("Call Recording") )
            {
                // Both values are copied from the cached setting.
                xml += createAV("recordingMode", BroadworksSettings.getInstance().getBadgerFishValueIn(setting, "recordingMode"));
                xml += createAV("playCallRecordingStartStopAnnouncement", BroadworksSettings.getInstance().getBadgerFishValueIn(setting, "playCallRecordingStartStopAnnouncement"));
            }

            // Each voice messaging field comes from BroadworksSettings.mVoiceMessaging; null or
            // empty strings become nil elements.
            if( what.equals("Voice Messaging User") )
            {
                BroadworksSettings.getInstance();
                xml += createAV("active", BroadworksSettings.mVoiceMessaging.active);
                xml += createAV("processing", BroadworksSettings.mVoiceMessaging.processing);
                xml += createAV("voiceMessageDeliveryEmailAddress", BroadworksSettings.mVoiceMessaging.voiceMessageDeliveryEmailAddress);
                xml += createAV("usePhoneMessageWaitingIndicator", BroadworksSettings.mVoiceMessaging.usePhoneMessageWaitingIndicator);
                xml += createAV("sendVoiceMessageNotifyEmail", BroadworksSettings.mVoiceMessaging.sendVoiceMessageNotifyEmail);
                xml += createAV("voiceMessageNotifyEmailAddress", BroadworksSettings.mVoiceMessaging.voiceMessageNotifyEmailAddress);
                xml += createAV("sendCarbonCopyVoiceMessage", BroadworksSettings.mVoiceMessaging.sendCarbonCopyVoiceMessage);
                xml += createAV("voiceMessageCarbonCopyEmailAddress", BroadworksSettings.mVoiceMessaging.voiceMessageCarbonCopyEmailAddress);
                xml += createAV("transferOnZeroToPhoneNumber", BroadworksSettings.mVoiceMessaging.transferOnZeroToPhoneNumber);
                xml += createAV("transferPhoneNumber", BroadworksSettings.mVoiceMessaging.transferPhoneNumber);
                xml += createAV("alwaysRedirectToVoiceMail", BroadworksSettings.mVoiceMessaging.alwaysRedirectToVoiceMail);
                xml += createAV("busyRedirectToVoiceMail", BroadworksSettings.mVoiceMessaging.busyRedirectToVoiceMail);
                xml += createAV("noAnswerRedirectToVoiceMail", BroadworksSettings.mVoiceMessaging.noAnswerRedirectToVoiceMail);
                xml += createAV("outOfPrimaryZoneRedirectToVoiceMail", BroadworksSettings.mVoiceMessaging.outOfPrimaryZoneRedirectToVoiceMail);
            }

            if( what.equals("Third-Party Voice Mail Support") )
            {
                BroadworksSettings.getInstance();
                xml += createAV("active", BroadworksSettings.mThirdPartyVoiceMailSupport.active);
                xml += createAV("busyRedirectToVoiceMail", BroadworksSettings.mThirdPartyVoiceMailSupport.busyRedirectToVoiceMail);
                xml += createAV("noAnswerRedirectToVoiceMail", BroadworksSettings.mThirdPartyVoiceMailSupport.noAnswerRedirectToVoiceMail);
                xml += createAV("alwaysRedirectToVoiceMail", BroadworksSettings.mThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail);
                // The ring count is an int, converted to text.
                xml += createAV("noAnswerNumberOfRings", String.valueOf(BroadworksSettings.mThirdPartyVoiceMailSupport.noAnswerNumberOfRings));
            }

            if( what.equals("VoiceMessagingGreetings") )
            {
                BroadworksSettings.getInstance();
                xml += createAV("noAnswerNumberOfRings", Integer.toString(BroadworksSettings.mVoiceMessagingGreetings.noAnswerNumberOfRings));
            }

            if( what.equals("Simultaneous Ring Personal") )
            {
                xml += createAV("active", BroadworksSettings.mSRP.active);
                xml += createAV("incomingCalls", BroadworksSettings.mSRP.incomingCalls);

                // A null or empty list is written as a nil simRingLocations element.
                if( BroadworksSettings.mSRP.simRingLocations!=null && BroadworksSettings.mSRP.simRingLocations.size()>0 )
                {
                    String locations = "<simRingLocations>";

                    for (int x = 0; x < BroadworksSettings.mSRP.simRingLocations.size(); x++)
                    {
                        locations += "<simRingLocation>";
                        locations += createAV("address", BroadworksSettings.mSRP.simRingLocations.get(x).address);
                        locations += createAV("answerConfirmationRequired", BroadworksSettings.mSRP.simRingLocations.get(x).answerConfirmationRequired);
                        locations += "</simRingLocation>";
                    }
                    locations += "</simRingLocations>";
                    xml += locations;
                }
                else
                    xml += "<simRingLocations xsi:nil=\"true\"/>";

            }

            //<CommPilotExpress xmlns="http://schema.broadsoft.com/xsi" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
            //  <profile>Do Not Disturb</profile>
            //</CommPilotExpress>
            if( what.equals("CommPilot Express") )
            {
                // The profile "none" is sent as a nil element.
                if( BroadworksSettings.mCommPilotExpress.profile.equals("none") )
                    xml += "<profile xsi:nil=\"true\"/>";
                else
                    xml += createAV("profile", BroadworksSettings.mCommPilotExpress.profile);
            }

            // Mobility writes only the devices-to-ring value, nested inside profileIdentity and
            // the alerting-policy element.
            if( what.equals("BroadWorks Mobility") )
            {
                xml += "<profileIdentity>";
                xml += "<" + BroadWorksMobility.A_profileAlertingPolicy + ">";
                xml += createAV(BroadWorksMobility.A_devicesToRing,BroadworksSettings.mMobility.profileIdentity.devicesToRing);
                xml += "</" + BroadWorksMobility.A_profileAlertingPolicy + ">";
                xml += "</profileIdentity>";
            }

            if( what.equals("BroadWorksMobilityMobileIdentity") )
            {
                xml += createAV(BroadWorksMobility.A_mobileNumber, BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber );
                xml += createAV(BroadWorksMobility.A_useMobilityCallingLineID, BroadworksSettings.mMobility.primaryMobileIdentity.useMobilityCallingLineID);

                xml += "<" + BroadWorksMobility.A_mobileAlertingPolicy + ">";
                xml += createAV(BroadWorksMobility.A_devicesToRing,BroadworksSettings.mMobility.primaryMobileIdentity.devicesToRing);
                xml += "</" + BroadWorksMobility.A_mobileAlertingPolicy + ">";
            }


            // Every call that Calls currently knows becomes a participant, listed by its callId.
            if( what.equals("Conference") )
            {
                String conference = "<conferenceParticipantList>";

                ArrayList<Call> calls = Calls.getInstance().getCalls();
                if( calls != null )
                {
                    for (int i = 0; i < calls.size(); i++)
                    {
                        conference += "<conferenceParticipant><callId>" + calls.get(i).callId + "</callId></conferenceParticipant>";
                    }
                }
                conference += "</conferenceParticipantList>";

                xml = xml + conference;
            }

            // Closes the root element with the same name used to open it.
            xml = xml + "</" + uri + ">";
        }

        return(xml);
    }

    /**
     * Writes a boolean as the text "true" or "false"; this overload never writes a nil element.
     */
    String createAV(String attribute, boolean value)
    {
        return "<" + attribute + ">" + value + "</" + attribute + ">";
    }

    String createAV(String attribute, String value)
    {
        String rc = "";

        // Null or empty values become a self-closing nil element, so ("x", "") gives <x
        // xsi:nil="true"/>. Below, "&" is replaced first so the "&lt;" and "&gt;" added afterwards
        // are not escaped again. For example, "A&B<1>" becomes "A&amp;B&lt;1&gt;". Quotes need no
        // escaping inside element content.
        if( value!=null && ! value.isEmpty() )
        {
            // escape markup characters so the value cannot break the xml
            String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            rc = "<" + attribute + ">" + escaped + "</" + attribute + ">";
        }
        else
            rc = "<" + attribute + " xsi:nil=\"true\"/>";

        return rc;
    }

    // Write CommPilot Express settings
    public void write(BroadWorksCommPilotExpress cpe, final DoneCallback callback)
    {
        // Writes the CommPilot Express setting with a PUT. Unlike other writes, the body comes
        // from the object's own xml(false), not from createXMLFor.
        String url = Preferences.getInstance(mContext).getRedirectedToHostname() + Preferences.getInstance(mContext).xsi_actions_prefix() + getUriFor("CommPilot Express");

        String xml = cpe.xml(false);
        Log.d(TAG, "write(CommPilotExpress) - calling " + url + " with xml: " + xml );

        StringRequest request = XSIRequest.getInstance(mContext).put( xml, url, new XSIRequest.Callback()
        {
            @Override
            public void onSuccessResponse(final String xml)
            {
                if( callback!=null )
                    callback.done(null);
            }

            @Override
            public void onErrorResponse(ErrorInfo ei)
            {
                Log.e(TAG, "write(CommPilotExpress).onErrorResponse(" + url + "), error: " + ei.toString());

                // The same error-code mapping as changePortalPassword; the callback receives
                // summary.
                if( ei.code == 4813 )    // invalid password
                {
                    ei.summary = mContext.getString(R.string.error_invalid_password) + " - " + mContext.getString(R.string.password_policy);
                }

                if( callback!=null )
                    callback.done(ei.summary);
            }
        });

        CCBWRequestQueue.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Used by the services and directory loads. onSuccessResponse gets the raw response text,
     * which can be null; onErrorResponse gets the English error summary.
     */
    public interface Callback
    {
        void onSuccessResponse(String xml);
        void onErrorResponse(String error_message);
    }

    /**
     * A null argument signals success and a non-null one is the error text, except in CallCommand,
     * which passes the response body on success.
     */
    public interface DoneCallback
    {
        void done(String error_message);
    }

}
