/*
 * Parses one call-center entry from JSON into public fields, completing the service user id with a
 * domain when it lacks one.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksCallCenterDetails {

    public final static String A_serviceUserId = "serviceUserId";
    public final static String A_skillLevel = "skillLevel";
    public final static String A_phoneNumber = "phoneNumber";
    public final static String A_extension = "extension";
    public final static String A_available = "available";
    public final static String A_isLogOffAllowed = "isLogOffAllowed";

    public int skillLevel;
    public String phoneNumber;
    public String extension;
    public boolean available;
    public boolean isLogOffAllowed;
    public String name;
    public String serviceUserId;


    /**
     * A null object leaves every field at its default: null strings, false flags and skill level
     * 0.
     */
    public BroadWorksCallCenterDetails(JSONObject jsonObject) {
        if (jsonObject != null) {
            serviceUserId = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_serviceUserId);
            // An id without "@" has the getDefaultDomain value appended directly, with no
            // separator added here; ids that already contain "@" are kept unchanged.
            if (serviceUserId != null && !serviceUserId.contains("@")) {
                serviceUserId += Preferences.getInstance().getDefaultDomain();
            }

            phoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_phoneNumber);
            extension = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_extension);
            // Both flags fall back to false when the element is missing.
            available = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, A_available, false);
            isLogOffAllowed = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, A_isLogOffAllowed, false);
            skillLevel = BroadworksSettings.getInstance().getBadgerFishIntIn(jsonObject, A_skillLevel);
        }

    }
}
