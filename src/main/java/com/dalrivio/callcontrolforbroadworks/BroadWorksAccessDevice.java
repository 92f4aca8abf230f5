/*
 * Holds one access device parsed from a JSON object. The constructor reads every value through the
 * BadgerFish helpers of BroadworksSettings and then derives two flags from the device type and
 * endpoint type. toString joins the fields into one line.
 */
package com.dalrivio.callcontrolforbroadworks;

import org.json.JSONObject;

public class BroadWorksAccessDevice {

    public static final String A_deviceName = "deviceName";
    public static final String A_deviceLinePort = "deviceLinePort";
    public static final String A_deviceLevel = "deviceLevel";
    public static final String A_deviceType = "deviceType";
    public static final String A_deviceTypeUrl = "deviceTypeUrl";
    public static final String A_deviceUserNamePassword = "deviceUserNamePassword";
    public static final String A_userName = "userName";
    public static final String A_password = "password";
    public static final String A_allowTermination = "allowTermination";
    public static final String A_endpointType = "endpointType";

    public final static String AV_endpointType_Primary = "primary";
    public final static String AV_endpointType_Flexible_Seating_Guest = "Flexible Seating Guest";
    public final static String AV_endpointType_Shared_Call_Appearance = "Shared Call Appearance";

    String deviceName;
    String deviceLinePort;
    String deviceTypeUrl;
    String deviceType;
    String deviceLevel;
    String userName;
    String password;
    Boolean allowTermination;
    String endpointType;

    /**
     * The constructor always sets both derived flags to true or false, never leaving them null.
     */
    Boolean isPrimary;
    Boolean isVodafoneMobile;

    /**
     * jo must be non-null because optJSONObject is called on it directly. userName and password
     * are set only when a nested deviceUserNamePassword object exists.
     */
    public BroadWorksAccessDevice(JSONObject jo) {
        deviceName = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_deviceName);
        deviceLevel = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_deviceLevel);
        deviceType = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_deviceType);
        deviceLinePort = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_deviceLinePort);

        deviceTypeUrl = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_deviceTypeUrl);
        JSONObject jo2 = jo.optJSONObject(A_deviceUserNamePassword);
        if (jo2 != null) {
            userName = BroadworksSettings.getInstance().getBadgerFishValueIn(jo2, A_userName);
            password = BroadworksSettings.getInstance().getBadgerFishValueIn(jo2, A_password);
        }
        allowTermination = BroadworksSettings.getInstance().getBadgerFishBooleanIn(jo, A_allowTermination, false);
        endpointType = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_endpointType);
        // True when endpointType equals "primary" or "Flexible Seating Guest", ignoring case.
        // "PRIMARY" counts, but "Shared Call Appearance" or a missing type does not.
        isPrimary = endpointType != null && (endpointType.equalsIgnoreCase(AV_endpointType_Primary)
                || endpointType.equalsIgnoreCase(AV_endpointType_Flexible_Seating_Guest));
        // Needs both a deviceType of "General_Mobile_Phone" and an endpointType of "Shared Call
        // Appearance", each compared ignoring case. The null checks make a missing value yield
        // false instead of throwing.
        isVodafoneMobile = deviceType != null && deviceType.equalsIgnoreCase("General_Mobile_Phone") && endpointType != null && endpointType.equalsIgnoreCase(AV_endpointType_Shared_Call_Appearance);
    }

    @Override
    public String toString() {
        String s = "deviceName:  " + deviceName;
        s += ", deviceType:  " + deviceType;
        s += ", deviceTypeUrl:  " + deviceTypeUrl;
        s += ", username:  " + userName;
        s += ", password:  " + password;
        s += ", deviceLinePort:  " + deviceLinePort;
        s += ", endpointType:  " + endpointType;
        return s;
    }
}
