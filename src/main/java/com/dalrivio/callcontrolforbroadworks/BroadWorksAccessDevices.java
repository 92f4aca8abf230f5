/*
 * Builds a list of device objects from the "AccessDevices" element of a parsed JSON response and
 * offers lookups over that list. The constructor accepts the child "accessDevice" either as a
 * single object or as an array, turns it into one JSONArray and wraps each entry. getPrimaryDevice
 * and getVFMobileDevice return the first device whose flag is set. toString joins all devices into
 * one summary line.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadWorksAccessDevices {

    public static final String A_AccessDevices = "AccessDevices";
    public static final String A_accessDevice = "accessDevice";

    /**
     * Stays empty, never null, when the input lacks the wrapper or the child element; the lookups
     * then return null and toString returns "".
     */
    ArrayList<BroadWorksAccessDevice> AccessDevices = new ArrayList<>();

    public BroadWorksAccessDevices(JSONObject jsonObject) {
        if (jsonObject.optJSONObject(A_AccessDevices) != null) {
            JSONObject jsonAccessDevices = jsonObject.optJSONObject(A_AccessDevices);

            if (jsonAccessDevices != null) {

                // a single device comes as an object, several as an array
                Object accessDevice;
                // optJSONObject is tried first because it returns null for an array value, so the
                // optJSONArray fallback only catches the plural case.
                accessDevice = jsonAccessDevices.optJSONObject(A_accessDevice);
                if (accessDevice == null)
                    accessDevice = jsonAccessDevices.optJSONArray(A_accessDevice);
                if (accessDevice != null) {
                    JSONArray arr = null;
                    if (accessDevice instanceof JSONArray)
                        arr = ((JSONArray) accessDevice);
                    else {
                        arr = new JSONArray();
                        arr.put(accessDevice);
                    }

                    // An array element that is not an object yields null from optJSONObject, and
                    // that null is passed straight to the device constructor.
                    for (int i = 0; i < arr.length(); i++) {
                        AccessDevices.add(
                                new BroadWorksAccessDevice(
                                        arr.optJSONObject(i)
                                )
                        );
                    }
                }

            }
        }
    }


    public BroadWorksAccessDevice getPrimaryDevice() {
        BroadWorksAccessDevice result = null;
        if (AccessDevices != null) {
            if (AccessDevices != null) {
                // The "result == null" condition ends the scan at the first match, so with two
                // primary devices the earlier one in input order is returned.
                for (int i = 0; i < AccessDevices.size() && result == null; i++) {
                    if ( AccessDevices.get(i).isPrimary ) {
                        result = AccessDevices.get(i);
                    }
                }
            }
        }

        return result;
    }

    public BroadWorksAccessDevice getVFMobileDevice() {
        BroadWorksAccessDevice result = null;
        if (AccessDevices != null) {
            if (AccessDevices != null) {
                for (int i = 0; i < AccessDevices.size() && result == null; i++) {
                    // Same first-match rule as getPrimaryDevice, here on the isVodafoneMobile
                    // flag; null when no device has it.
                    if ( AccessDevices.get(i).isVodafoneMobile ) {
                        result = AccessDevices.get(i);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        String result = "";

        if (AccessDevices != null) {
            if (AccessDevices != null) {
                for (int i = 0; i < AccessDevices.size(); i++) {
                    if (result.length() > 0)
                        result += ", ";
                    // Each entry reads name/type, with "/endpointType" appended only when present,
                    // e.g. two devices give "Desk/Phone/SIP, Mobile/App".
                    result += AccessDevices.get(i).deviceName + "/" + AccessDevices.get(i).deviceType;
                    if (AccessDevices.get(i).endpointType != null)
                        result += "/" + AccessDevices.get(i).endpointType;
                }
            }
        }

        return result;
    }


}
