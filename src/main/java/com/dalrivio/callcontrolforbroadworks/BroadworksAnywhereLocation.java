/*
 * Holds one BroadWorks Anywhere location: its URI, phone number, country code and description,
 * plus four flags. The fields are filled from a JSON object or left unset by the no-argument
 * constructor.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadworksAnywhereLocation {


    public static final String A_locationUri = "locationUri";
    public static final String A_active = "active";
    public static final String A_phoneNumber = "phoneNumber";
    public static final String A_countryCode = "countryCode";
    public static final String A_description = "description";
    public static final String A_answerConfirmationRequired = "answerConfirmationRequired";
    public static final String A_broadworksCallControl = "broadworksCallControl";
    public static final String A_useDiversionInhibitor = "useDiversionInhibitor";

    public String locationUri;
    public boolean active;
    public String phoneNumber;
    public String countryCode;
    public String description;
    public boolean answerConfirmationRequired;
    public boolean broadworksCallControl;
    public boolean useDiversionInhibitor;

    /**
     * Each key is read by its A_ constant through the BroadworksSettings instance. Text fields
     * come from getBadgerFishValueIn, and flags come from getBadgerFishBooleanIn with false passed
     * in. For example, {"locationUri":"Remote Office","active":false} gives locationUri "Remote
     * Office" and active false.
     */
    public BroadworksAnywhereLocation(JSONObject json) {
        this.locationUri = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_locationUri);
        this.active = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json,A_active, false);
        this.phoneNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_phoneNumber);
        this.countryCode = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_countryCode);
        this.description = BroadworksSettings.getInstance().getBadgerFishValueIn(json, A_description);
        this.answerConfirmationRequired = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json,A_answerConfirmationRequired, false);
        this.broadworksCallControl = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json,A_broadworksCallControl, false);
        this.useDiversionInhibitor = BroadworksSettings.getInstance().getBadgerFishBooleanIn(json,A_useDiversionInhibitor, false);
    }

    /**
     * Only the four flags are set, so the four string fields keep Java's default null and a caller
     * must not assume they hold text.
     */
    public BroadworksAnywhereLocation() {
        this.active = false;
        this.answerConfirmationRequired = false;
        this.broadworksCallControl=false;
        this.useDiversionInhibitor=false;
    }


}
