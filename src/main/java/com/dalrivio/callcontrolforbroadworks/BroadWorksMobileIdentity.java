/*
 * Reads one mobile identity's settings from a BadgerFish JSON object: identity URI, number and
 * description as strings, a set of alerting and call-control flags as booleans, and devicesToRing
 * from a nested mobileAlertingPolicy object. Every flag defaults to false when absent, and a null
 * object logs a message and leaves all fields at their defaults. toString reports only three of
 * the fields.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksMobileIdentity {
    /**
     * These key names are instance fields, not static, so each object carries its own copy; the
     * constructor uses them as JSON keys.
     */
    public String A_identityUri = "identityUri";
    public String A_enableAlerting = "enableAlerting";
    public String A_mobileNumber = "mobileNumber";
    public String A_description = "description";
    public String A_primary = "primary";
    public String A_alertAgentCalls = "alertAgentCalls";
    public String A_alertClickToDialCalls = "alertClickToDialCalls";
    public String A_alertGroupPagingCalls = "alertGroupPagingCalls";
    public String A_useMobilityCallingLineID = "useMobilityCallingLineID";
    public String A_useDiversionInhibitor = "useDiversionInhibitor";
    public String A_answerConfirmationRequired = "answerConfirmationRequired";
    public String A_broadworksCallControl = "broadworksCallControl";
    public String A_mobileAlertingPolicy = "mobileAlertingPolicy";
    public String A_devicesToRing = "devicesToRing";

    String TAG = "ccbw.BroadWorksMobileIdentity";
    public String identityUri;
    public boolean enableAlerting;
    public String mobileNumber;
    public String description;
    public boolean primary;
    public boolean alertAgentCalls;
    public boolean alertClickToDialCalls;
    public boolean alertGroupPagingCalls;
    public boolean useMobilityCallingLineID;
    public boolean useDiversionInhibitor;
    public boolean answerConfirmationRequired;
    public boolean broadworksCallControl;
    public String devicesToRing;

    public BroadWorksMobileIdentity(JSONObject jo) {
        if( jo == null ){
            Log.d(TAG, "MobileIdentity(json), json is null");
            return;
        }
        JSONObject t;

        identityUri = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_identityUri);
        // Each boolean is read with false passed as its default.
        enableAlerting = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_enableAlerting, false );
        mobileNumber = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_mobileNumber);
        description = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_description);
        primary = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_primary, false );
        alertAgentCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_alertAgentCalls, false );
        alertClickToDialCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_alertClickToDialCalls, false );
        alertGroupPagingCalls = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_alertGroupPagingCalls, false );
        useMobilityCallingLineID = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_useMobilityCallingLineID, false );
        useDiversionInhibitor = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_useDiversionInhibitor, false );
        answerConfirmationRequired = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_answerConfirmationRequired, false );
        broadworksCallControl = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_broadworksCallControl, false );
        // get the devicesToRing  fromthe mobileAlertingPolicy element
        t = jo.optJSONObject(A_mobileAlertingPolicy);
        if( t != null ){
            devicesToRing = BroadworksSettings.getInstance().getBadgerFishValueIn(t, A_devicesToRing);
        }
    }


    /**
     * Null strings print as "null", e.g. "mobileNumber:  null, devicesToRing:  null,
     * useMobilityCallingLineID:  false".
     */
    public String toString(){
        String mi = "mobileNumber:  " + mobileNumber;
        mi += ", devicesToRing:  "  + devicesToRing;
        mi += ", useMobilityCallingLineID:  "  + useMobilityCallingLineID;
        return  mi;
    }

}
