/*
 * Reads one DNIS key from the ACDDNISKey object of a JSON response: phone number, extension and
 * priority as strings, plus two flags. With a null input or no ACDDNISKey object every field keeps
 * its Java default, null for the strings and false for the flags.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksACDDNISKey {

    public String dnisPhoneNumber;
    public String extension;
    public String priority;
    public boolean useCustomDnisAnnouncementSettings;
    public boolean allowOutgoingACDCall;

    static final String A_dnisPhoneNumber = "dnisPhoneNumber";
    static final String A_extension = "extension";
    static final String A_priority = "priority";
    static final String A_useCustomCLIDSettings = "useCustomCLIDSettings";
    static final String A_useCustomDnisAnnouncementSettings = "useCustomDnisAnnouncementSettings";
    static final String A_allowOutgoingACDCall = "allowOutgoingACDCall";

    public static final String A_ACDDNISKey = "ACDDNISKey";
    public static final String A_dnisInfoList = "dnisInfoList";

    public BroadWorksACDDNISKey(JSONObject jsonobject) {
        if (jsonobject != null) {
            JSONObject jo = jsonobject.optJSONObject(A_ACDDNISKey);
            if (jo != null) {
                // Each value comes from the inner ACDDNISKey object, not from the top-level object
                // passed in.
                dnisPhoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_dnisPhoneNumber);
                extension = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_extension);
                priority = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_priority);
                useCustomDnisAnnouncementSettings = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo,
                        A_useCustomDnisAnnouncementSettings, false);
                allowOutgoingACDCall = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo,
                        A_allowOutgoingACDCall, false);
            }
        }
    }

}
