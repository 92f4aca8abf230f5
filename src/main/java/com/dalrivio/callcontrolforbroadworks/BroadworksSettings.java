/*
 * Holds the app's in-memory cache of a user's BroadWorks service settings behind one shared
 * instance, with most cached objects kept in static fields. cacheSettingsFor is the entry point
 * for fetched settings JSON: for most known service keys it builds a typed object into a static
 * field, for other keys it stores the raw JSON in a map keyed by service name, and it ends with a
 * broadcast naming the key. setAssignedServices records which services the user has; isAssigned
 * and feature checks such as getCallThroughIdentity and haveVisualVoicemail combine that record
 * with the cached objects. Voice mail is kept as two lists, the latest listing of message infos
 * and the fetched messages, which setVoiceMessages reconciles. BadgerFish helpers read and build
 * JSON whose element text sits under "$", and setAttribute and setIsActive edit the raw cached
 * JSON in place.
 */
package com.dalrivio.callcontrolforbroadworks;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorks;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.BroadWorksService;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.CallRecording;
import com.dalrivio.callcontrolforbroadworks.BroadWorks.Profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so getInstance is the way to reach instance state, while the many
 * static fields are read directly as BroadworksSettings.field.
 */
public class BroadworksSettings
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static BroadworksSettings ourInstance = new BroadworksSettings();

    /**
     * Raw per-service JSON keyed by the service name as passed to cacheSettingsFor, for example
     * "Do Not Disturb". It is filled by the fallback branch and the "Voice Messaging User" branch,
     * and read by getSettingsFromCacheFor, getAttribute and isActive.
     */
    private static Map<String, JSONObject> db = new HashMap<String, JSONObject>();
    public static Map<String, BroadWorksDNDInfo> mDND = new HashMap<>();
    public static Map<String,String> cc_names = new HashMap<>();
    public static Map<String, BroadWorksDNISInfo> cc_dnis = new HashMap<>();

    public static Profile profile = null;
    /**
     * These stay null until cacheSettingsFor handles the matching service key, and they are
     * replaced by a new object each time that key is handled again (for some keys only when the
     * expected sub-object is present).
     */
    public static BroadWorksAccessDevices mAccessDevices = null;
    public static BroadWorksCallCenter callCenter = null;
    public static BroadWorksSRP mSRP = null;
    public static BroadWorksVoiceMessaging mVoiceMessaging = null;
    public static BroadWorksThirdPartyVoiceMailSupport mThirdPartyVoiceMailSupport = null;
    public static BroadWorksVoiceMessagingMailServer mVoiceMessagingMailServer = null;
    public static BroadWorksVoiceMessagingGreetings mVoiceMessagingGreetings = null;
    public static BroadWorksCommPilotExpress mCommPilotExpress = null;
    public static BroadworksAnywhere mAnywhere = null;
    public static BroadWorksMobility mMobility = null;
    public static BroadWorksMWIDeliveryToMobileEndpoint mMWIDeliveryToMobileEndpoint = null;
    public static BroadWorksPersonalAssistant mPersonalAssistant = null;
    public static BroadWorksPersonalAssistantExclusionNumberList mPersonalAssistantExclusionNumberList = null;
    public static BroadWorksPersonalAssistantAvailableCallToNumbers mPersonalAssistantAvailableCallToNumbers = null;
    public static int enterprise_directory_totalAvailableRecords = 0;

    public static CallRecording mBroadWorksCallRecording = null;

    String TAG = "ccbw.BroadworksSettings";

    /**
     * Rebuilt by the "Basic Call Logs" branch of cacheSettingsFor while holding
     * mCallLogsEntryListLock, and left sorted newest first by CallLogsEntryComparator.
     */
    public List<BroadWorksCallLogsEntry> mCallLogsEntryList = new ArrayList<>();
    private final Object  mCallLogsEntryListLock = new Object();

    public List<CCBWServiceProvider> mCCBWServiceProviders = new ArrayList<>();

    /**
     * Fetched messages, matched to ids by substring containment in either direction;
     * mVoiceMessageInfos below is the latest listing, replaced as a whole by setVoiceMessages and
     * used for the unread count.
     */
    public ArrayList<BroadWorksVoiceMessage> mVoiceMessages = new ArrayList<>();
    public ArrayList<BroadWorksMessageInfo> mVoiceMessageInfos = new ArrayList<>();

    /**
     * Written from the background task started in the "Device" branch of cacheSettingsFor, so it
     * can turn non-null some time after that call has returned.
     */
    public ONEAppConfig mONEAppConfig = null;

    /**
     * Rebuilt by setAssignedServices from the services the user has that this class supports, in a
     * fixed order.
     */
    private List<String> mAssignedSupportedServices= new ArrayList<>();
    private boolean mHaveCallCenters = false;
    /**
     * Starts empty, so isAssigned answers false for every service until setAssignedServices has
     * been called.
     */
    private HashMap<String, BroadWorksService> mAssignedServices = new HashMap<>();

    private BroadworksSettings()
    {
    }

    /**
     * Orders entries newest first by comparing v2 to v1: with v1 at an earlier time than v2, the
     * result is positive and v2 sorts ahead.
     */
    public class CallLogsEntryComparator implements Comparator<BroadWorksCallLogsEntry> {
        @Override
        public int compare(BroadWorksCallLogsEntry v1, BroadWorksCallLogsEntry v2)
        {
            return v2.time.compareTo(v1.time);
        }
    }

    public static BroadworksSettings getInstance()
    {
        return ourInstance;
    }

    /**
     * A non-empty preference value wins. Otherwise the first BroadWorks Anywhere location's number
     * is returned at once, then the primary mobility number is tried, and failing both the
     * original null or empty preference value comes back.
     */
    public String getCallThroughIdentity()
    {
        String BroadworksAnywhereCallThroughIdentity = Preferences.getInstance().getCallThroughIdentity();

        if ((BroadworksAnywhereCallThroughIdentity == null)
                || (BroadworksAnywhereCallThroughIdentity.length() == 0))
        {
            if ((BroadworksSettings.getInstance().isAssigned("BroadWorks Anywhere"))
                    && (BroadworksSettings.mAnywhere != null)
                    && (BroadworksSettings.mAnywhere.locations != null)
                    && (BroadworksSettings.mAnywhere.locations.size() > 0))
            {
                return BroadworksSettings.mAnywhere.locations.get(0).phoneNumber;
            }

            if ((BroadworksSettings.getInstance().isAssigned("BroadWorks Mobility"))
                    && (BroadworksSettings.mMobility != null)
                    && (BroadworksSettings.mMobility.primaryMobileIdentity != null)
                    && (BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber != null))
            {
                BroadworksAnywhereCallThroughIdentity = BroadworksSettings.mMobility.primaryMobileIdentity.mobileNumber;
            }
        }
        return BroadworksAnywhereCallThroughIdentity;
    }

    /**
     * Two checks must both pass. First, unified messaging needs Voice Messaging assigned, a cached
     * mail server with a selection, and either "Group Mail Server" with a group user id or any
     * personal user id. Second, the cached voice messaging must be active with "Unified Voice and
     * Email Messaging" processing, and one of the three preference flags must be set.
     */
    public boolean haveVisualVoicemail()
    {
        boolean haveUnifiedMessaging = false;

        if (BroadworksSettings.getInstance().isAssigned("Voice Messaging User")
                && BroadworksSettings.getInstance().mVoiceMessagingMailServer != null
                && BroadworksSettings.getInstance().mVoiceMessagingMailServer.mailServerSelection != null
                && ((BroadworksSettings.getInstance().mVoiceMessagingMailServer.mailServerSelection.equals("Group Mail Server")
                    && BroadworksSettings.getInstance().mVoiceMessagingMailServer.groupMailServerUserId != null)
                || (BroadworksSettings.getInstance().mVoiceMessagingMailServer.personalMailServerUserId != null)))
        {
            haveUnifiedMessaging = true;
        }

        if ((BroadworksSettings.getInstance().mVoiceMessaging != null)
                && BroadworksSettings.getInstance().mVoiceMessaging.active
                && BroadworksSettings.getInstance().mVoiceMessaging.processing.equals("Unified Voice and Email Messaging")
                && haveUnifiedMessaging
                && (Preferences.getInstance().isCCBW()
                || Preferences.getInstance().isTDCA()
                || Preferences.getInstance().isQSC()))
        {
            return true;
        }
        return false;
    }

    /**
     * Gives 0 unless setAssignedServices found a call center tier and "Call Center" settings have
     * been cached; otherwise it is the size of the cached list.
     */
    public int getNumberOfCallCenters()
    {
        int retval = 0;

        if (mHaveCallCenters && (callCenter != null)  && (callCenter.callCenterList != null))
        {
            retval = callCenter.callCenterList.size();
        }

        return retval;
    }

    /**
     * Linear search for the first entry whose serviceUserId equals cc; gives null when nothing
     * matches or no call center list is cached.
     */
    public BroadWorksCallCenterDetails getCallCenterDetails(String cc)
    {
        BroadWorksCallCenterDetails details = null;

        if ((callCenter != null)  && (callCenter.callCenterList != null))
        {
            for (int i = 0; i < callCenter.callCenterList.size(); i++)
            {
                // Stops the scan as soon as a match has been stored, so the first match is kept.
                if (details != null)
                    break;

                if (cc.equals(callCenter.callCenterList.get(i).serviceUserId))
                {
                    details = callCenter.callCenterList.get(i);
                }
            }
        }
        return details;
    }

    /**
     * Synchronized with setVoiceMessages because both change mVoiceMessages. Ids match when either
     * contains the other, so "abc" matches a stored "x/abc" and replaces it in place; with no
     * match the message is appended. A null argument changes nothing and sends no broadcast.
     */
    public synchronized void setVoiceMessage(BroadWorksVoiceMessage broadWorksVoiceMessage)
    {
        if (broadWorksVoiceMessage != null)
        {
            boolean alreadyThere=false;

            for (int i = 0; ((i < mVoiceMessages.size()) && (alreadyThere == false)); i++)
            {
                if (broadWorksVoiceMessage.messageInfo.messageId.contains(mVoiceMessages.get(i).messageInfo.messageId)
                    || mVoiceMessages.get(i).messageInfo.messageId.contains(broadWorksVoiceMessage.messageInfo.messageId))
                {
                    mVoiceMessages.set(i, broadWorksVoiceMessage);
                    alreadyThere = true;
                }
            }

            if (alreadyThere == false)
            {
                mVoiceMessages.add(broadWorksVoiceMessage);
            }
            CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromXSIActions", "voicemessagingmessages.GetMessage", null, null, null);
        }
    }

    /**
     * Uses the same two-way containment rule as setVoiceMessage and returns the first matching
     * index, or -1 for a null id or no match.
     */
    public int getVoiceMessageIndex(String messageId)
    {
        int position = -1;

        if (messageId != null)
        {
            boolean found=false;

            for (int i = 0; ((i < mVoiceMessages.size()) && (found == false)); i++)
            {
                if (messageId.contains(mVoiceMessages.get(i).messageInfo.messageId)
                    || mVoiceMessages.get(i).messageInfo.messageId.contains(messageId))
                {
                    position = i;
                    found = true;
                }
            }
        }
        return position;
    }

    /**
     * Parses the XML into a message and goes through the synchronized overload, so the same
     * matching and broadcast apply.
     */
    public void setVoiceMessage(String xml)
    {
        setVoiceMessage(new BroadWorksVoiceMessage(xml));
    }

    public void setVoiceMessage(JSONObject json)
    {
        setVoiceMessage(new BroadWorksVoiceMessage(json));
    }

    /**
     * Counts the listing in mVoiceMessageInfos, not the fetched messages, so it reflects the
     * latest listing even before any media is fetched.
     */
    public int getUnreadVoicemailCount()
    {
        int unread = 0;

        for (int i = 0; i < mVoiceMessageInfos.size(); i++)
        {
            if (!mVoiceMessageInfos.get(i).read)
            {
                unread++;
            }
        }
        return unread;
    }

    /**
     * Without a "messageInfoList" object nothing changes and no broadcast is sent. With one, the
     * info list is rebuilt from it; each info either starts a GetMessage request or is attached to
     * the cached message it matches. Cached messages missing from the new listing are then dropped
     * and a broadcast follows.
     */
    public synchronized void setVoiceMessages(JSONObject json)
    {
        JSONObject messageInfoList = json.optJSONObject("messageInfoList");

        if (messageInfoList != null)
        {
            mVoiceMessageInfos.clear();

            // A single message arrives as a JSON object and several as an array, so the object
            // form is tried first and then the array.
            Object  activity = messageInfoList.optJSONObject("messageInfo");

            if (activity == null)
                activity = messageInfoList.optJSONArray("messageInfo");

            if (activity != null)
            {
                JSONArray messageList;

                if (activity instanceof JSONArray) {
                    messageList = (JSONArray) activity;
                }
                else
                {
                    // Wraps the lone object in an array so that both shapes go through one loop.
                    messageList = new JSONArray();
                    messageList.put(activity);
                }

                {
                    for (int i = 0; i < messageList.length(); i++) {
                        BroadWorksMessageInfo messageInfo = new BroadWorksMessageInfo(messageList.optJSONObject(i));
                        mVoiceMessageInfos.add(messageInfo);
                        int position = getVoiceMessageIndex(messageInfo.messageId);
                        // A fetch is requested when no cached message matches or the match has no
                        // media yet; the request is asynchronous and its callback only logs.
                        if ((position == -1) || (mVoiceMessages.get(position).messageMediaContent == null)) {
                            BroadWorks.getInstance().voicemail("voicemessagingmessages.GetMessage", messageInfo.messageId, new BroadWorks.DoneCallback() {
                                @Override
                                public void done(String json) {
                                    if ((json == null) || (json.isEmpty())) {
                                        Log.d(TAG, "voicemail(voicemessagingmessages.GetMessage).done");
                                    } else {
                                        Log.d(TAG, "voicemail(voicemessagingmessages.GetMessage).done, result : " + json);
                                    }
                                }
                            });
                        } else {
                            BroadWorksVoiceMessage broadWorksVoiceMessage = mVoiceMessages.get(position);
                            // Keeps the fetched media and takes the newer info, such as a changed
                            // read flag.
                            broadWorksVoiceMessage.messageInfo = messageInfo;
                            mVoiceMessages.set(position, broadWorksVoiceMessage);
                        }
                    }
                }
                // Pruning uses exact id equality, unlike the containment used for matching above.
                for (int i=0; i<mVoiceMessages.size(); i++)
                {
                    if (!VoiceMessagesInfosContain(mVoiceMessages.get(i).messageInfo.messageId))
                    {
                        // The index is stepped back after a removal so the element that slides
                        // into slot i is still checked; removing at i = 2 makes the next check i =
                        // 2 again.
                        mVoiceMessages.remove(i--);
                    }
                }
            }
            // Sent even when the listing had no "messageInfo", in which case mVoiceMessageInfos
            // has just been emptied.
            CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromXSIActions", "voicemessagingmessages", null, null, null);
        }
    }

    /**
     * Returns false when mVoiceMessageInfos is empty.
     */
    boolean VoiceMessagesInfosContain(String messageId)
    {
        boolean found = false;
        for (int i=0; ((i < mVoiceMessageInfos.size()) && (found == false)); i++)
        {
            // Exact equality of ids, not containment, against the infos of the last listing.
            // Null infos are skipped.
            if ((mVoiceMessageInfos.get(i) != null) && (mVoiceMessageInfos.get(i).messageId.equals(messageId)))
            {
                found = true;
            }
        }

        return found;
    }

    /**
     * Appends to mCCBWServiceProviders without clearing it, so entries from earlier calls remain.
     * A missing "sp_list", a null json or a bad item is caught and logged, and items added before
     * the failure are kept.
     */
    public void setServiceProviders(JSONObject json)
    {
        JSONObject obj = null;
        try
        {
            JSONArray sp_list = json.getJSONArray("sp_list");
            if (sp_list != null)
            {
                for (int i = 0; i<sp_list.length(); i++ )
                {
                    obj = (JSONObject)sp_list.get(i);
                    CCBWServiceProvider sp = new CCBWServiceProvider(obj);
                    // The display name gets the country added, for example "Alpha" with "NL"
                    // becomes "Alpha (NL)".
                    sp.providername = sp.providername+" ("+sp.country+")";
                    mCCBWServiceProviders.add(sp);

                    Log.d(TAG, "setServiceProviders, sp:"+sp.toString());
                }
            }
        }
        catch (JSONException e)
        {
            Log.d(TAG, "setServiceProviders, json caused JSONException:" + e.getLocalizedMessage());
        }
        catch (NullPointerException e)
        {
            Log.d(TAG, "setServiceProviders, json caused NullPointerException:" + e.getLocalizedMessage());
        }
        catch (Exception e)
        {
            Log.d(TAG, "setServiceProviders, json caused Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * A null logsJson adds nothing. An entry that fails part way
     * leaves the earlier entries already added to eventList.
     */
    private void addCallLog(JSONObject logsJson, String type, List<BroadWorksCallLogsEntry> eventList)
    {
        if (logsJson == null)
            return;
        try
        {
            // Same object-or-array handling as the voice message listing: one entry comes as an
            // object, several as an array.
            Object  activity = logsJson.optJSONObject("callLogsEntry");

            if (activity == null)
                activity = logsJson.optJSONArray("callLogsEntry");

            if (activity != null)
            {
                JSONArray logsItemsArray;

                if (activity instanceof JSONArray)
                {
                    logsItemsArray = (JSONArray)activity;
                }
                else
                {
                    logsItemsArray = new JSONArray();
                    logsItemsArray.put(activity);
                }

                if (logsItemsArray != null)
                {
                        for (int i = 0; i < logsItemsArray.length(); i++)
                        {
                            JSONObject item = logsItemsArray.getJSONObject(i);
                            // Each entry carries its list type, so the merged, sorted list can
                            // still be filtered by kind, as getLastCalledNumber does for "placed".
                            eventList.add(new BroadWorksCallLogsEntry(item, type));
                        }
                }
            }
            else
            {
                Log.d(TAG, "addCallLog(" + type + "), json did not contain a callLogsEntry "
                        + " - json: "+ logsJson.toString());
            }
        }
        catch (JSONException e)
        {
            Log.d(TAG, "addCallLog(" + type + "), json caused :" + e.getLocalizedMessage());
        }
    }

    /**
     * Names are refreshed from the local database before sorting. Named details come first,
     * ordered by name; unnamed details follow, ordered by serviceUserId.
     */
    public void sortCC()
    {
        if ((callCenter != null)  && (callCenter.callCenterList != null))
        {
            Log.d(TAG, "sortCC(), this.callCenter.callCenterList.size(): " + callCenter.callCenterList.size());
            for (int i = 0; i < callCenter.callCenterList.size(); i++)
            {
                // One database lookup per entry on the calling thread; the result replaces any
                // name the entry had.
                callCenter.callCenterList.get(i).name = CCBWDatabase.getInstance(MainActivity.getAppContext()).ccNamesDao().getNameFor(callCenter.callCenterList.get(i).serviceUserId);
            }
            Collections.sort(callCenter.callCenterList, new Comparator<BroadWorksCallCenterDetails>()
            {
                @Override
                public int compare(BroadWorksCallCenterDetails first, BroadWorksCallCenterDetails second)
                {
                    boolean firstNamed = (first.name != null) && (first.name.length() > 0);
                    boolean secondNamed = (second.name != null) && (second.name.length() > 0);
                    // With names "B", "" and "A" the order is "A", "B", then the unnamed entry;
                    // two unnamed entries are ordered by serviceUserId.
                    if (firstNamed != secondNamed)
                        return firstNamed ? -1 : 1;
                    if (!firstNamed)
                        return first.serviceUserId.compareTo(second.serviceUserId);
                    else
                        return first.name.compareTo(second.name);
                }
            });
        }
    }

    /**
     * The JSON key is the service key with spaces removed, for example "BroadWorks Anywhere" gives
     * "BroadWorksAnywhere"; three services use other names and are mapped below. The if-else chain
     * then picks one branch by key, and every call ends with the "get" broadcast carrying the key.
     */
    public void cacheSettingsFor(String key, JSONObject json)
    {
        String jsonKey = key.replace(" ", "");

        // Removing spaces alone would give "Third-PartyVoiceMailSupport" and "VoiceMessagingUser",
        // which are not the names used in the JSON.
        if (key.equals("Third-Party Voice Mail Support"))
        {
            jsonKey = "ThirdPartyVoiceMailSupport";
        }

        if (key.equals("Voice Messaging User"))
        {
            jsonKey = "VoiceMessaging";
        }

        if (key.equals("MWI Delivery to Mobile Endpoint"))
        {
            jsonKey = "MWIDeliveryToMobileEndpoint";
        }

        Log.d(TAG, "cacheSettingsFor("+ key + ")");

        // Keys without spaces such as this one pass through unchanged; these two keys are the ones
        // requested by the "Personal Assistant" branch below.
        if (key.equals("PersonalAssistantAvailableCallToNumbers"))
        {
            Log.d(TAG, "cacheSettingsFor("+ key + "), json: " + json.toString());

            mPersonalAssistantAvailableCallToNumbers = new BroadWorksPersonalAssistantAvailableCallToNumbers(json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor("+ key + "), mPersonalAssistantAvailableCallToNumbers.size(): "+mPersonalAssistantAvailableCallToNumbers.availableCallToNumbers.size());
        }
        else
        if (key.equals("PersonalAssistantExclusionNumberList"))
        {
            Log.d(TAG, "cacheSettingsFor("+ key + "), json: " + json.toString());

            mPersonalAssistantExclusionNumberList = new BroadWorksPersonalAssistantExclusionNumberList(json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor("+ key + "), mPersonalAssistantExclusionNumberList.size(): "+mPersonalAssistantExclusionNumberList.exclusionNumberList.size());
        }
        else
        if (key.equals("Voice Messaging User"))
        {
            mVoiceMessaging = new BroadWorksVoiceMessaging(json.optJSONObject(jsonKey));
            // Voice messaging is also kept as raw JSON, so isActive and getAttribute work for it,
            // unlike the other typed branches.
            db.put(key, json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor("+ key + "), active: " + mVoiceMessaging.active);
        }
        else
        if (key.equals("Third-Party Voice Mail Support"))
        {
            Log.d(TAG, "cacheSettingsFor("+ key + "), json: " + json.toString());

            mThirdPartyVoiceMailSupport = new BroadWorksThirdPartyVoiceMailSupport(json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor("+ key + "), mThirdPartyVoiceMailSupport: " + mThirdPartyVoiceMailSupport.toString());
        }
        else
        if (key.equals("VoiceMessagingMailServer"))
        {
            mVoiceMessagingMailServer = new BroadWorksVoiceMessagingMailServer(json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor("+ key + "), mailServerSelection: " + mVoiceMessagingMailServer.mailServerSelection);
        }
        else
        if (key.equals("VoiceMessagingGreetings"))
        {
            mVoiceMessagingGreetings = new BroadWorksVoiceMessagingGreetings(json.optJSONObject(jsonKey));
            Log.d(TAG, "cacheSettingsFor("+ key + "), json: "+json.toString());
            Log.d(TAG, "cacheSettingsFor("+ key + "), noAnswerNumberOfRings: "+mVoiceMessagingGreetings.noAnswerNumberOfRings);
            Log.d(TAG, "cacheSettingsFor("+ key + "), noAnswerAnnouncementSelection: "+mVoiceMessagingGreetings.noAnswerAnnouncementSelection);
        }
        else
        if (key.equals("Profile"))
        {
            Log.d(TAG, "cacheSettingsFor("+ key + "), don't know what to do with json: "+json.toString());
        }
        else
        if (key.equals("Device"))
        {
            // Unlike most branches, devices are built from the whole json rather than a
            // sub-object.
            mAccessDevices = new BroadWorksAccessDevices(json);

            Log.d(TAG, "cacheSettingsFor("+ key + "): "+json.toString());

            Log.d(TAG, "cacheSettingsFor("+ key + ") mAccessDevices: "+mAccessDevices.toString());

            if ((mAccessDevices != null) && (mAccessDevices.AccessDevices != null))
            {
                BroadWorksAccessDevice primary_device = mAccessDevices.getPrimaryDevice();
                BroadWorksAccessDevice mainmobile_device = mAccessDevices.getVFMobileDevice();

                if ((mainmobile_device != null) && (mainmobile_device.deviceName != null))
                {
                    // The device name is turned into a BroadWorks user id through Preferences, and
                    // that id is saved as the mobile username.
                    String ccmobile_username = Preferences.getInstance().getBroadWorksUserId(mainmobile_device.deviceName);
                    Log.d(TAG, "cacheSettingsFor("+ key + ")  VodafoneMobile: "+ccmobile_username);
                    Preferences.getInstance().setMobileUsername(ccmobile_username);
                }

                Log.d(TAG, "cacheSettingsFor("+ key + "), mAccessDevices.AccessDevices.size(): "+mAccessDevices.AccessDevices.size());

                if (primary_device != null)
                {
                    Log.d(TAG, "cacheSettingsFor("+ key + "), primary_device:  "+primary_device.toString());

                    // The device file is fetched only when URL, user name and password are all
                    // present, on a new single-thread executor so this call does not wait for the
                    // network.
                    if ((primary_device.deviceTypeUrl != null) && (primary_device.userName != null) && (primary_device.password != null))
                    {
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new Runnable()
                        {
                            public void run()
                            {
                                // The file name is appended straight to deviceTypeUrl, so the URL
                                // has to end with its own separator.
                                String response = DMS.getInstance().getFile(primary_device.deviceTypeUrl + "ONEAppDeviceFile.txt", primary_device.userName, primary_device.password);

                                ONEAppConfig cfg = null;

                                if ((response != null) && (response.length() > 0))
                                {
                                    cfg = new ONEAppConfig(response);
                                }
                                // A config is accepted only when it parsed as initialized;
                                // otherwise mONEAppConfig keeps its previous value and the
                                // response is logged.
                                if ((cfg != null) && (cfg.initialized))
                                {
                                    mONEAppConfig = cfg;

                                    Log.d(TAG, "DMS.getFile(" + primary_device.deviceTypeUrl + "ONEAppDeviceFile.txt).run(), mONEAppConfig: " + mONEAppConfig.toString());

                                    ONEAppService.getInstance().getCLID("FIXED");

                                    // A "FIXED" CLID is always requested once a config is
                                    // accepted, and a "MOBILE" one only when the config has a
                                    // mobile device.
                                    if (cfg.haveMobileDevice())
                                    {
                                        ONEAppService.getInstance().getCLID("MOBILE");
                                    }
                                }
                                else
                                {
                                    Log.e(TAG, "DMS.getFile(" + primary_device.deviceTypeUrl + "ONEAppDeviceFile.txt).run(), could not get a ONEAppConfig for primary_device in response:  "+response);
                                }
                            }
                        });
                        // shutdown does not cancel the submitted task; it lets it run to the end
                        // and then lets the thread finish.
                        executor.shutdown();
                    }
                    else
                    {
                        Log.d(TAG, "cacheSettingsFor("+ key + "), skipped getting ONEAppDeviceFile for primary_device:  "+primary_device.toString());
                    }
                }
            }
        }
        else
        if (key.equals("CommPilot Express"))
        {
            mCommPilotExpress = new BroadWorksCommPilotExpress(json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor("+ key + "), profile: "+ mCommPilotExpress.profile);
        }
        else
        if (key.equals("BroadWorks Mobility"))
        {
            mMobility = new BroadWorksMobility(json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor("+ key + "), active: "+ mMobility.active);
        }
        else
        if (key.equals("Personal Assistant") && Preferences.getInstance().shouldUsePersonalAssistant())
        {
            mPersonalAssistant = new BroadWorksPersonalAssistant(json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor(" + key + "), PersonalAssistant json: " + json.toString());
            Log.d(TAG, "cacheSettingsFor(" + key + "), mPersonalAssistant: " + mPersonalAssistant.toString());

            // Asks for the two related lists; their keys match the first two branches of this
            // chain.
            BroadWorks.getInstance(MainActivity.getAppContext()).getSettingsFor("PersonalAssistantExclusionNumberList", null);

            BroadWorks.getInstance(MainActivity.getAppContext()).getSettingsFor("PersonalAssistantAvailableCallToNumbers", null);
        }
        else
        if (key.equals("Device"))
        {
            Log.d(TAG, "cacheSettingsFor("+ key + ") mAccessDevices: "+ mAccessDevices.toString());
        }
        else
        if (key.equals("BroadWorks Anywhere"))
        {
            mAnywhere = new BroadworksAnywhere(json.optJSONObject(jsonKey));

            Log.d(TAG, "cacheSettingsFor(" + key + "), alertAllLocationsForClickToDialCalls: " + mAnywhere.alertAllLocationsForClickToDialCalls + ", locations: " + mAnywhere.locations.size());
        }
        else
        if (key.equals("Simultaneous Ring Personal"))
        {
            // The SRP object is replaced only when the sub-object is present; otherwise the
            // previous one stays.
            JSONObject srp_json = json.optJSONObject(jsonKey);
            if (srp_json != null)
            {
                mSRP = new BroadWorksSRP(srp_json);
                if (mSRP.simRingLocations != null)
                {
                    Log.d(TAG, "cacheSettingsFor(" + key + ") -  srp, active:" + mSRP.active + ", srp.incomingCalls: " + mSRP.incomingCalls + ", srp.simRingLocations.size(): " + mSRP.simRingLocations.size());
                }
                else
                {
                    Log.d(TAG, "cacheSettingsFor(" + key + ") -  srp, active:" + mSRP.active + ", srp.incomingCalls: " + mSRP.incomingCalls);
                }
            }
        }
        else
        if (key.equals("Call Center"))
        {
            JSONObject cc_json = json.optJSONObject(jsonKey);

            if (cc_json != null)
            {
                callCenter = new BroadWorksCallCenter(cc_json);

                Log.d(TAG, "cacheSettingsFor(" + key + ") -  cc_json: " + cc_json.toString());
                Log.d(TAG, "cacheSettingsFor(" + key + ") -  callCenter: " + callCenter.toString());

                // Names refreshed and sorted as soon as the list is cached
                sortCC();
            }
        }
        else
        if (key.equals("Basic Call Logs"))
        {
            // Call logs sit under "CallLogs", not under the derived jsonKey "BasicCallLogs". A
            // missing object becomes an empty one, so all three lookups give null and the list
            // ends up empty.
            JSONObject logs = json.optJSONObject("CallLogs");
            if (logs == null)
                logs = new JSONObject();

            JSONObject placed = logs.optJSONObject("placed");
            JSONObject missed = logs.optJSONObject("missed");
            JSONObject received = logs.optJSONObject("received");

            // Clear, fill and sort happen under one lock, so code that also takes the lock never
            // sees a half-built list.
            synchronized (mCallLogsEntryListLock)
            {
                mCallLogsEntryList.clear();

                addCallLog(placed, "placed", mCallLogsEntryList);
                addCallLog(missed, "missed", mCallLogsEntryList);
                addCallLog(received, "received", mCallLogsEntryList);

                // Placed, missed and received entries are merged into one list, newest first.
                Collections.sort(mCallLogsEntryList, new CallLogsEntryComparator());

                Log.d(TAG, "cacheSettingsFor(" + key + ") -  mCallLogsEntryList.size():" + mCallLogsEntryList.size());
            }
        }
        else
        if (key.equals("MWI Delivery to Mobile Endpoint"))
        {
            JSONObject mwi_to_mobile = json.optJSONObject(jsonKey);

            if (mwi_to_mobile != null)
            {
                mMWIDeliveryToMobileEndpoint = new BroadWorksMWIDeliveryToMobileEndpoint(mwi_to_mobile);
                Log.d(TAG, "cacheSettingsFor(" + key + ") -  active:" + mMWIDeliveryToMobileEndpoint.active + ", mobilePhoneNumber: " + mMWIDeliveryToMobileEndpoint.mobilePhoneNumber);
            }
            else
            {
                Log.d(TAG, "cacheSettingsFor(" + key + ") - key " + jsonKey + " not found in " + json.toString());
            }
        }
        else
        {
            // Fallback for every other key: the sub-object under the derived key, for example
            // "DoNotDisturb" for "Do Not Disturb", is logged and stored under the original key.
            JSONObject setting = json.optJSONObject(jsonKey);

            try
            {
                Log.d(TAG, "cacheSettingsFor(" + key + "): " + setting.toString(1));
            }
            catch (JSONException e)
            {
                Log.d(TAG, "cacheSettingsFor("+ key + "), json caused :" + e.getLocalizedMessage());
            }

            db.put(key, setting);
        }
        // Sent for every key, including branches that only log.
        CCBWBroadcast.sendBroadcast(null, TAG, "BroadcastFromXSIActions", "get", null, key, null);
    }

    /**
     * Returns the live list, not a copy, so callers see later rebuilds.
     */
    List<BroadWorksCallLogsEntry> getCallLog()
    {
        return mCallLogsEntryList;
    }

    /**
     * Gives the dialstring of the first "placed" entry that has one; with the list sorted newest
     * first this is the most recent placed call. Gives "" when there is none.
     */
    public String getLastCalledNumber()
    {
        String retval = "";

        if ((mCallLogsEntryList != null) && (mCallLogsEntryList.size() > 0))
        {
            for (int i = 0; i < mCallLogsEntryList.size(); i++)
            {
                // Once a value is found, the remaining entries are skipped instead of breaking out
                // of the loop.
                if (retval.length() > 0)
                    continue;

                BroadWorksCallLogsEntry item = mCallLogsEntryList.get(i);

                if ((item != null) && (item.type != null) && (item.type.equals("placed")))
                {
                    if(item.dialstring != null)
                    {
                        retval = item.dialstring;
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Gives null for a service that was never cached in db.
     */
    public JSONObject getSettingsFromCacheFor(String key)
    {
        return db.get(key);
    }

    /**
     * Returns the live list, which setAssignedServices clears and refills.
     */
    public List<String> assigned_supported_services()
    {
        return mAssignedSupportedServices;
    }

    public boolean have_callcenters()
    {
        return mHaveCallCenters;
    }

    /**
     * Keeps the given map by reference and rebuilds the supported list in a fixed order. "Call
     * Waiting" and "Third-Party Voice Mail Support" also need their preference flags. A null map
     * leaves the list empty and mHaveCallCenters at its previous value.
     */
    public void setAssignedServices(HashMap<String, BroadWorksService> assignedServices)
    {
        mAssignedServices = assignedServices;
        mAssignedSupportedServices.clear();

        if (mAssignedServices != null)
        {
            if (isAssigned("Personal Assistant"))
            {
                mAssignedSupportedServices.add("Personal Assistant");
            }

            if (isAssigned("MWI Delivery to Mobile Endpoint"))
            {
                mAssignedSupportedServices.add("MWI Delivery to Mobile Endpoint");
            }

            if (isAssigned("Do Not Disturb"))
            {
                mAssignedSupportedServices.add("Do Not Disturb");
            }

            if (isAssigned("Remote Office"))
            {
                mAssignedSupportedServices.add("Remote Office");
            }

            if (isAssigned("BroadWorks Mobility"))
            {
                mAssignedSupportedServices.add("BroadWorks Mobility");
            }

            if (isAssigned("BroadWorks Anywhere"))
            {
                mAssignedSupportedServices.add("BroadWorks Anywhere");
            }

            if (isAssigned("CommPilot Express"))
            {
                mAssignedSupportedServices.add("CommPilot Express");
            }

            if (isAssigned("Call Forwarding No Answer"))
            {
                mAssignedSupportedServices.add("Call Forwarding No Answer");
            }

            if (isAssigned("Call Forwarding Busy"))
            {
                mAssignedSupportedServices.add("Call Forwarding Busy");
            }

            if (isAssigned("Call Forwarding Always"))
            {
                mAssignedSupportedServices.add("Call Forwarding Always");
            }

            if (isAssigned("Call Forwarding Not Reachable"))
            {
                mAssignedSupportedServices.add("Call Forwarding Not Reachable");
            }

            if (isAssigned("Call Recording"))
            {
                mAssignedSupportedServices.add("Call Recording");
            }

            if (isAssigned("Calling Line ID Delivery Blocking"))
            {
                mAssignedSupportedServices.add("Calling Line ID Delivery Blocking");
            }

            if (isAssigned("Simultaneous Ring Personal"))
            {
                mAssignedSupportedServices.add("Simultaneous Ring Personal");
            }

            if (isAssigned("Voice Messaging User"))
            {
                mAssignedSupportedServices.add("Voice Messaging User");
            }

            if (isAssigned("Selective Call Acceptance"))
            {
                mAssignedSupportedServices.add("Selective Call Acceptance");
            }

            if (isAssigned("Call Waiting") && Preferences.getInstance().shouldShowCallWaiting())
            {
                mAssignedSupportedServices.add("Call Waiting");
            }

            if (isAssigned("Third-Party Voice Mail Support") && Preferences.getInstance().shouldShowThirdPartyVoiceMailSupport())
            {
                mAssignedSupportedServices.add("Third-Party Voice Mail Support");
            }

            // Any one of the three call center tiers is enough to enable call centers.
            if (isAssigned("Call Center - Basic") || isAssigned("Call Center - Standard") || isAssigned("Call Center - Premium"))
            {
                mHaveCallCenters = true;
            }
            else
            {
                mHaveCallCenters = false;
            }
        }
    }

    /**
     * Gives 0 for a missing, nil, empty or non-numeric value, or one out of int range: "12a" and
     * "3000000000" both give 0 because the parse exception is caught.
     */
    public int getBadgerFishIntIn(JSONObject json, String key)
    {
        String value = getBadgerFishValueIn(json, key);

        try
        {
            if ((value != null) && (value.length() > 0))
            {
                return Integer.parseInt(value);
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "getBadgerFishIntIn() failed - " + e.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Same rules as getBadgerFishIntIn over the long range, so "3000000000" parses here.
     */
    public long getBadgerFishLongIn(JSONObject json, String key)
    {
        String value = getBadgerFishValueIn(json, key);

        try
        {
            if ((value != null) && (value.length() > 0))
            {
                return Long.parseLong(value);
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "getBadgerFishLongIn() failed - " + e.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * BadgerFish puts an element's text under "$" and its attributes under "@"-prefixed keys. A
     * value with xsi:nil "true", a missing key, a key that is not an object, or a null json all
     * give null. An empty "$" gives "". Only an element without "$" falls through to the raw-value
     * branch.
     */
    public String getBadgerFishValueIn(JSONObject json, String key)
    {
        String retval = null;

        try
        {
            if ((json != null) && (json.optJSONObject(key) != null))
            {
                String isNil = json.optJSONObject(key).optString("@xsi:nil");

                // optString gives "" when there is no "@xsi:nil" attribute, so only an explicit
                // nil other than "false" makes the result null.
                if (isNil.isEmpty() || isNil.equals("false"))
                {
                    retval = json.optJSONObject(key).optString("$");
                    // has("$") tells an empty text apart from no text at all; only the second case
                    // uses the whole value.
                    if (retval.isEmpty() && !json.optJSONObject(key).has("$"))
                    {
                        retval = json.optString(key);

                        // reinterpret the raw value's bytes as UTF-8
                        retval = new String(json.optString(key).getBytes("ISO-8859-1"), "UTF-8");

                        // An object with no fields prints as "{}", which is treated as an empty
                        // value.
                        if (retval.equalsIgnoreCase("{}"))
                            retval = "";
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
        }
        return  retval;
    }

    /**
     * Only the exact string "true" gives true, so "TRUE" gives false. The default applies only
     * when the key does not hold an object, as with a plain "active": true, or when the lookup
     * throws. An object with empty text falls back to its printed form, such as "{}", which gives
     * false.
     */
    public boolean getBadgerFishBooleanIn(JSONObject json, String key, boolean defaultValue)
    {
        String retval = null;

        try
        {
            if (json.optJSONObject(key) != null)
            {
                retval = json.optJSONObject(key).optString("$");
                if (retval.isEmpty())
                {
                    retval = json.optString(key);
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getLocalizedMessage());
        }

        if (retval != null)
        {
            return retval.equals("true");
        }
        else
            return defaultValue;
    }

    /**
     * Removes both spellings, for example "Call Waiting" and "CallWaiting"; List.remove drops only
     * the first occurrence of each.
     */
    public void clearAssignedService(String name)
    {
        mAssignedSupportedServices.remove(name);
        String noSpaces = name.replace(" ", "");
        mAssignedSupportedServices.remove(noSpaces);
    }

    /**
     * A service counts as assigned when the map holds a non-null entry for it. "Personal
     * Assistant" is forced off when isTDCA is set and the username starts with "kwtest".
     */
    public boolean isAssigned(String name)
    {
        boolean retval = mAssignedServices.get(name) != null;

        if ((name.equals("Personal Assistant"))
            && (Preferences.getInstance().isTDCA())
            && (Preferences.getInstance().getUsername().startsWith("kwtest")))
        {
            retval = false;
        }

        return retval;
    }

    /**
     * Wraps the value under "$", the shape that getBadgerFishValueIn and getBadgerFishBooleanIn
     * read back.
     */
    JSONObject makeBadgerFishValue(boolean value)
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("$", value);
        }
        catch (JSONException e)
        {
            Log.d(TAG, "makeBadgerFishValue(), json caused :" + e.getLocalizedMessage());
        }
        return json;
    }

    JSONObject makeBadgerFishValue(String value)
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("$", value);
        }
        catch (JSONException e)
        {
            Log.d(TAG, "makeBadgerFishValue(), json caused :" + e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * Gives null when the service is not in db, since getBadgerFishValueIn returns null for a null
     * json.
     */
    public String getAttribute(String service, String name)
    {
        return getBadgerFishValueIn(ourInstance.getSettingsFromCacheFor(service), name);
    }

    /**
     * Changes the cached object in place and puts the same reference back. When nothing was
     * cached, the key is stored with a null value.
     */
    public void setAttribute(String service, String attribute, String value)
    {
        JSONObject json = getSettingsFromCacheFor(service);

        try
        {
            if (json != null)
            {
                Log.d(TAG, "json before " + service + ":" + json.toString(1));
                json.put(attribute, makeBadgerFishValue(value));
                Log.d(TAG, "json after " + service + ":" + json.toString(1));
            }
            else
            {
                Log.d(TAG, "setAttribute(), no json for " + service);
            }
        }
        catch (JSONException e)
        {
            Log.d(TAG, "setAttribute(), json caused :" + e.getLocalizedMessage());
        }

        db.put(service, json);
    }

    void updateVoiceMessageAt(int i, BroadWorksMessageInfo messageInfo)
    {

    }
    /**
     * Sets "active" to {"$": true} or {"$": false}; isActive then reads "$" as the string "true"
     * or "false".
     */
    public void setIsActive(String service, boolean isActive)
    {

        JSONObject json = getSettingsFromCacheFor(service);

        try
        {

            if (json != null)
            {
                Log.d(TAG, "json before " + service + ":" + json.toString(1));
                json.put("active", makeBadgerFishValue(isActive));
                Log.d(TAG, "json after " + service + ":" + json.toString(1));
            }
            else
            {
                Log.d(TAG, "isActive(), no json for " + service);
            }
        }
        catch (JSONException e)
        {
            Log.d(TAG, "isActive(), json caused :" + e.getLocalizedMessage());
        }

        db.put(service, json);
    }

    /**
     * True only when the cached "active" text is exactly "true". A missing service, a nil value or
     * any other text gives false.
     */
    public boolean isActive(String service)
    {
        boolean retval = false;
        JSONObject json = getSettingsFromCacheFor(service);


        if (json != null)
        {

            String is_active = getBadgerFishValueIn(json, "active");
            if ((is_active != null) && (is_active.equals("true")))
            {
                retval = true;
            }
        }
        else
        {
            Log.d(TAG, "isActive(), no json for " + service);
        }

        return retval;
    }

    public String getUriFor(String settingName)
    {
        return BroadWorks.getInstance().getUriFor(settingName);
    }

    /**
     * Replaces the first location with the same locationUri, or appends the location when none
     * matches. Nothing happens when the location or its URI is null, or when no Anywhere locations
     * are cached.
     */
    public void updateAnywhereLocation(BroadworksAnywhereLocation location)
    {
        if ((location != null) && (location.locationUri != null))
        {
            if ((mAnywhere != null) && (mAnywhere.locations != null))
            {
                boolean updated_location = false;

                for (int i = 0; (i < mAnywhere.locations.size()) && (updated_location == false); i++)
                {
                    if (location.locationUri.equals(mAnywhere.locations.get(i).locationUri))
                    {
                        mAnywhere.locations.set(i, location);
                        updated_location = true;
                    }
                }

                if (updated_location == false)
                {
                    mAnywhere.locations.add(location);
                }
            }
        }
    }

    /**
     * Only under isVodafoneOne does the license depend on the "Classmark" service being assigned;
     * otherwise it is always true.
     */
    public boolean isLicensed()
    {
        if (Preferences.getInstance().isVodafoneOne())
            return BroadworksSettings.getInstance().isAssigned("Classmark");
        else
            return true;
    }
}
