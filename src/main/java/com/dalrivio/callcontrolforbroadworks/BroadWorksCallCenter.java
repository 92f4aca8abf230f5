/*
 * Holds an agent's call-center state parsed from a JSON response: ACD state and unavailable code,
 * the outgoing-calls-as-call-center flag with its DNIS, and the call centers the agent belongs to.
 * Every field is filled once by the constructor through the BroadworksSettings value helpers.
 * agentACDState_index maps the state to a position in A_agentACDStates, and toString renders a
 * one-line summary.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksCallCenter {
    // Agent ACD state information.

    public static final String TAG = "BroadWorksCallCenter";

    public final static String AV_CC_type_Premium = "Premium";
    public final static String A_ACDProfile = "ACDProfile";
    public final static String A_CC_type = "type";
    public final static String A_serviceInstanceProfile = "serviceInstanceProfile";
    public final static String A_callCenterDetails = "callCenterDetails";

    public final static String A_agentACDState = "agentACDState";
    public final static String AV_agentACDstate_signin = "Sign-In";
    public final static String AV_agentACDstate_signout = "Sign-Out";
    public final static String AV_agentACDstate_available = "Available";
    public final static String AV_agentACDstate_unavailable = "Unavailable";
    public final static String AV_agentACDstate_wrapup = "Wrap-Up";
    /**
     * Order matters: agentACDState_index returns positions in this list, so reordering it changes
     * every index a caller derived from it.
     */
    public final static List<String> A_agentACDStates = Arrays.asList(AV_agentACDstate_signin, AV_agentACDstate_signout, AV_agentACDstate_available, AV_agentACDstate_unavailable, AV_agentACDstate_wrapup);

    public final static String A_agentUnavailableCode = "agentUnavailableCode";
    public final static String A_makeOutgoingCallsAsCallCenter = "makeOutgoingCallsAsCallCenter";

    public String agentACDState;
    public String agentUnavailableCode;
    public boolean canMakeOutgoingCallsAsCallCenter;
    public boolean makeOutgoingCallsAsCallCenter;

    /**
     * Returns 0 when no state was parsed, and -1 from indexOf when the state is a string not in
     * the list, e.g. "Available" gives 2 and "Busy" gives -1.
     */
    public int agentACDState_index() {
        int result = 0;

        if (agentACDState != null) {
            result = A_agentACDStates.indexOf(agentACDState);
        }

        return result;
    }

    public final static String A_outgoingCallDNIS = "outgoingCallDNIS";
    public final static String A_name = "name";
    public final static String A_serviceUserId = "serviceUserId";
    public String outgoingCallDNIS_name;
    public String outgoingCallDNIS_serviceUserId;

    public final static String A_callCenterList = "callCenterList";
    /**
     * Left null when the response has no callCenterList element, and empty when the element exists
     * but holds no usable details; toString tells the two cases apart.
     */
    public ArrayList<BroadWorksCallCenterDetails> callCenterList; // BroadWorksCallCenterDetails

    @Override
    public String toString() {
        String res = "";

        res += "agentACDState: " + agentACDState;
        if (agentUnavailableCode != null)
            res += " (agentUnavailableCode: " + agentUnavailableCode + ")";
        // The outgoing-call part is appended only when the flag element was present; the DNIS
        // values can still print as "null" if outgoingCallDNIS was absent.
        if (canMakeOutgoingCallsAsCallCenter)
            res += ", makeOutgoingCallsAsCallCenter: " + makeOutgoingCallsAsCallCenter + " (outgoingCallDNIS: " + outgoingCallDNIS_serviceUserId + ", " + outgoingCallDNIS_name + ")";

        if (callCenterList != null) {
            for (BroadWorksCallCenterDetails d : callCenterList) {
                res += ", cc serviceUserId: " + d.serviceUserId + " " + (d.available?" joined":"unjoined");
            }
        } else
            res += ", <empty callCenterList>";

        return res;
    }

    /**
     * A null object leaves every field at its default: null strings, false flags and a null
     * callCenterList.
     */
    public BroadWorksCallCenter(JSONObject jsonObject) {
        if (jsonObject != null) {
            agentACDState = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_agentACDState);
            agentUnavailableCode = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_agentUnavailableCode);

            String s = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonObject, A_makeOutgoingCallsAsCallCenter);
            // Presence of a non-empty value, not its truth, sets canMakeOutgoingCallsAsCallCenter,
            // so a value of "false" gives canMake true while makeOutgoingCallsAsCallCenter reads
            // false.
            if (s != null && s.length() > 0) canMakeOutgoingCallsAsCallCenter = true;
            makeOutgoingCallsAsCallCenter = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jsonObject, A_makeOutgoingCallsAsCallCenter, false);

            JSONObject jsonOutgoingCallDNIS = jsonObject.optJSONObject(A_outgoingCallDNIS);
            if (jsonOutgoingCallDNIS != null) {
                outgoingCallDNIS_name = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonOutgoingCallDNIS, A_name);
                outgoingCallDNIS_serviceUserId = BroadworksSettings.getInstance().getBadgerFishValueIn(jsonOutgoingCallDNIS, A_serviceUserId);
            }

            JSONObject jsonCallCenterList = jsonObject.optJSONObject(A_callCenterList);
            if (jsonCallCenterList != null) {
                callCenterList = new ArrayList<>();

                // One call center arrives as an object and is wrapped into a one-element array,
                // several arrive as an array; anything else leaves jsonArray null and the list
                // empty.
                Object O = jsonCallCenterList.optJSONObject(A_callCenterDetails);
                if (O == null)
                    O = jsonCallCenterList.optJSONArray(A_callCenterDetails);

                JSONArray jsonArray = null;
                if (O != null) {
                    if (O instanceof JSONObject) {
                        jsonArray = new JSONArray();
                        jsonArray.put(O);
                    } else {
                        if (O instanceof JSONArray)
                            jsonArray = (JSONArray) O;
                    }
                }

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BroadWorksCallCenterDetails details = new BroadWorksCallCenterDetails(
                                jsonArray.optJSONObject(i)
                        );
                        // Entries without a serviceUserId are dropped, so every listed call center
                        // has a non-null id, already completed with a domain by the details
                        // constructor.
                        if (details.serviceUserId != null)
                            callCenterList.add(details);
                    }
                }
            }
        }

    }
}
